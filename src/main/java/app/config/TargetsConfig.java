/*
 * Simple XML mapping of a targets root element that ignores unknown content.
 */
package app.config;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Container for <target> elements.
 */
@Root(name = "targets", strict = false)
public class TargetsConfig {

    /**
     * Inline and optional, so target children sit directly under the root and may be absent.
     */
    @ElementList(inline = true, name = "target", required = false)
    private List<Object> targets;



}
