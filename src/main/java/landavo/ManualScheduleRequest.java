/*
 * Wraps a ManualRecording as the required manual child of a schedule root, next to ScheduleBase's
 * optional elements.
 */
package landavo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@
Root(name = "schedule")
public
class ManualScheduleRequest extends ScheduleBase {

    @Element
    private ManualRecording manual;


    public ManualScheduleRequest(final ManualRecording manual) {
        this.manual = manual;
    }

}
