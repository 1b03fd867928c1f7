/*
 * Holds a server version string with its single getter.
 */
package app.api.model;

public class ServerVersion {
    private String Version;

    public final String getVersion() {
        return this.Version;
    }
}
