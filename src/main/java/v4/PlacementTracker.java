package v4;

import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One ad placement under a unique id, by which the ad activity finds the ad's HTML view and tells
 * it that the ad has closed.
 */
public class PlacementTracker {

    /**
     * Keyed by the random id, so an id passed through an intent finds the same tracker.
     */
    private static final Map<String, PlacementTracker> PLACEMENTS = new ConcurrentHashMap<>();

    private final String placementId = UUID.randomUUID().toString();
    private CloseListener closeListener;
    private HtmlViewWrapper webView;

    public PlacementTracker() {
        // Registered at construction, so the id resolves as soon as it can be read.
        PLACEMENTS.put(placementId, this);
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setWebView(HtmlViewWrapper webView) {
        this.webView = webView;
    }

    /** The HTML view of the placement with that id. */
    public static HtmlViewWrapper getWebView(String placementId) {
        // The id must belong to a tracker made in this process; an unknown id throws
        // NullPointerException.
        return PLACEMENTS.get(placementId).webView;
    }

    /** Runs the close listener of the placement with that id. */
    public static void notifyClosed(String placementId) {
        // The id must be known and a close listener must have been set, or this throws
        // NullPointerException.
        PLACEMENTS.get(placementId).closeListener.onInterstitialClose();
    }
}
