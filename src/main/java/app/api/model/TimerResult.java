package app.api.model;

import java.util.Arrays;
import java.util.List;

/**
 * Page of recording timers; getItems wraps the array directly, so an unset array throws
 * NullPointerException.
 */
public class TimerResult {
    private TimerInfo[] Items;
    private Integer StartIndex;
    private Integer TotalRecordCount;

    public final List<TimerInfo> getItems() {
        return Arrays.asList(this.Items);
    }
}
