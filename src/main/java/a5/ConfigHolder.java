package a5;

import c5.SdkSettings;

import org.json.JSONObject;

/**
 * The config the ad server sent at SDK start: named sections and the settings.
 */
public class ConfigHolder {

    /**
     * One shared instance for the process; every caller reads the config that was last set.
     */
    private static final ConfigHolder INSTANCE = new ConfigHolder();

    /**
     * Starts empty, so lookups made before setConfig return null instead of throwing.
     */
    private JSONObject config = new JSONObject();

    public static ConfigHolder getInstance() {
        return INSTANCE;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /** The config section of that name, or null. */
    public JSONObject getConfig(String name) {
        return config.optJSONObject(name);
    }

    /** The "settings" section, or null. */
    public SdkSettings getSettings() {
        JSONObject settings = config.optJSONObject("settings");
        return settings == null ? null : new SdkSettings(settings);
    }
}
