/*
 * Draws a three-quarter circle outline and spins it by rotating the whole view. The stroke width
 * stays at Paint's default until setCircleWidthRelativeToSize is called. start and stop drive an
 * endless one-second linear rotation.
 */
package loading;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A spinning open circle shown while something loads.
 */
public class CircleLoadingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Animates the view's rotation property, so the arc itself is drawn unchanged while the view
     * turns about its pivot, by default its center.
     */
    private final ObjectAnimator spin = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);

    public CircleLoadingView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        spin.setDuration(1000);
        // Endless repeats with linear interpolation give a constant speed with no pause between
        // turns.
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
    }

    /** Sets the circle's line width to a tenth of the view's size. */
    public void setCircleWidthRelativeToSize(int size) {
        // Example: a 120 px size gives a 12 px line.
        paint.setStrokeWidth(size / 10f);
        invalidate();
    }

    public void start() {
        spin.start();
    }

    public void stop() {
        spin.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke, since strokes are centered on the path; a 12 px line is inset
        // 6 px so it is not clipped at the edges.
        float inset = paint.getStrokeWidth() / 2;
        // A 270-degree sweep from angle 0 (the right, going clockwise) leaves a quarter gap; false
        // draws no lines to the center.
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 0, 270, false, paint);
    }
}
