package j5;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

/**
 * Placeholder art for the close icon: a solid circle in the given colour with the word "Close" on
 * it, in black or white, whichever contrasts more with that colour.
 */
public class CloseIconDrawable extends GradientDrawable {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseIconDrawable(Context context, int color) {
        setShape(OVAL);
        setColor(color);
        // Relative luminance; the contrast with black is (L + 0.05) / 0.05, with white 1.05 / (L + 0.05).
        double luminance = 0;
        int[] channels = {Color.red(color), Color.green(color), Color.blue(color)};
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < channels.length; i++) {
            double c = channels[i] / 255.0;
            // Each channel is linearised as in sRGB: values up to 0.03928 are scaled down, and
            // higher values follow a power curve. White gives 1, black 0.
            luminance += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        // Black text when black contrasts more. On pure red, L ≈ 0.2126, so black gives about 5.25
        // and white about 4.0.
        textPaint.setColor((luminance + 0.05) / 0.05 > 1.05 / (luminance + 0.05) ? Color.BLACK : Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The text is a quarter of the width; adding a third of its size to the centre lowers the
        // baseline so the word sits near the middle.
        textPaint.setTextSize(bounds.width() / 4f);
        canvas.drawText("Close", bounds.exactCenterX(), bounds.exactCenterY() + textPaint.getTextSize() / 3, textPaint);
    }
}
