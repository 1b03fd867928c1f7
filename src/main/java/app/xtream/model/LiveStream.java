/*
 * Plain holder for a live channel entry. Getters return the stored values unchanged and any of
 * them may be null, including the Integer num, stream_id and tv_archive_duration, which throw
 * NullPointerException if unboxed while null.
 */
package app.xtream.model;

public class LiveStream {

    private String category_id;
    private String epg_channel_id;
    private String name;
    private Integer num;
    private String stream_icon;
    private Integer stream_id;
    private Integer tv_archive_duration;
    // not used variables:
    private String added;
    private String custom_sid;
    private String direct_source;
    private String stream_type;
    private Integer tv_archive;

    public final String getCategoryId() {
        return category_id;
    }

    public final String getEpgChannelId() {
        return epg_channel_id;
    }

    public final String getName() {
        return name;
    }

    public final Integer getNum() {
        return num;
    }

    public final String getStreamIcon() {
        return stream_icon;
    }

    public final Integer getStreamId() {
        return stream_id;
    }

    public final Integer getTvArchiveDuration() {
        return tv_archive_duration;
    }

}
