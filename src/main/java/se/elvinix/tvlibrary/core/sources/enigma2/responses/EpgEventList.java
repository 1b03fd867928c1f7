/*
 * Root for e2eventlist, collecting its e2event children inline; with no events the list can be
 * null rather than empty.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "e2eventlist", strict = false)
public class EpgEventList {
    @ElementList(inline = true, required = false)
    private List<EpgEvent> e2event;

    public List<EpgEvent> getE2event() {
        return e2event;
    }
}
