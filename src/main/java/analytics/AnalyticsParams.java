package analytics;

import java.util.HashMap;

/**
 * Extra fields of an analytics event.
 */
public class AnalyticsParams extends HashMap<String, String> {
}
