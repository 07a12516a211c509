package webplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import c5.Logger;
import models.ContentItem;

/**
 * The web player's web view. Navigation stays on the allowed domains and the item's own URL (on
 * any web page when no domains are set); any other URL, and any link into an app, is opened
 * outside and reported to the external-launch listener.
 */
public class KidozWebView extends WebView {

    public interface ExternalLaunchListener {
        void onLaunchExternalApp();
    }

    private static final String TAG = KidozWebView.class.getSimpleName();

    /**
     * Null means no domain list, so any http or https URL may load here.
     */
    private String[] allowedDomains;
    private String appliedUrl;
    private String itemId;
    private String lastOverloadUrl;
    private ExternalLaunchListener externalLaunchListener;
    private WebViewVisibilityListener visibilityListener;

    /**
     * The player type does not change how the view itself behaves.
     */
    public KidozWebView(Context context, WebPlayerType playerType) {
        super(context);
        // JavaScript and DOM storage are on for the pages the player shows.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Recorded before the check, so a URL sent outside also becomes the last overload
                // URL.
                lastOverloadUrl = url;
                if (isAllowed(url)) {
                    // Returning false lets this view load the URL; true below means it was handled
                    // outside.
                    return false;
                }
                openOutside(url);
                return true;
            }
        });
    }

    /** Loads the item's URL. */
    public void setContentItem(ContentItem contentItem) {
        // loadUrl does not go through shouldOverrideUrlLoading, so the item's URL is recorded
        // here.
        lastOverloadUrl = contentItem.getUrl();
        loadUrl(lastOverloadUrl);
    }

    /**
     * Applies to later navigations only; appliedUrl is matched by exact string equality.
     */
    public void setAllowedDomains(String[] allowedDomains, String appliedUrl, String itemId) {
        this.allowedDomains = allowedDomains;
        this.appliedUrl = appliedUrl;
        this.itemId = itemId;
    }

    /** Whether the URL may load in this view: a web page on an allowed domain or the item's URL. */
    private boolean isAllowed(String url) {
        // Only web pages may stay; any other scheme, such as an app link, goes outside.
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            return false;
        }
        // The item's exact URL always loads, even when its host is not on the list.
        if (allowedDomains == null || url.equals(appliedUrl)) {
            return true;
        }
        // getHost is null for a URL without a host, and such a URL matches no domain.
        String host = Uri.parse(url).getHost();
        // A domain allows itself and its subdomains: example.com allows a.example.com, but not
        // badexample.com.
        for (String domain : allowedDomains) {
            // Entries left null by a partly read list are skipped.
            if (domain != null && host != null && (host.equals(domain) || host.endsWith("." + domain))) {
                return true;
            }
        }
        return false;
    }

    private void openOutside(String url) {
        Logger.debug(TAG, "Item " + itemId + " opens outside the app: " + url);
        try {
            // Errors other than ActivityNotFoundException are not caught here.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "No app opens " + url);
        }
        // The listener is told even when no app could open the URL.
        if (externalLaunchListener != null) {
            externalLaunchListener.onLaunchExternalApp();
        }
    }

    public void setOnLaunchExternalAppFromRedirect(ExternalLaunchListener listener) {
        externalLaunchListener = listener;
    }

    /** The last URL this view was asked to load: the item's URL or a later navigation. */
    public String getLastOverloadUrl() {
        return lastOverloadUrl;
    }

    public void setWebViewVisibilityListener(WebViewVisibilityListener listener) {
        visibilityListener = listener;
    }

    /** Called when this view or one of its parents is shown or hidden. */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // visibility is that of changedView, so a hidden parent reports false even while this view
        // is VISIBLE.
        if (visibilityListener != null) {
            visibilityListener.onWebViewVisibilityChanged(visibility == View.VISIBLE);
        }
    }

    /** Stops loading and frees the view; it is not used afterwards. */
    public void releaseWebView() {
        // stopLoading comes before destroy; a destroyed WebView must not be called again.
        stopLoading();
        destroy();
    }
}
