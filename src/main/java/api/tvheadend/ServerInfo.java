/*
 * Holds server identity fields; only the software version string is exposed.
 */
package api.tvheadend;

public class ServerInfo {
    private String name;
    private String sw_version;
    private Integer api_version;
    private String[] capabilities;

    public final String getSwVersion() {
        return sw_version;
    }
}
