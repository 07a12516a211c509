/*
 * Wraps a WebView with JavaScript on and a Bridge object exposed to the page under BRIDGE. The
 * page calls Bridge methods on a WebView background thread. Each one parses any JSON argument
 * there and posts the report to the main looper; load reports also store their parameters in
 * omParams before the listener runs. Calls to the page go through evaluateJavascript. The listener
 * defaults to one that ignores everything, so reports that arrive before setHtmlWebViewListener
 * are dropped.
 */
package com.kidoz.sdk.api.ui_views.html_view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import models.ContentItem;

/**
 * Holds the web view of an HTML ad or item. The page reports through the JavaScript interface
 * named BRIDGE; each report reaches the listener on the main thread.
 */
public class HtmlViewWrapper extends FrameLayout {

    public static final String BRIDGE = "HtmlBridge";

    public WebView webView;
    /** The parameters of the page's last load report, for the open-measurement session. */
    public JSONObject omParams;

    /**
     * Bound to the main looper so posted reports run on the UI thread, where views and listeners
     * may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HtmlViewListener listener = new HtmlViewListener();
    private ContentItem data;
    private Context inFocusActivityContext;

    /**
     * @param transparent whether the page is shown over what lies behind it
     */
    public HtmlViewWrapper(Context context, boolean transparent) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, link loads stay inside this web view instead of going to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Added before any page loads, since an interface reaches the page only from its next
        // load.
        webView.addJavascriptInterface(new Bridge(), BRIDGE);
        if (transparent) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHtmlWebViewListener(HtmlViewListener listener) {
        this.listener = listener;
    }

    public void setInFocusActivityContext(Context context) {
        inFocusActivityContext = context;
    }

    public void loadHtml(String url) {
        webView.loadUrl(url);
    }

    public void setData(ContentItem item) {
        data = item;
    }

    /**
     * setData must come first; with no item, data is null and this throws.
     */
    public void loadContent() {
        loadHtml(data.getUrl());
    }

    public void setWidgetType(String widgetType) {
        // JSONObject.quote wraps the value in double quotes and escapes it, so it reaches the page
        // as one string literal; e.g. interstitial becomes "interstitial".
        webView.evaluateJavascript("setWidgetType(" + JSONObject.quote(widgetType) + ")", null);
    }

    /**
     * Both arguments are JSON texts, handed to the page as they are.
     */
    public void setTrackingParams(String counts, String item) {
        // Not quoted: each argument must already be valid JSON or JavaScript, e.g. {"a":1}.
        webView.evaluateJavascript("setTrackingParams(" + counts + "," + item + ")", null);
    }

    /** Called when the wrapper is shown to the user. */
    public void notifyShown() {
        listener.onShow();
    }

    public void pause() {
        webView.onPause();
    }

    public void resume() {
        webView.onResume();
    }

    public void stopAndReleaseWebView() {
        // Stop loading, detach, then destroy, so the web view is out of the hierarchy before it is
        // torn down.
        webView.stopLoading();
        removeView(webView);
        webView.destroy();
    }

    private void onMain(Runnable report) {
        mainHandler.post(report);
    }

    /**
     * Null and malformed text both give null, so listeners must accept a null params object.
     */
    private JSONObject parse(String params) {
        try {
            return params == null ? null : new JSONObject(params);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The calls the page makes. */
    private class Bridge {

        @JavascriptInterface
        public void onLoad(final boolean success, String params) {
            final JSONObject json = parse(params);
            // Parsing happens on the bridge thread; only the field write and the listener call
            // move to the main thread, so omParams changes in the order reports arrive.
            onMain(() -> { omParams = json; listener.onLoad(success, json); });
        }

        @JavascriptInterface
        public void onLoadFallback(final boolean success, String params) {
            final JSONObject json = parse(params);
            onMain(() -> { omParams = json; listener.onLoadFallback(success, json); });
        }

        @JavascriptInterface
        public void onClose() {
            onMain(() -> listener.onClose());
        }

        @JavascriptInterface
        public void onCloseRequested() {
            onMain(() -> listener.onCloseRequested());
        }

        @JavascriptInterface
        public void onRewarded() {
            onMain(() -> listener.onRewarded());
        }

        @JavascriptInterface
        public void onRewardedStarted() {
            onMain(() -> listener.onRewardedStarted());
        }

        @JavascriptInterface
        public void onTrackingReady() {
            onMain(() -> listener.onTrackingReady());
        }

        @JavascriptInterface
        public void onPause() {
            onMain(() -> listener.onPause());
        }

        @JavascriptInterface
        public void onResume() {
            onMain(() -> listener.onResume());
        }
    }
}
