package lifecycle;

import android.content.Context;
import android.view.View;

/**
 * An empty view that tells when the app goes to the background or comes back: the windows of an
 * app in the background are hidden, so this view's window visibility follows the app.
 */
public class AppForegroundView extends View {

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }

    private final ForegroundListener listener;
    /**
     * Starts true, so the window's first VISIBLE report is not counted as a change.
     */
    private boolean foreground = true;

    public AppForegroundView(Context context, ForegroundListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always zero size, so the view takes no space in whatever layout holds it.
        setMeasuredDimension(0, 0);
    }

    /** Reports only changes; the window first showing is not one. */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        boolean visible = visibility == VISIBLE;
        if (visible != foreground) {
            foreground = visible;
            listener.onForegroundChanged(visible);
        }
    }
}
