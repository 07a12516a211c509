/*
 * Keeps an item's JSON as a string, so the object can be serialized, and rebuilds a JSONObject
 * from it on first use. The getters each read one field from that parsed copy, giving null (or
 * false) when the field is absent.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One piece of content (an ad offer or a player item), read from its JSON.
 */
public class ContentItem implements Serializable {

    public enum ContentType {
        VAST, MRAID, DOUBLE_CLICK, SUPER_AWESOME, JAVASCRIPT
    }

    private final String json;
    /**
     * Transient, so it is null after deserialization; getJsonData parses the stored string again
     * on the next read and keeps the result.
     */
    private transient JSONObject data;

    public ContentItem(JSONObject json) {
        this.json = json.toString();
    }

    public JSONObject getJsonData() {
        if (data == null) {
            try {
                data = new JSONObject(json);
            } catch (JSONException e) {
                return null;
            }
        }
        return data;
    }

    public JSONObject getData() {
        return getJsonData();
    }

    public String getId() {
        return getJsonData().optString("id", null);
    }

    public String getTitle() {
        return getJsonData().optString("title", null);
    }

    public String getUrl() {
        return getJsonData().optString("url", null);
    }

    public String getAdvertiserId() {
        return getJsonData().optString("advertiser_id", null);
    }

    public boolean isFullScreen() {
        // optBoolean gives false when the key is missing or its value is not a boolean.
        return getJsonData().optBoolean("full_screen");
    }

    /**
     * Throws IllegalArgumentException when the JSON names no known type.
     */
    public ContentType getType() {
        return ContentType.valueOf(getJsonData().optString("type"));
    }
}
