package r5;

import org.json.JSONObject;

/**
 * Makes open-measurement sessions.
 */
public enum OmSessionProvider {
    /**
     * A single constant, so the whole process shares one provider.
     */
    INSTANCE;

    /** A session for the page's parameters, or null when the page gave none. */
    public OmSession create(JSONObject params) {
        return params == null ? null : new OmSession(params);
    }
}
