package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.ui.dialog.ParentalLockDialog;
import app.ui.dialog.ParentalLockLayout;
import app.ui.dialog.PrivacyPolicyDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host app's part: run with `mvn -q test -Dtest=ExampleApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void parentalLockAndPrivacyPolicy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ParentalLockDialog lock = ParentalLockDialog.showLockDialog(activity, false, 0.5f, 0.5f,
                new ParentalLockDialog.ParentalLockListener() {
                    @Override
                    public void onResult(boolean unlocked) {
                        System.out.println("parental lock result: " + unlocked);
                    }

                    @Override
                    public void onDismissed() {
                        System.out.println("parental lock dismissed");
                    }
                });
        settle();
        System.out.println("title: " + text(lock, ParentalLockLayout.TITLE));
        for (boolean right : new boolean[]{false, true}) {
            lock.findViewById(ParentalLockLayout.START_BUTTON).performClick();
            String question = text(lock, ParentalLockLayout.QUESTION);
            String[] operands = question.replace(" = ?", "").split(" \\+ ");
            String sum = String.valueOf(Integer.parseInt(operands[0]) + Integer.parseInt(operands[1]));
            View answer = null;
            for (int id = ParentalLockLayout.ANSWER_ONE; id <= ParentalLockLayout.ANSWER_FOUR; id++) {
                if (text(lock, id).equals(sum) == right) {
                    answer = lock.findViewById(id);
                }
            }
            System.out.println("question " + question + ", answering " + ((TextView) answer).getText());
            answer.performClick();
            settle();
            if (!right) {
                System.out.println("wrong answer: " + text(lock, ParentalLockLayout.WRONG_TITLE) + " "
                        + text(lock, ParentalLockLayout.WRONG_MESSAGE));
            }
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast()
                + ", lock active: " + ParentalLockDialog.isLockActive(activity));

        PrivacyPolicyDialog policy = new PrivacyPolicyDialog(activity, new int[]{100, 100});
        policy.show();
        settle();
        System.out.println("privacy policy showing: " + policy.isShowing());
        policy.dismiss();
        settle();
        System.out.println("privacy policy showing after close: " + policy.isShowing());
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
