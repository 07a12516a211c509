package c5;

import android.content.Context;
import android.graphics.Point;

public class ScreenUtils {

    /**
     * A tablet is a screen whose short side is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Pixels of the display in its current orientation: width when the flag is true, height when
     * false.
     */
    public static int getScreenDimension(Context context, boolean width) {
        Point size = ViewUtils.getScreenSize(context);
        return width ? size.x : size.y;
    }
}
