package c5;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Sizes, ids and layout timing for the library's views.
 */
public class ViewUtils {

    public interface OnReadyCallback {
        void onReady();
    }

    /**
     * A Handler bound to the given looper.
     */
    public static class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates instead of rounding: 1 dp at density 1.5 is 1.5, which gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int generateId() {
        // Ids from generateViewId do not clash with the app's built-in resource ids.
        return View.generateViewId();
    }

    /**
     * Runs the callback once the view has been laid out: at once if it already is.
     */
    public static void whenLaidOut(final View view, final OnReadyCallback callback) {
        if (view.isLaidOut()) {
            callback.onReady();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the callback runs once, not again on every later layout pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                callback.onReady();
            }
        });
    }
}
