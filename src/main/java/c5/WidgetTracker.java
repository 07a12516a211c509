package c5;

import analytics.Analytics;

import android.content.Context;

/**
 * Records in analytics that a widget of a type has been used.
 */
public class WidgetTracker {

    public static void track(Context context, String widgetType, WidgetCategory category) {
        // The widget type goes in the item field; source and value stay null.
        Analytics.getInstance(context).logEvent(context, widgetType, null, Analytics.EVENT_CATEGORY,
                "widget tracked", category.name(), null);
    }
}
