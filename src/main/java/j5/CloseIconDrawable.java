package j5;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Placeholder art for the close icon: a solid circle in the given colour.
 */
public class CloseIconDrawable extends GradientDrawable {

    public CloseIconDrawable(Context context, int color) {
        setShape(OVAL);
        setColor(color);
    }
}
