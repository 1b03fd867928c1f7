/*
 * Root for e2servicelist, reading each inline e2service child as a ServiceRef; the list can be
 * null when no service appears.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "e2servicelist", strict = false)
public class ServiceList {
    @ElementList(inline = true, required = false)
    private List<ServiceRef> e2service;

    public List<ServiceRef> getE2service() {
        return e2service;
    }
}
