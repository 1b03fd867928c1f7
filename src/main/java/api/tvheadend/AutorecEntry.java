/*
 * Holds one automatic recording rule as a flat set of nullable fields, of which a subset have
 * getters and the rest are stored but never read by this class. Every getter returns its field
 * unchanged, so each boxed value can be null when its key was absent and must be checked before
 * unboxing.
 */
package api.tvheadend;

public class AutorecEntry {
    private String channel;

    public final String getChannel() {
        return channel;
    }

    private Integer btype;
    private String comment;
    private String config_name;
    private Integer content_type;

    public final Integer getContentType() {
        return content_type;
    }

    private String creator;
    private Boolean enabled;

    public final Boolean getEnabled() {
        return enabled;
    }

    @SuppressWarnings("unused")
    private Boolean fulltext;
    private Integer maxcount;
    @SuppressWarnings("unused")
    private Integer maxduration;
    private Integer maxsched;
    @SuppressWarnings("unused")
    private Integer maxseason;
    @SuppressWarnings("unused")
    private Integer maxyear;
    @SuppressWarnings("unused")
    private Integer minduration;
    @SuppressWarnings("unused")
    private Integer minseason;
    @SuppressWarnings("unused")
    private Integer minyear;
    private String name;

    public final String getName() {
        return name;
    }

    private String owner;
    private Integer pri;
    private Integer record;
    private Integer removal;
    private Integer retention;
    private String serieslink;
    private String start;
    private Integer start_extra;

    public final Integer getStartExtra() {
        // Boxed Integer, so null rather than 0 when the padding was not given.
        return start_extra;
    }

    @SuppressWarnings("unused")
    private String start_window;
    private Integer stop_extra;

    public final Integer getStopExtra() {
        return stop_extra;
    }

    @SuppressWarnings("unused")
    private String tag;
    @SuppressWarnings("unused")
    private String title;
    private String uuid;

    public final String getUuid() {
        return uuid;
    }

    private Integer[] weekdays;

    public final Integer[] getWeekdays() {
        // Returns the field array itself, not a copy, so changes a caller makes to it show up in
        // this entry.
        return weekdays;
    }
}
