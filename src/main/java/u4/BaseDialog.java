/*
 * Gives dialogs overridable hooks in place of the platform callbacks. show() goes through
 * showDialog(), which opens the window and then calls onOpen(). close() goes through
 * notifyClosed() to dismiss(). Focus changes pass through handleWindowFocusChanged to
 * onFocusChanged, and onStart and onStop reach onVisibilityChanged as VISIBLE or GONE. The hooks
 * do nothing here.
 */
package u4;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * The library's dialogs: show() opens the dialog and then calls onOpen(); close() and
 * notifyClosed() dismiss it. Focus and visibility changes reach the hooks below.
 */
public class BaseDialog extends Dialog {

    protected Context context;

    public BaseDialog(Context context, int theme) {
        this(context, theme, false);
    }

    public BaseDialog(Context context, int theme, boolean fullScreen) {
        super(context, theme);
        this.context = context;
        // The fullscreen flag is added only when asked for and when the dialog has a window.
        if (fullScreen && getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void show() {
        showDialog();
    }

    protected void showDialog() {
        super.show();
        // onOpen runs after super.show(), so the window is already showing when the hook runs.
        onOpen();
    }

    public void onOpen() {
    }

    public void close() {
        // Subclasses can override notifyClosed to add work around the dismiss, and close still
        // reaches it.
        notifyClosed();
    }

    public void notifyClosed() {
        dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        handleWindowFocusChanged(hasFocus);
    }

    protected void handleWindowFocusChanged(boolean hasFocus) {
        onFocusChanged(hasFocus);
    }

    protected void onFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        onVisibilityChanged(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        onVisibilityChanged(View.GONE);
    }

    protected void onVisibilityChanged(int visibility) {
    }
}
