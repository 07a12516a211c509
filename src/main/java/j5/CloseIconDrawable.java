package j5;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

/**
 * Placeholder art for the close icon: a solid circle in the given colour with the word "Close" on
 * it, in black or white, whichever reads better on that colour.
 */
public class CloseIconDrawable extends GradientDrawable {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseIconDrawable(Context context, int color) {
        setShape(OVAL);
        setColor(color);
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        textPaint.setColor(brightness > 150 ? Color.BLACK : Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        textPaint.setTextSize(bounds.width() / 4f);
        canvas.drawText("Close", bounds.exactCenterX(), bounds.exactCenterY() + textPaint.getTextSize() / 3, textPaint);
    }
}
