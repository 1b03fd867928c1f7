/*
 * Wraps an EpgRule as the required by_epg child of a schedule root, next to the optional elements
 * from ScheduleBase.
 */
package landavo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@
Root(name = "schedule")
public
class EpgScheduleRequest extends ScheduleBase {

    @Element
    private EpgRule by_epg;


    public
    EpgScheduleRequest( final EpgRule rule ) {

        by_epg = rule;
    }

}
