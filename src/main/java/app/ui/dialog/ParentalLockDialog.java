/*
 * Gates an action behind a one-digit addition question. onCreate builds and sizes the views,
 * prepareDialog picks the title and message from googlePlayGate and the stored lock state, and
 * generateQuestion puts one correct sum among four answer buttons. A correct tap in
 * onAnswerSelected either just closes (googlePlayGate) or flips the
 * PARENTAL_LOCK_ACTIVE_KEY_BOOLEAN preference and closes with a toast; a wrong tap shows a retry
 * message and the start button. The answered flag, shared with closeDialog, makes the result
 * callback get true on success and false on other closes.
 */
package app.ui.dialog;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import b5.ContentIdUtils;
import c5.ClickAnimator;
import c5.Logger;
import c5.PreferenceUtils;
import c5.ScreenUtils;
import c5.ToastHelper;
import c5.ViewUtils;
import analytics.Analytics;
import u4.AnalyticsEvent;
import u4.BaseDialog;
import u4.PlayerEvent;
import w4.AnimationUtils;
import x4.LocalizationUtils;
import z4.RoundedCardView;
import org.greenrobot.eventbus.EventBus;

import java.util.Random;

/**
 * Parental gate: asks a simple addition question before toggling the parental lock
 * or passing the Google Play gate.
 */
public class ParentalLockDialog extends BaseDialog {

    /**
     * Screen point in pixels the content animates in from; null skips the animation and shows the
     * content directly.
     */
    private int[] origin;

    private View contentView;
    private final String TAG = ParentalLockDialog.class.getSimpleName();

    private TextView titleText;
    private TextView messageText;

    private TextView questionText;

    private TextView answerOne;
    private TextView answerTwo;
    private TextView answerThree;
    private TextView answerFour;

    /**
     * Lock state read in prepareDialog; it picks the title and message and tells onAnswerSelected
     * which way to flip the stored lock.
     */
    private boolean lockActive;
    /**
     * When true, a correct answer only closes the dialog and the stored lock state is left alone.
     */
    private boolean googlePlayGate;
    private int dialogWidth;

    /**
     * Wrong answers counted since initViews; sent as the value of the Parental Lock analytics
     * events.
     */
    private int wrongCount;

    /**
     * Position 0 to 3 of the correct sum among the four answer buttons, set by generateQuestion.
     */
    private int correctIndex;
    private Handler handler;

    private View startButton;

    private LinearLayout answerLayout;
    private TextView wrongTitleText;
    private TextView wrongMessageText;

    /**
     * Set on a correct answer so closeDialog does not also report false; cleared again by the
     * start button.
     */
    private boolean answered;

    private ResultCallback resultCallback;

    private View rootView;

    private RelativeLayout answerCard;

    /**
     * Background colour of the rounded card, applied in setupCard.
     */
    static final int ACCENT_COLOR = Color.parseColor("#0fcaf7");

    /**
     * Must match the four answer views bound in bindAnswerButtons and filled by generateQuestion.
     */
    private final int answerCount = 4;
    private Random random = new Random();

    public ParentalLockDialog(Context context, boolean googlePlayGate, int[] origin) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.origin = origin;
        this.googlePlayGate = googlePlayGate;
    }

    /**
     * Tablets get 80% of the shorter screen side, phones the whole shorter side; a 1600 by 2560
     * tablet gives 1280 px. Same rule as dialogWidth in onCreate.
     */
    private void adjustContentWidth() {
        contentView = rootView.findViewById(ParentalLockLayout.CONTENT);

        if (ScreenUtils.isTablet(getContext())) {
            contentView.getLayoutParams().width = (int) (Math.min(ScreenUtils.getScreenDimension(getContext(), true),
                    ScreenUtils.getScreenDimension(getContext(), false)) * .8f);
        }
        else {
            contentView.getLayoutParams().width = Math.min(ScreenUtils.getScreenDimension(getContext(), true),
                    ScreenUtils.getScreenDimension(getContext(), false));
        }
    }

    private void setupQuestionViews() {
        startButton = rootView.findViewById(ParentalLockLayout.START_BUTTON);
        startButton.setSoundEffectsEnabled(false);

        // The start button is also the retry control after a wrong answer: it rereads the lock
        // state, draws a new question and swaps back to the answer buttons.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareDialog();

                if (answered) {
                    answered = false;
                }

                showQuestion();
            }
        });

        wrongTitleText = rootView.findViewById(ParentalLockLayout.WRONG_TITLE);
        wrongMessageText = rootView.findViewById(ParentalLockLayout.WRONG_MESSAGE);

        answerCard = rootView.findViewById(ParentalLockLayout.ANSWER_CARD);

        answerCard.getLayoutParams().width = dialogWidth;
        // dialogWidth / 4 is integer division before the float multiply: 1080 gives 270 * 1.85 =
        // 499.5, truncated to 499 px.
        answerCard.getLayoutParams().height = (int) (dialogWidth / 4 * 1.85f);
    }

    private void bindAnswerButtons() {
        answerLayout = rootView.findViewById(ParentalLockLayout.ANSWER_LAYOUT);

        questionText = rootView.findViewById(ParentalLockLayout.QUESTION);

        answerOne = rootView.findViewById(ParentalLockLayout.ANSWER_ONE);

        // Each answer button plays its tap animation first and passes its fixed index, 0 to 3, to
        // onAnswerSelected only from the animation callback.
        answerOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationUtils.animateTap(view, new AnimationUtils.Callback() {
                    @Override
                    public void run() {
                        onAnswerSelected(0);
                    }
                });
            }
        });

        answerTwo = rootView.findViewById(ParentalLockLayout.ANSWER_TWO);

        answerTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationUtils.animateTap(view, new AnimationUtils.Callback() {
                    @Override
                    public void run() {
                        onAnswerSelected(1);
                    }
                });
            }
        });

        answerThree = rootView.findViewById(ParentalLockLayout.ANSWER_THREE);

        answerThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationUtils.animateTap(view, new AnimationUtils.Callback() {
                    @Override
                    public void run() {
                        onAnswerSelected(2);
                    }
                });
            }
        });

        answerFour = rootView.findViewById(ParentalLockLayout.ANSWER_FOUR);

        answerFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnimationUtils.animateTap(view, new AnimationUtils.Callback() {
                    @Override
                    public void run() {
                        onAnswerSelected(3);
                    }
                });
            }
        });
    }

    /**
     * Checks only whether the lock preference has been written, whatever its value; isLockActive
     * reads the value itself.
     */
    public static boolean isLockSaved(Context context) {
        return PreferenceUtils.contains(context, "PARENTAL_LOCK_ACTIVE_KEY_BOOLEAN");
    }

    public static boolean isLockActive(Context context) {
        return PreferenceUtils.getBoolean(context, "PARENTAL_LOCK_ACTIVE_KEY_BOOLEAN");
    }

    /**
     * A failure while setting the texts is logged and skipped, so a fresh question is still
     * generated at the end.
     */
    private void prepareDialog() {
        try {
            lockActive = isLockActive(getContext());
            if (googlePlayGate) {
                titleText.setText(LocalizationUtils.getLocalizedString(getContext(), "parentalLockDialogTitleForGooglePlay"));
            }
            else {
                if (lockActive) {
                    titleText.setText(LocalizationUtils.getLocalizedString(getContext(), "parentalLockDialogTitleDeActivate"));
                }
                else {
                    titleText.setText(LocalizationUtils.getLocalizedString(getContext(), "parentalLockDialogTitleActivate"));
                }
            }


            if (googlePlayGate) {
                messageText.setText(LocalizationUtils.getLocalizedString(getContext(), "parentalLockDialogMessageGooglePlayGateNew"));
            }
            else {
                if (lockActive) {
                    messageText.setText(LocalizationUtils.getLocalizedString(getContext(), "parentalLockDialogMessageParentalLockDeactivationNew"));
                }
                else {
                    messageText.setText(LocalizationUtils.getLocalizedString(getContext(), "parentalLockDialogMessageParentalLockActivationNew"));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error when trying to prepareDialog: " + e.getMessage());
        }

        generateQuestion();
    }

    /**
     * Writes the same preference key that isLockSaved and isLockActive read.
     */
    public static void setLockActive(Context context, boolean isEnabled) {
        PreferenceUtils.putBoolean(context, "PARENTAL_LOCK_ACTIVE_KEY_BOOLEAN", isEnabled);
    }

    /**
     * xPercent and yPercent are fractions of the screen size: 0.5 on a 1080 px wide screen gives
     * an origin x of 540. The listener gets onResult through the result callback and onDismissed
     * through the dismiss listener; the dialog is shown before it is returned.
     */
    public static ParentalLockDialog showLockDialog(Context context, boolean googlePlayGate, float xPercent, float yPercent, final ParentalLockListener listener) {
        int screenWidth = ScreenUtils.getScreenDimension(context, true);
        int screenHeight = ScreenUtils.getScreenDimension(context, false);
        final int[] origin = new int[]{(int) (screenWidth * xPercent), (int) (screenHeight * yPercent)};

        ParentalLockDialog parentalLockDialog = new ParentalLockDialog(context, googlePlayGate, origin);

        parentalLockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismissed();
            }
        });
        parentalLockDialog.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(boolean result) {
                listener.onResult(result);
            }
        });

        parentalLockDialog.show();

        return parentalLockDialog;
    }

    /**
     * Hides the start button and reveals the four answers for the question prepareDialog just
     * drew.
     */
    private void showQuestion() {
        startButton.setVisibility(View.INVISIBLE);
        answerLayout.setVisibility(View.VISIBLE);
    }

    private void showWrongAnswer() {
        // Incremented before logging, so the first wrong answer is logged with value 1.
        wrongCount ++;
        Analytics.getInstance(getContext()).logEvent(getContext(), null, null, Analytics.CATEGORY, "Parental Lock", "Incorrect Password", null, wrongCount);
        String message = LocalizationUtils.getLocalizedString(getContext(), "parentalLockDialogWrongSelection");
        String messageEnd = LocalizationUtils.getLocalizedString(getContext(), "parentalLockDialogWrongSelectionTryAgain");

        SpannableString wrongMessage = new SpannableString(message);

        SpannableString wrongMessageEnd = new SpannableString(messageEnd);
        wrongMessageEnd.setSpan(new StyleSpan(Typeface.BOLD), 0, wrongMessageEnd.length(), 0);

        wrongTitleText.setText(wrongMessage);
        wrongMessageText.setText(wrongMessageEnd);

        // Swaps the answers for the start button, which the user taps to get a new question.
        startButton.setVisibility(View.VISIBLE);
        answerLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * wasEnabled is the lock state before the flip, so true means the lock was just turned off and
     * the deactivated message is shown.
     */
    private void onLockToggled(boolean wasEnabled) {
        if (wasEnabled) {
            closeDialog();
            ToastHelper.getInstance(getContext()).show(LocalizationUtils.getLocalizedString(getContext(), "parentalLockDialogLockDeactivatedTitle"), Toast.LENGTH_LONG);
        }
        else {
            closeDialog();
            ToastHelper.getInstance(getContext()).show(LocalizationUtils.getLocalizedString(getContext(), "parentalLockDialogLockActivatedTitle"), Toast.LENGTH_LONG);
        }

        startButton.setVisibility(View.VISIBLE);
        // Hides the answer card after the close so no further answer can be tapped.
        answerCard.setVisibility(View.INVISIBLE);
    }

    private void onAnswerSelected(int index) {
        try {
            // correctIndex comes from the latest generateQuestion call, so the index matches the
            // numbers on screen.
            if (index == correctIndex) {

                // Must be set before closeDialog runs below, or closeDialog would report false
                // ahead of the true result.
                answered = true;

                if (googlePlayGate) {
                    closeDialog();
                }
                else {
                    if (lockActive) {
                        setLockActive(getContext(), false);
                    }
                    else {
                        setLockActive(getContext(), true);
                    }
                    // lockActive still holds the value from before setLockActive, which
                    // onLockToggled depends on to pick its message.
                    onLockToggled(lockActive);
                }
                // The Correct Password analytics event is logged only when a callback is set.
                if (resultCallback != null){
                    resultCallback.onResult(true);

                    Analytics.getInstance(getContext()).logEvent(getContext(), null, null, Analytics.CATEGORY, "Parental Lock", "Correct Password", null, wrongCount);
                }
            }
            else {
                showWrongAnswer();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error when trying to handle lock icon click: " + e.getMessage());
        }
    }

    private void generateQuestion() {
        // nextInt(9) yields 0 to 8, so the sum ranges from 0 to 16.
        int firstNumber = random.nextInt(9);
        int secondNumber = random.nextInt(9);
        correctIndex = random.nextInt(answerCount);
        int answers[] = new int[answerCount];
        answers[correctIndex] = firstNumber + secondNumber;
        // Marks distractor values already drawn so the three wrong answers differ from each other;
        // indexes up to 18 are used.
        int usedNumbers[] = new int[20];

        for (int i=0; i<answerCount; i++) {
            if (i != correctIndex) {
                while (true) {
                    // Draws from 0 to 18 and retries on a repeat or on the correct sum; with at
                    // most three values excluded the loop always ends. Example: 3 + 5 with
                    // correctIndex 2 puts 8 at position 2 and three distinct values other than 8
                    // elsewhere.
                    int possible_answer = random.nextInt(19);
                    answers[i] = possible_answer;
                    if (usedNumbers[possible_answer] == 0 && possible_answer != answers[correctIndex]) {
                        usedNumbers[possible_answer] = 1;
                        break;
                    }
                }
            }
        }

        questionText.setText(firstNumber + " + " + secondNumber + " = ?");

        // Copies each answer into the button with the same index.
        for (int i=0; i<answerCount; i++) {
            switch (i) {
                case 0:
                    answerOne.setText(answers[0]+"");
                    break;
                case 1:
                    answerTwo.setText(answers[1]+"");
                    break;
                case 2:
                    answerThree.setText(answers[2]+"");
                    break;
                case 3:
                    answerFour.setText(answers[3]+"");
                    break;
            }
        }

    }

    /**
     * Order matters: the title and message views must be bound before prepareDialog sets their
     * text, and the answer views before generateQuestion fills them.
     */
    private void initViews() {
        handler = new Handler();

        setupCard();

        bindTitleText();


        adjustContentWidth();

        bindCloseButton();

        bindAnswerButtons();

        bindMessageText();

        setupQuestionViews();

        prepareDialog();

        // Reset once the views are ready, so each created dialog starts its wrong-answer count at
        // zero.
        wrongCount = 0;

    }

    private void setupCard() {
        RoundedCardView card = rootView.findViewById(ParentalLockLayout.CARD);
        card.setRadius(ViewUtils.dpToPx(getContext(), 4));
        card.setCardBackgroundColor(ACCENT_COLOR);
    }

    /**
     * Posts a PARENTAL_DIALOG_CLOSE event on the default EventBus before the base close handling;
     * a posting failure is logged and the base call still runs.
     */
    @Override
    public void notifyClosed() {
        try {
            PlayerEvent parentalDialogCloseEvent = new PlayerEvent(AnalyticsEvent.EventType.PARENTAL_DIALOG_CLOSE,
                    ContentIdUtils.WIDGET_TYPE_INTERSTITIAL);

            EventBus.getDefault().post(parentalDialogCloseEvent);
        } catch (Exception e) {
            Logger.error(TAG,
                    "Error when trying to send parental dialog close message: " + e.getMessage());
        }

        super.notifyClosed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Same sizing rule as adjustContentWidth; the width goes to the layout builder and is
        // reused for the answer card.
        dialogWidth = Math.min(ScreenUtils.getScreenDimension(getContext(), true),
                ScreenUtils.getScreenDimension(getContext(), false));

        if (ScreenUtils.isTablet(getContext())) {
            dialogWidth = (int) (dialogWidth * .8f);
        }

        rootView = ParentalLockLayout.create(getContext(), dialogWidth);

        setContentView(rootView);

        initViews();
    }

    @Override
    public void show() {
        super.showDialog();

        Analytics.getInstance(getContext()).logEvent(getContext(), null, null, Analytics.CATEGORY, "Parental Lock", "Dialog Show", null, wrongCount);

        // contentView is assigned in adjustContentWidth during initViews.
        contentView.setVisibility(View.VISIBLE);

        // Waits until contentView is laid out before starting the entry animation from origin.
        ViewUtils.whenLaidOut(contentView, new ViewUtils.OnReadyCallback() {
            @Override
            public void onReady() {
                if (origin != null) {

                    AnimationUtils.animateIn(contentView, origin, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            contentView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
                else {
                    ParentalLockDialog.this.contentView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void closeDialog() {
        // Drops anything still queued on the dialog's handler so none of it runs after the close.
        handler.removeCallbacksAndMessages(null);

        // Closing without a correct answer reports false; a correct answer reports only its true
        // result, sent from onAnswerSelected.
        if (resultCallback != null && !answered) {
            resultCallback.onResult(false);
        }

        // Logged on each closeDialog call, with the wrong-answer count so far as its value.
        Analytics.getInstance(context).logEvent(context, null, null, Analytics.CATEGORY, "Parental Lock", "Dialog Dismiss", null, wrongCount);

        notifyClosed();
    }

    private void bindCloseButton() {
        rootView.findViewById(ParentalLockLayout.CLOSE_BUTTON).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes only after the click animation has ended.
                ClickAnimator.animateClick(view, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        closeDialog();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        });
    }

    private void bindMessageText() {
        messageText = rootView.findViewById(ParentalLockLayout.MESSAGE);
    }

    private void bindTitleText() {
        titleText = rootView.findViewById(ParentalLockLayout.TITLE);
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public interface ResultCallback {
        void onResult(boolean unlocked);
    }

    /**
     * Callback for showLockDialog: onResult carries the gate outcome and onDismissed fires from
     * the dialog's dismiss listener.
     */
    public interface ParentalLockListener {
        void onResult(boolean unlocked);
        void onDismissed();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
