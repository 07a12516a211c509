/*
 * Drives one full-screen ad through closed, loading, loaded and showing states. load() asks an
 * AdLoader for offers, and the first offer's URL or a configured fallback is loaded into one
 * reused HTML view, whose callbacks move the state and post placement-tagged events on the event
 * bus. show() starts a separate ad activity, and the placement's close callback hands the view
 * back to the host activity at zero size. Repeated failures open a capped exponential back-off
 * during which load() re-posts the last failure instead of requesting. A measurement session spans
 * show to close, and ending it holds back the next page load.
 */
package ads;

import a5.ConfigHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;

import b5.ContentIdUtils;

import c5.Logger;
import c5.SdkSettings;
import c5.WidgetCategory;
import c5.WidgetTracker;

import com.kidoz.sdk.api.ui_views.html_view.HtmlViewFactory;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewListener;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;
import com.kidoz.sdk.api.ui_views.interstitial.KidozAdActivity;

import h5.AdResponse;
import models.ContentItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import lifecycle.BusRelease;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import r4.AdConstants;
import r4.SdkState;

import r5.OmSession;
import r5.OmSessionProvider;
import r5.OmTimer;

import u4.AdLoader;
import u4.AnalyticsEvent;
import u4.PlayerEvent;

import v4.CloseListener;
import v4.PlacementTracker;

public class InterstitialAd {

    /**
     * Offers from the latest response; offerIndex points at the one currently loaded, and a failed
     * fallback load moves on to the next.
     */
    private ArrayList<ContentItem> offers = new ArrayList<ContentItem>();
    protected AdEventListener adListener;
    protected AdConstants.AdType adType = AdConstants.AdType.INTERSTITIAL;
    protected Activity activity;
    protected AdLoader loader;
    protected AdResponse adResponse;
    protected boolean rewardGranted = false;
    private JSONObject adConfig;
    private PlacementTracker placement;
    protected JSONObject webViewParams;
    /**
     * Flags kept beside state: show() checks showing to avoid a second launch, and the close
     * listener clears showing and ready.
     */
    protected boolean ready = false;
    protected boolean showing = false;
    protected boolean loading = false;
    protected HtmlViewWrapper webView;
    protected String styleId;
    protected Lock showLock;
    protected long loadTime = 0;
    private int offerIndex;
    protected Lock stateLock = new ReentrantLock();
    /**
     * When true, the view's READY and LOAD_FAILED events and the listener's OPENED and CLOSED
     * events are not posted, and a successful page load shows the ad at once.
     */
    private boolean detached = false;
    /**
     * Back-off bookkeeping: each failure raises failCount and restarts blockStartTime in epoch
     * seconds, a successful load clears both, and lastFailure picks the event a blocked load
     * re-posts.
     */
    private int maxBlockSeconds = 30;
    private long blockStartTime = 0;
    private long failCount = 0;
    private FailureReason lastFailure;
    private OmSession omSession;
    /**
     * prepareWebView posts each page load through this timer, and finishOmSession asks it for a
     * 1000 ms delay.
     */
    private OmTimer omTimer = new OmTimer();

    /**
     * Only the mark methods assign this; it starts as CLOSED from the constructor.
     */
    private AdState state;

    /**
     * @param activity Android Activity instance
     */
    public InterstitialAd(Activity activity) {

        // Starting in CLOSED lets the first load() pass its state checks.
        markClosed();

        this.activity = activity;
        placement = new PlacementTracker();
        // On close the session ends, state returns to CLOSED and the close listener runs before
        // the view is moved back.
        placement.setCloseListener(new CloseListener() {

            @Override
            public void onInterstitialClose() {
                finishOmSession();
                markClosed();

                if (adListener != null) {
                    adListener.onAdClose();
                }

                // re-attach the web view to the activity with zero size
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
                InterstitialAd.this.activity.addContentView(webView, layoutParams);
            }
        });

        // Registering guards against double registration; INIT_SDK events trigger a config reload.
        // The bus lets go of the ad when its activity is destroyed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            BusRelease.onDestroy(activity, this);
        }

        showLock = new ReentrantLock();

        // Before SDK init the config is read later, by the INIT_SDK event handler.
        if (SdkState.isInitialized()) {
            loadConfig();
        }

        // Default listener: posts OPENED and CLOSED unless detached, clears showing and ready on
        // close, and tracks the close under the rewarded or plain interstitial widget id.
        adListener = new AdEventListener() {

            @Override
            public void onAdOpened() {
                if (!detached) {
                    postEvent(AnalyticsEvent.EventType.OPENED);
                }
            }

            @Override
            public void onAdClose() {
                if (!detached) {
                    postEvent(AnalyticsEvent.EventType.CLOSED);
                }
                showing = false;
                ready = false;

                if (adType != null && adType == AdConstants.AdType.REWARDED_VIDEO) {
                    WidgetTracker.track(InterstitialAd.this.activity, ContentIdUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED.getId(),
                            WidgetCategory.WIDGET);
                } else {
                    WidgetTracker.track(InterstitialAd.this.activity, ContentIdUtils.WIDGET_TYPE_INTERSTITIAL.getId(),
                            WidgetCategory.WIDGET);
                }
            }
        };

        // Loader results: a response swaps in a new offer list and loads offer 0; load failures
        // and empty responses record a back-off failure, post the matching event and return to
        // CLOSED.
        loader = new AdLoader(new AdLoader.Listener() {

            @Override
            public void onResponse(AdResponse adResponse) {
                InterstitialAd.this.adResponse = adResponse;

                offers = new ArrayList<>();
                offers.addAll(adResponse.getOffers());

                // With no offers, or no URL from the offer or the settings, no page is loaded and
                // no event is posted here.
                if (offers.size() > 0) {
                    offerIndex = 0;
                    ContentItem item = offers.get(offerIndex);
                    String offerLink = getOfferUrl(item);

                    SdkSettings settings = ConfigHolder.getInstance().getSettings();
                    if (offerLink == null && settings != null) {
                        offerLink = settings.getFallbackUrl();
                    }

                    if (offerLink != null) {
                        prepareWebView(offerLink);
                    }
                }
            }

            @Override
            public void onLoadFailed() {
                recordFailure(FailureReason.LOAD_FAILED);
                postEvent(AnalyticsEvent.EventType.LOAD_FAILED);
                markClosed();
            }

            @Override
            public void onNoOffers() {
                recordFailure(FailureReason.NO_OFFERS);
                postEvent(AnalyticsEvent.EventType.NO_OFFERS);
                markClosed();
            }
        });
    }

    private boolean isStateLoaded() {
        if (state == AdState.LOADED) {
            Logger.info("KidozInterstitial", "isStateLoaded = true");
            return true;
        } else {
            Logger.info("KidozInterstitial", "isStateLoaded = false");
            return false;
        }
    }

    private boolean isStateLoading() {
        if (state == AdState.LOADING) {
            Logger.info("KidozInterstitial", "isStateLoading = true");
            return true;
        } else {
            Logger.info("KidozInterstitial", "isStateLoading = false");
            return false;
        }
    }

    private boolean isStateShowing() {
        if (state == AdState.SHOWING) {
            Logger.info("KidozInterstitial", "isStateShowing = true");
            return true;
        } else {
            Logger.info("KidozInterstitial", "isStateShowing = false");
            return false;
        }
    }

    /**
     * True while an offer follows the current one: with 3 offers, index 1 gives true (1 < 2),
     * index 2 gives false.
     */
    private boolean hasMoreOffers() {
        return offerIndex < offers.size() - 1;
    }

    /**
     * Callers must check hasMoreOffers first, or get() throws IndexOutOfBoundsException; the URL
     * is then resolved the same way as for the first offer.
     */
    private void loadNextOffer() {
        offerIndex += 1;
        ContentItem item = offers.get(offerIndex);
        String offerLink = getOfferUrl(item);

        SdkSettings settings = ConfigHolder.getInstance().getSettings();
        if (offerLink == null && settings != null) {
            offerLink = settings.getFallbackUrl();
        }

        if (offerLink != null) {
            prepareWebView(offerLink);
        }
    }

    /**
     * Delays the timer before clearing the field, which lets startOmSession create a fresh session
     * later.
     */
    private void finishOmSession() {
        if (omSession != null) {
            omSession.finish();
            omTimer.delay(1000);
            omSession = null;
        }
    }

    /**
     * The view and its callbacks are built once and reused for every later offer; each call retags
     * the widget type, ends any open session and queues the page load on omTimer. Synchronized so
     * concurrent calls cannot build two views.
     */
    private synchronized void prepareWebView(String url) {
        if (webView == null) {
            createWebView();
            webView.setHtmlWebViewListener(new HtmlViewListener() {

                @Override
                public void onClose() {
                    finishOmSession();
                    super.onClose();
                    PlayerEvent playerEvent;
                    if (adType != null && adType == AdConstants.AdType.REWARDED_VIDEO) {
                        playerEvent = new PlayerEvent(AnalyticsEvent.EventType.INTERSTITIAL_AD_CLOSE,
                                ContentIdUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED);
                    } else {
                        playerEvent = new PlayerEvent(AnalyticsEvent.EventType.INTERSTITIAL_AD_CLOSE,
                                ContentIdUtils.WIDGET_TYPE_INTERSTITIAL);
                    }
                    markClosed();
                    EventBus.getDefault().post(playerEvent);
                }

                @Override
                public void onShow() {
                    startOmSession();
                    super.onShow();
                }

                @Override
                public void onLoad(boolean success, JSONObject params) {
                    super.onLoad(success, params);
                    webViewParams = params;
                    loading = false;

                    if (success) {
                        ready = true;
                        markLoaded();

                        if (!detached) {
                            resetFailures();
                            postEvent(AnalyticsEvent.EventType.READY);
                        } else {
                            show();
                        }
                    } else {
                        ready = false;

                        if (!detached) {
                            recordFailure(FailureReason.LOAD_FAILED);
                            postEvent(AnalyticsEvent.EventType.LOAD_FAILED);
                        }
                        markClosed();
                    }

                    if (adType != null && adType == AdConstants.AdType.REWARDED_VIDEO) {
                        webView.setWidgetType(ContentIdUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED.getId());
                    } else {
                        webView.setWidgetType(ContentIdUtils.WIDGET_TYPE_INTERSTITIAL.getId());
                    }
                }

                @Override
                public void onLoadFallback(boolean success, JSONObject params) {
                    super.onLoadFallback(success, params);
                    webViewParams = params;
                    loading = false;

                    if (success) {
                        markLoaded();

                        if (!detached) {
                            resetFailures();
                            postEvent(AnalyticsEvent.EventType.READY);
                        } else {
                            show();
                        }
                    } else {
                        finishOmSession();
                        if (hasMoreOffers()) {
                            loadNextOffer();
                        } else {
                            ready = false;
                            if (!detached) {
                                recordFailure(FailureReason.LOAD_FAILED);
                                postEvent(AnalyticsEvent.EventType.LOAD_FAILED);
                            }
                            markClosed();
                        }
                    }

                    if (adType != null && adType == AdConstants.AdType.REWARDED_VIDEO) {
                        webView.setWidgetType(ContentIdUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED.getId());
                    } else {
                        webView.setWidgetType(ContentIdUtils.WIDGET_TYPE_INTERSTITIAL.getId());
                    }
                }

                @Override
                public void onRewarded() {
                    super.onRewarded();
                    postEvent(AnalyticsEvent.EventType.REWARDED);
                }

                @Override
                public void onRewardedStarted() {
                    super.onRewardedStarted();
                    postEvent(AnalyticsEvent.EventType.REWARDED_VIDEO_STARTED);
                }

                @Override
                public void onTrackingReady() {
                    super.onTrackingReady();

                    // pass the response counts and the current offer's data to the web view
                    if (offers.size() > offerIndex) {
                        ContentItem item = offers.get(offerIndex);
                        HashMap<String, Integer> counts = adResponse.getCounts();
                        String contentItem = item.getData().toString();
                        webView.setTrackingParams(new JSONObject(counts).toString(), contentItem);
                    }

                    rewardGranted = true;
                }
            });
        }

        if (adType != null && adType == AdConstants.AdType.REWARDED_VIDEO) {
            webView.setWidgetType(ContentIdUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED.getId());
        } else {
            webView.setWidgetType(ContentIdUtils.WIDGET_TYPE_INTERSTITIAL.getId());
        }

        // A session still open here was not ended by a close, so it is finished before the new
        // page loads.
        if (omSession != null) {
            Logger.debug("KidozInterstitial", "OMSDK implementation: safeFinishOMSession is not called before a call to prepareWebViewWithLink, ");
            finishOmSession();
        }

        // load the page only once the OM session timer guard is released
        Logger.trace("omSessionTimerGuard.postWhenReleased");
        // The runnable reads webView when it runs, so it re-checks for null at that moment.
        omTimer.postWhenReleased(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    Logger.trace("omSessionTimerGuard.complete: webView.loadHtml(url)");
                    webView.loadHtml(url);
                } else {
                    Logger.warn("omSessionTimerGuard.complete: webView == null, skipping");
                }
            }
        });
    }

    /**
     * Overridable; whatever it builds must assign webView, since prepareWebView uses it right
     * after this call.
     */
    protected void createWebView() {
        webView = HtmlViewFactory.create(activity, adType);
        placement.setWebView(webView);
    }

    /**
     * A second start while a session is open is ignored; if the provider returns null nothing
     * starts, and a later show tries again.
     */
    private void startOmSession() {
        if (omSession != null) {
            Logger.debug("KidozInterstitial", "OMSDK implementation: safeStartOMSession() called twice without safeFinishOMSession(), ignoring the call");
            return;
        }
        omSession = OmSessionProvider.INSTANCE.create(webView.omParams);
        if (omSession != null) {
            omSession.start();
        }
    }

    /**
     * Every event carries this ad's placement id as info, which is what AdListeners matches on.
     */
    private void postEvent(AnalyticsEvent.EventType event) {
        AnalyticsEvent eventObject = new AnalyticsEvent(event);
        eventObject.addInfo(getPlacement().getPlacementId());
        EventBus.getDefault().post(eventObject);
    }

    /**
     * Each failure restarts the back-off window from now and raises the exponent used by
     * shouldBlockWaterfall.
     */
    private synchronized void recordFailure(FailureReason reason) {
        failCount = failCount + 1;
        blockStartTime = currentTimeSeconds();
        lastFailure = reason;
    }

    private synchronized void resetFailures() {
        failCount = 0;
        blockStartTime = 0;
    }

    private void markClosed() {
        Logger.info("KidozInterstitial", "setStateClosed");
        state = AdState.CLOSED;
    }

    private void markLoaded() {
        Logger.info("KidozInterstitial", "setStateLoaded");
        state = AdState.LOADED;
    }

    private void markLoading() {
        Logger.info("KidozInterstitial", "setStateLoading");
        state = AdState.LOADING;
    }

    private void markShowing() {
        Logger.info("KidozInterstitial", "setStateShowing");
        state = AdState.SHOWING;
    }

    /**
     * Supplies styleId for requests and the ad activity; a missing config counts toward the
     * back-off and posts LOAD_FAILED.
     */
    private void loadConfig() {
        adConfig = ConfigHolder.getInstance().getConfig(AdConstants.INTERSTITIAL_CONFIG);
        if(adConfig != null) {
            styleId = adConfig.optString("style_id");
        } else {
            recordFailure(FailureReason.LOAD_FAILED);
            postEvent(AnalyticsEvent.EventType.LOAD_FAILED);
        }
    }

    /**
     * The window is 2^failCount seconds, capped at the settings timeout. Example: 3 failures give
     * 8 s, so a load 5 s after the last failure is blocked and its failure re-posted after 500 ms;
     * 6 failures give 64, capped to 30. A timeout of zero or less disables blocking.
     */
    private synchronized boolean shouldBlockWaterfall() {
        maxBlockSeconds = getMaxDelay();

        if (maxBlockSeconds > 0) {
            try {
                if (failCount == 0 || blockStartTime == 0) {
                    Logger.error("not blocking waterfall");
                    return false;
                }

                long elapsed = currentTimeSeconds() - blockStartTime;
                long target = (long) Math.pow(2, failCount);

                if (target > maxBlockSeconds) {
                    target = maxBlockSeconds;
                }

                if (elapsed < target) {
                    postBlockedFailure(lastFailure);
                    return true;
                }
            } catch (Exception e) {
                failCount = 0;
                blockStartTime = 0;
                Logger.error(e.toString());
            }
        }
        return false;
    }

    /**
     * Returns 30 when there is no activity or no settings; otherwise the settings timeout is used
     * as is, and zero or negative values turn blocking off.
     */
    private int getMaxDelay() {
        if (activity == null) {
            return 30;
        }

        int result = 30;
        SdkSettings settings = ConfigHolder.getInstance().getSettings();
        if (settings != null) {
            result = settings.getTimeout();
        }
        return result;
    }

    /**
     * Replays the failure 500 ms later on a Handler bound to the calling thread's looper, so
     * callers still get a result though no request was made; a null reason is treated as
     * LOAD_FAILED.
     */
    private void postBlockedFailure(final FailureReason reason) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (reason != null) {
                    switch (reason) {
                        case LOAD_FAILED:
                            postEvent(AnalyticsEvent.EventType.LOAD_FAILED);
                            Logger.error("blocking waterfall LOAD_FAILED try = " + failCount);
                            break;

                        case NO_OFFERS:
                            postEvent(AnalyticsEvent.EventType.NO_OFFERS);
                            Logger.error("blocking waterfall NO_OFFERS try = " + failCount);
                            break;

                        default:
                            postEvent(AnalyticsEvent.EventType.LOAD_FAILED);
                            Logger.error("blocking waterfall LOAD_FAILED try = " + failCount);
                    }
                } else {
                    postEvent(AnalyticsEvent.EventType.LOAD_FAILED);
                    Logger.error("blocking waterfall LOAD_FAILED try = " + failCount);
                }
            }
        }, 500);
    }

    /**
     * Whole epoch seconds, so the back-off measures elapsed time at one-second granularity.
     */
    private long currentTimeSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Uses the offer's own URL, else a settings URL chosen by offer type; other types, missing
     * settings or any exception give null.
     */
    private String getOfferUrl(ContentItem item) {
        String url = null;

        try {
            SdkSettings settings = ConfigHolder.getInstance().getSettings();
            url = item.getUrl();

            if (url == null && settings != null) {
                switch (item.getType()) {
                    case VAST:
                        url = settings.getUrlForType("vast");
                        break;

                    case MRAID:
                        url = settings.getUrlForType("mraid");
                        break;

                    case DOUBLE_CLICK:
                        url = settings.getUrlForType("double_click");
                        break;

                    case SUPER_AWESOME:
                        url = settings.getUrlForType("super_awesome");
                        break;

                    case JAVASCRIPT:
                        url = settings.getUrlForType("javascript");
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Creates an ad request
     *
     * @param adType current ad format
     */
    public synchronized void load(AdConstants.AdType adType) {
        // Proceeds only from CLOSED and outside the back-off window; offerIndex is reset and state
        // moves to LOADING after the request is issued.
        if (isStateShowing()) {
            return;
        }

        if (isStateLoading()) {
            return;
        }

        if (isStateLoaded()) {
            return;
        }

        if (shouldBlockWaterfall()) {
            return;
        }

        // Clearing showing lets the next show() launch again.
        showing = false;
        this.adType = adType;

        if (adType == AdConstants.AdType.INTERSTITIAL) {
            // The last argument is "0" for interstitial and "1" for every other ad type.
            loader.requestAd(activity, ContentIdUtils.WIDGET_TYPE_INTERSTITIAL.getId(), styleId, "0");
        } else {
            loader.requestAd(activity, ContentIdUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED.getId(), styleId, "1");
        }
        offerIndex = 0;
        markLoading();
    }

    /**
     * Shows Ad to the user
     */
    protected synchronized void showAd() {
        // tryLock makes a concurrent call return without launching, and finally releases the lock
        // even when starting fails.
        if (showLock.tryLock()) {
            try {
                Intent intent = new Intent(activity, KidozAdActivity.class);
                intent.putExtra("styleId", styleId);
                intent.putExtra("unique_placement_id_key", placement.getPlacementId());
                intent.putExtra("ad_type_key", adType);

                // interstitial_lock from the page's load params decides whether back is disabled
                // in the ad activity; without params the extra is not set.
                if (webViewParams != null) {
                    final boolean disableBack = webViewParams.optBoolean("interstitial_lock", false);
                    intent.putExtra("disableBack", disableBack);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // OPENED is posted before the activity starts; if starting throws, state returns
                // to CLOSED.
                if (adListener != null) {
                    adListener.onAdOpened();
                }
                activity.startActivity(intent);
                markShowing();

            } catch (Exception e) {
                markClosed();
            } finally {
                showLock.unlock();
            }
        }
    }

    /**
     * Shows InterstitialAd to the user
     */
    public synchronized void show() {
        // Shows only from LOADED; the showing flag stops a repeat call from launching twice.
        if (isStateLoaded()) {
            if (!showing) {
                showing = true;
                showAd();
            }
        } else {
            Logger.info("KidozInterstitial", "Interstitial Ad is not loaded! Please call loadAd() first.");
        }
    }


    public interface AdEventListener {

        void onAdOpened();
        void onAdClose();
    }


    @Subscribe
    public void onHandleEvent(AnalyticsEvent event) {
        AnalyticsEvent.EventType eventType = event.getType();

        // Only INIT_SDK is handled: it reloads the config so styleId is known once the SDK has
        // initialized.
        if (eventType == AnalyticsEvent.EventType.INIT_SDK) {
            loadConfig();
        }
    }

    public void setAdType(AdConstants.AdType adType) {
        this.adType = adType;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    public AdConstants.AdType getAdType() {
        return adType;
    }

    public PlacementTracker getPlacement() {
        return placement;
    }

    /**
     * @return true if Ad loaded and ready to show
     */
    public boolean isLoaded() {
        // True only in LOADED; an ad that is showing counts as not loaded.
        return isStateLoaded();
    }

    /**
     * Remembered so a blocked load re-posts the same kind of failure.
     */
    private enum FailureReason {
        LOAD_FAILED,
        NO_OFFERS
    }

    /**
     * CLOSED is both the starting state and the state after any failure or close.
     */
    public enum AdState {
        CLOSED, LOADING, LOADED, SHOWING,
    }
}
