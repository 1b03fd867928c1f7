/*
 * Holds a single uuid string, null when not set.
 */
package api.tvheadend;

public class UuidHolder {
    private String uuid;

    public final String getUuid() {
        return uuid;
    }
}
