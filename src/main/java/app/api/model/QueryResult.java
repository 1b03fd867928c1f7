/*
 * Generic page of base items shared by the typed result subclasses.
 */
package app.api.model;

import java.util.Arrays;
import java.util.List;

public abstract class QueryResult<T extends BaseItem> {
    private T[] Items;
    private Integer StartIndex;
    private Integer TotalRecordCount;

    /**
     * Null when unset; otherwise a fixed-size view, so add and remove throw
     * UnsupportedOperationException.
     */
    public final List<T> getItems() {
        T[] items = this.Items;
        if (items != null) {
            return Arrays.asList(items);
        }
        return null;
    }
}
