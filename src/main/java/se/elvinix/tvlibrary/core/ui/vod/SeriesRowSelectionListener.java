package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.Row;

import java.util.Objects;

public final class SeriesRowSelectionListener implements SeriesFragment.VodLoadTask.AdapterCallback {
    public final SeriesRowPresenter presenter;
    public final SeriesFragment.SeriesRowsAdapter.SeriesRowHolder holder;

    public SeriesRowSelectionListener(SeriesRowPresenter presenter, SeriesFragment.SeriesRowsAdapter.SeriesRowHolder holder) {
        this.presenter = presenter;
        this.holder = holder;
    }

    @Override
    public void onAdapterReady(androidx.leanback.widget.ObjectAdapter adapter) {
        SeriesFragment.SeriesRowsAdapter parentObject = presenter.adapterOwner;

        // Find the position of the row by its id
        Row row = holder;
        int listPosition = -1;
        long key = row.a();
        // The row is found by key because its position may have shifted while loading.
        for (int i = 0; i < parentObject.rows.size(); i++) {
            parentObject.a(i);
            androidx.leanback.widget.ListRow listItem = (androidx.leanback.widget.ListRow) parentObject.a(i);
            long listItemKey = listItem.a();
            if (Objects.equals(listItemKey, key)) {
                listPosition = i;
                break;
            }
        }

        // The row was removed meanwhile, so there is nothing to update.
        if (listPosition == -1) {
            return;
        }

        // Refresh the row if it has items, otherwise remove it
        if (((SeriesFragment.VodLoadTask) adapter).getItemCount() > 0) {
            parentObject.b(listPosition, 1);
        } else {
            // An empty row is dropped from both the key map and the row list before the removal is
            // reported.
            parentObject.rowsByKey.remove(row.a());
            parentObject.rows.remove(listPosition);
            parentObject.c(listPosition, 1);
        }
    }

    @Override
    public void onAdapterReset() {

    }
}
