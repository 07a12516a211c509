package r5;

import c5.Logger;

import org.json.JSONObject;

/**
 * An open-measurement session of an ad page: it is started when the ad is shown and finished when
 * it closes. Both are written to the log with the page's parameters.
 */
public class OmSession {

    private static final String TAG = "OmSession";

    private final JSONObject params;

    /**
     * Package-private: sessions come from OmSessionProvider, which never passes null params.
     */
    OmSession(JSONObject params) {
        this.params = params;
    }

    public void start() {
        Logger.info(TAG, "session started " + params);
    }

    public void finish() {
        Logger.info(TAG, "session finished " + params);
    }
}
