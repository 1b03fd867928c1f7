package models;

/**
 * A storage volume of the device that recordings can be kept on.
 */
public final class StorageLocation {
    public final String label;
    public final String path;
    /** Start of the URIs that lie on this volume */
    public final String prefix;
    public final boolean external;
    public final boolean internal;
    /** Free bytes */
    public final long available;
    /** Total bytes */
    public final long size;

    public StorageLocation(String label, String path, String prefix, boolean external, boolean internal, long available, long size) {
        this.label = label;
        this.path = path;
        this.prefix = prefix;
        this.external = external;
        this.internal = internal;
        this.available = available;
        this.size = size;
    }
}
