/*
 * Keeps a static ArrayMap of instances keyed by Integer, each with a raw HashMap of entries;
 * DeviceRecord pairs a Programme with a Long recordedAt.
 */
package velrero;

import android.util.ArrayMap;

import java.util.HashMap;

import app.iptv.model.Programme;
import app.epg2.WolHttpClient;

public final class DeviceRegistry extends WolHttpClient {
    public static final ArrayMap<Integer, DeviceRegistry> instances;

    static {
        instances = new ArrayMap<>();
    }

    public final HashMap entries = new HashMap<>();

    public static final class DeviceRecord {
        public Programme info;
        public Long recordedAt;
    }
}
