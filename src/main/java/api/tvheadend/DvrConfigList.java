/*
 * Exposes the config array as a fixed-size list backed by it.
 */
package api.tvheadend;

import java.util.Arrays;
import java.util.List;

public class DvrConfigList {
    private DvrConfig[] entries;
    @SuppressWarnings("unused")
    private Integer total;

    public final List<DvrConfig> getEntries() {
        // Throws NullPointerException when entries is null.
        return Arrays.asList(entries);
    }
}
