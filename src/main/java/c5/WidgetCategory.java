package c5;

/**
 * The kinds of widget WidgetTracker counts.
 */
public enum WidgetCategory {
    /**
     * Its name() becomes the event label, so renaming it changes the logged data.
     */
    WIDGET
}
