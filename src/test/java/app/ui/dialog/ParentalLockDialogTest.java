/*
 * Drives ParentalLockDialog under Robolectric the way a user would: each test opens it through
 * showLockDialog, presses Start, reads the addition question, computes its sum and taps a matching
 * or non-matching answer view. Two channels feed one shared calls list: the listener's onResult
 * and onDismissed, and AnalyticsEvent posts caught by the EventBus subscriber, so the expected
 * lists pin down how the two interleave. Lock state is read back through the dialog's static
 * isLockSaved and isLockActive, and toasts and analytics logs through Robolectric shadows. Clicks
 * that leave delayed work pending are followed by settle() before anything is asserted.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import u4.AnalyticsEvent;

@RunWith(RobolectricTestRunner.class)
public class ParentalLockDialogTest {

    /**
     * Ordered record written by both channels: onResult adds "true" or "false", onDismissed adds
     * "dismissed", and each AnalyticsEvent adds its type's name, so one list shows the order of
     * listener calls and bus events together.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // EventBus.getDefault() is process-wide, so registration is paired with the unregister in
        // tearDown; a registration left behind would keep an old test instance collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(AnalyticsEvent event) {
        // name() gives strings such as PARENTAL_DIALOG_CLOSE, which the expected lists compare
        // against.
        calls.add(event.getType().name());
    }

    @Test
    public void wrongThenRightAnswerActivatesTheLock() {
        ParentalLockDialog dialog = open(false);
        assertEquals("Activate parental lock", text(dialog, ParentalLockLayout.TITLE));
        assertEquals("Answer the question to activate the parental lock.", text(dialog, ParentalLockLayout.MESSAGE));

        // A wrong tap does not close the dialog. It shows the WRONG_TITLE and WRONG_MESSAGE texts,
        // brings back Start and hides the answers, so the next answer() call must press Start
        // again for a fresh question.
        answer(dialog, false);
        assertEquals("That answer is wrong.", text(dialog, ParentalLockLayout.WRONG_TITLE));
        Spanned tryAgain = (Spanned) ((TextView) dialog.findViewById(ParentalLockLayout.WRONG_MESSAGE)).getText();
        // Only the first StyleSpan is checked. The try-again text must carry at least one span, or
        // index 0 throws.
        assertEquals(Typeface.BOLD, tryAgain.getSpans(0, tryAgain.length(), StyleSpan.class)[0].getStyle());
        assertEquals(View.VISIBLE, dialog.findViewById(ParentalLockLayout.START_BUTTON).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(ParentalLockLayout.ANSWER_LAYOUT).getVisibility());

        answer(dialog, true);
        assertTrue(ParentalLockDialog.isLockSaved(activity));
        assertTrue(ParentalLockDialog.isLockActive(activity));
        assertEquals("Parental lock activated", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // A wrong answer adds nothing to calls. After the right one, the close event comes before
        // onResult(true), and onDismissed comes last.
        assertEquals(Arrays.asList("PARENTAL_DIALOG_CLOSE", "true", "dismissed"), calls);
        // The labels are searched in the joined text of all Analytics-tag log items, not on the
        // bus.
        String analytics = ShadowLog.getLogsForTag("Analytics").toString();
        for (String label : new String[]{"Dialog Show", "Incorrect Password", "Correct Password", "Dialog Dismiss"}) {
            assertTrue(label, analytics.contains(label));
        }
    }

    @Test
    public void rightAnswerDeactivatesAnActiveLock() {
        // Pre-setting the active flag opens the dialog in its deactivate mode, where the same
        // right answer turns the flag off instead of on.
        ParentalLockDialog.setLockActive(activity, true);
        ParentalLockDialog dialog = open(false);
        assertEquals("Deactivate parental lock", text(dialog, ParentalLockLayout.TITLE));
        answer(dialog, true);
        assertFalse(ParentalLockDialog.isLockActive(activity));
        assertEquals("Parental lock deactivated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googlePlayGatePassesWithoutTouchingTheLock() {
        // With googlePlayGate true, a right answer gives the same calls as the lock case, but
        // nothing is saved, so isLockSaved stays false.
        ParentalLockDialog dialog = open(true);
        assertEquals("Ask your parents", text(dialog, ParentalLockLayout.TITLE));
        answer(dialog, true);
        assertFalse(ParentalLockDialog.isLockSaved(activity));
        assertEquals(Arrays.asList("PARENTAL_DIALOG_CLOSE", "true", "dismissed"), calls);
    }

    @Test
    public void closeButtonClosesAfterItsAnimation() {
        ParentalLockDialog dialog = open(false);
        // The close button dismisses only after delayed work. The dialog still shows right after
        // the click and is gone after settle(). Here false is reported before the close event, the
        // reverse of the right-answer order.
        dialog.findViewById(ParentalLockLayout.CLOSE_BUTTON).performClick();
        assertTrue(dialog.isShowing());
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("false", "PARENTAL_DIALOG_CLOSE", "dismissed"), calls);
    }

    @Test
    public void eachQuestionHasTheSumOnceAmongFourAnswersAtAnyPosition() {
        ParentalLockDialog dialog = open(false);
        Set<Integer> positions = new HashSet<>();
        // Pressing Start without answering draws a new question each time. Over 200 rounds,
        // positions collects every view id that held the sum, and all four must appear.
        for (int round = 0; round < 200; round++) {
            dialog.findViewById(ParentalLockLayout.START_BUTTON).performClick();
            Set<String> answers = new HashSet<>();
            // Assumes ANSWER_ONE through ANSWER_FOUR are consecutive ids, so the loop visits
            // exactly four views.
            for (int id = ParentalLockLayout.ANSWER_ONE; id <= ParentalLockLayout.ANSWER_FOUR; id++) {
                answers.add(text(dialog, id));
                if (text(dialog, id).equals(sum(dialog))) {
                    positions.add(id);
                }
            }
            // Four distinct texts mean the three wrong answers never repeat each other or the sum.
            assertEquals(4, answers.size());
            assertTrue(answers.contains(sum(dialog)));
        }
        assertEquals(4, positions.size());
    }

    private ParentalLockDialog open(boolean googlePlayGate) {
        // The listener writes into the same calls list as the subscriber, and settle() runs
        // whatever show posted before the test reads any view.
        ParentalLockDialog dialog = ParentalLockDialog.showLockDialog(activity, googlePlayGate, 0.5f, 0.5f,
                new ParentalLockDialog.ParentalLockListener() {
                    @Override
                    public void onResult(boolean unlocked) {
                        calls.add(String.valueOf(unlocked));
                    }

                    @Override
                    public void onDismissed() {
                        calls.add("dismissed");
                    }
                });
        settle();
        return dialog;
    }

    /** Presses Start, then taps the right answer or a wrong one. */
    private void answer(ParentalLockDialog dialog, boolean right) {
        // The assertion checks that Start made the answers visible before one is tapped.
        dialog.findViewById(ParentalLockLayout.START_BUTTON).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(ParentalLockLayout.ANSWER_LAYOUT).getVisibility());
        for (int id = ParentalLockLayout.ANSWER_ONE; id <= ParentalLockLayout.ANSWER_FOUR; id++) {
            // Comparing the match with right picks the first view holding the sum when right is
            // true, or the first one not holding it when false. The break keeps it to a single
            // tap.
            if (text(dialog, id).equals(sum(dialog)) == right) {
                dialog.findViewById(id).performClick();
                break;
            }
        }
        settle();
    }

    private static String sum(ParentalLockDialog dialog) {
        // For a question "3 + 4 = ?", dropping " = ?" leaves "3 + 4" and splitting on the escaped
        // " + " gives "3" and "4", so the result is "7". Any other question shape makes parseInt
        // throw.
        String[] operands = text(dialog, ParentalLockLayout.QUESTION).replace(" = ?", "").split(" \\+ ");
        return String.valueOf(Integer.parseInt(operands[0]) + Integer.parseInt(operands[1]));
    }

    private static String text(ParentalLockDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void settle() {
        // Advances the paused main looper by one second of virtual time, running delayed posts
        // that performClick alone leaves pending, such as the close button's delayed dismissal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
