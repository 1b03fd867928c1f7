/*
 * Maps an e2service element whose reference and name are both required, used in service lists and
 * nested inside AutoTimer.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "e2service", strict = false)
public class ServiceRef {
    @Element
    private String e2servicereference;
    @Element
    private String e2servicename;

    public String getE2servicename() {
        return e2servicename;
    }

    public String getE2servicereference() {
        return e2servicereference;
    }
}
