/*
 * Binds the server_info root element; build, install_id, server_id and version are all required,
 * so a reply missing any of them fails to parse, although only version has a getter.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({@Namespace(prefix = "i", reference = "http://www.w3.org/2001/XMLSchema-instance"),
        @Namespace(reference = "http://www.dvblogic.com")})
@Root(name = "server_info", strict = false)
public class ServerInfo {

    @Element
    private Integer build;

    @Element
    private String install_id;

    @Element
    private String server_id;

    @Element
    private String version;

    public final String getVersion() {
        return this.version;
    }
}
