/*
 * Uses a single GradientDrawable as its background, so setRadius and setCardBackgroundColor both
 * change that drawable and the card repaints with the new corners or colour.
 */
package z4;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

/**
 * A FrameLayout on a rounded, coloured background.
 */
public class RoundedCardView extends FrameLayout {

    private final GradientDrawable background = new GradientDrawable();

    public RoundedCardView(Context context) {
        super(context);
        setBackground(background);
    }

    public void setRadius(float radius) {
        background.setCornerRadius(radius);
    }

    public void setCardBackgroundColor(int color) {
        background.setColor(color);
    }
}
