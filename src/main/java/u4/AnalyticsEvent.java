package u4;

/**
 * An event posted on the bus; the info is the placement id of the ad that posted it, if any.
 */
public class AnalyticsEvent {

    public enum EventType {
        OPENED, CLOSED, READY, LOAD_FAILED, NO_OFFERS, REWARDED, REWARDED_VIDEO_STARTED, INIT_SDK,
        INTERSTITIAL_AD_CLOSE, PARENTAL_DIALOG_CLOSE, WEB_PLAYER_DIALOG_CLOSED, PLAYER_OPEN, PLAYER_CLOSE
    }

    private final EventType type;
    /**
     * Null when no ad posted the event, as with INIT_SDK.
     */
    private String info;

    public AnalyticsEvent(EventType type) {
        this.type = type;
    }

    /**
     * Can be set after construction; a later call replaces the earlier info.
     */
    public void addInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public EventType getType() {
        return type;
    }
}
