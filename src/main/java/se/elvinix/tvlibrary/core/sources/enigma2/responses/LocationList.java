/*
 * Root for e2locations, reading each inline e2location entry as an untyped Object and returning
 * the parsed list.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "e2locations", strict = false)
public class LocationList {
    @ElementList(entry = "e2location", inline = true, required = false)
    private List<Object> e2location;

    public List<Object> getE2location() {
        return e2location;
    }
}
