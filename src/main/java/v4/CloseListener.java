package v4;

/**
 * Told when the ad activity of a placement has ended.
 */
public interface CloseListener {
    /**
     * Called through PlacementTracker.notifyClosed with the placement's id.
     */
    void onInterstitialClose();
}
