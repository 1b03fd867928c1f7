/*
 * Flat record for a latest-items entry that carries its own id, title and image tags alongside a
 * series id, series name and series image tag in the same object. Getters return stored values
 * unchanged, except genres, which is wrapped in a list.
 */
package app.api.model;

import java.util.Arrays;
import java.util.List;

public class LatestItem {
    private String ChannelId;
    private String DateCreated;
    private String EpisodeTitle;
    private String[] Genres;
    private String Id;
    private ImageTags ImageTags;
    private Long IndexNumber;
    private String Name;
    private String Overview;
    private Long ParentIndexNumber;
    private Long RunTimeTicks;
    private String SeriesId;
    private String SeriesName;
    private String SeriesPrimaryImageTag;

    public final String getChannelId() {
        return this.ChannelId;
    }

    public final String getEpisodeTitle() {
        return this.EpisodeTitle;
    }

    public final String getDateCreated() {
        return this.DateCreated;
    }

    /**
     * Null when no genres were set, unlike the program and timer genre getters, which return an
     * empty list; otherwise a fixed-size view over the array.
     */
    public final List<String> getGenres() {
        String[] genres = this.Genres;
        if (genres != null) {
            return Arrays.asList(genres);
        }
        return null;
    }

    public final String getId() {
        return this.Id;
    }

    public final ImageTags getImageTags() {
        return this.ImageTags;
    }

    /**
     * Long here, while episode items use Integer for their index number.
     */
    public final Long getIndexNumber() {
        return this.IndexNumber;
    }

    public final String getName() {
        return this.Name;
    }

    public final String getOverview() {
        return this.Overview;
    }

    /**
     * Boxed Long like the index number, so null must be checked before unboxing.
     */
    public final Long getParentIndexNumber() {
        return this.ParentIndexNumber;
    }

    public final Long getRunTimeTicks() {
        return this.RunTimeTicks;
    }

    public final String getSeriesId() {
        return this.SeriesId;
    }

    public final String getSeriesName() {
        return this.SeriesName;
    }

    /**
     * Separate from the tags returned by getImageTags; the two are stored independently and either
     * may be null.
     */
    public final String getSeriesPrimaryImageTag() {
        return this.SeriesPrimaryImageTag;
    }
}
