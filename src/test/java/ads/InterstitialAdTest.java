package ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static r4.AdConstants.AdType.INTERSTITIAL;
import static r4.AdConstants.AdType.REWARDED_VIDEO;
import static u4.AnalyticsEvent.EventType.*;

import adserver.AdServer;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;
import com.kidoz.sdk.api.ui_views.interstitial.KidozAdActivity;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import r4.SdkState;
import r5.OmTimer;
import u4.AnalyticsEvent;

/** The ad's jobs as a host app meets them, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    static final String OFFERS = "{interstitial:[{id:1,type:MRAID,url:'page:1'},{id:2,type:VAST},{id:3,type:JAVASCRIPT}],"
            + "rewarded:[{id:4,type:VAST,url:'page:4'}]}";

    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    InterstitialAd ad = new InterstitialAd(host);
    List<AnalyticsEvent.EventType> events = new ArrayList<>();
    AdServer server;

    static String config(String style, int timeout) {
        return "{interstitial_config:{style_id:" + style + "},settings:{timeout:" + timeout
                + ",fallback_url:'page:fallback',urls:{vast:'page:vast'}}}";
    }

    /** The events of this test's ad, and those of no ad (INIT_SDK, INTERSTITIAL_AD_CLOSE). */
    @Subscribe
    public void on(AnalyticsEvent event) {
        if (event.getInfo() == null || event.getInfo().equals(ad.getPlacement().getPlacementId())) {
            events.add(event.getType());
        }
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        if (server != null) {
            server.stop();
        }
    }

    void start(String config, String offers) throws Exception {
        server = new AdServer(config, offers);
        SdkState.initialize(server.url());
        await(() -> events.contains(INIT_SDK));
    }

    /** Runs main-thread work until the background answers have made it true. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Plays the page: a call through the wrapper's JavaScript interface. */
    public static void page(HtmlViewWrapper wrapper, String call, Object... args) throws Exception {
        Object bridge = shadowOf(wrapper.webView).getJavascriptInterface(HtmlViewWrapper.BRIDGE);
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(call)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    String loaded() {
        return ad.webView == null ? null : shadowOf(ad.webView.webView).getLastLoadedUrl();
    }

    void loadReady(String url, String params) throws Exception {
        ad.load(INTERSTITIAL);
        await(() -> url.equals(loaded()));
        page(ad.webView, "onLoadFallback", true, params);
    }

    int adRequests() {
        return (int) server.requests.stream().filter(r -> r.startsWith("/ads")).count();
    }

    static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(text)).count();
    }

    static List<String> listen(InterstitialAd ad) {
        List<String> calls = new ArrayList<>();
        Object listener = Proxy.newProxyInstance(InterstitialAdTest.class.getClassLoader(), new Class<?>[] {
            AdListeners.InterstitialListener.class, AdListeners.RewardListener.class},
            (proxy, method, args) -> calls.add(method.getName()) ? null : null);
        AdListeners listeners = new AdListeners(ad);
        listeners.setInterstitialListener((AdListeners.InterstitialListener) listener);
        listeners.setRewardListener((AdListeners.RewardListener) listener);
        return calls;
    }

    @Test
    public void sdkStartGivesEarlierAdsTheirConfig() throws Exception {
        Field serverUrl = SdkState.class.getDeclaredField("serverUrl");
        serverUrl.setAccessible(true);
        serverUrl.set(null, null);
        ad.load(INTERSTITIAL);
        await(() -> events.contains(LOAD_FAILED));

        start(config("S2", 0), OFFERS);
        ad.load(INTERSTITIAL);
        await(() -> adRequests() == 1);
        assertTrue(server.requests.get(1).contains("style_id=S2"));
    }

    @Test
    public void configWithoutInterstitialSectionFailsAndBacksOff() throws Exception {
        start("{settings:{timeout:30}}", OFFERS);
        assertEquals(List.of(INIT_SDK, LOAD_FAILED), events);
        ad.load(INTERSTITIAL);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(LOAD_FAILED, events.get(2));
        assertEquals(0, adRequests());
    }

    @Test
    public void loadTurnsReadyOnPageSuccessAndIgnoresRepeatedLoads() throws Exception {
        start(config("S1", 30), OFFERS);
        ad.load(INTERSTITIAL);
        ad.load(INTERSTITIAL);
        await(() -> "page:1".equals(loaded()));
        assertFalse(ad.isLoaded());
        page(ad.webView, "onLoadFallback", true, "{}");
        assertTrue(ad.isLoaded());
        assertTrue(events.contains(READY));
        ad.load(INTERSTITIAL);
        assertEquals(1, adRequests());
    }

    @Test
    public void failedPagesWalkOfferUrlThenTypeUrlThenFallback() throws Exception {
        start(config("S1", 30), OFFERS);
        ad.load(INTERSTITIAL);
        for (String url : new String[] {"page:1", "page:vast", "page:fallback"}) {
            await(() -> url.equals(loaded()));
            assertFalse(events.contains(LOAD_FAILED));
            page(ad.webView, "onLoadFallback", false, null);
        }
        assertTrue(events.contains(LOAD_FAILED));
    }

    @Test
    public void noOffersAndServerErrorWithBackOffOff() throws Exception {
        start(config("S1", 0), "{interstitial:[]}");
        ad.load(INTERSTITIAL);
        await(() -> events.contains(NO_OFFERS));
        ad.load(REWARDED_VIDEO);
        await(() -> events.contains(LOAD_FAILED));
        assertEquals(2, adRequests());
    }

    @Test
    public void loadWithinBackOffSendsNothingAndRepostsLastFailure() throws Exception {
        start(config("S1", 30), "{}");
        ad.load(INTERSTITIAL);
        await(() -> events.contains(LOAD_FAILED));
        events.clear();
        ad.load(INTERSTITIAL);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(List.of(), events);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(LOAD_FAILED), events);
        assertEquals(1, adRequests());
    }

    @Test
    public void backOffIsCappedBySettingsTimeout() throws Exception {
        start(config("S1", 1), "{}");
        ad.load(INTERSTITIAL);
        await(() -> events.contains(LOAD_FAILED));
        Thread.sleep(1020 - System.currentTimeMillis() % 1000);
        ad.load(INTERSTITIAL);
        await(() -> adRequests() == 2);
    }

    @Test
    public void showStartsAdActivityFullScreenWithOmSessionAndLockedBack() throws Exception {
        start(config("S1", 30), OFFERS);
        ad.show();
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        loadReady("page:1", "{interstitial_lock:true}");
        ad.show();
        assertTrue(events.contains(OPENED));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(KidozAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(INTERSTITIAL, intent.getSerializableExtra("ad_type_key"));
        assertEquals(ad.getPlacement().getPlacementId(), intent.getStringExtra("unique_placement_id_key"));
        ad.load(INTERSTITIAL);
        assertEquals(1, adRequests());

        KidozAdActivity activity = Robolectric.buildActivity(KidozAdActivity.class, intent).setup().get();
        assertEquals(activity.findViewById(android.R.id.content), ad.webView.getParent());
        assertEquals(-1, ad.webView.getLayoutParams().width);
        assertEquals(1, logged("session started"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rewardedRequestAndPageCalls() throws Exception {
        List<String> calls = listen(ad);
        start(config("S1", 30), OFFERS);
        ad.load(REWARDED_VIDEO);
        await(() -> "page:4".equals(loaded()));
        assertTrue(server.requests.get(1).contains("widget_type=rewarded&style_id=S1&rewarded=1"));
        assertEquals("setWidgetType(\"rewarded\")", shadowOf(ad.webView.webView).getLastEvaluatedJavascript());
        page(ad.webView, "onRewardedStarted");
        page(ad.webView, "onRewarded");
        page(ad.webView, "onTrackingReady");
        assertEquals(List.of("onRewardedStarted", "onRewardReceived"), calls);
        assertEquals("setTrackingParams({\"VAST\":1},{\"id\":4,\"type\":\"VAST\",\"url\":\"page:4\"})",
                shadowOf(ad.webView.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void closeEndsActivityAndPlacementThenLoadsAgain() throws Exception {
        start(config("S1", 30), OFFERS);
        loadReady("page:1", "{}");
        ad.show();
        ActivityController<KidozAdActivity> controller = Robolectric.buildActivity(KidozAdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        page(ad.webView, "onClose");
        assertTrue(events.contains(INTERSTITIAL_AD_CLOSE));
        assertEquals(1, logged("session finished"));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertTrue(events.contains(CLOSED));
        assertEquals(1, logged("widget tracked"));
        View content = host.findViewById(android.R.id.content);
        assertEquals(content, ad.webView.getParent());
        assertEquals(0, ad.webView.getLayoutParams().width);

        ad.load(REWARDED_VIDEO);
        await(() -> logged("omSessionTimerGuard.postWhenReleased") == 2);
        assertEquals("page:1", loaded());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("page:4", loaded());
    }

    @Test
    public void adListenersHearTheirOwnAdOnly() throws Exception {
        InterstitialAd other = new InterstitialAd(host);
        List<String> mine = listen(ad);
        List<String> theirs = listen(other);
        start(config("S1", 30), OFFERS);
        ad.load(INTERSTITIAL);
        other.load(INTERSTITIAL);
        await(() -> other.webView != null && "page:1".equals(loaded()));
        page(ad.webView, "onLoadFallback", true, "{}");
        await(() -> "page:1".equals(shadowOf(other.webView.webView).getLastLoadedUrl()));
        page(other.webView, "onLoadFallback", false, null);
        page(other.webView, "onLoadFallback", false, null);
        page(other.webView, "onLoadFallback", false, null);
        ad.show();
        assertEquals(List.of("onReady", "onOpened"), mine);
        assertEquals(List.of("onLoadFailed"), theirs);
    }

    @Test
    public void omTimerHoldsWorkUntilItsDelayHasPassed() {
        OmTimer timer = new OmTimer();
        List<String> ran = new ArrayList<>();
        timer.postWhenReleased(() -> ran.add("at once"));
        timer.delay(1000);
        timer.postWhenReleased(() -> ran.add("held"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(List.of("at once"), ran);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("at once", "held"), ran);
    }
}
