/*
 * Maps one auto timer entry, read mostly from XML attributes plus include children and an optional
 * e2service. It has no @Root, so its element name comes from the containing list's entry name.
 * Only name, enabled and id are required; enabled and offset are returned as raw strings without
 * parsing.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class AutoTimer {
    @Attribute(required = false)
    private String encoding;
    @Attribute(required = false)
    private String from;
    @Attribute(required = false)
    private String to;
    /**
     * Include elements appear directly under the timer element, each read into a TimerInclude.
     */
    @ElementList(entry = "include", inline = true, required = false)
    private List<TimerInclude> includes;
    @Attribute(required = false)
    private String offset;
    @Element(required = false)
    private String e2tags;
    @Attribute(required = false)
    private String searchCase;
    @Attribute(required = false)
    private String searchType;
    @Attribute
    private String name;
    @Element(required = false)
    private ServiceRef e2service;
    @Attribute
    private String enabled;
    @Attribute(required = false)
    private String match;
    @Attribute(required = false)
    private String overrideAlternatives;
    @Attribute
    private String id;

    public ServiceRef getE2service() {
        return e2service;
    }

    public String getEnabled() {
        return enabled;
    }

    public String getId() {
        return id;
    }

    public List<TimerInclude> getIncludes() {
        return includes;
    }

    public String getName() {
        return name;
    }

    public String getOffset() {
        return offset;
    }
}
