/*
 * Nested transcoder settings: height and width are required whenever the element is written, while
 * audio_track and bitrate are optional.
 */
package landavo;

import org.simpleframework.xml.Element;

public class TranscoderInfo {

    @Element(required = false)
    @
    SuppressWarnings("unused")
    private String audio_track;


    @Element(required = false)
    @
    SuppressWarnings("unused")
    private Integer bitrate;


    @Element
    private Integer height;


    @Element
    private Integer width;
}
