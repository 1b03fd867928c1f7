/*
 * Plain holder for a channel or on-demand item. Getters return the stored values unchanged, so any
 * of them may be null, and category_id stays text while the id is an Integer.
 */
package app.xtream.model;

public class ChannelItem {

    private String category_id;
    private String name;
    private String stream_icon;
    private Integer stream_id;
    private String rating;
    private String container_extension;
    private String added;
    // not used variables:
    private String custom_sid;
    private String direct_source;
    private Integer num;
    private String rating_5based;
    private String stream_type;

    public final String getAdded() {
        return added;
    }

    public final String getCategoryId() {
        return category_id;
    }

    public final String getContainerExtension() {
        return container_extension;
    }

    public final String getName() {
        return name;
    }

    public final String getRating() {
        return rating;
    }

    public final String getStreamIcon() {
        return stream_icon;
    }

    /**
     * Returns an Integer, not an int, so a missing id reads as null and throws
     * NullPointerException if unboxed.
     */
    public final Integer getStreamId() {
        return stream_id;
    }

}
