/*
 * Extends the base item with movie details; getters return stored values unchanged, so unset
 * fields come back as null.
 */
package app.api.model;

public class MovieItem extends BaseItem {
    private String[] BackdropImageTags;
    private String CommunityRating;
    private String DateCreated;
    private String[] Genres;
    private ImageTags ImageTags;
    private String Overview;
    private Integer ProductionYear;
    private Long RunTimeTicks;

    /**
     * Returns the stored array itself, so a caller's changes to its elements show up in this item.
     */
    public final String[] getBackdropImageTags() {
        return this.BackdropImageTags;
    }

    public final String getCommunityRating() {
        return this.CommunityRating;
    }

    public final String getDateCreated() {
        return this.DateCreated;
    }

    /**
     * An array, not a list as in LatestItem and ProgramItem, and null when unset.
     */
    public final String[] getGenres() {
        return this.Genres;
    }

    public final ImageTags getImageTags() {
        return this.ImageTags;
    }

    public final String getOverview() {
        return this.Overview;
    }

    /**
     * Boxed Integer, so a missing year is null and unboxing it would throw.
     */
    public final Integer getProductionYear() {
        return this.ProductionYear;
    }

    public final Long getRunTimeTicks() {
        return this.RunTimeTicks;
    }
}
