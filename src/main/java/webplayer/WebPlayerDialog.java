/*
 * Shows web content in a full-screen dialog. It builds either an HTML playback wrapper or a
 * WebPlayerView, then adds a top bar, a holder for full-screen video and a view that reports app
 * foreground changes. The player type set at construction decides cancelability, background, top
 * bar visibility, cookie policy, and which analytics and EventBus events are sent. Page scripts,
 * the top bar, the HTML wrapper and the web view's external-launch redirect all lead to close(),
 * and runJavascript sends scripts back into whichever web view was built. Pending handler work is
 * dropped when the dialog is hidden, loses focus or is detached, and the web views are released on
 * detach.
 */
package webplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import b5.ContentIdUtils;
import c5.Logger;
import c5.ViewUtils;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewListener;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;
import models.ContentItem;
import topbar.TopBarView;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import lifecycle.AppForegroundView;
import analytics.Analytics;
import analytics.AnalyticsParams;
import u4.AnalyticsEvent;
import u4.BaseDialog;
import u4.PlayerEvent;

public class WebPlayerDialog extends BaseDialog {

    class JsBridge {

        @JavascriptInterface
        public void closeWebView() {
            try {
                // Posting here also means that a later removeCallbacksAndMessages(null) can cancel
                // a close requested by the page that has not run yet.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
            } catch (Exception e) {
                Logger.debug(TAG, "Error when trying to close web dialog: " + e.getMessage());
            }
        }

        /**
         * Does the same as closeWebView, so a page can trigger the close under either method name.
         */
        @JavascriptInterface
        public void onInvokeCloseClick() {
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
            } catch (Exception e) {
                Logger.debug(TAG, "Error when trying to close web dialog: " + e.getMessage());
            }
        }
    }

    private static final String TAG = WebPlayerDialog.class.getSimpleName();
    private static final int TOP_BAR_COLOR = Color.parseColor("#36a7ec");
    private WebPlayerType playerType;
    private TopBarView topBar;
    private String itemId = null;
    private String sourceId = null;
    private RelativeLayout rootLayout;
    private WebPlayerView webPlayerView;
    private AppForegroundView appStateView;
    /**
     * Main-thread handler shared by the JS bridge, runJavascript and the external-link timeout.
     * Clearing it with removeCallbacksAndMessages(null) cancels all three kinds of pending work at
     * once.
     */
    private ViewUtils.MainHandler handler = new ViewUtils.MainHandler(Looper.getMainLooper());
    /**
     * Set in onOpen from the player type and reused by the close log in onDetachedFromWindow, so
     * it stays null if the dialog is detached without being opened.
     */
    private String screenName;
    private HtmlViewWrapper htmlWrapper;
    private ContentItem contentItem;

    /**
     * Only stores state and wires the back key. The views are built later, in onCreate through
     * initDialog, once the window exists.
     */
    public WebPlayerDialog(final Context context, final ContentItem contentItem, String itemId, String sourceId, WebPlayerType playerType, boolean fullScreen) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, fullScreen);

        // An external-link dialog cannot be cancelled with the back key, so it is closed only by a
        // redirect or by the timeout path.
        if (playerType != null && playerType == WebPlayerType.EXTERNAL_LINK) {
            setCancelable(false);
        } else {
            setCancelable(true);
        }

        this.contentItem = contentItem;
        this.playerType = playerType;
        this.itemId = itemId;
        this.sourceId = sourceId;

        // For the partner player type, releasing the back key steps back through the web view's
        // history and consumes the event while there is history left.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (WebPlayerDialog.this.playerType != null && WebPlayerDialog.this.playerType == WebPlayerType.ROVIO) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (webPlayerView.getKidozWebView().canGoBack()) {
                            try {
                                webPlayerView.getKidozWebView().goBack();
                                return true;
                            } catch (Exception e) {

                            }
                        }
                    }
                }

                // Returning false lets the dialog's default key handling run, which cancels it
                // when it is cancelable.
                return false;
            }
        });
    }

    /**
     * Builds the HTML playback path. The wrapper's close request closes the dialog, and its pause
     * and resume callbacks are forwarded back to the wrapper itself. The content is loaded before
     * the wrapper is added to rootLayout, so rootLayout must already exist.
     */
    private void initHtmlPlayback() {
        htmlWrapper = new HtmlViewWrapper(context, false);
        htmlWrapper.setInFocusActivityContext(context);
        htmlWrapper.setHtmlWebViewListener(new HtmlViewListener() {
            @Override
            public void onCloseRequested() {
                super.onCloseRequested();
                close();
            }

            @Override
            public void onPause() {
                super.onPause();
                htmlWrapper.pause();
            }

            @Override
            public void onResume() {
                super.onResume();
                htmlWrapper.resume();
            }
        });

        htmlWrapper.setData(contentItem);
        htmlWrapper.loadContent();

        RelativeLayout.LayoutParams htmlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // On a 1080x1920 screen the margin below is 1920 × 0.061458334 ≈ 118 px. It uses the
        // longer side, so the gap is the same in either orientation.
        Point screenSize = ViewUtils.getScreenSize(getContext());
        // Leaves room for the top bar
        htmlParams.topMargin = (int) (Math.max(screenSize.x, screenSize.y) * 0.061458334F);
        rootLayout.addView(htmlWrapper, htmlParams);
    }

    /**
     * Builds the WebPlayerView path and adds it to rootLayout. It calls contentItem.isFullScreen()
     * directly, so it needs a non-null content item even though the block further down checks for
     * null.
     */
    private void initWebView() {
        webPlayerView = new WebPlayerView(getWindow(), context, playerType, contentItem.isFullScreen());

        // The same bridge is registered under two JavaScript names, so page scripts can reach
        // closeWebView or onInvokeCloseClick through either global.
        webPlayerView.getKidozWebView().addJavascriptInterface(new JsBridge(), "KidozAndroid");
        webPlayerView.getKidozWebView().addJavascriptInterface(new JsBridge(), "Bridge");

        // Tells the page when the web view is shown or hidden by calling its focus() and blur()
        // functions through runJavascript.
        webPlayerView.getKidozWebView().setWebViewVisibilityListener(new WebViewVisibilityListener() {
            @Override
            public void onWebViewVisibilityChanged(boolean visible) {
                if (visible) {
                    runJavascript("javascript:focus()");
                } else {
                    runJavascript("javascript:blur()");
                }
            }
        });

        if (contentItem != null) {
            // Stays null when the item's JSON has no "allowed_domains" array. If reading an entry
            // throws, the error is logged and the array built so far is still passed on.
            String[] allowedDomains = null;
            try {
                if (contentItem.getJsonData() != null) {
                    JSONArray array = contentItem.getJsonData().optJSONArray("allowed_domains");
                    if (array != null) {
                        allowedDomains = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            allowedDomains[i] = array.getString(i);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.debug(TAG, "Error when trying to gnerate website's allowed domains: " + e.getMessage());
            }

            // Hands the domain list to the web view together with the item's URL and id.
            webPlayerView.configureAllowedDomains(allowedDomains, contentItem.getUrl(), contentItem.getId());
        }

        // The view raises this request when its web view launches an external app from a redirect,
        // and the dialog then closes.
        webPlayerView.setOnRemoveViewRequestListener(new WebPlayerView.RemoveViewRequestListener() {
            @Override
            public void onRemoveViewRequested() {
                close();
            }
        });
        rootLayout.addView(webPlayerView);
    }

    /**
     * Forwards app foreground and background changes to the page's toonsWebApi functions. Any
     * exception from the script call is swallowed.
     */
    private void initAppStateView() {
        appStateView = new AppForegroundView(getContext(), new AppForegroundView.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                try {
                    if (isForeground) {
                        runJavascript("javascript:toonsWebApi.appForeground()");
                    } else {
                        runJavascript("javascript:toonsWebApi.appBackground()");
                    }
                } catch (Exception e) {

                }
            }
        });

        rootLayout.addView(appStateView);
    }

    /**
     * Creates rootLayout and fills it in order: content, top bar, full-screen holder, then the
     * app-state view. In a RelativeLayout later children are drawn above earlier ones, so the top
     * bar sits above the content and the holder sits above both.
     */
    private void initDialog() {

        rootLayout = new RelativeLayout(getContext());
        setContentView(rootLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // HTML_PLAYBACK leaves webPlayerView null, so every later use of webPlayerView in this
        // method is guarded.
        if (playerType == WebPlayerType.HTML_PLAYBACK) {
            initHtmlPlayback();
        } else {
            initWebView();
            if (webPlayerView != null) {
                webPlayerView.setContentItem(contentItem);
            }
        }

        // Must run before the topBar calls below, because they would fail on a null topBar.
        initTopBar();

        // An empty full-screen container that the chrome client uses to show full-screen web
        // content above everything added before it.
        RelativeLayout wrapper = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        wrapper.setId(ViewUtils.generateId());
        rootLayout.addView(wrapper, wrapperParams);
        if (webPlayerView != null) {
            webPlayerView.setFullScreenWebChromeClient(wrapper);
        }

        // External links get a translucent dark background. The top bar is made INVISIBLE rather
        // than GONE, so it still takes its layout space.
        if (playerType != null && playerType == WebPlayerType.EXTERNAL_LINK) {
            rootLayout.setBackgroundColor(Color.parseColor("#77000000"));
            topBar.setVisibility(View.INVISIBLE);
        } else {
            rootLayout.setBackgroundColor(Color.WHITE);
        }

        // Uses an empty title instead of leaving the bar's default when the item has none.
        if (contentItem.getTitle() != null) {
            topBar.setTitle(contentItem.getTitle());
        } else {
            topBar.setTitle("");
        }

        // The partner player accepts cookies globally and also third-party cookies in its own web
        // view.
        if (playerType != null && playerType == WebPlayerType.ROVIO) {
            CookieManager.getInstance().setAcceptCookie(true);
            if (webPlayerView != null) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webPlayerView.getKidozWebView(), true);
            }
        }

        // Read as (partner type) || not full screen. In either case the top bar is removed from
        // layout entirely.
        if (playerType != null && playerType == WebPlayerType.ROVIO || !contentItem.isFullScreen()) {
            topBar.setVisibility(View.GONE);
        }

        initAppStateView();
    }

    /**
     * Adds the top bar at full width with wrap-content height. Its close button is hidden, but the
     * close listener is still wired to close().
     */
    private void initTopBar() {
        topBar = new TopBarView(getContext(), true, itemId, null);
        topBar.setId(ViewUtils.generateId());

        topBar.setTopBarBackgroundColor(TOP_BAR_COLOR);

        topBar.setKidozTopBarListener(new TopBarView.TopBarListener() {
            @Override
            public void onCloseClicked(View v) {
                close();
            }
        });

        topBar.setCloseVisible(false);

        RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(topBar, topBarParams);
    }

    /**
     * Runs the base close and then posts WEB_PLAYER_DIALOG_CLOSED on the default EventBus, so
     * subscribers learn of every close path that goes through this method.
     */
    @Override
    public void close() {
        super.close();

        AnalyticsEvent closeEvent = new AnalyticsEvent(AnalyticsEvent.EventType.WEB_PLAYER_DIALOG_CLOSED);

        EventBus.getDefault().post(closeEvent);
    }

    /**
     * Posts PLAYER_CLOSE with the content id derived from itemId for every type except
     * EXTERNAL_LINK.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (playerType != null &&
                (playerType == WebPlayerType.ROVIO
                        || playerType == WebPlayerType.ONLINE_GAME
                        || playerType == WebPlayerType.WEB_BROWSER
                        || playerType == WebPlayerType.HTML_PLAYBACK)) {
            PlayerEvent closeRetentionEvent = new PlayerEvent(AnalyticsEvent.EventType.PLAYER_CLOSE, ContentIdUtils.getContentId(itemId));

            EventBus.getDefault().post(closeRetentionEvent);
        }
    }

    /**
     * Drops pending posts, including a scheduled external-link close or queued scripts, as soon as
     * the dialog is not visible.
     */
    @Override
    protected void onVisibilityChanged(int visibility) {
        super.onVisibilityChanged(visibility);
        if (visibility != View.VISIBLE) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Losing focus likewise cancels pending handler work, so an external-link timeout started
     * earlier will not fire.
     */
    @Override
    protected void onFocusChanged(boolean hasFocus) {
        super.onFocusChanged(hasFocus);

        if (!hasFocus) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * External links send no open event and log no analytics. All other types post PLAYER_OPEN and
     * start a timed view-duration event that logSessionEnd finishes in onDetachedFromWindow.
     */
    @Override
    public void onOpen() {
        super.onOpen();

        if (playerType != WebPlayerType.EXTERNAL_LINK) {
            PlayerEvent openEvent = new PlayerEvent(AnalyticsEvent.EventType.PLAYER_OPEN, ContentIdUtils.getContentId(itemId));

            EventBus.getDefault().post(openEvent);
        }

        // Maps the player type to the screen name used in the open and close analytics logs.
        switch (playerType) {
            case EXTERNAL_LINK:
                screenName = "Web External Link";
                break;
            case ONLINE_GAME:
                screenName = "Online Games Player";
                break;
            case WEB_BROWSER:
                screenName = "Website";
                break;
            case HTML_PLAYBACK:
                screenName = "Html";
                break;
            case ROVIO:
                screenName = "Partner Player";
                break;
        }

        if (playerType != WebPlayerType.EXTERNAL_LINK) {
            Analytics.getInstance(getContext()).logEvent(getContext(), itemId, sourceId, Analytics.EVENT_CATEGORY, "Web Player", "Open Dialog", screenName);
            Analytics.getInstance(getContext()).logTimedEvent(itemId, sourceId, Analytics.DURATION_CATEGORY, 1, "Web Player", "View Duration", contentItem.getTitle(), contentItem.getId());
        }
    }

    /**
     * Restores the player type and, when present, the content item from a saved bundle before
     * building the views. A failure in initDialog is only logged, leaving whatever views were
     * already added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("CONTENT_ITEM_SAVE_STATE_KEY_WP")) {
                contentItem = (ContentItem) savedInstanceState.getSerializable("CONTENT_ITEM_SAVE_STATE_KEY_WP");
            }
            playerType = (WebPlayerType) savedInstanceState.getSerializable("WEB_PLAYER_TYPE_SAVE_STATE_KEY_WP");

        }

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        try {
            initDialog();
        } catch (Exception e) {
            Logger.debug(TAG, "Error initDialog: " + e.getMessage());
        }
    }

    /**
     * Cancels pending handler work before releasing the web views, so no queued script or close
     * runs against a released view. It then logs the close and ends the analytics session for
     * non-external types.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        handler.removeCallbacksAndMessages(null);

        if (webPlayerView != null) {
            try {
                webPlayerView.release();
            } catch (Exception e) {
                Logger.error(TAG, "Error when trying to onDetach: " + e.getMessage());
            }
        }

        if (htmlWrapper != null) {
            try {
                htmlWrapper.stopAndReleaseWebView();
            } catch (Exception e) {
                Logger.error(TAG, "Error when trying to mHtmlViewWrapper.stopAndReleaseWebView(): " + e.getMessage());
            }
        }

        if (playerType != WebPlayerType.EXTERNAL_LINK) {
            Analytics.getInstance(getContext()).logEvent(getContext(), itemId, sourceId, Analytics.EVENT_CATEGORY, "Web Player", "Close Dialog", screenName);
            Analytics.getInstance(getContext()).logSessionEnd(getContext(), itemId, sourceId, 1);
        }
    }

    /**
     * Only the player type is saved here, together with whatever the base class puts in the
     * bundle.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceState = super.onSaveInstanceState();
        if (savedInstanceState != null) {
            savedInstanceState.putSerializable("WEB_PLAYER_TYPE_SAVE_STATE_KEY_WP", playerType);
        }

        return savedInstanceState;
    }

    /**
     * Posts the script to the main thread for each web view that exists. Callers pass
     * "javascript:" strings because the fallback loads the same text as a URL when
     * evaluateJavascript throws.
     */
    public void runJavascript(final String script) {
        try {
            if (webPlayerView != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            webPlayerView.getKidozWebView().evaluateJavascript(script, null);
                        } catch (Exception e) {
                            webPlayerView.getKidozWebView().loadUrl(script);
                        }

                    }
                });
            }

            if (htmlWrapper != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            htmlWrapper.webView.evaluateJavascript(script, null);
                        } catch (Exception e) {
                            htmlWrapper.webView.loadUrl(script);
                        }

                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Schedules the external-link give-up path. It does nothing for other player types.
     */
    public void onExternalLinkTimeout() {
        if (playerType != null && playerType == WebPlayerType.EXTERNAL_LINK) {
            // Clearing first means a repeated call restarts the 8000 ms countdown instead of
            // stacking a second close. It also drops any scripts still queued.
            handler.removeCallbacksAndMessages(null);
            // Logs the failed redirect and closes the dialog after the timeout
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The error is logged only if the web view exists, and includes the item
                        // and advertiser ids when an item is set, along with the web view's last
                        // overloaded URL.
                        if (webPlayerView != null && webPlayerView.getKidozWebView() != null) {
                            AnalyticsParams errorParams = new AnalyticsParams();

                            if (contentItem != null) {
                                errorParams.put("ItemID", contentItem.getId());
                                errorParams.put("AdvertiserID", contentItem.getAdvertiserId());
                            }
                            Analytics.getInstance(getContext()).logErrorEvent(getContext(), itemId, sourceId, Analytics.EVENT_CATEGORY, errorParams, "WebView Error", "Error opening google start redirect", webPlayerView.getKidozWebView().getLastOverloadUrl());
                        }
                    } catch (Exception e) {

                    }

                    // Runs even if logging threw, so the dialog still closes after the delay.
                    close();
                }
            }, 8000L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
