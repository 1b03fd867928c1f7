/*
 * Page of guide programs; getItems wraps the array directly, so an unset array makes it throw
 * NullPointerException.
 */
package app.api.model;

import java.util.Arrays;
import java.util.List;

public class ProgramResult {
    private ProgramItem[] Items;
    private Integer StartIndex;
    private Integer TotalRecordCount;

    public final List<ProgramItem> getItems() {
        return Arrays.asList(this.Items);
    }
}
