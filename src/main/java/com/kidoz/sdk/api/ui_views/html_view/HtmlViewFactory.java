package com.kidoz.sdk.api.ui_views.html_view;

import android.app.Activity;
import android.view.ViewGroup;

import r4.AdConstants;

/**
 * Makes the HTML view of an ad. It waits attached to the host activity at zero size until the ad
 * activity, which finds it through the ad's placement, shows it.
 */
public class HtmlViewFactory {

    public static HtmlViewWrapper create(Activity activity, AdConstants.AdType adType) {
        HtmlViewWrapper wrapper = new HtmlViewWrapper(activity, true);
        // Attached at zero size, so it belongs to the activity but takes no space until the ad
        // activity detaches it.
        activity.addContentView(wrapper, new ViewGroup.LayoutParams(0, 0));
        return wrapper;
    }
}
