/*
 * Guide program record; getters return stored values unchanged except genres, which is never null.
 * Start and end dates are plain strings, and channel id, series flag, run time, server id and type
 * have no getters.
 */
package app.api.model;

import java.util.Arrays;
import java.util.List;

public class ProgramItem {
    private String ChannelId;
    private String EndDate;
    private String EpisodeTitle;
    private String[] Genres;
    private String Id;
    private ImageTags ImageTags;
    private Long IndexNumber;
    private Boolean IsSeries;
    private String Name;
    private String OfficialRating;
    private String Overview;
    private Long ParentIndexNumber;
    private Long RunTimeTicks;
    private String ServerId;
    private String StartDate;
    private String Type;

    /**
     * Kept as an unparsed string; no format is checked here.
     */
    public final String getEndDate() {
        return this.EndDate;
    }

    public final String getEpisodeTitle() {
        return this.EpisodeTitle;
    }

    public final List<String> getGenres() {
        // Returns an empty list when no genres were set, so callers can loop without a null check;
        // otherwise a fixed-size view over the array.
        return this.Genres == null ? Arrays.<String>asList() : Arrays.asList(this.Genres);
    }

    public final String getId() {
        return this.Id;
    }

    public final ImageTags getImageTags() {
        return this.ImageTags;
    }

    /**
     * Boxed Long, null when unset; check it before unboxing.
     */
    public final Long getIndexNumber() {
        return this.IndexNumber;
    }

    public final String getName() {
        return this.Name;
    }

    public final String getOfficialRating() {
        return this.OfficialRating;
    }

    public final String getOverview() {
        return this.Overview;
    }

    public final Long getParentIndexNumber() {
        return this.ParentIndexNumber;
    }

    public final String getStartDate() {
        return this.StartDate;
    }
}
