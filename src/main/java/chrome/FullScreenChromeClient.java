package chrome;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows a page's full-screen view (such as a video) in the full-screen holder in place of the
 * content, keeping the screen on meanwhile, and puts everything back when the page leaves full
 * screen.
 */
public class FullScreenChromeClient extends WebChromeClient {

    private final ViewGroup content;
    private final ViewGroup fullScreenHolder;
    private final View videoLoadingView;
    private final WebView webView;
    private final Window window;
    private View customView;
    private CustomViewCallback customViewCallback;

    /**
     * @param videoLoadingView shown while a video loads; may be null
     */
    public FullScreenChromeClient(ViewGroup content, ViewGroup fullScreenHolder, View videoLoadingView, WebView webView, Window window) {
        this.content = content;
        this.fullScreenHolder = fullScreenHolder;
        this.videoLoadingView = videoLoadingView;
        this.webView = webView;
        this.window = window;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one full-screen view at a time. A second one is declined at once by telling the
        // page it was hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        fullScreenHolder.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // INVISIBLE keeps the content's layout, so nothing has to relayout when it comes back.
        content.setVisibility(View.INVISIBLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onHideCustomView() {
        // With no view shown there is nothing to undo, so a stray hide is ignored.
        if (customView == null) {
            return;
        }
        fullScreenHolder.removeView(customView);
        content.setVisibility(View.VISIBLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The page is told only after the view is removed and the content restored. The fields are
        // cleared afterwards, so a new show can follow.
        customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;
        // Focus goes back to the web view so key input reaches the page again.
        webView.requestFocus();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return videoLoadingView;
    }
}
