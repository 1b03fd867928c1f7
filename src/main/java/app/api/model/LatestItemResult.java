/*
 * Page of latest items; getItems wraps the array directly, so an unset array makes it throw
 * NullPointerException.
 */
package app.api.model;

import java.util.Arrays;
import java.util.List;

public class LatestItemResult {
    private LatestItem[] Items;
    private Integer StartIndex;
    private Integer TotalRecordCount;

    public final List<LatestItem> getItems() {
        return Arrays.asList(this.Items);
    }
}
