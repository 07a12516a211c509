/*
 * Keeps one shared instance that turns analytics calls into log lines: each public method passes
 * its fields, in order, to write, which logs them as one bracketed list under the Analytics tag.
 * Timed events and session ends share the sessionStarts map, keyed by item id and session type.
 * logTimedEvent must come before logSessionEnd, because a session end with no recorded start
 * writes nothing.
 */
package analytics;

import android.content.Context;
import android.os.SystemClock;

import c5.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes each analytics event, with all its fields, to the log. A session end reports the time
 * since its timed event began.
 */
public class Analytics {

    public static final String CATEGORY = "General";
    public static final String EVENT_CATEGORY = "Event";
    public static final String DURATION_CATEGORY = "Duration";

    private static final String TAG = "Analytics";
    private static Analytics instance;

    /**
     * Start times from SystemClock.elapsedRealtime, keyed as itemId + "/" + sessionType, e.g.
     * "item7/2"; a second timed event with the same key replaces the earlier start.
     */
    private final Map<String, Long> sessionStarts = new HashMap<>();

    /**
     * Creates the instance on first call; synchronized so two threads cannot each make one. The
     * context is not kept.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logEvent(Context context, String itemId, String sourceId, String category, String action, String label, String value) {
        write(itemId, sourceId, category, action, label, value);
    }

    public void logEvent(Context context, String itemId, String sourceId, String category, String action, String label, String value, int count) {
        write(itemId, sourceId, category, action, label, value, String.valueOf(count));
    }

    public synchronized void logTimedEvent(String itemId, String sourceId, String category, int sessionType, String action, String label, String title, String id) {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // later difference is a true duration.
        sessionStarts.put(itemId + "/" + sessionType, SystemClock.elapsedRealtime());
        write(itemId, sourceId, category, action, label, title, id, "started");
    }

    public synchronized void logSessionEnd(Context context, String itemId, String sourceId, int sessionType) {
        // remove rather than get, so each start is reported once; a second end for the same key
        // finds null and logs nothing.
        Long start = sessionStarts.remove(itemId + "/" + sessionType);
        if (start != null) {
            // Example: a start at 10000 ms and an end at 12500 ms write "2500 ms".
            write(itemId, sourceId, "session end", (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public void logErrorEvent(Context context, String itemId, String sourceId, String category, AnalyticsParams params, String action, String label, String value) {
        // String.valueOf turns null params into the text "null" instead of throwing.
        write(itemId, sourceId, category, String.valueOf(params), action, label, value);
    }

    /**
     * Arrays.toString gives e.g. "[item7, null, Event, ...]", with null fields printed as "null".
     */
    private void write(String... fields) {
        Logger.info(TAG, Arrays.toString(fields));
    }
}
