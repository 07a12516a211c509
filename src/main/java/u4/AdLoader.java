/*
 * Builds the ad-request path, then fetches and parses it on a new thread, and posts a single
 * listener call to the main thread: onResponse when there are offers, onNoOffers when the offer
 * list is empty, and onLoadFailed on any exception. Each requestAd starts its own thread, so
 * overlapping requests answer in the order they finish.
 */
package u4;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import c5.Logger;

import h5.AdResponse;

import r4.SdkState;

/**
 * Asks the ad server for ads off the main thread and answers on the main thread.
 */
public class AdLoader {

    public interface Listener {
        void onResponse(AdResponse adResponse);
        void onLoadFailed();
        void onNoOffers();
    }

    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdLoader(Listener listener) {
        this.listener = listener;
    }

    /**
     * @param rewarded "1" for a rewarded request, "0" otherwise
     */
    public void requestAd(Activity activity, String widgetType, String styleId, String rewarded) {
        // Uri.Builder encodes each value; widget type "rewarded", style "S1" and rewarded "1" give
        // /ads?widget_type=rewarded&style_id=S1&rewarded=1, which fetch appends to the server URL.
        final String path = new Uri.Builder().path("/ads").appendQueryParameter("widget_type", widgetType)
                .appendQueryParameter("style_id", styleId).appendQueryParameter("rewarded", rewarded)
                .build().toString();
        new Thread(() -> {
            Runnable answer;
            try {
                AdResponse response = new AdResponse(SdkState.fetch(path));
                // Only the choice of callback is made on the worker thread; the listener itself
                // runs after the post, on the main thread.
                answer = response.getOffers().isEmpty() ? listener::onNoOffers : () -> listener.onResponse(response);
            } catch (Exception e) {
                Logger.error("ad request failed: " + e);
                answer = listener::onLoadFailed;
            }
            mainHandler.post(answer);
        }).start();
    }
}
