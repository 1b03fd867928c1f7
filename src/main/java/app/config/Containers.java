/*
 * Wraps a containers element whose container children sit directly inside it (inline); because the
 * list is optional, getContainers may return null when there are no container children.
 */
package app.config;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://www.dvblogic.com")
@Root(name = "containers", strict = false)
public class Containers {

    @ElementList(inline = true, required = false)
    private List<Container> containers;

    public final List<Container> getContainers() {
        return this.containers;
    }
}
