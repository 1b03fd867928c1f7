/*
 * Plain holder for one series list entry; getters return the stored values unchanged, and any of
 * them may be null. series_id is kept as text, unlike the Integer stream ids of the channel and
 * stream records, and last_modified is returned as raw text without parsing.
 */
package app.xtream.model;

public class SeriesItem {

    private String category_id;
    private String cover;
    private String last_modified;
    private String name;
    private String rating;
    private String series_id;
    // not used variables:
    private Object backdrop_path;
    private String cast;
    private String director;
    private String episode_run_time;
    private String genre;
    private String plot;
    private String rating_5based;
    private String releaseDate;
    private String youtube_trailer;
    private Integer num;

    public final String getCategoryId() {
        return category_id;
    }

    public final String getCover() {
        return cover;
    }

    public final String getLastModified() {
        return last_modified;
    }

    public final String getName() {
        return name;
    }

    public final String getRating() {
        return rating;
    }

    public final String getSeriesId() {
        return series_id;
    }
}
