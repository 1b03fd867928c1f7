/*
 * Page of channel items; getItems wraps the array directly, so an unset array makes it throw
 * NullPointerException.
 */
package app.api.model;

import java.util.Arrays;
import java.util.List;

public class ChannelQueryResult {
    private ChannelItem[] Items;
    private Integer StartIndex;
    private Integer TotalRecordCount;

    public final List<ChannelItem> getItems() {
        return Arrays.asList(this.Items);
    }
}
