package x4;

import android.content.Context;

/**
 * Looks strings up at run time by resource name, in the app's own package.
 */
public class LocalizationUtils {

    /**
     * The string resource named by the key; a missing key throws Resources.NotFoundException.
     */
    public static String getLocalizedString(Context context, String key) {
        return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
    }
}
