/*
 * Holds one channel's guide listing with its number and image.
 */
package tuner.guide;

import java.util.Arrays;
import java.util.List;

public class GuideChannel
{
    private String GuideName;
    private String GuideNumber;
    private String ImageURL;
    private Program[] Guide;

    /**
     * Guide must be set; the list is a fixed-size view backed by the array.
     */
    public final List<Program> getGuide()
    { return Arrays.asList(Guide); }

    public final String getGuideNumber()
    { return GuideNumber; }

    public final String getImageURL()
    { return ImageURL; }
}
