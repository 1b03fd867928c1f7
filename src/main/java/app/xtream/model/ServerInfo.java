package app.xtream.model;

public class ServerInfo {

    /**
     * Returned raw; no time zone parsing or checking happens here.
     */
    private String timezone;
    // not used variables:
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
}
