/*
 * Tests the ad through its public calls against a local ad server started per test. Each instance
 * subscribes to the event bus and records the event types that belong to its ad. Background
 * fetches are awaited by polling while idling the main looper, so posted answers run on the test
 * thread. The page side is played by reflectively calling the methods of the web view's JavaScript
 * bridge. Log lines counted through ShadowLog show session and tracking work.
 */
package ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static r4.AdConstants.AdType.INTERSTITIAL;
import static r4.AdConstants.AdType.REWARDED_VIDEO;
import static u4.AnalyticsEvent.EventType.*;

import adserver.AdServer;
import android.app.Activity;
import android.content.Intent;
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

    /**
     * Relaxed JSON that org.json accepts: three interstitial offers, of which only the first has a
     * URL, and one rewarded offer with id 4.
     */
    static final String OFFERS = "{interstitial:[{type:MRAID,url:'page:1'},{type:VAST},{type:JAVASCRIPT}],"
            + "rewarded:[{id:4,type:VAST,url:'page:4'}]}";

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh host activity, ad and
     * event list.
     */
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    InterstitialAd ad = new InterstitialAd(host);
    List<AnalyticsEvent.EventType> events = new ArrayList<>();
    /**
     * Gives style_id S1 and settings.timeout 30; the back-off tests also use timeouts 0 and 1.
     */
    static final String CONFIG = config("S1", 30);
    AdServer server;

    {
        // Registers each test instance on the default bus; stop() unregisters it, so later tests
        // don't collect its events.
        EventBus.getDefault().register(this);
    }

    static String config(String style, int timeout) {
        return "{interstitial_config:{style_id:" + style + "},settings:{timeout:" + timeout
                + ",fallback_url:'page:fallback',urls:{vast:'page:vast'}}}";
    }

    /** The events of this test's ad and of no ad (INIT_SDK, INTERSTITIAL_AD_CLOSE). */
    @Subscribe
    public void on(AnalyticsEvent event) {
        // A second ad in the same test posts other placement ids, so its events are left out here.
        if (event.getInfo() == null || event.getInfo().equals(ad.getPlacement().getPlacementId())) {
            events.add(event.getType());
        }
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        if (server != null) server.stop();
    }

    /**
     * Clears events first so an INIT_SDK from an earlier start can't end the wait; it returns once
     * the config has been applied on the main thread.
     */
    void start(String config, String offers) throws Exception {
        events.clear();
        server = new AdServer(config, offers);
        SdkState.initialize(server.url());
        await(() -> events.contains(INIT_SDK));
    }

    /** Runs main-thread work until background answers make it true. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms sleep plus a looper idle, about 5 s, before the assertion
        // fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Plays the page: a call through the wrapper's bridge. */
    public static void page(HtmlViewWrapper wrapper, String call, Object... args) throws Exception {
        // Robolectric's shadow WebView keeps the objects given to addJavascriptInterface; every
        // declared bridge method with that name is invoked with args.
        Object bridge = shadowOf(wrapper.webView).getJavascriptInterface(HtmlViewWrapper.BRIDGE);
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(call)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        // Runs whatever the page call posted to the main thread before the test checks its
        // effects.
        shadowOf(getMainLooper()).idle();
    }

    String loaded() {
        // Null until the ad has made its web view; otherwise the URL the shadow last saw loaded.
        return ad.webView == null ? null : shadowOf(ad.webView.webView).getLastLoadedUrl();
    }

    String js() {
        return shadowOf(ad.webView.webView).getLastEvaluatedJavascript();
    }

    void loadReady(String url, String params) throws Exception {
        ad.load(INTERSTITIAL);
        await(() -> url.equals(loaded()));
        // Reports a successful page load with the given params, which makes the ad ready.
        page(ad.webView, "onLoadFallback", true, params);
    }

    static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(text)).count();
    }

    /** The AdListeners callbacks that reach the ad's listeners, by name. */
    public static List<String> listen(InterstitialAd ad) {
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
        // Clears the static server URL, so this first load has no server and fails before any
        // start.
        serverUrl.set(null, null);
        ad.load(INTERSTITIAL);
        await(() -> events.contains(LOAD_FAILED));
        start("{}", OFFERS);
        // start cleared the list, so the LOAD_FAILED here was posted after INIT_SDK, once the SDK
        // had started.
        assertEquals(List.of(INIT_SDK, LOAD_FAILED), events);
        server.stop();
        start(config("S2", 0), OFFERS);
        ad.load(INTERSTITIAL);
        // The new server sees the config fetch and one ad request, which carries S2 from the
        // second start's config.
        await(() -> server.requests.size() == 2);
        assertTrue(server.requests.get(1).contains("style_id=S2"));
    }

    @Test
    public void loadTurnsReadyOnPageSuccess() throws Exception {
        start(CONFIG, OFFERS);
        ad.load(INTERSTITIAL);
        // A second load while the first is in flight sends no new request.
        ad.load(INTERSTITIAL);
        await(() -> "page:1".equals(loaded()));
        assertFalse(ad.isLoaded());
        page(ad.webView, "onLoad", true, "{}");
        assertTrue(ad.isLoaded());
        assertTrue(events.contains(READY));
        ad.load(INTERSTITIAL);
        // A load after the ad is ready sends nothing either: two requests are the config and one
        // ad request.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void detachedAdReloadsAfterFailureAndShowsWhenReady() throws Exception {
        start(CONFIG, OFFERS);
        ad.setDetached(true);
        ad.load(INTERSTITIAL);
        await(() -> "page:1".equals(loaded()));
        // A detached ad that fails reloads; three requests are the config plus two ad requests.
        page(ad.webView, "onLoad", false, null);
        ad.load(INTERSTITIAL);
        await(() -> server.requests.size() == 3);
        page(ad.webView, "onLoad", true, "{}");
        // Once the detached ad is ready, it starts the ad activity on the host without a show()
        // call.
        assertNotNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void destroyedScreenLetsGoOfItsAdAndListeners() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        InterstitialAd mine = new InterstitialAd(screen.get());
        AdListeners listeners = new AdListeners(mine);
        // Destroying that screen unregisters its ad and the ad's listeners, while this test's ad,
        // made on the host, stays registered.
        screen.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(mine) || EventBus.getDefault().isRegistered(listeners));
        assertTrue(EventBus.getDefault().isRegistered(ad));
    }

    @Test
    public void failedPagesWalkOfferTypeAndFallbackUrls() throws Exception {
        start(CONFIG, OFFERS);
        ad.load(INTERSTITIAL);
        // After page:1 fails, the ad tries the config's VAST URL and then its fallback URL;
        // LOAD_FAILED comes only after all three fail.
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
        // With timeout 0 there is no back-off: three requests are the config, the interstitial and
        // the rewarded request.
        assertEquals(3, server.requests.size());
    }

    @Test
    public void backOffSendsNothingAndRepostsLastFailure() throws Exception {
        start(config("S1", 30), "{}");
        ad.load(INTERSTITIAL);
        await(() -> events.contains(LOAD_FAILED));
        events.clear();
        ad.load(INTERSTITIAL);
        // Real time for a request to go out if one were sent; the asserted count of 2 shows none
        // was.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(List.of(), events);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        // The last failure is posted again after 500 ms of looper time, not at 499.
        assertEquals(List.of(LOAD_FAILED), events);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void backOffIsCappedBySettingsTimeout() throws Exception {
        start(config("S1", 1), "{}");
        ad.load(INTERSTITIAL);
        await(() -> events.contains(LOAD_FAILED));
        // Sleeps to 20 ms past the next wall-clock second; at 12345 ms it sleeps 675 ms until
        // 13020, so the back-off capped by timeout 1 has passed.
        Thread.sleep(1020 - System.currentTimeMillis() % 1000);
        ad.load(INTERSTITIAL);
        await(() -> server.requests.size() == 3);
    }

    @Test
    public void showStartsFullScreenAdActivity() throws Exception {
        start(CONFIG, OFFERS);
        ad.show();
        // show() before a load starts nothing.
        assertNull(shadowOf(host).getNextStartedActivity());
        loadReady("page:1", "{interstitial_lock:true}");
        ad.show();
        assertTrue(events.contains(OPENED));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(KidozAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(INTERSTITIAL, intent.getSerializableExtra("ad_type_key"));
        assertEquals(ad.getPlacement().getPlacementId(), intent.getStringExtra("unique_placement_id_key"));

        KidozAdActivity activity = Robolectric.buildActivity(KidozAdActivity.class, intent).setup().get();
        // Setting up the ad activity moves the ad's web view into its content at MATCH_PARENT
        // width (-1).
        assertEquals(activity.findViewById(android.R.id.content), ad.webView.getParent());
        assertEquals(-1, ad.webView.getLayoutParams().width);
        assertEquals(1, logged("session started"));
        activity.onBackPressed();
        // The page params had interstitial_lock true, and a back press leaves the activity open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rewardedRequestAndPageCalls() throws Exception {
        List<String> calls = listen(ad);
        start(CONFIG, OFFERS);
        ad.load(REWARDED_VIDEO);
        await(() -> "page:4".equals(loaded()));
        assertTrue(server.requests.get(1).contains("widget_type=rewarded&style_id=S1&rewarded=1"));
        assertEquals("setWidgetType(\"rewarded\")", js());
        page(ad.webView, "onRewardedStarted");
        page(ad.webView, "onRewarded");
        page(ad.webView, "onTrackingReady");
        assertEquals(List.of("onRewardedStarted", "onRewardReceived"), calls);
        assertEquals("setTrackingParams({\"VAST\":1},{\"id\":4,\"type\":\"VAST\",\"url\":\"page:4\"})",
                js());
    }

    @Test
    public void closeEndsActivityAndPlacement() throws Exception {
        start(CONFIG, OFFERS);
        loadReady("page:1", "{}");
        ad.show();
        ActivityController<KidozAdActivity> controller = Robolectric.buildActivity(KidozAdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        page(ad.webView, "onClose");
        // The page's onClose posts INTERSTITIAL_AD_CLOSE, finishes the measurement session and
        // finishes the activity.
        assertTrue(events.contains(INTERSTITIAL_AD_CLOSE));
        assertEquals(1, logged("session finished"));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertTrue(events.contains(CLOSED));
        assertEquals(1, logged("widget tracked"));
        assertEquals(host.findViewById(android.R.id.content), ad.webView.getParent());
        // After the activity is destroyed, the web view is back in the host's content with width
        // 0.
        assertEquals(0, ad.webView.getLayoutParams().width);

        ad.load(REWARDED_VIDEO);
        // The next load is held by the session timer: page:4 loads only after the main looper
        // advances a second.
        await(() -> logged("omSessionTimerGuard.postWhenReleased") == 2);
        assertEquals("page:1", loaded());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("page:4", loaded());
        page(ad.webView, "onLoadFallback", true, "{}");
        ad.show();
        KidozAdActivity again = Robolectric.buildActivity(KidozAdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The reused web view moves into the new ad activity.
        assertEquals(again.findViewById(android.R.id.content), ad.webView.getParent());
    }

    @Test
    public void adListenersHearTheirOwnAdOnly() throws Exception {
        List<String> mine = listen(ad);
        List<String> theirs = listen(new InterstitialAd(host));
        start(CONFIG, OFFERS);
        loadReady("page:1", "{}");
        ad.show();
        assertEquals(List.of("onReady", "onOpened"), mine);
        // The other ad's listeners hear nothing, since each AdListeners follows only its own ad's
        // events.
        assertEquals(List.of(), theirs);
    }

    @Test
    public void omTimerHoldsWorkForItsDelay() {
        OmTimer timer = new OmTimer();
        List<String> ran = new ArrayList<>();
        // Before any delay the release time is 0, so the work runs at once.
        timer.postWhenReleased(() -> ran.add("at once"));
        timer.delay(1000);
        timer.postWhenReleased(() -> ran.add("held"));
        // After delay(1000) the work waits exactly 1000 ms of looper time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(List.of("at once"), ran);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("at once", "held"), ran);
    }
}
