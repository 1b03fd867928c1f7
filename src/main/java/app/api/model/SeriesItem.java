/*
 * Extends the base item with series details; getters return stored values unchanged, so unset
 * fields come back as null.
 */
package app.api.model;

public class SeriesItem extends BaseItem {
    private String[] BackdropImageTags;
    private String CommunityRating;
    private String[] Genres;
    private ImageTags ImageTags;
    private String Overview;
    private Integer ProductionYear;

    /**
     * Returns the stored array itself, so a caller's element changes affect this item.
     */
    public final String[] getBackdropImageTags() {
        return this.BackdropImageTags;
    }

    public final String getCommunityRating() {
        return this.CommunityRating;
    }

    /**
     * An array, not a list, and null when unset.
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

    public final Integer getProductionYear() {
        return this.ProductionYear;
    }
}
