package c5;

import android.animation.Animator;
import android.view.View;

import w4.AnimationUtils;

public class ClickAnimator {

    /**
     * Plays the press animation on the view; the listener hears its start and end.
     */
    public static void animateClick(View view, Animator.AnimatorListener listener) {
        Animator animator = AnimationUtils.pressAnimator(view, 100);
        // Added before start(), so the listener also hears the animation begin.
        animator.addListener(listener);
        animator.start();
    }
}
