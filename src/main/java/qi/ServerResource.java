/*
 * Describes one server resource with its access details, version and capability text, plus a list
 * of connections that each expose a URI.
 */
package qi;

import java.util.Arrays;
import java.util.List;

public class ServerResource {

    private String accessToken;
    private String clientIdentifier;
    private String lastSeenAt;
    private String name;
    private String productVersion;
    private String provides;

    private Connection connections[];

    public final List<Connection> getConnections() {
        // Null means no connections array was set, while an empty array gives an empty list, so
        // callers picking a URI must handle both.
        return this.connections != null ? Arrays.asList(this.connections) : null;
    }

    public final String getLastSeenAt() {
        return this.lastSeenAt;
    }

    public final String getProductVersion() {
        return this.productVersion;
    }

    public final String getProvides() {
        return this.provides;
    }

    public static class Connection {

        private String address;
        private String uri;

        private Boolean IPv6;
        private Boolean local;
        private Boolean relay;

        private Integer port;

        public final String getUri() {
            return this.uri;
        }

    }
}
