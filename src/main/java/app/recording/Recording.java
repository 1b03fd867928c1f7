/*
 * Holds one recording's metadata as an immutable value that is edited by copy: toBuilder copies
 * every field into a RecordingBuilder, the caller changes its public fields, and build makes a new
 * Recording. RecordingStore reads and writes lists of these with Gson, which maps JSON keys to the
 * field names as they stand, so renaming a field changes the stored file format.
 */
package app.recording;

public final class Recording {
    /**
     * RecordingStore finds entries by calling equals on this id, so every stored recording needs a
     * non-null id.
     */
    private final String RecordingId;
    private final String ProgramId;
    private final String ChannelId;
    private final String ScheduleId;
    private final String Name;
    private final String Description;
    private final Long Start;
    private final Long Stop;
    /**
     * RecordingStore deletes the file named by this URL's last path segment; null means there is
     * no file to delete.
     */
    private final String Url;
    /**
     * The constructor, toBuilder and getGenre pass this array reference along without copying it,
     * so an edit to the array shows in every holder.
     */
    private final String[] Genre;
    private final String Thumbnail;
    private final String ContentRating;
    private final String EpisodeTitle;
    private final Long Season;
    private final Long Episode;

    /**
     * Parameters do not follow field order: the four Long values come first and genre last, and
     * with so many String parameters a swapped argument still compiles, so positional calls must
     * match this signature as build does.
     */
    public Recording(Long start, Long stop, Long season, Long episode, String recordingId, String programId, String channelId, String scheduleId, String name, String description, String url, String thumbnail, String contentRating, String episodeTitle, String[] genre) {
        this.RecordingId = recordingId;
        this.ProgramId = programId;
        this.ChannelId = channelId;
        this.ScheduleId = scheduleId;
        this.Name = name;
        this.Description = description;
        this.Start = start;
        this.Stop = stop;
        this.Url = url;
        this.Genre = genre;
        this.Thumbnail = thumbnail;
        this.ContentRating = contentRating;
        this.EpisodeTitle = episodeTitle;
        this.Season = season;
        this.Episode = episode;
    }

    /**
     * Static and shallow: the new builder shares the genre array with the source recording.
     */
    public static RecordingBuilder toBuilder(Recording recording) {
        RecordingBuilder builder = new RecordingBuilder();
        builder.recordingId = recording.RecordingId;
        builder.programId = recording.ProgramId;
        builder.channelId = recording.ChannelId;
        builder.scheduleId = recording.ScheduleId;
        builder.name = recording.Name;
        builder.description = recording.Description;
        builder.start = recording.Start;
        builder.stop = recording.Stop;
        builder.url = recording.Url;
        builder.genre = recording.Genre;
        builder.thumbnail = recording.Thumbnail;
        builder.contentRating = recording.ContentRating;
        builder.episodeTitle = recording.EpisodeTitle;
        builder.season = recording.Season;
        builder.episode = recording.Episode;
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

    public final Long getEpisode() {
        return this.Episode;
    }

    public final String getEpisodeTitle() {
        return this.EpisodeTitle;
    }

    public final String[] getGenre() {
        return this.Genre;
    }

    public final String getName() {
        return this.Name;
    }

    public final String getProgramId() {
        return this.ProgramId;
    }

    public final String getRecordingId() {
        return this.RecordingId;
    }

    public final String getScheduleId() {
        return this.ScheduleId;
    }

    public final Long getSeason() {
        return this.Season;
    }

    public final Long getStart() {
        return this.Start;
    }

    public final Long getStop() {
        return this.Stop;
    }

    public final String getThumbnail() {
        return this.Thumbnail;
    }

    public final String getUrl() {
        return this.Url;
    }

    /**
     * Fields have no checks or defaults; any left unset reach the Recording as null.
     */
    public static final class RecordingBuilder {
        public String recordingId;
        public String programId;
        public String channelId;
        public String scheduleId;
        public String name;
        public String description;
        public Long start;
        public Long stop;
        public String url;
        public String[] genre;
        public String thumbnail;
        public String contentRating;
        public String episodeTitle;
        public Long season;
        public Long episode;

        /**
         * Each call makes a new Recording from the current field values, so the builder can be
         * edited and built again without changing earlier results.
         */
        public final Recording build() {
            String recordingId = this.recordingId;
            String programId = this.programId;
            String channelId = this.channelId;
            String scheduleId = this.scheduleId;
            String name = this.name;
            String description = this.description;
            Long start = this.start;
            Long stop = this.stop;
            String url = this.url;
            String[] genre = this.genre;
            String thumbnail = this.thumbnail;
            String contentRating = this.contentRating;
            String episodeTitle = this.episodeTitle;
            Long season = this.season;
            Long episode = this.episode;
            return new Recording(start, stop, season, episode, recordingId, programId, channelId, scheduleId, name, description, url, thumbnail, contentRating, episodeTitle, genre);
        }
    }
}
