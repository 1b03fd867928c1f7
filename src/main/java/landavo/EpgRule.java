/*
 * EPG-based schedule rule, embedded as the by_epg child of EpgScheduleRequest. Simple XML reads
 * and writes its private fields directly, so the setters only fill values before serialization,
 * and any optional field left null is omitted.
 */
package landavo;

import org.simpleframework.xml.Element;

public class EpgRule {

    /**
     * recordings_to_keep, channel_id and program_id are required, so each must hold a value before
     * writing or Simple XML rejects the object.
     */
    @Element(name = "recordings_to_keep")
    @
    SuppressWarnings("unused")
    private Integer recordings_to_keep;

    @Element(name = "channel_id")
    private String channelId;


    @Element(name = "program_id")
    private String programId;

    @Element(name = "day_mask", required = false)
    @
    SuppressWarnings("unused")
    private Integer dayMask;


    @Element(name = "repeat", required = false)
    @
    SuppressWarnings("unused")
    private Boolean repeat;


    @Element(name = "record_series_anytime", required = false)
    @
    SuppressWarnings("unused")
    private Boolean record_series_anytime;


    @Element(name = "new_only", required = false)
    @
    SuppressWarnings("unused")
    private Boolean newOnly;


    public
    EpgRule() { }



    /**
     * Stores 0 rather than null, giving the required element a value.
     */
    public final void resetRecordingsToKeep() { recordings_to_keep = 0; }

    public final void setChannelId(String value) { this.channelId = value; }

    public final void setProgramId(String value) { this.programId = value; }

    public final void setDayMask(Integer value) { this.dayMask = value; }

    public final void setRepeat(Boolean value) { this.repeat = value; }
}
