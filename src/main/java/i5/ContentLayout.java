package i5;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The layout that holds a dialog's content inside its card.
 */
public class ContentLayout extends RelativeLayout {

    public ContentLayout(Context context) {
        super(context);
    }
}
