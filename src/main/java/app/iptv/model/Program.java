package app.iptv.model;

import java.util.Arrays;
import java.util.Objects;

/**
 * An EPG event as a source backend delivers it; TvContentSyncThread writes it into the program
 * table of base.db.
 */
public class Program {
    public final String programId;
    public final String title;
    public final Long startTime;
    public final Long duration;
    public final String description;
    public final String episodeTitle;
    public final Long season;
    public final Long episode;
    public final String[] genres;
    public final String imageUrl;
    public final String contentRating;
    public final String reviewRating;
    public final Boolean catchup;
    public final String catchupId;

    public Program(String programId, String title, Long startTime, Long duration, String description,
                   String episodeTitle, Long season, Long episode, String[] genres, String imageUrl,
                   String contentRating, String reviewRating, Boolean catchup, String catchupId) {
        this.programId = programId;
        this.title = title;
        this.startTime = startTime;
        this.duration = duration;
        this.description = description;
        this.episodeTitle = episodeTitle;
        this.season = season;
        this.episode = episode;
        this.genres = genres;
        this.imageUrl = imageUrl;
        this.contentRating = contentRating;
        this.reviewRating = reviewRating;
        this.catchup = catchup;
        this.catchupId = catchupId;
    }

    /**
     * Start plus duration; null when either is unknown.
     */
    public final Long getEndTime() {
        return startTime != null && duration != null ? startTime + duration : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Program)) return false;
        Program p = (Program) o;
        return Objects.equals(programId, p.programId) && Objects.equals(title, p.title)
                && Objects.equals(startTime, p.startTime) && Objects.equals(duration, p.duration)
                && Objects.equals(description, p.description) && Objects.equals(episodeTitle, p.episodeTitle)
                && Objects.equals(season, p.season) && Objects.equals(episode, p.episode)
                && Arrays.equals(genres, p.genres) && Objects.equals(imageUrl, p.imageUrl)
                && Objects.equals(contentRating, p.contentRating) && Objects.equals(reviewRating, p.reviewRating)
                && Objects.equals(catchup, p.catchup) && Objects.equals(catchupId, p.catchupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(programId, title, startTime, duration);
    }
}
