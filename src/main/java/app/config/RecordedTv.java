/*
 * Binds one recorded_tv item: the file url, its ids and schedule links, and a nested video_info
 * block with the program details. channel_id, url, video_info, parent_id, object_id, schedule_id
 * and schedule_name are required, so parsing fails without any of them; the other fields may be
 * null.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "recorded_tv", strict = false)
public class RecordedTv {

    @Element(required = false)
    private Boolean can_be_deleted;

    @Element
    private String channel_id;

    @Element(required = false)
    private String channel_name;

    @Element(required = false)
    private Integer channel_number;

    @Element(required = false)
    private Integer channel_subnumber;

    @Element(required = false)
    private Long size;

    @Element(required = false)
    private Integer state;

    @Element(required = false)
    private String thumbnail;

    @Element
    private String url;

    /**
     * Parsed with VideoInfo, which brings its own required name, duration and start_time plus the
     * category flags from ProgramCategories.
     */
    @Element
    private VideoInfo video_info;

    @Element
    private String parent_id;

    @Element
    private String object_id;

    @Element
    private String schedule_id;

    @Element(required = false)
    private Long creation_time;

    @Element(required = false)
    private Boolean schedule_series;

    @Element
    private String schedule_name;

    public final String getChannelId() {
        return this.channel_id;
    }

    public final String getObjectId() {
        return this.object_id;
    }

    public final String getScheduleId() {
        return this.schedule_id;
    }

    public final String getUrl() {
        return this.url;
    }

    public final VideoInfo getVideoInfo() {
        return this.video_info;
    }
}
