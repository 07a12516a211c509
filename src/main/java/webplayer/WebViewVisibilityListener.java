package webplayer;

/**
 * Told when the player's web view is shown or hidden.
 */
public interface WebViewVisibilityListener {
    /**
     * visible is true only for View.VISIBLE; INVISIBLE and GONE both give false.
     */
    void onWebViewVisibilityChanged(boolean visible);
}
