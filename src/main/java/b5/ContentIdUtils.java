package b5;

/**
 * A content id value: a widget type or the id of a content item.
 */
public class ContentIdUtils {

    public static final ContentIdUtils WIDGET_TYPE_INTERSTITIAL = new ContentIdUtils("interstitial");
    public static final ContentIdUtils WIDGET_TYPE_INTERSTITIAL_REWARDED = new ContentIdUtils("rewarded");

    private final String id;

    /**
     * Private: values come only from the two constants or from getContentId, which wraps any item
     * id unchanged.
     */
    private ContentIdUtils(String id) {
        this.id = id;
    }

    public static ContentIdUtils getContentId(String itemId) {
        return new ContentIdUtils(itemId);
    }

    public String getId() {
        return id;
    }
}
