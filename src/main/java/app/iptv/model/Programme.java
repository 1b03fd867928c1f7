/*
 * Holds one programme-guide entry in public final fields. Three shorter constructors delegate to
 * the full one and leave the fields they do not take as null.
 */
package app.iptv.model;

/*
 * Описание телепрограммы.
 */
public final class Programme {

    public final String channelId;
    public final String title;
    public final String subtitle;
    public final String description;
    public final Integer episodeNumber;
    public final String rating;
    public final Integer durationMinutes;

    public Programme(String channelId, String title)
    {
        this(channelId, title, null, null, null);
    }

    public Programme(String channelId, String title, String subtitle, String description, Integer episodeNumber)
    {
        this(channelId, title, subtitle, description, episodeNumber, null, null);
    }

    /**
     * Sets only rating and duration, and takes the duration first although the full constructor
     * takes it last. For example, new Programme(90, "PG") stores durationMinutes 90 and rating
     * "PG", with every other field null.
     */
    public Programme(Integer durationMinutes, String rating)
    {
        this(null, null, null, null, null, rating, durationMinutes);
    }

    public Programme(String channelId, String title, String subtitle, String description, Integer episodeNumber, String rating, Integer durationMinutes)
    {
        this.channelId = channelId;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.episodeNumber = episodeNumber;
        this.rating = rating;
        this.durationMinutes = durationMinutes;
    }

}
