/*
 * Exposes the event array as a fixed-size list backed by it.
 */
package api.tvheadend;

import java.util.Arrays;
import java.util.List;

public class EpgEventList {
    private EpgEvent[] entries;
    @SuppressWarnings("unused")
    private Integer totalCount;

    public final List<EpgEvent> getEntries() {
        // Throws NullPointerException when entries is null.
        return Arrays.asList(entries);
    }
}
