/*
 * Reads and writes booleans in the private "sdk_preferences" file of the given context's app.
 * getBoolean gives false for a missing key, so contains is needed to tell unset from false.
 * putBoolean uses apply, which writes to disk in the background.
 */
package c5;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own SharedPreferences.
 */
public class PreferenceUtils {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("sdk_preferences", Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        return preferences(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
