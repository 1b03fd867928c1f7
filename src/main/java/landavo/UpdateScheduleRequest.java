/*
 * Request rooted at update_schedule that names a schedule by schedule_id, its only required
 * element, and carries optional changes to it. Each optional field left null is omitted from the
 * XML. Unlike the schedule roots, it declares its own margine_before and margine_after elements
 * instead of inheriting them from ScheduleBase.
 */
package landavo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@
NamespaceList({@Namespace(
        prefix = "i",
        reference = "http://www.w3.org/2001/XMLSchema-instance"), @Namespace(
        reference = "http://www.dvblogic.com")})
@
Root(name = "update_schedule")
public
class UpdateScheduleRequest {

    // Required: setScheduleId must be called before serializing.
    @Element
    private String schedule_id;


    // No member of this class assigns start_before, start_after, record_series_anytime, new_only
    // or active, so they stay null and are omitted.
    @Element(name = "start_before", required = false)
    @
    SuppressWarnings("unused")
    private Integer start_before;


    @Element(name = "start_after", required = false)
    @
    SuppressWarnings("unused")
    private Integer start_after;


    @Element(name = "priority", required = false)
    @
    SuppressWarnings("unused")
    private Integer priority;


    @Element(name = "day_mask", required = false)
    @
    SuppressWarnings("unused")
    private Integer dayMask;


    @Element(name = "recordings_to_keep", required = false)
    @
    SuppressWarnings("unused")
    private Integer recordings_to_keep;


    @Element(name = "record_series_anytime", required = false)
    @
    SuppressWarnings("unused")
    private Boolean record_series_anytime;


    @Element(name = "new_only", required = false)
    @
    SuppressWarnings("unused")
    private Boolean new_only;


    @Element(name = "margine_before", required = false)
    @
    SuppressWarnings("unused")
    private Integer margine_before;


    @Element(name = "margine_after", required = false)
    @
    SuppressWarnings("unused")
    private Integer margine_after;


    @Element(name = "active", required = false)
    @
    SuppressWarnings("unused")
    private Boolean active;



    public UpdateScheduleRequest() { }


    public final void setDayMask(Integer value) { this.dayMask = value; }

    public final void setMargineAfter(Integer value) { this.margine_after = value; }

    public final void setMargineBefore(Integer value) { this.margine_before = value; }

    // resetPriority and resetRecordingsToKeep store 0, which is written as an explicit element,
    // while null leaves the element out.
    public final void resetPriority() { priority = 0; }

    public final void resetRecordingsToKeep() { recordings_to_keep = 0; }

    public final void setScheduleId(String value) { this.schedule_id = value; }
}
