/*
 * Extends the base item with episode details, read through getters that return each stored value
 * unchanged, so any unset field comes back as null.
 */
package app.api.model;

public class EpisodeItem extends BaseItem {
    private String CommunityRating;
    private ImageTags ImageTags;
    private Integer IndexNumber;
    private String Overview;
    private String PremiereDate;
    private Long RunTimeTicks;
    private String SeasonName;

    /**
     * The rating is kept as text, so a caller needing a number must parse it.
     */
    public final String getCommunityRating() {
        return this.CommunityRating;
    }

    public final ImageTags getImageTags() {
        return this.ImageTags;
    }

    /**
     * Boxed Integer, unlike the Long index numbers of the latest, program and timer records.
     */
    public final Integer getIndexNumber() {
        return this.IndexNumber;
    }

    public final String getOverview() {
        return this.Overview;
    }

    public final String getPremiereDate() {
        return this.PremiereDate;
    }

    public final Long getRunTimeTicks() {
        return this.RunTimeTicks;
    }

    public final String getSeasonName() {
        return this.SeasonName;
    }
}
