/*
 * A RelativeLayout that holds a web view inside an inner content layout, plus a centred loading
 * spinner for external links. The dialog uses it to configure allowed domains, the content item
 * and a full-screen chrome client, and is told through RemoveViewRequestListener when the web view
 * launches an external app.
 */
package webplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import c5.ViewUtils;
import models.ContentItem;
import loading.CircleLoadingView;
import chrome.FullScreenChromeClient;

public class WebPlayerView extends RelativeLayout {

    /**
     * Callback the owner registers to be told that this view should be removed. It fires when the
     * web view launches an external app from a redirect.
     */
    public interface RemoveViewRequestListener {
        void onRemoveViewRequested();
    }

    private RemoveViewRequestListener removeListener;

    private CircleLoadingView loadingView;
    private Window window;

    private KidozWebView webView;
    private ContentItem contentItem;
    private RelativeLayout contentLayout;
    private WebPlayerType playerType;
    private boolean fullScreen;

    /**
     * Stores the arguments before calling init(), because initContent reads playerType and
     * fullScreen.
     */
    public WebPlayerView(Window window, Context context, WebPlayerType playerType, boolean fullScreen) {
        super(context);
        this.window = window;
        this.playerType = playerType;
        this.fullScreen = fullScreen;
        init();
    }

    private void initContent() {
        contentLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Leaves room for the top bar
        if (playerType != null && playerType != WebPlayerType.ROVIO || fullScreen) {
            // The margin applies to any non-null type other than the partner type, or whenever
            // fullScreen is true. On a 1080x1920 screen it is about 118 px.
            Point screenSize = ViewUtils.getScreenSize(getContext());
            params.topMargin = (int) (Math.max(screenSize.x, screenSize.y) * 0.061458334F);
        }

        contentLayout.setId(ViewUtils.generateId());
        addView(contentLayout, params);

        LayoutParams webViewLayoutParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView = new KidozWebView(getContext(), playerType);
        webView.setId(ViewUtils.generateId());
        contentLayout.addView(webView, webViewLayoutParams);

        // An external-app launch from a redirect is turned into a remove request. It is ignored if
        // no listener is set yet.
        webView.setOnLaunchExternalAppFromRedirect(new KidozWebView.ExternalLaunchListener() {
            @Override
            public void onLaunchExternalApp() {
                if (removeListener != null) {
                    removeListener.onRemoveViewRequested();
                }
            }
        });
    }

    /**
     * For external links the web view is kept fully transparent while a spinner sized to 35% of
     * the screen's shorter side runs. For example, 1080 × 0.35 gives 378 px.
     */
    private void init() {
        initContent();

        if (playerType != null && playerType == WebPlayerType.EXTERNAL_LINK) {
            webView.setAlpha(0);
            loadingView = new CircleLoadingView(getContext());
            Point screenSize = ViewUtils.getScreenSize(getContext());
            int size = (int) (Math.min(screenSize.x, screenSize.y) * 0.35F);
            RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(size, size);
            loadingView.setCircleWidthRelativeToSize(size);
            loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(loadingView, loadingParams);
            loadingView.start();
        }
    }

    /**
     * Releases the web view and stops the spinner. Both are null-checked because the spinner
     * exists only for external links.
     */
    public void release() {
        if (webView != null) {
            webView.releaseWebView();
        }

        if (loadingView != null) {
            loadingView.stop();
        }
    }

    /**
     * Stops any load in progress when the view leaves the window. The full release happens
     * separately in release().
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resizes the spinner to 35% of this view's shorter side. For example, a 1080x1800 view
        // gives 378 px.
        int size = (int) (Math.min(w, h) * 0.35F);

        if (loadingView != null) {
            loadingView.getLayoutParams().height = size;
            loadingView.getLayoutParams().width = size;
            loadingView.setCircleWidthRelativeToSize(size);
        }
    }

    public void setContentItem(ContentItem contentItem) {
        this.contentItem = contentItem;
        if (webView != null) {
            webView.setContentItem(contentItem);
        }
    }

    /**
     * The chrome client receives the content layout, the holder the dialog adds above everything
     * else, the web view and the window. It relies on initContent having created contentLayout and
     * webView.
     */
    public void setFullScreenWebChromeClient(ViewGroup fullScreenHolder) {
        FullScreenChromeClient chromeClient = new FullScreenChromeClient(contentLayout, fullScreenHolder, null, webView, window);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Passes straight to the web view, where a null domain array is possible when the item lists
     * none.
     */
    public void configureAllowedDomains(String[] allowedDomains, String appliedUrl, String itemId) {
        webView.setAllowedDomains(allowedDomains, appliedUrl, itemId);
    }

    public KidozWebView getKidozWebView() {
        return webView;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setOnRemoveViewRequestListener(RemoveViewRequestListener listener) {
        this.removeListener = listener;
    }
}
