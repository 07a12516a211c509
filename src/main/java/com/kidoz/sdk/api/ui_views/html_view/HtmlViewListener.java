package com.kidoz.sdk.api.ui_views.html_view;

import org.json.JSONObject;

/**
 * What an HTML page reports through HtmlViewWrapper; each method does nothing by default.
 */
public class HtmlViewListener {

    /**
     * params is null when the page sent none, or sent text that is not a JSON object.
     */
    public void onLoad(boolean success, JSONObject params) {
    }

    public void onLoadFallback(boolean success, JSONObject params) {
    }

    public void onShow() {
    }

    public void onClose() {
    }

    public void onCloseRequested() {
    }

    public void onRewarded() {
    }

    public void onRewardedStarted() {
    }

    public void onTrackingReady() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
