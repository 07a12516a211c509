/*
 * Builds short scale animations on a view. A press dips both axes to 90% and back; it is used with
 * a completion callback for taps at a fixed 100 ms, or with start and end callbacks for presses.
 * The other animation grows or shrinks the view about a screen point over 300 ms. animateTap,
 * animatePress, animateIn and animateOut start their animation at once, while pressAnimator
 * returns its set unstarted.
 */
package w4;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Tap and press feedback, and growing a view out of (or shrinking it into) a screen point.
 */
public class AnimationUtils {

    public interface Callback {
        void run();
    }

    public interface ClickCallback {
        void onStart();
        void onEnd();
    }

    /**
     * Shrinks the view a little and back, over the given time.
     */
    public static Animator pressAnimator(View view, int durationMs) {
        AnimatorSet set = new AnimatorSet();
        // Keyframes 1, 0.9, 1 make the view smallest midway through the duration and end back at
        // full size on both axes together.
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.9f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.9f, 1f));
        set.setDuration(durationMs);
        return set;
    }

    public static void animateTap(View view, final Callback callback) {
        Animator animator = pressAnimator(view, 100);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback runs from onAnimationEnd, which the platform also calls when the
                // animation is cancelled.
                callback.run();
            }
        });
        animator.start();
    }

    public static void animatePress(View view, int durationMs, final ClickCallback callback) {
        Animator animator = pressAnimator(view, durationMs);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                callback.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onEnd();
            }
        });
        animator.start();
    }

    public static void animateIn(View view, int[] origin, Animator.AnimatorListener listener) {
        scale(view, origin, 0f, 1f, listener);
    }

    public static void animateOut(View view, int[] origin, Animator.AnimatorListener listener) {
        scale(view, origin, 1f, 0f, listener);
    }

    /**
     * Scales the view about the screen point origin, so it grows from or shrinks to that point.
     */
    private static void scale(View view, int[] origin, float from, float to, Animator.AnimatorListener listener) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The pivot is relative to the view's own top-left, so it is the screen point minus the
        // view's screen position. For example, origin (500, 800) with the view at (100, 200) gives
        // pivot (400, 600).
        view.setPivotX(origin[0] - location[0]);
        view.setPivotY(origin[1] - location[1]);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, from, to),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, from, to));
        set.setDuration(300);
        // The listener is added before start, so it also hears onAnimationStart.
        set.addListener(listener);
        set.start();
    }
}
