/*
 * Manual recording details: every element except title is required, so recordings_to_keep,
 * channel_id, start_time, duration and day_mask must all be set before serializing.
 */
package landavo;

import org.simpleframework.xml.Element;

public class ManualRecording {

    @Element
    private
    Integer recordings_to_keep;


    @Element
    private String channel_id;


    @Element
    private Long start_time;


    @Element
    private Long duration;


    @Element
    private Integer day_mask;


    @Element(required = false)
    @
    SuppressWarnings("unused")
    private String title;


    public ManualRecording() { }


    /**
     * Stores 0 so the required element has a value.
     */
    public final void resetRecordingsToKeep() { recordings_to_keep = 0; }

    public final void setChannelId(String value) { this.channel_id = value; }

    public final void setDayMask(Integer value) { this.day_mask = value; }

    public final void setDuration(Long value) { this.duration = value; }

    public final void setStartTime(Long value) { this.start_time = value; }

    public final void setTitle(String value) { this.title = value; }

}
