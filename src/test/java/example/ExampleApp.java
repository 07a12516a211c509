/*
 * Runs three host-style demonstrations under Robolectric that print what they observe instead of
 * asserting it. The first opens a web player dialog for one game and closes it. The second answers
 * the parental lock wrongly and then rightly, then shows and dismisses the privacy policy. The
 * third loads and shows a rewarded interstitial, then walks it through its page callbacks. The ad
 * run borrows listen, await and page from InterstitialAdTest and points SdkState.initialize at a
 * local AdServer that serves the given config and offers. All output goes to standard out, to be
 * read by eye.
 */
package example;

import static ads.InterstitialAdTest.await;
import static ads.InterstitialAdTest.listen;
import static ads.InterstitialAdTest.page;
import static org.robolectric.Shadows.shadowOf;
import ads.InterstitialAd;
import adserver.AdServer;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import app.ui.dialog.ParentalLockDialog;
import app.ui.dialog.ParentalLockLayout;
import app.ui.dialog.PrivacyPolicyDialog;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;
import com.kidoz.sdk.api.ui_views.interstitial.KidozAdActivity;
import java.time.Duration;
import java.util.List;
import models.ContentItem;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import r4.AdConstants.AdType;
import r4.SdkState;
import u4.AnalyticsEvent;
import v4.PlacementTracker;
import webplayer.WebPlayerDialog;
import webplayer.WebPlayerType;
import webplayer.WebPlayerView;

/**
 * Plays the host app's part: run with `mvn -q test -Dtest=ExampleApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Subscribe
    public void onEvent(AnalyticsEvent event) {
        // Prints each analytics event type while this instance is registered, which only happens
        // inside webPlayer.
        System.out.println("event: " + event.getType());
    }

    /** Opens a web player for one game, then closes it. */
    @Test
    public void webPlayer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered only for this run and unregistered at its end, so events from the other two
        // runs are not printed.
        EventBus.getDefault().register(this);
        // org.json accepts this lenient text, with unquoted keys and single-quoted strings.
        ContentItem game = new ContentItem(new JSONObject("{id:'42',title:'Puzzle',url:'https://games.example/puzzle',full_screen:true}"));
        WebPlayerDialog player = new WebPlayerDialog(activity, game, "42", "home", WebPlayerType.ONLINE_GAME, true);
        player.show();
        shadowOf(Looper.getMainLooper()).idle();
        // The player's layout root is the first child of the content frame, and its first child is
        // the WebPlayerView that holds the web view.
        ViewGroup root = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = ((WebPlayerView) root.getChildAt(0)).getKidozWebView();
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        player.close();
        // Analytics also go to the log under the Analytics tag, which ShadowLog keeps so the run
        // can print them afterwards.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("Analytics")) {
            System.out.println("analytics: " + line.msg);
        }
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void parentalLockAndPrivacyPolicy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ParentalLockDialog lock = ParentalLockDialog.showLockDialog(activity, false, 0.5f, 0.5f,
                new ParentalLockDialog.ParentalLockListener() {
                    @Override
                    public void onResult(boolean unlocked) {
                        System.out.println("parental lock result: " + unlocked);
                    }

                    @Override
                    public void onDismissed() {
                        System.out.println("parental lock dismissed");
                    }
                });
        settle();
        System.out.println("title: " + text(lock, ParentalLockLayout.TITLE));
        // Answers wrongly first, then rightly, so one run shows both the retry path and the lock
        // switching on. Start is pressed each round because a wrong answer hides the answers.
        for (boolean right : new boolean[]{false, true}) {
            lock.findViewById(ParentalLockLayout.START_BUTTON).performClick();
            String question = text(lock, ParentalLockLayout.QUESTION);
            // A question "3 + 4 = ?" becomes the operands "3" and "4", and the expected answer
            // "7".
            String[] operands = question.replace(" = ?", "").split(" \\+ ");
            String sum = String.valueOf(Integer.parseInt(operands[0]) + Integer.parseInt(operands[1]));
            View answer = null;
            // Without a break, the loop keeps the last view that fits. With one sum among four
            // answers, a view always fits both the right and the wrong case, so answer is never
            // null here.
            for (int id = ParentalLockLayout.ANSWER_ONE; id <= ParentalLockLayout.ANSWER_FOUR; id++) {
                if (text(lock, id).equals(sum) == right) {
                    answer = lock.findViewById(id);
                }
            }
            System.out.println("question " + question + ", answering " + ((TextView) answer).getText());
            answer.performClick();
            settle();
            if (!right) {
                System.out.println("wrong answer: " + text(lock, ParentalLockLayout.WRONG_TITLE) + " "
                        + text(lock, ParentalLockLayout.WRONG_MESSAGE));
            }
        }
        // With no lock active at the start, the right answer activates it, so this prints the
        // activation toast and true.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast()
                + ", lock active: " + ParentalLockDialog.isLockActive(activity));

        PrivacyPolicyDialog policy = new PrivacyPolicyDialog(activity, new int[]{100, 100});
        policy.show();
        settle();
        System.out.println("privacy policy showing: " + policy.isShowing());
        // Dismisses directly instead of through the close area, and then settles so any posted
        // work has run before isShowing is printed.
        policy.dismiss();
        settle();
        System.out.println("privacy policy showing after close: " + policy.isShowing());
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void ads() throws Exception {
        // The first string is the served config. The second maps each widget type to its offers,
        // here one VAST offer under rewarded.
        AdServer server = new AdServer("{interstitial_config:{style_id:demo},settings:{timeout:30}}",
                "{rewarded:[{id:7,title:'Space quiz',type:VAST,url:'https://ads.test/7'}]}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAd ad = new InterstitialAd(host);
        // listen collects the ad's listener callbacks as strings, which are printed after loading
        // and again after closing.
        List<String> callbacks = listen(ad);
        SdkState.initialize(server.url());
        // Initialization, the placement's HtmlViewWrapper and that wrapper's first page load each
        // arrive later, and each step needs the one before it, hence the chain of awaits.
        await(SdkState::isInitialized);
        ad.load(AdType.REWARDED_VIDEO);
        String placementId = ad.getPlacement().getPlacementId();
        await(() -> PlacementTracker.getWebView(placementId) != null);
        HtmlViewWrapper wrapper = PlacementTracker.getWebView(placementId);
        await(() -> shadowOf(wrapper.webView).getLastLoadedUrl() != null);
        System.out.println("requests " + server.requests + ", page " + shadowOf(wrapper.webView).getLastLoadedUrl());
        // Calls onLoadFallback on the wrapper as the ad page would, with the arguments true and
        // "{}", before isLoaded is printed.
        page(wrapper, "onLoadFallback", true, "{}");
        System.out.println("loaded " + ad.isLoaded() + ", AdListeners: " + callbacks);

        ad.show();
        // show() only starts KidozAdActivity from the host. Robolectric does not launch it, so the
        // started intent is taken from the host's shadow and the activity is built and set up with
        // it.
        ActivityController<KidozAdActivity> adActivity = Robolectric.buildActivity(KidozAdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        System.out.println("ad activity shows the page: "
                + (wrapper.getParent() == adActivity.get().findViewById(android.R.id.content)));
        // The page calls follow a rewarded run in order: tracking ready, started, rewarded, then
        // close.
        page(wrapper, "onTrackingReady");
        System.out.println("page given: " + shadowOf(wrapper.webView).getLastEvaluatedJavascript());
        page(wrapper, "onRewardedStarted");
        page(wrapper, "onRewarded");
        page(wrapper, "onClose");
        // The ad activity is taken through pause, stop and destroy so its teardown runs before the
        // loaded state and callbacks are printed a second time.
        adActivity.pause().stop().destroy();
        System.out.println("loaded " + ad.isLoaded() + ", AdListeners: " + callbacks);
        // Stops the local HTTP server the ad run was pointed at.
        server.stop();
    }
}
