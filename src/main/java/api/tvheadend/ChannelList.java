/*
 * Exposes an array of channels as a fixed-size list backed by that array.
 */
package api.tvheadend;

import java.util.Arrays;
import java.util.List;

public class ChannelList {
    private Channel[] entries;
    @SuppressWarnings("unused")
    private Integer total;

    public final List<Channel> getEntries() {
        // Throws NullPointerException when entries is null.
        return Arrays.asList(entries);
    }

}
