/*
 * Binds one recording schedule. Its rule comes from one of the optional by_epg, by_pattern or
 * manual sub-elements, each parsed by its own class, so each of those three getters may return
 * null; the margins, schedule_id and targets are required.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "schedule", strict = false)
public class Schedule {

    @Element(required = false)
    private Boolean active;

    @Element(required = false)
    private ByEpgSchedule by_epg;

    @Element(required = false)
    private ByPatternSchedule by_pattern;

    @Element(required = false)
    private Boolean force_add;

    @Element(required = false)
    private ManualSchedule manual;

    /**
     * margine_after and margine_before are required Integers; the spelling must match the XML
     * element names, which Simple XML takes from the field names.
     */
    @Element
    private Integer margine_after;

    @Element
    private Integer margine_before;

    @Element(required = false)
    private Integer priority;

    @Element
    private String schedule_id;

    @Element
    private TargetsConfig targets;

    @Element(required = false)
    private String user_param;

    public final Boolean getActive() {
        return this.active;
    }

    public final ByEpgSchedule getByEpg() {
        return this.by_epg;
    }

    public final ByPatternSchedule getByPattern() {
        return this.by_pattern;
    }

    public final ManualSchedule getManual() {
        return this.manual;
    }

    public final Integer getMargineAfter() {
        return this.margine_after;
    }

    public final Integer getMargineBefore() {
        return this.margine_before;
    }

    public final String getScheduleId() {
        return this.schedule_id;
    }
}
