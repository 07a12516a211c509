/*
 * onDestroy registers a one-shot lifecycle callback with the application, watching one activity.
 * When that activity is destroyed, the subscriber is unregistered from the default EventBus and
 * the callback removes itself. Events for other activities are ignored, and all other lifecycle
 * hooks are empty.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

/**
 * Takes a bus subscriber off the bus when the activity it belongs to is destroyed, so the bus does
 * not keep it, or the activity, alive.
 */
public class BusRelease implements Application.ActivityLifecycleCallbacks {

    private final Activity activity;
    private final Object subscriber;

    private BusRelease(Activity activity, Object subscriber) {
        this.activity = activity;
        this.subscriber = subscriber;
    }

    public static void onDestroy(Activity activity, Object subscriber) {
        // The application holds this callback until the activity is destroyed, so it must be
        // called while the activity is still alive, or it never fires.
        activity.getApplication().registerActivityLifecycleCallbacks(new BusRelease(activity, subscriber));
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        // Compared by identity, because the callback hears every activity of the app.
        if (destroyed == activity) {
            EventBus.getDefault().unregister(subscriber);
            // Unregistering after use stops the application from holding this object, the activity
            // and the subscriber.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
