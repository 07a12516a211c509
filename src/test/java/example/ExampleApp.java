package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import models.ContentItem;
import u4.AnalyticsEvent;
import webplayer.WebPlayerDialog;
import webplayer.WebPlayerType;
import webplayer.WebPlayerView;

/** Plays the host app: run with mvn -q test -Dtest=ExampleApp. */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Subscribe
    public void onEvent(AnalyticsEvent event) {
        System.out.println("event: " + event.getType());
    }

    /** Opens a web player for one game, then closes it. */
    @Test
    public void webPlayer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(this);
        ContentItem game = new ContentItem(new JSONObject("{id:'42',title:'Puzzle',url:'https://games.example/puzzle',full_screen:true}"));
        WebPlayerDialog player = new WebPlayerDialog(activity, game, "42", "home", WebPlayerType.ONLINE_GAME, true);
        player.show();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = ((WebPlayerView) root.getChildAt(0)).getKidozWebView();
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        player.close();
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("Analytics")) {
            System.out.println("analytics: " + line.msg);
        }
        EventBus.getDefault().unregister(this);
    }
}
