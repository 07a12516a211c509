package webplayer;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that shows the privacy policy page.
 */
public class PolicyWebView extends WebView {

    /**
     * A plain WebView, so JavaScript stays at the WebView default, which is off.
     */
    public PolicyWebView(Context context) {
        super(context);
    }
}
