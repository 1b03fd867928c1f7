/*
 * Holds one recording entry with snake_case fields, many stored unread and only some exposed
 * through getters. It carries two sets of times: start and stop, which have no getters, and
 * start_real and stop_real, which do, so callers see only the real times. Each getter returns its
 * boxed or string field unchanged, so null comes back for any key that was absent, and the numeric
 * ones must be null-checked before unboxing.
 */
package api.tvheadend;

public class Recording {
    @SuppressWarnings("unused")
    private String autorec;
    @SuppressWarnings("unused")
    private String autorec_caption;

    public final String getAutorec() {
        return autorec;
    }

    @SuppressWarnings("unused")
    private String broadcast;

    public final String getBroadcast() {
        return broadcast;
    }

    private String channel;

    public final String getChannel() {
        return channel;
    }

    @SuppressWarnings("unused")
    private String channel_icon;
    @SuppressWarnings("unused")
    private String channelname;
    @SuppressWarnings("unused")
    private String child;
    @SuppressWarnings("unused")
    private String comment;
    @SuppressWarnings("unused")
    private String config_name;
    private Integer content_type;

    public final Integer getContentType() {
        return content_type;
    }

    private Long create;

    public final Long getCreate() {
        return create;
    }

    @SuppressWarnings("unused")
    private String creator;
    @SuppressWarnings("unused")
    private Integer data_errors;

    /**
     * The disp_ fields are the text exposed for title, subtitle and description; their getters
     * return them unchanged, including null.
     */
    private String disp_description;

    public final String getDispDescription() {
        return disp_description;
    }

    private String disp_subtitle;

    public final String getDispSubtitle() {
        return disp_subtitle;
    }

    private String disp_title;

    public final String getDispTitle() {
        return disp_title;
    }

    @SuppressWarnings("unused")
    private Integer duplicate;
    @SuppressWarnings("unused")
    private Integer duration;
    @SuppressWarnings("unused")
    private Integer dvb_eid;

    private Boolean enabled;

    public final Boolean getEnabled() {
        return enabled;
    }

    @SuppressWarnings("unused")
    private Integer errorcode;
    @SuppressWarnings("unused")
    private Integer errors;
    private String filename;

    public final String getFilename() {
        return filename;
    }

    @SuppressWarnings("unused")
    private Integer fileremoved;
    /**
     * Long rather than Integer, so byte counts past 2^31 - 1, about 2 GiB, fit without overflow.
     */
    private Long filesize;

    public final Long getFilesize() {
        return filesize;
    }

    private String image;

    public final String getImage() {
        return image;
    }

    @SuppressWarnings("unused")
    private Boolean norerecord;
    @SuppressWarnings("unused")
    private Boolean noresched;
    @SuppressWarnings("unused")
    private String parent;
    @SuppressWarnings("unused")
    private Integer playcount;
    @SuppressWarnings("unused")
    private Integer playposition;
    @SuppressWarnings("unused")
    private Integer pri;
    @SuppressWarnings("unused")
    private Long removal;
    @SuppressWarnings("unused")
    private Integer retention;
    @SuppressWarnings("unused")
    private String sched_status;
    private Long start;
    @SuppressWarnings("unused")
    private Integer start_extra;
    private Long start_real;

    public final Long getStartReal() {
        return start_real;
    }

    /**
     * status, start and stop are stored but have no getter and are never read in this class.
     */
    private String status;
    private Long stop;
    @SuppressWarnings("unused")
    private Integer stop_extra;
    private Long stop_real;

    public final Long getStopReal() {
        return stop_real;
    }

    /**
     * timerec and autorec are separate string fields, each returned unchanged; either may be null
     * when its key is absent.
     */
    private String timerec;

    public final String getTimerec() {
        return timerec;
    }

    @SuppressWarnings("unused")
    private String timerec_caption;
    private String url;

    public final String getUrl() {
        return url;
    }

    private String uuid;

    public final String getUuid() {
        return uuid;
    }
}
