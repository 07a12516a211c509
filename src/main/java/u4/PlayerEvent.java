/*
 * An analytics event that also carries the id of the content it concerns, fixed when the event is
 * built.
 */
package u4;

import b5.ContentIdUtils;

/**
 * An event about one piece of content.
 */
public class PlayerEvent extends AnalyticsEvent {

    private final ContentIdUtils contentId;

    public PlayerEvent(EventType type, ContentIdUtils contentId) {
        super(type);
        this.contentId = contentId;
    }

    public ContentIdUtils getContentId() {
        return contentId;
    }
}
