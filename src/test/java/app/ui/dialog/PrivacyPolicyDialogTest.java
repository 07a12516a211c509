/*
 * Checks PrivacyPolicyDialog under Robolectric. Each test builds a fresh activity, shows the
 * dialog with an optional origin array and runs the main looper. Views are then found by type in
 * the window's decor view, since no ids are used. One test covers showing the policy card and
 * closing it, one drives the WebViewClient's interception and link routing, and one checks the
 * card's size after focus changes under different screen qualifiers.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import webplayer.PolicyWebView;
import z4.RoundedCardView;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyDialogTest {

    @Test
    public void showsThePolicyAndClosesFromTheAreaAroundTheCloseButton() {
        // The origin {10, 10} is passed as given, and the card is expected to be visible once the
        // looper has settled.
        PrivacyPolicyDialog dialog = open(new int[]{10, 10});
        RoundedCardView card = find(dialog.getWindow().getDecorView(), RoundedCardView.class);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("https://sdk.example/v3policy/", shadowOf(find(card, PolicyWebView.class)).getLastLoadedUrl());

        // The card's second child is the close area. Its click schedules the close, so the dialog
        // still shows until settle() runs the looper.
        card.getChildAt(1).performClick();
        assertTrue(dialog.isShowing());
        settle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linksOpenOutsideByScheme() {
        PrivacyPolicyDialog dialog = open(null);
        PolicyWebView webView = find(dialog.getWindow().getDecorView(), PolicyWebView.class);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A plain-http subresource gets a response with no data, while an https one gets null,
        // which lets the WebView load it normally.
        assertNull(client.shouldInterceptRequest(webView, "http://sdk.example/a.js").getData());
        assertNull(client.shouldInterceptRequest(webView, "https://sdk.example/a.js"));

        // An http page link is reported as handled but starts no activity, so it goes nowhere.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://sdk.example/page"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Activities are read from the application's shadow. A mailto link leaves as ACTION_SENDTO
        // and an https link as ACTION_VIEW of the same address, both with FLAG_ACTIVITY_NEW_TASK,
        // which a start from a non-activity context needs.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:privacy@sdk.example"));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://sdk.example/terms"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://sdk.example/terms", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With checkActivities(true), startActivity throws when no activity resolves the intent.
        // The client must still return true, so a failed start never escapes
        // shouldOverrideUrlLoading.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:privacy@sdk.example"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://sdk.example/terms"));
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-port-mdpi")
    public void cardSizeFollowsOrientationAndScreenOnFocusChange() {
        PrivacyPolicyDialog dialog = open(null);
        assertCardSize(dialog, 320, 300);

        // setQualifiers changes the configuration without rebuilding the dialog. The card is
        // resized only because assertCardSize calls onWindowFocusChanged. In landscape the height
        // wraps the content, and on the sw700dp screen the card is a fixed 700 square.
        RuntimeEnvironment.setQualifiers("w600dp-h400dp-land");
        assertCardSize(dialog, 480, RelativeLayout.LayoutParams.WRAP_CONTENT);

        RuntimeEnvironment.setQualifiers("sw700dp-w1000dp-h700dp-land");
        assertCardSize(dialog, 700, 700);
    }

    private static void assertCardSize(PrivacyPolicyDialog dialog, int width, int height) {
        // The size is applied when focus is gained, so this call must come before the layout
        // params are read.
        dialog.onWindowFocusChanged(true);
        ViewGroup.LayoutParams params = find(dialog.getWindow().getDecorView(), RoundedCardView.class).getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(height, params.height);
    }

    private static PrivacyPolicyDialog open(int[] origin) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(activity, origin);
        dialog.show();
        settle();
        return dialog;
    }

    /**
     * Depth-first search that returns the first view of the type, the root itself included, or
     * null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void settle() {
        // Runs one second of delayed main-looper work, such as the close area's delayed dismissal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
