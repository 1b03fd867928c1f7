/*
 * Built by DispatchTask's search refresh to swap one row item for the freshly queried Channel with
 * the same id. The position must still hold a Channel when the task runs. If the map lacks that
 * id, the item is replaced with null.
 */
package app.epg;

import java.util.HashMap;

import app.catalog.provider.Channel;
import se.quanotec.sparkle.SearchActivity;

public final class SearchUpdateTask implements Runnable {
    public final androidx.leanback.widget.ArrayObjectAdapter rowAdapter;
    public final int index;
    public final HashMap<Long, Channel> itemsById;
    public SearchUpdateTask(androidx.leanback.widget.ArrayObjectAdapter rowAdapter, int index, HashMap<Long, Channel> itemsById) {
        this.rowAdapter = rowAdapter;
        this.index = index;
        this.itemsById = itemsById;
    }

    @Override
    public final void run() {
        int defaultValue = SearchActivity.SearchFragment.defaultValue;

        androidx.leanback.widget.ArrayObjectAdapter adapter = rowAdapter;
        int position = index;

        // The id is read when the task runs, so the replacement matches whatever Channel sits at
        // this index at that moment.
        Long id = ((Channel)adapter.get(position)).id;
        adapter.replace(position, itemsById.get(id));
    }
}
