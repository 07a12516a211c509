/*
 * Exercises WebPlayerDialog for each WebPlayerType under Robolectric. open() builds a ContentItem
 * from JSON with the fixed URL and optional allowed_domains, shows the dialog, and stores it and
 * its KidozWebView in fields the other helpers read, so open must run first and a second open
 * replaces both. Helpers find views by class breadth-first, ask the web view's client whether a
 * URL is handled outside the player, read the last evaluated JavaScript, call bridge methods by
 * reflection and send Back presses. Time moves only through idle on the paused main looper.
 * Analytics events reach the events list through an EventBus registration made in the instance
 * initializer.
 */
package webplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static u4.AnalyticsEvent.EventType.*;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.*;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;

import org.greenrobot.eventbus.*;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import chrome.FullScreenChromeClient;
import loading.CircleLoadingView;
import models.ContentItem;
import topbar.TopBarView;
import u4.AnalyticsEvent;

@RunWith(RobolectricTestRunner.class)
public class WebPlayerDialogTest {

    static final String URL = "https://a.example/play";
    final List<AnalyticsEvent.EventType> events = new ArrayList<>();
    /**
     * A field initializer, so each test gets its own activity, because JUnit makes a new instance
     * for every test method.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    WebPlayerDialog d;
    KidozWebView web;

    {
        // Registering in the initializer ties the subscription to this test's instance, and the
        // @After method removes it so no earlier instance keeps collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void on(AnalyticsEvent e) {
        events.add(e.getType());
    }

    /** Opens the player as a host does; domains: the item's allowed_domains. */
    void open(WebPlayerType type, boolean fullScreen, String domains) throws Exception {
        // allowed_domains is spliced in as raw JSON text, so null becomes a JSON null and
        // ['games.example'] becomes a one-element array.
        JSONObject item = new JSONObject("{id:'7',title:'Game',url:'" + URL + "',allowed_domains:" + domains + "}");
        // full_screen is put into the item and also passed as the last constructor argument, so
        // the two always agree.
        d = new WebPlayerDialog(activity, new ContentItem(item.put("full_screen", fullScreen)), "7", "home", type, fullScreen);
        d.show();
        // idle(0) runs work already posted without advancing time.
        idle(0);
        web = find(KidozWebView.class);
    }

    <T> T find(Class<T> c) {
        // Breadth-first: children are appended to views while i walks it, so the shallowest match
        // wins, and null comes back when none matches.
        List<View> views = new ArrayList<>(List.of(d.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (c.isInstance(v)) return c.cast(v);
            for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) views.add(((ViewGroup) v).getChildAt(j));
        }
        return null;
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    boolean leaves(String url) {
        // True means the client handled the URL itself instead of letting the web view load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    String js() {
        // Idles first so any evaluateJavascript the player posted has run before the last script
        // is read.
        idle(0);
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    static void page(Object bridge, String method) throws Exception {
        // getMethod finds only public methods. setAccessible allows the call when the bridge's
        // class itself is not public.
        java.lang.reflect.Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
        idle(0);
    }

    /** The page goes on twice from the item's URL, then the user presses Back. */
    void navigateAndBack() {
        // Three history entries starting at the item's URL leave two pages to go back to before
        // Back is sent once.
        shadowOf(web).pushEntryToHistory(URL);
        shadowOf(web).pushEntryToHistory(URL + "/2");
        shadowOf(web).pushEntryToHistory(URL + "/3");
        back();
    }

    void back() {
        // Sends a whole Back press, down then up, through the dialog's key dispatch, then runs
        // what it posted.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    @Test
    public void onlineGameLoadsBelowBarAndClosesFromPage() throws Exception {
        // a.example is not in the allowed list, but the item's own URL still loads. A host outside
        // the list starts an activity carrying that address, after which the player closes once
        // the looper runs.
        open(WebPlayerType.ONLINE_GAME, true, "['games.example']");
        TopBarView bar = find(TopBarView.class);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(bar.isShown() && find(TextView.class).getText().equals("Game"));
        assertTrue(((View) web.getParent()).getTop() >= bar.getBottom());
        assertTrue(leaves("https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        idle(0);
        assertFalse(d.isShowing());
        // Each page-side close call, KidozAndroid.closeWebView and Bridge.onInvokeCloseClick, gets
        // a freshly opened player and must close it.
        for (String[] call : new String[][] {{"KidozAndroid", "closeWebView"}, {"Bridge", "onInvokeCloseClick"}}) {
            open(WebPlayerType.WEB_BROWSER, true, null);
            page(shadowOf(web).getJavascriptInterface(call[0]), call[1]);
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void rovioBackWalksPageHistory() throws Exception {
        // Cookies are switched off first, so the next assertion shows that opening this type
        // switches them on.
        CookieManager.getInstance().setAcceptCookie(false);
        open(WebPlayerType.ROVIO, true, null);
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse(find(TopBarView.class).isShown());
        // Each Back goes back while an earlier page exists. With three entries, two presses keep
        // the dialog open and only the third, with no page left behind, closes it.
        navigateAndBack();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        back();
        assertTrue(d.isShowing());
        back();
        assertFalse(d.isShowing());
    }

    @Test
    public void htmlPlaybackRunsInWrapper() throws Exception {
        // Without full screen this type plays inside an HtmlViewWrapper, whose bridge passes
        // onPause and onResume to its web view and closes the dialog on onCloseRequested.
        open(WebPlayerType.HTML_PLAYBACK, false, null);
        ShadowWebView html = shadowOf(find(HtmlViewWrapper.class).webView);
        Object bridge = html.getJavascriptInterface(HtmlViewWrapper.BRIDGE);
        assertEquals(URL, html.getLastLoadedUrl());
        page(bridge, "onPause");
        page(bridge, "onResume");
        assertTrue(html.wasOnPauseCalled() && html.wasOnResumeCalled());
        page(bridge, "onCloseRequested");
        assertFalse(d.isShowing());
    }

    @Test
    public void externalLinkTimesOut() throws Exception {
        open(WebPlayerType.EXTERNAL_LINK, true, null);
        View root = (View) find(TopBarView.class).getParent();
        assertEquals(0x77000000, ((ColorDrawable) root.getBackground()).getColor());
        // While a link redirects, the player hides the top bar and keeps the web view transparent
        // behind a visible loading circle. Redirects stay inside the player.
        assertTrue(!find(TopBarView.class).isShown() && web.getAlpha() == 0 && find(CircleLoadingView.class).isShown());
        assertFalse(leaves("https://redirect.example/next"));
        // Back does not close this type. After onExternalLinkTimeout the dialog still shows at
        // 7900 ms and is gone by 8000 ms, so the close is scheduled between those marks.
        back();
        d.onExternalLinkTimeout();
        idle(7900);
        assertTrue(d.isShowing());
        idle(100);
        assertFalse(d.isShowing());
        // The first Analytics log records the error with the last redirect URL. The only bus event
        // is WEB_PLAYER_DIALOG_CLOSED, with no PLAYER_OPEN for this type.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.endsWith("Error opening google start redirect, https://redirect.example/next]"));
        assertEquals(List.of(WEB_PLAYER_DIALOG_CLOSED), events);
    }

    @Test
    public void openAndCloseAreReported() throws Exception {
        open(WebPlayerType.WEB_BROWSER, true, null);
        assertEquals(List.of(PLAYER_OPEN), events);
        // close() posts PLAYER_CLOSE and then WEB_PLAYER_DIALOG_CLOSED before returning and
        // destroys the web view. The fourth log line, ending in "ms]", carries the view duration.
        d.close();
        assertEquals(List.of(PLAYER_OPEN, PLAYER_CLOSE, WEB_PLAYER_DIALOG_CLOSED), events);
        assertTrue(shadowOf(web).wasDestroyCalled());
        String[] ends = {"Open Dialog, Website]", "View Duration, Game, 7, started]", "Close Dialog, Website]", "ms]"};
        for (int i = 0; i < 4; i++) assertTrue(ShadowLog.getLogsForTag("Analytics").get(i).msg.endsWith(ends[i]));
    }

    @Test
    public void visibilityAndAppStateReachPage() throws Exception {
        open(WebPlayerType.ONLINE_GAME, true, null);
        // The player reports its state to the page by evaluating JavaScript: focus and blur follow
        // the web view's visibility, and appBackground and appForeground follow the window's. js()
        // sees only the latest call.
        assertEquals("javascript:focus()", js());
        web.setVisibility(View.INVISIBLE);
        assertEquals("javascript:blur()", js());
        web.setVisibility(View.VISIBLE);
        assertEquals("javascript:focus()", js());
        View window = d.getWindow().getDecorView();
        window.dispatchWindowVisibilityChanged(View.GONE);
        assertEquals("javascript:toonsWebApi.appBackground()", js());
        window.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals("javascript:toonsWebApi.appForeground()", js());
    }

    @Test
    public void fullScreenVideoOnTop() throws Exception {
        open(WebPlayerType.ONLINE_GAME, true, null);
        ViewGroup root = (ViewGroup) find(TopBarView.class).getParent();
        FullScreenChromeClient chrome = (FullScreenChromeClient) shadowOf(web).getWebChromeClient();
        View video = new View(activity);
        boolean[] ended = {false};
        // A full-screen custom view is added above the top bar while the web view is hidden.
        // Hiding it runs the callback, shows the web view again and detaches the video.
        chrome.onShowCustomView(video, () -> ended[0] = true);
        assertTrue(video.isShown() && !web.isShown() && root.indexOfChild((View) video.getParent()) > root.indexOfChild(find(TopBarView.class)));
        chrome.onHideCustomView();
        assertTrue(ended[0] && web.isShown() && video.getParent() == null);
    }

    @Test
    public void allowedDomainsRule() throws Exception {
        open(WebPlayerType.WEB_BROWSER, true, "['games.example']");
        // The item's own URL and subdomains of a listed host stay inside. notgames.example leaves
        // because it shares only the trailing letters, not the domain.
        assertFalse(leaves(URL) || leaves("https://cdn.games.example/a"));
        assertTrue(leaves("https://notgames.example/"));
        // With no allowed_domains, every web host stays inside, but a market: link still leaves.
        open(WebPlayerType.WEB_BROWSER, true, null);
        assertFalse(leaves("https://any.example/"));
        assertTrue(leaves("market://details?id=game"));
    }

    @Test
    public void typeChecks() throws Exception {
        // Without full screen the top bar is hidden. HTML_PLAYBACK in full screen places the
        // wrapper below the bar. WEB_BROWSER leaves cookies off, and a single Back closes it even
        // with history behind.
        open(WebPlayerType.ONLINE_GAME, false, null);
        assertFalse(find(TopBarView.class).isShown());
        open(WebPlayerType.HTML_PLAYBACK, true, null);
        HtmlViewWrapper html = find(HtmlViewWrapper.class);
        assertTrue(html.isShown() && html.getTop() >= find(TopBarView.class).getBottom());
        CookieManager.getInstance().setAcceptCookie(false);
        open(WebPlayerType.WEB_BROWSER, true, null);
        navigateAndBack();
        assertFalse(d.isShowing() || CookieManager.getInstance().acceptCookie());
    }
}
