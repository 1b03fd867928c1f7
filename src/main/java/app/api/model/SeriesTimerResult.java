/*
 * Page of series timers; getItems wraps the array directly, so an unset array makes it throw
 * NullPointerException.
 */
package app.api.model;

import java.util.Arrays;
import java.util.List;

public class SeriesTimerResult {
    private SeriesTimerInfo[] Items;
    private Integer StartIndex;
    private Integer TotalRecordCount;

    public final List<SeriesTimerInfo> getItems() {
        return Arrays.asList(this.Items);
    }
}
