/*
 * Root of a recordings document, declaring the i-prefixed schema-instance namespace and a default
 * namespace. The recording children are inline and optional, so getRecording may return null when
 * none are present.
 */
package app.config;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({@Namespace(prefix = "i", reference = "http://www.w3.org/2001/XMLSchema-instance"),
        @Namespace(reference = "http://www.dvblogic.com")})
@Root(name = "recordings", strict = false)
public class Recordings {

    @ElementList(inline = true, required = false)
    private List<Recording> recording;

    public final List<Recording> getRecording() {
        return this.recording;
    }
}
