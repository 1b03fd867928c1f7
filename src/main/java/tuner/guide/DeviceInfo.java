/*
 * Holds a tuner device's reported details; only some fields have getters, and each returns its
 * stored value, which may be null.
 */
package tuner.guide;

public class DeviceInfo {

    private Long FreeSpace;
    private Long TotalSpace;
    private Integer TunerCount;
    private String DeviceID;
    private String FirmwareName;
    private String FirmwareVersion;
    private String Version;
    private String DeviceAuth;
    private String BaseURL;
    private String LineupURL;
    private String ModelNumber;
    private String FriendlyName;
    private String StorageID;
    private String StorageURL;

    public final String getBaseURL() {
        return BaseURL;
    }

    public final String getDeviceAuth() {
        return DeviceAuth;
    }

    public final String getDeviceID() {
        return DeviceID;
    }

    public final String getLineupURL() {
        return LineupURL;
    }

    public final String getModelNumber() {
        return ModelNumber;
    }

    public final String getStorageID() {
        return StorageID;
    }

    /**
     * Returns the boxed Integer, so a caller unboxing it to int gets a NullPointerException when
     * the count is missing.
     */
    public final Integer getTunerCount() {
        return TunerCount;
    }
}
