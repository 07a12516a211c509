package com.kidoz.sdk.api.ui_views.html_view;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.EnumMap;
import java.util.Map;

import r4.AdConstants;

/**
 * Makes the HTML view of an ad. It waits attached to the host activity at zero size until the ad
 * activity, which finds it by ad type, shows it.
 */
public class HtmlViewFactory {

    private static final Map<AdConstants.AdType, HtmlViewWrapper> WRAPPERS = new EnumMap<>(AdConstants.AdType.class);

    public static HtmlViewWrapper create(Activity activity, AdConstants.AdType adType) {
        HtmlViewWrapper wrapper = new HtmlViewWrapper(activity, true);
        activity.addContentView(wrapper, new ViewGroup.LayoutParams(0, 0));
        WRAPPERS.put(adType, wrapper);
        return wrapper;
    }

    /** The view last made for that ad type. */
    public static HtmlViewWrapper get(AdConstants.AdType adType) {
        return WRAPPERS.get(adType);
    }
}
