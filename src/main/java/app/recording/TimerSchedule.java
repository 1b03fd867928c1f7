/*
 * Holds one timer schedule as an immutable value that is edited by copy: toBuilder copies all
 * fields into a TimerScheduleBuilder, the caller changes its public fields, and build makes a new
 * TimerSchedule. Every value is a boxed type or an array, so any of them may be null.
 */
package app.recording;

public final class TimerSchedule {
    private final String ScheduleId;
    private final String Owner;
    private final String ChannelId;
    private final String Name;
    private final String Description;
    /**
     * Boxed numbers may be null, and assigning a null one to a primitive, as in long d =
     * getDuration(), throws NullPointerException.
     */
    private final Long StartTime;
    private final Long Duration;
    private final Integer PreMargin;
    private final Integer PostMargin;
    private final Integer WeekdayMask;
    /**
     * The constructor, toBuilder and getGenre share this array reference without copying it.
     */
    private final String[] Genre;
    private final String Thumbnail;
    private final String ContentRating;
    /**
     * Nothing here changes these two values; a new value takes toBuilder, an edit and build.
     */
    private final Long LastScheduledSeason;
    private final Long LastScheduledEpisode;

    /**
     * Parameters follow field order; preMargin, postMargin and weekdayMask are all Integer and
     * most others String, so swapped arguments still compile, and positional calls must match this
     * order as build does.
     */
    public TimerSchedule(String scheduleId, String owner, String channelId, String name, String description, Long startTime, Long duration, Integer preMargin, Integer postMargin, Integer weekdayMask, String[] genre, String thumbnail, String contentRating, Long lastScheduledSeason, Long lastScheduledEpisode) {
        this.ScheduleId = scheduleId;
        this.Owner = owner;
        this.ChannelId = channelId;
        this.Name = name;
        this.Description = description;
        this.StartTime = startTime;
        this.Duration = duration;
        this.PreMargin = preMargin;
        this.PostMargin = postMargin;
        this.WeekdayMask = weekdayMask;
        this.Genre = genre;
        this.Thumbnail = thumbnail;
        this.ContentRating = contentRating;
        this.LastScheduledSeason = lastScheduledSeason;
        this.LastScheduledEpisode = lastScheduledEpisode;
    }

    /**
     * Static and shallow: the new builder shares the genre array with the source schedule.
     */
    public static TimerScheduleBuilder toBuilder(TimerSchedule schedule) {
        TimerScheduleBuilder builder = new TimerScheduleBuilder();
        builder.scheduleId = schedule.ScheduleId;
        builder.owner = schedule.Owner;
        builder.channelId = schedule.ChannelId;
        builder.name = schedule.Name;
        builder.description = schedule.Description;
        builder.startTime = schedule.StartTime;
        builder.duration = schedule.Duration;
        builder.preMargin = schedule.PreMargin;
        builder.postMargin = schedule.PostMargin;
        builder.weekdayMask = schedule.WeekdayMask;
        builder.genre = schedule.Genre;
        builder.thumbnail = schedule.Thumbnail;
        builder.contentRating = schedule.ContentRating;
        builder.lastScheduledSeason = schedule.LastScheduledSeason;
        builder.lastScheduledEpisode = schedule.LastScheduledEpisode;
        return builder;
    }

    public final String getChannelId() {
        return this.ChannelId;
    }

    public final String getContentRating() {
        return this.ContentRating;
    }

    public final String getDescription() {
        return this.Description;
    }

    public final Long getDuration() {
        return this.Duration;
    }

    public final String[] getGenre() {
        return this.Genre;
    }

    public final Long getLastScheduledEpisode() {
        return this.LastScheduledEpisode;
    }

    public final Long getLastScheduledSeason() {
        return this.LastScheduledSeason;
    }

    public final String getName() {
        return this.Name;
    }

    public final String getOwner() {
        return this.Owner;
    }

    public final Integer getPostMargin() {
        return this.PostMargin;
    }

    public final Integer getPreMargin() {
        return this.PreMargin;
    }

    public final String getScheduleId() {
        return this.ScheduleId;
    }

    public final Long getStartTime() {
        return this.StartTime;
    }

    public final String getThumbnail() {
        return this.Thumbnail;
    }

    public final Integer getWeekdayMask() {
        return this.WeekdayMask;
    }

    /**
     * Fields have no checks or defaults; any left unset reach the schedule as null.
     */
    public static final class TimerScheduleBuilder {
        public String scheduleId;
        public String owner;
        public String channelId;
        public String name;
        public String description;
        public Long startTime;
        public Long duration;
        public Integer preMargin;
        public Integer postMargin;
        public Integer weekdayMask;
        public String[] genre;
        public String thumbnail;
        public String contentRating;
        public Long lastScheduledSeason;
        public Long lastScheduledEpisode;

        /**
         * Each call makes a new schedule from the current field values, so the builder can be
         * edited and built again without changing earlier results.
         */
        public final TimerSchedule build() {
            return new TimerSchedule(this.scheduleId, this.owner, this.channelId, this.name, this.description, this.startTime, this.duration, this.preMargin, this.postMargin, this.weekdayMask, this.genre, this.thumbnail, this.contentRating, this.lastScheduledSeason, this.lastScheduledEpisode);
        }
    }
}
