/*
 * Binds series cards as its SeriesCardPresenter parent does, then finds the first row whose
 * VodLoadTask adapter holds the bound series and asks that task to load around it. It also sets a
 * long-click on the card. When such a row was found, the long-click launches the fragment's dialog
 * launcher with an intent built from the row id, the series and the task.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;

import app.calrarex.SeriesCardPresenter;
import app.catalog.provider.Series;

public final class SeriesPresenter2 extends SeriesCardPresenter {
    public final SeriesFragment.SeriesGridFragment fragment;

    public SeriesPresenter2(SeriesFragment.SeriesGridFragment fragment, FragmentActivity activity) {
        super(activity);
        this.fragment = fragment;
    }

    @Override
    public final void onBindViewHolder(final Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        if (item instanceof Series) {
            final Series series = (Series)item;
            final ListRow rowValue;
            //  find which row the current series is in
            int row = 0; ListRow foundValue = null;
            // Scans every row on each bind; the cast expects every entry in rowsAdapter to be a
            // ListRow.
            while (row < fragment.rowsAdapter.size()) {
                ListRow visibleRowValue = (ListRow) fragment.rowsAdapter.get(row);
                if (visibleRowValue.getAdapter() instanceof SeriesFragment.VodLoadTask) {
                    SeriesFragment.VodLoadTask visibleVodLoadTask = (SeriesFragment.VodLoadTask) visibleRowValue.getAdapter();
                    // A null index means the series is not in this task, so the scan moves to the
                    // next row.
                    if (visibleVodLoadTask.indexOf(series) != null) {
                        foundValue = visibleRowValue;
                        break;
                    }
                }
                row++;
            }
            rowValue = foundValue;
            if (rowValue != null && rowValue.getAdapter() instanceof SeriesFragment.VodLoadTask) {
                SeriesFragment.VodLoadTask vodLoadTask = (SeriesFragment.VodLoadTask) rowValue.getAdapter();
                SeriesFragment.VodLoadTask.loadAround(vodLoadTask, series);
            }
            // Each bind of a Series replaces the listener left from the view's previous item, so a
            // recycled card opens the dialog for its current series.
            viewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // If no row was found, the long press returns false and is left to other
                    // handlers.
                    if (rowValue instanceof ListRow && rowValue.getAdapter() instanceof SeriesFragment.VodLoadTask) {
                        Intent intent = SeriesFragment.ItemListFragment.createDialogIntent(fragment.requireActivity(), rowValue.getId(), series, (SeriesFragment.VodLoadTask) rowValue.getAdapter());
                        fragment.dialogLauncher.launch(intent);
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
