/*
 * Takes the placement's HTML view, built and attached elsewhere, moves it into this activity as
 * full-screen content and tells it that it is shown. While alive, the activity listens on the
 * default EventBus and finishes on a close event. onDestroy unregisters it and reports the close
 * to the placement tracker.
 */
package com.kidoz.sdk.api.ui_views.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import u4.AnalyticsEvent;
import u4.PlayerEvent;

import v4.PlacementTracker;

/**
 * Shows an ad's HTML view full screen. It finishes when the ad posts INTERSTITIAL_AD_CLOSE and,
 * when it ends, tells the ad's placement.
 */
public class KidozAdActivity extends Activity {

    private String placementId;
    private boolean disableBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        placementId = intent.getStringExtra("unique_placement_id_key");
        disableBack = intent.getBooleanExtra("disableBack", false);
        HtmlViewWrapper wrapper = PlacementTracker.getWebView(placementId);
        ((ViewGroup) wrapper.getParent()).removeView(wrapper);
        setContentView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        wrapper.setInFocusActivityContext(this);
        EventBus.getDefault().register(this);
        wrapper.notifyShown();
    }

    /** Back closes the ad unless the page locked it. */
    @Override
    public void onBackPressed() {
        if (!disableBack) {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onHandleEvent(PlayerEvent event) {
        if (event.getType() == AnalyticsEvent.EventType.INTERSTITIAL_AD_CLOSE) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Runs whether the activity ended by a close event or by back, so the placement hears of
        // every close.
        PlacementTracker.notifyClosed(placementId);
        super.onDestroy();
    }
}
