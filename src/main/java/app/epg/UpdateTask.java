/*
 * Runnable that applies a prepared list update, selected by kind. Kind 0 replaces an ItemList's
 * items with a program list and selects the given ProgramEntry, or the last item when none is
 * given. Kind 1 tells an AsyncMovieAdapter that a range of items has changed; the range starts at
 * the selected index and is as long as the item list. Other kinds do nothing.
 */
package app.epg;

import android.util.Pair;

import java.util.ArrayList;

import app.epg.ui.ProgramEntry;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment.AsyncMovieAdapter;

public final class UpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object items;
    public final Object selected;

    /**
     * General constructor taking target, items, selected and then kind.
     */
    public UpdateTask(Object target, Object items, Object selected, int type) {
        this.kind = type;
        this.target = target;
        this.items = items;
        this.selected = selected;
    }

    /**
     * Shortcut for kind 1 whose arguments come as target, start index, items.
     */
    public UpdateTask(AsyncMovieAdapter target, Integer selected, ArrayList items) {
        this.kind = 1;
        this.target = target;
        this.selected = selected;
        this.items = items;
    }

    @Override
    public final void run() {
        int type = this.kind;
        Object target = this.target;
        Object items = this.items;
        Object selected = this.selected;

        switch(type) {
            case 0:
                ItemList list = (ItemList) target;

                ArrayList items2 = (ArrayList) items;
                ProgramEntry entry = (ProgramEntry) selected;

                list.updateItems(items2, false);
                // With no entry, selection goes to the last item, so 5 items select index 4. An
                // empty list, or an entry not found by indexOf, gives -1.
                list.setSelectedPosition(entry != null ? list.getItems().indexOf(entry) : list.getItems().size() -1);
                return;
            case 1:
                AsyncMovieAdapter adapter = (MovieBrowseFragment.AsyncMovieAdapter) target;

                Object id = selected;
                // A start of 3 with 4 items marks positions 3 through 6 as changed.
                ArrayList thumbnails = (ArrayList) items;

                // getClass() throws NullPointerException if target is null, before anything is
                // notified.
                adapter.getClass();
                adapter.notifyItemRangeChanged((Integer) id, thumbnails.size()); // could throw a class cast exception
                break;
            default:
                break;
        }

    }
}
