package c5;

import org.json.JSONObject;

/**
 * The ad server's settings: the back-off cap, the fallback page and a page URL per offer type.
 */
public class SdkSettings {

    private final JSONObject json;

    public SdkSettings(JSONObject json) {
        this.json = json;
    }

    /** The longest back-off after failed loads, in seconds (30 when unset). */
    public int getTimeout() {
        return json.optInt("timeout", 30);
    }

    public String getFallbackUrl() {
        // Null rather than an empty string when the key is absent.
        return json.optString("fallback_url", null);
    }

    /** The page URL for offers of a type ("vast", "mraid", ...), or null. */
    public String getUrlForType(String type) {
        JSONObject urls = json.optJSONObject("urls");
        // Null when "urls" is missing or has no entry for this type.
        return urls == null ? null : urls.optString(type, null);
    }
}
