/*
 * Root of an autotimer document with a version attribute, optional defaults and inline timer
 * entries, of which only the timers are exposed.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "autotimer", strict = false)
public class AutoTimerList {
    /**
     * With required=false and no timer elements, the field keeps its default null instead of an
     * empty list.
     */
    @ElementList(entry = "timer", inline = true, required = false)
    List<AutoTimer> timers;
    @Attribute(required = false)
    private String version;
    @Element(required = false)
    private AutoTimerDefaults defaults;

    public List<AutoTimer> getTimers() {
        return timers;
    }
}
