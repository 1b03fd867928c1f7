/*
 * Root wrapper for e2abouts that requires one e2about child and returns it as AboutInfo.
 */
package se.elvinix.tvlibrary.core.sources.enigma2.responses;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "e2abouts", strict = false)
public class AboutResponse {
    @Element
    private AboutInfo e2about;

    public AboutInfo getE2about() {
        return e2about;
    }
}
