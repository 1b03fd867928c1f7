/*
 * Binds one container element in the default namespace declared by the annotation; Simple XML
 * skips undeclared elements because strict = false.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://www.dvblogic.com")
@Root(name = "container", strict = false)
public class Container {

    @Element
    private String object_id;

    @Element(required = false)
    private String source_id;

    @Element
    private String name;

    @Element(required = false)
    private String parent_id;

    @Element(required = false)
    private String logo;

    /**
     * These three Integer elements, like object_id and name, are required; optional ones such as
     * source_id and parent_id read as null when absent.
     */
    @Element
    private Integer container_type;

    @Element
    private Integer content_type;

    @Element
    private Integer total_count;

    @Element(required = false)
    private String description;

    public final String getObjectId() {
        return this.object_id;
    }

    public final String getSourceId() {
        return this.source_id;
    }
}
