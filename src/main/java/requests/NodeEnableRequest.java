package requests;

/**
 * Node for idnode/save that only switches a DVR entry on or off.
 */
public class NodeEnableRequest {
    private String uuid;
    private Boolean enabled;

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
