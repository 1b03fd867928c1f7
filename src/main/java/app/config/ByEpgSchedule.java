/*
 * Binds a by_epg XML element through Simple XML annotations. Every element here is optional, so
 * each getter may return null, and strict = false makes the parser skip elements the class does
 * not declare.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "by_epg", strict = false)
public class ByEpgSchedule {

    @Element(required = false)
    private String channel_id;

    @Element(required = false)
    private Integer day_mask;

    /**
     * Parsed with the Program mapping, so when present it still needs its own name, duration and
     * start time.
     */
    @Element(required = false)
    private Program program;

    @Element(required = false)
    private String program_id;

    @Element(required = false)
    private Integer recordings_to_keep;

    @Element(required = false)
    private Boolean new_only;

    @Element(required = false)
    private Integer start_before;

    @Element(required = false)
    private Integer start_after;

    @Element(required = false)
    private Boolean record_series_anytime;

    @Element(required = false)
    private Boolean repeat;

    public final String getChannelId() {
        return this.channel_id;
    }

    public final Integer getDayMask() {
        return this.day_mask;
    }

    public final Program getProgram() {
        return this.program;
    }

    public final Boolean getRepeat() {
        return this.repeat;
    }
}
