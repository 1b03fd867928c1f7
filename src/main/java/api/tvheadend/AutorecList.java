/*
 * Exposes an array of autorec entries as a list; the total is stored unread.
 */
package api.tvheadend;

import java.util.Arrays;
import java.util.List;

public class AutorecList {
    private Integer total;
    private AutorecEntry[] entries;

    public final List<AutorecEntry> getEntries() {
        // Arrays.asList throws NullPointerException when entries is null.
        return Arrays.asList(entries);
    }
}
