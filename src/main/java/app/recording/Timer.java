/*
 * Immutable value for one recording timer. It holds the timer, schedule, owner, program and
 * channel ids, the start and stop instants, display metadata, season and episode, an int status
 * and an enabled flag. equals and hashCode compare every field except TimerId, and compare the
 * genre array by content. This lets a freshly built timer be checked against a stored one for a
 * change in content. toBuilder copies all fields into a mutable TimerBuilder, whose build makes a
 * new Timer.
 */
package app.recording;

import java.util.Arrays;
import java.util.Objects;

public final class Timer {
    private final String TimerId;
    private final String ScheduleId;
    private final String Owner;
    private final String ProgramId;
    private final String ChannelId;
    private final String Name;
    private final String Description;
    /**
     * Start and Stop bound the recording window; ScheduleManager includes the pre and post margins
     * in them.
     */
    private final Long Start;
    private final Long Stop;
    /**
     * The array is kept as passed, not copied, and getGenre returns that same array. Changing its
     * elements therefore changes this timer's equality and hash.
     */
    private final String[] Genre;
    private final String Thumbnail;
    private final String ContentRating;
    private final String EpisodeTitle;
    private final Long Season;
    private final Long Episode;
    /**
     * ScheduleManager sets this to 1 on every timer it builds.
     */
    private final int Status;
    /**
     * May be null; ScheduleManager treats null as enabled when it refreshes a timer.
     */
    private final Boolean Enabled;

    public Timer(String timerId, String scheduleId, String owner, String programId, String channelId, String name, String description, Long start, Long stop,
                 String[] genre, String thumbnail, String contentRating, String episodeTitle, Long season, Long episode, int status, Boolean enabled) {
        TimerId = timerId;
        ScheduleId = scheduleId;
        Owner = owner;
        ProgramId = programId;
        ChannelId = channelId;
        Name = name;
        Description = description;
        Start = start;
        Stop = stop;
        Genre = genre;
        Thumbnail = thumbnail;
        ContentRating = contentRating;
        EpisodeTitle = episodeTitle;
        Season = season;
        Episode = episode;
        Status = status;
        Enabled = enabled;
    }

    /**
     * Copies every field one to one, including TimerId. The genre array is shared with the source
     * timer.
     */
    public static TimerBuilder toBuilder(Timer timer) {
        TimerBuilder builder = new TimerBuilder();
        builder.timerId = timer.TimerId;
        builder.scheduleId = timer.ScheduleId;
        builder.owner = timer.Owner;
        builder.programId = timer.ProgramId;
        builder.channelId = timer.ChannelId;
        builder.name = timer.Name;
        builder.description = timer.Description;
        builder.start = timer.Start;
        builder.stop = timer.Stop;
        builder.genre = timer.Genre;
        builder.thumbnail = timer.Thumbnail;
        builder.contentRating = timer.ContentRating;
        builder.episodeTitle = timer.EpisodeTitle;
        builder.season = timer.Season;
        builder.episode = timer.Episode;
        builder.status = timer.Status;
        builder.enabled = timer.Enabled;
        return builder;
    }

    public final String getChannelId() {
        return ChannelId;
    }

    public final String getContentRating() {
        return ContentRating;
    }

    public final String getDescription() {
        return Description;
    }

    public final Boolean getEnabled() {
        return Enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class check keeps equality symmetric.
        if (obj != null && Timer.class == obj.getClass()) {
            Timer timer = (Timer) obj;
            // TimerId is left out, so two timers that differ only in id are equal. Status is
            // compared by value through boxing.
            if (Objects.equals(ScheduleId, timer.ScheduleId) && Objects.equals(Owner, timer.Owner) && Objects.equals(ProgramId, timer.ProgramId) && Objects.equals(ChannelId, timer.ChannelId) && Objects.equals(Name, timer.Name) && Objects.equals(Description, timer.Description) && Objects.equals(Start, timer.Start) && Objects.equals(Stop, timer.Stop) && Arrays.equals(Genre, timer.Genre) && Objects.equals(Thumbnail, timer.Thumbnail) && Objects.equals(ContentRating, timer.ContentRating) && Objects.equals(EpisodeTitle, timer.EpisodeTitle) && Objects.equals(Season, timer.Season) && Objects.equals(Episode, timer.Episode) && Integer.valueOf(Status).equals(timer.Status) && Objects.equals(Enabled, timer.Enabled)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Leaves out TimerId and includes Genre by content, matching equals.
        int result = Objects.hash(ScheduleId, Owner, ProgramId, ChannelId, Name, Description, Start, Stop, Thumbnail, ContentRating, EpisodeTitle, Season, Episode, Status, Enabled);
        return 31 * result + Arrays.hashCode(Genre);
    }

    public final Long getEpisode() {
        return Episode;
    }

    public final String getEpisodeTitle() {
        return EpisodeTitle;
    }

    public final String[] getGenre() {
        return Genre;
    }

    public final String getName() {
        return Name;
    }

    public final String getOwner() {
        return Owner;
    }

    public final String getProgramId() {
        return ProgramId;
    }

    public final String getScheduleId() {
        return ScheduleId;
    }

    public final Long getSeason() {
        return Season;
    }

    public final Long getStart() {
        return Start;
    }

    public final int getStatus() {
        return Status;
    }

    public final Long getStop() {
        return Stop;
    }

    public final String getThumbnail() {
        return Thumbnail;
    }

    public final String getTimerId() {
        return TimerId;
    }

    /**
     * Public mutable fields with no checks. build passes them straight to the constructor, so
     * unset fields stay null and status stays 0.
     */
    public static final class TimerBuilder {
        public String timerId;
        public String scheduleId;
        public String owner;
        public String programId;
        public String channelId;
        public String name;
        public String description;
        public Long start;
        public Long stop;
        public String[] genre;
        public String thumbnail;
        public String contentRating;
        public String episodeTitle;
        public Long season;
        public Long episode;
        public int status;
        public Boolean enabled;

        public Timer build() {
            return new Timer(this.timerId, this.scheduleId, this.owner, this.programId, this.channelId, this.name, this.description, this.start, this.stop, this.genre, this.thumbnail, this.contentRating, this.episodeTitle, this.season, this.episode, this.status, this.enabled);
        }
    }
}
