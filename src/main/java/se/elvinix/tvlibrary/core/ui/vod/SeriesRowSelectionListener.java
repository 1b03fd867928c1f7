/*
 * Called when one category row's load task finishes. It finds that row in the owner's list by id,
 * then either refreshes the row when it has items or removes it, along with its rowAdapters entry,
 * when it is empty.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.Row;

import java.util.Objects;

public final class SeriesRowSelectionListener implements SeriesFragment.VodLoadTask.Listener {
    public final SeriesRowPresenter presenter;
    /**
     * The row this listener was made for; its id is the key used to find its current position.
     */
    public final SeriesFragment.CategoryRowsAdapter.CategoryRow holder;

    public SeriesRowSelectionListener(SeriesRowPresenter presenter, SeriesFragment.CategoryRowsAdapter.CategoryRow holder) {
        this.presenter = presenter;
        this.holder = holder;
    }

    @Override
    public void onLoaded(androidx.leanback.widget.ObjectAdapter adapter) {
        SeriesFragment.CategoryRowsAdapter parentObject = presenter.adapterOwner;

        // Find the position of the row by its id
        Row row = holder;
        int listPosition = -1;
        long key = row.getId();
        // The row is searched for by id on each call, because earlier removals can have shifted
        // positions; every entry is cast to ListRow.
        for (int i = 0; i < parentObject.categories.size(); i++) {
            parentObject.get(i);
            androidx.leanback.widget.ListRow listItem = (androidx.leanback.widget.ListRow) parentObject.get(i);
            long listItemKey = listItem.getId();
            if (Objects.equals(listItemKey, key)) {
                listPosition = i;
                break;
            }
        }

        // When the row is no longer in the list, nothing is changed.
        if (listPosition == -1) {
            return;
        }

        // Refresh the row if it has items, otherwise remove it
        if (((SeriesFragment.VodLoadTask) adapter).count() > 0) {
            parentObject.notifyItemRangeChanged(listPosition, 1);
        } else {
            // An empty row is dropped from the id map and the list before observers are told, so
            // the removed range matches the list.
            parentObject.rowAdapters.remove(row.getId());
            parentObject.categories.remove(listPosition);
            parentObject.notifyRowsRemoved(listPosition, 1);
        }
    }

    @Override
    public void onEmpty() {

    }
}
