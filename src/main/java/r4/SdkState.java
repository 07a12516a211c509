package r4;

import android.os.Handler;
import android.os.Looper;

import a5.ConfigHolder;

import c5.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import u4.AnalyticsEvent;

/**
 * The SDK's start: the ad server the host names and whether its config has arrived.
 */
public class SdkState {

    /**
     * Volatile, since it is set by initialize's caller and read on the fetch thread.
     */
    private static volatile String serverUrl;
    /**
     * Set only on the main thread, after ConfigHolder has the config, so true means the config is
     * in place.
     */
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Fetches the config from the ad server off the main thread; on the main thread it then hands
     * it to ConfigHolder, marks the SDK initialized and posts INIT_SDK.
     */
    public static void initialize(String serverUrl) {
        SdkState.serverUrl = serverUrl;
        // Network access may not run on the main thread, so the fetch runs on its own thread.
        new Thread(() -> {
            try {
                JSONObject config = fetch("/config");
                // ConfigHolder, the flag and INIT_SDK subscribers are touched on the main thread
                // only.
                new Handler(Looper.getMainLooper()).post(() -> {
                    ConfigHolder.getInstance().setConfig(config);
                    initialized = true;
                    EventBus.getDefault().post(new AnalyticsEvent(AnalyticsEvent.EventType.INIT_SDK));
                });
            } catch (IOException | JSONException e) {
                // A failed start is only logged: no INIT_SDK is posted and initialized is left as
                // it was.
                Logger.error("SDK start failed: " + e);
            }
        }).start();
    }

    /**
     * Asks the ad server for the JSON at a path (with its query); fails when no server is set.
     */
    public static JSONObject fetch(String path) throws IOException, JSONException {
        if (serverUrl == null) {
            throw new IOException("no ad server set");
        }
        // The path is appended as it is, so it must start with "/" and carry an already encoded
        // query.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
