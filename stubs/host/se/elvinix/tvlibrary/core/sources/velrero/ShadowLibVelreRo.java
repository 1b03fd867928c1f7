// Stand-in for the native library libhdhomerunJNI (not in the tree) behind
// se.elvinix.tvlibrary.core.sources.velrero.LibVelreRo, as a Robolectric shadow. It holds none of
// the library's values and does no broadcast discovery of its own; it fails closed: discover()
// finds no device, except the tuners a user lists in the system property "sparkle.velrero.devices"
// (comma-separated "BASE_URL=DEVICE_ID" pairs, e.g. "http://127.0.0.1:5004=1", for a stand-in
// tuner on 127.0.0.1).
// Register it with the Robolectric configuration (@Config(shadows = ShadowLibVelreRo.class)).
package se.elvinix.tvlibrary.core.sources.velrero;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LibVelreRo.class)
public class ShadowLibVelreRo {

    @Implementation
    protected void __constructor__() {
        // No native library to load
    }

    @Implementation
    protected static Map<Object, Object> discover() {
        Map<Object, Object> devices = new LinkedHashMap<>();
        String listed = System.getProperty("sparkle.velrero.devices");
        if (listed == null || listed.trim().isEmpty())
            return devices;
        for (String entry : listed.split(",")) {
            String[] pair = entry.trim().split("=", 2);
            if (pair[0].isEmpty())
                continue;
            int id = 0;
            if (pair.length > 1) {
                try {
                    id = Integer.parseInt(pair[1].trim());
                } catch (NumberFormatException ignored) {
                }
            }
            devices.put(pair[0], id);
        }
        return devices;
    }
}
