/*
 * Builds the parental lock dialog's view tree in code and returns its root; callers find the parts
 * through the id constants set with setId. A centered content column holds a card with title,
 * message and a close icon, then a white answer card. Inside the answer card, a start panel with
 * two texts and a start button sits centered, and a full-size answer layout with a question and
 * four equal answer boxes is laid over it. The answer layout starts hidden, and so does the whole
 * content column.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c5.ViewUtils;
import j5.CloseIconDrawable;
import x4.LocalizationUtils;
import z4.RoundedCardView;

/**
 * Builds the parental lock dialog's views in code; the constants are the ids it looks them up by.
 */
public class ParentalLockLayout {

    /**
     * Fixed ids, not generated ones, so other code can look views up by these constants; they run
     * consecutively from 0x01000001 to 0x0100000f.
     */
    public static final int CONTENT = 0x01000001;
    public static final int CARD = 0x01000002;
    public static final int TITLE = 0x01000003;
    public static final int MESSAGE = 0x01000004;
    public static final int CLOSE_BUTTON = 0x01000005;
    public static final int ANSWER_CARD = 0x01000006;
    public static final int START_BUTTON = 0x01000007;
    public static final int WRONG_TITLE = 0x01000008;
    public static final int WRONG_MESSAGE = 0x01000009;
    public static final int ANSWER_LAYOUT = 0x0100000a;
    public static final int QUESTION = 0x0100000b;
    public static final int ANSWER_ONE = 0x0100000c;
    public static final int ANSWER_TWO = 0x0100000d;
    public static final int ANSWER_THREE = 0x0100000e;
    public static final int ANSWER_FOUR = 0x0100000f;

    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * dialogWidth is in pixels and sizes both the content column and the answer card.
     */
    public static View create(Context context, int dialogWidth) {
        // Ten dp converted to pixels for the current density, used for the card's padding and for
        // each answer box's margins.
        int padding = ViewUtils.dpToPx(context, 10);

        FrameLayout root = new FrameLayout(context);

        LinearLayout content = new LinearLayout(context);
        content.setId(CONTENT);
        content.setOrientation(LinearLayout.VERTICAL);
        // INVISIBLE rather than GONE keeps the column in measure and layout, so it takes its size
        // before it is shown.
        content.setVisibility(View.INVISIBLE);
        root.addView(content, new FrameLayout.LayoutParams(dialogWidth, WRAP, Gravity.CENTER));

        RoundedCardView card = new RoundedCardView(context);
        card.setId(CARD);
        card.setPadding(padding, padding, padding, padding);
        content.addView(card, new LinearLayout.LayoutParams(MATCH, WRAP));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        card.addView(header, new FrameLayout.LayoutParams(MATCH, WRAP));
        header.addView(text(context, TITLE, 22, Color.WHITE));
        header.addView(text(context, MESSAGE, 16, Color.WHITE));

        ImageView close = new ImageView(context);
        close.setId(CLOSE_BUTTON);
        close.setImageDrawable(new CloseIconDrawable(context, Color.WHITE));
        int closeSize = ViewUtils.dpToPx(context, 32);
        // A 32 dp square at END | TOP gravity; END follows layout direction, so the icon sits
        // top-left in right-to-left locales.
        card.addView(close, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.END | Gravity.TOP));

        RelativeLayout answerCard = new RelativeLayout(context);
        answerCard.setId(ANSWER_CARD);
        answerCard.setBackgroundColor(Color.WHITE);
        content.addView(answerCard, new LinearLayout.LayoutParams(dialogWidth, WRAP));

        LinearLayout startPanel = new LinearLayout(context);
        startPanel.setOrientation(LinearLayout.VERTICAL);
        startPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams centered = new RelativeLayout.LayoutParams(MATCH, WRAP);
        centered.addRule(RelativeLayout.CENTER_IN_PARENT);
        // CENTER_IN_PARENT keeps the start panel centered in the answer card whatever height the
        // card ends up with.
        answerCard.addView(startPanel, centered);
        startPanel.addView(text(context, WRONG_TITLE, 16, Color.DKGRAY));
        startPanel.addView(text(context, WRONG_MESSAGE, 16, Color.DKGRAY));
        Button start = new Button(context);
        start.setId(START_BUTTON);
        // The button label is the localized string with key "parentalLockDialogStart".
        start.setText(LocalizationUtils.getLocalizedString(context, "parentalLockDialogStart"));
        startPanel.addView(start);

        LinearLayout answerLayout = new LinearLayout(context);
        answerLayout.setId(ANSWER_LAYOUT);
        answerLayout.setOrientation(LinearLayout.VERTICAL);
        answerLayout.setGravity(Gravity.CENTER_VERTICAL);
        answerLayout.setBackgroundColor(Color.WHITE);
        // Added after the start panel, so the RelativeLayout draws it on top; it fills the card
        // with a white background and covers the panel once made visible.
        answerLayout.setVisibility(View.INVISIBLE);
        answerCard.addView(answerLayout, new RelativeLayout.LayoutParams(MATCH, MATCH));
        answerLayout.addView(text(context, QUESTION, 24, Color.DKGRAY));

        LinearLayout answers = new LinearLayout(context);
        answerLayout.addView(answers, new LinearLayout.LayoutParams(MATCH, WRAP));
        for (int id : new int[]{ANSWER_ONE, ANSWER_TWO, ANSWER_THREE, ANSWER_FOUR}) {
            TextView answer = text(context, id, 24, Color.WHITE);
            answer.setBackgroundColor(ParentalLockDialog.ACCENT_COLOR);
            // Width 0 with weight 1 splits the row equally. Example: a 400 px row with 20 px
            // margins on every side gives each of the four boxes (400 - 4 * 40) / 4 = 60 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP, 1);
            params.setMargins(padding, padding, padding, padding);
            answers.addView(answer, params);
        }
        return root;
    }

    /**
     * Shared builder for every text view: id, size in sp (setTextSize with a plain number uses
     * scaled pixels), colour and centered text.
     */
    private static TextView text(Context context, int id, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
