/*
 * Exposes the tag array as a list; the total is stored unread.
 */
package api.tvheadend;

import java.util.Arrays;
import java.util.List;

public class ChannelTagList {
    private Integer total;
    private ChannelTag[] entries;

    public final List<ChannelTag> getEntries() {
        // Throws NullPointerException when entries is null.
        return Arrays.asList(entries);
    }
}
