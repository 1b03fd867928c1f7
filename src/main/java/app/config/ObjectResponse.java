/*
 * Top-level object response combining a required containers block and a required items block with
 * optional counts; containers and items are reached through the two getters, and the counts have
 * none.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://www.dvblogic.com")
@Root(name = "object", strict = false)
public class ObjectResponse {

    @Element
    private Containers containers;

    @Element(required = false)
    private Integer actual_count;

    @Element
    private Items items;

    @Element(required = false)
    private Integer total_count;

    public final Containers getContainers() {
        return this.containers;
    }

    public final Items getItems() {
        return this.items;
    }
}
