/*
 * One shared toast helper holding the application context, so the first caller's activity is not
 * kept alive. show must run on a thread with a Looper, as Toast requires.
 */
package c5;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private static ToastHelper instance;
    private final Context context;

    private ToastHelper(Context context) {
        this.context = context;
    }

    public static synchronized ToastHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ToastHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void show(String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
