package topbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c5.Logger;
import c5.ViewUtils;
import j5.CloseIconDrawable;

/**
 * The player's top bar: the item's title and a close button.
 */
public class TopBarView extends RelativeLayout {

    public interface TopBarListener {
        void onCloseClicked(View v);
    }

    private final TextView titleView;
    private final ImageView closeButton;
    private TopBarListener listener;

    /**
     * The bar is as high as the space the player leaves above its content.
     *
     * @param closeVisible whether the close button shows at first
     * @param itemId the item shown, named in the log when the bar is closed
     * @param title the first title; may be null
     */
    public TopBarView(Context context, boolean closeVisible, final String itemId, String title) {
        super(context);
        Point screenSize = ViewUtils.getScreenSize(context);
        // A fixed share of the longer screen side, so the height is the same in portrait and
        // landscape. For example, a 1920-pixel side gives 118 pixels.
        int height = (int) (Math.max(screenSize.x, screenSize.y) * 0.061458334F);
        setMinimumHeight(height);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setText(title);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, height));

        closeButton = new ImageView(context);
        closeButton.setImageDrawable(new CloseIconDrawable(context, Color.WHITE));
        // A quarter of the height on each side leaves the icon half the button's size: a height of
        // 118 gives 29-pixel padding and a 60-pixel icon.
        int padding = height / 4;
        closeButton.setPadding(padding, padding, padding, padding);
        LayoutParams closeParams = new LayoutParams(height, height);
        // A height-by-height square at the right end. It is added after the full-width title, so
        // it is drawn over it.
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        addView(closeButton, closeParams);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("TopBarView", "Closed item " + itemId);
                // A click before any listener is set is only logged.
                if (listener != null) {
                    listener.onCloseClicked(v);
                }
            }
        });
        // Called last, once closeButton is assigned. A hidden button is GONE, so it takes no space
        // and no clicks.
        setCloseVisible(closeVisible);
    }

    public void setTopBarBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Replaces any earlier listener; null stops clicks from being passed on.
     */
    public void setKidozTopBarListener(TopBarListener listener) {
        this.listener = listener;
    }

    public void setCloseVisible(boolean visible) {
        closeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
