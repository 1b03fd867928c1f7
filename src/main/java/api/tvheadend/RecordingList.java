/*
 * Exposes the recording array as a fixed-size list backed by it.
 */
package api.tvheadend;

import java.util.Arrays;
import java.util.List;

public class RecordingList {
    private Recording[] entries;
    @SuppressWarnings("unused")
    private Integer total;

    public final List<Recording> getEntries() {
        // Throws NullPointerException when entries is null.
        return Arrays.asList(entries);
    }
}
