/*
 * Holds server details, and getAddress builds a base address from url, protocol and the matching
 * port.
 */
package app.xtream.model;

public class ServerInfo {

    private String timezone;
    private String url;
    private String port;
    private String https_port;
    private String server_protocol;
    private String rtmp_port;
    private String time_now;
    private Integer timestamp_now;

    public final String getTimezone() {
        return timezone;
    }

    /**
     * Where the server says it answers, e.g. "http://example.com:8080"; null without a url.
     */
    public final String getAddress() {
        if (url == null) {
            return null;
        }
        String protocol = server_protocol != null ? server_protocol : "http";
        String serverPort = "https".equals(protocol) ? https_port : port;
        return protocol + "://" + url + (serverPort != null && !serverPort.isEmpty() ? ":" + serverPort : "");
    }
}
