/*
 * Root of a schedules document with the same two namespace declarations as recordings and
 * favorites; the schedule children sit inline and are optional, so getSchedules may return null
 * when there are none.
 */
package app.config;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({@Namespace(prefix = "i", reference = "http://www.w3.org/2001/XMLSchema-instance"),
        @Namespace(reference = "http://www.dvblogic.com")})
@Root(name = "schedules", strict = false)
public class Schedules {

    @ElementList(inline = true, required = false)
    private List<Schedule> schedules;

    public final List<Schedule> getSchedules() {
        return this.schedules;
    }
}
