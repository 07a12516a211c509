package example;

import static ads.InterstitialAdTest.await;
import static ads.InterstitialAdTest.listen;
import static ads.InterstitialAdTest.page;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import ads.InterstitialAd;
import android.app.Activity;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewFactory;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;
import com.kidoz.sdk.api.ui_views.interstitial.KidozAdActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import r4.AdConstants.AdType;
import r4.SdkState;

/**
 * Plays the host app's part: run with `mvn -q test -Dtest=ExampleApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void ads() throws Exception {
        AdServer server = new AdServer("{interstitial_config:{style_id:demo},settings:{timeout:30}}",
                "{rewarded:[{id:7,title:'Space quiz',type:VAST,url:'https://ads.test/7'}]}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAd ad = new InterstitialAd(host);
        List<String> callbacks = listen(ad);
        SdkState.initialize(server.url());
        await(SdkState::isInitialized);
        ad.load(AdType.REWARDED_VIDEO);
        await(() -> HtmlViewFactory.get(AdType.REWARDED_VIDEO) != null);
        HtmlViewWrapper wrapper = HtmlViewFactory.get(AdType.REWARDED_VIDEO);
        await(() -> shadowOf(wrapper.webView).getLastLoadedUrl() != null);
        System.out.println("requests " + server.requests + ", page " + shadowOf(wrapper.webView).getLastLoadedUrl());
        page(wrapper, "onLoadFallback", true, "{}");
        System.out.println("loaded " + ad.isLoaded() + ", AdListeners: " + callbacks);

        ad.show();
        ActivityController<KidozAdActivity> adActivity = Robolectric.buildActivity(KidozAdActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        System.out.println("ad activity shows the page: "
                + (wrapper.getParent() == adActivity.get().findViewById(android.R.id.content)));
        page(wrapper, "onTrackingReady");
        System.out.println("page given: " + shadowOf(wrapper.webView).getLastEvaluatedJavascript());
        page(wrapper, "onRewardedStarted");
        page(wrapper, "onRewarded");
        page(wrapper, "onClose");
        adActivity.pause().stop().destroy();
        System.out.println("loaded " + ad.isLoaded() + ", AdListeners: " + callbacks);
        server.stop();
    }
}
