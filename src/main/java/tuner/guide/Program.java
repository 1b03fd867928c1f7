/*
 * Holds one guide program's times, titles and descriptive fields, exposed through getters.
 */
package tuner.guide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Program {
    private Long EndTime;
    private Long StartTime;
    private String Filter[];
    private String EpisodeNumber;
    private String EpisodeTitle;
    private String ImageURL;
    private Long OriginalAirdate;
    private String SeriesID;
    private String Synopsis;
    private String Title;

    /**
     * Times are boxed Long values, null when not set.
     */
    public final Long getEndTime()
    { return EndTime; }

    public final String getEpisodeNumber()
    { return EpisodeNumber; }

    public final String getEpisodeTitle()
    { return EpisodeTitle; }

    /**
     * A missing Filter gives a new empty ArrayList that accepts adds, while a present one gives a
     * fixed-size view backed by the array, so add and remove throw there.
     */
    public final List<String> getFilter()
    { return Filter != null ? Arrays.asList(Filter) : new ArrayList<>(); }

    public final String getImageURL()
    { return ImageURL; }

    public final Long getStartTime()
    { return StartTime; }

    public final String getSynopsis()
    { return Synopsis; }

    public final String getTitle()
    { return Title; }
}
