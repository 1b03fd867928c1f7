/*
 * Holds one tuner channel's guide fields, read through getters only.
 */
package tuner.guide;

public class Channel {
    private String GuideName;
    private String GuideNumber;
    private Integer Favorite;
    private String URL;
    private String VideoCodec;
    private String AudioCodec;

    /**
     * Any non-null Favorite value, 0 included, reports true; only a missing value gives false.
     */
    public final Boolean isFavorite() { return Favorite != null; }

    public final String getGuideName()
    { return GuideName; }

    public final String getGuideNumber()
    { return GuideNumber; }

    public final String getURL()
    { return URL; }
}
