package r4;

/**
 * Ad formats and the names of the ad server's config sections.
 */
public class AdConstants {

    /** The config section of interstitial and rewarded ads; it holds their `style_id`. */
    public static final String INTERSTITIAL_CONFIG = "interstitial_config";

    /**
     * Sent to the ad activity in its intent under ad_type_key.
     */
    public enum AdType {
        INTERSTITIAL, REWARDED_VIDEO
    }
}
