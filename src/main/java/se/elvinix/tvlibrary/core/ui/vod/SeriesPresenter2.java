package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.y_2;
import androidx.leanback.widget.i0_2;
import androidx.leanback.widget.z0_2;

import app.calrarex.SeriesCardPresenter;
import model.Series;

public final class SeriesPresenter2 extends SeriesCardPresenter {
    public final SeriesFragment.SeriesGridFragment fragment;

    public SeriesPresenter2(SeriesFragment.SeriesGridFragment fragment, y_2 activity) {
        super(activity);
        this.fragment = fragment;
    }

    @Override
    public final void c(final z0_2.a_2 viewHolder, Object item) {
        super.c(viewHolder, item);
        if (item instanceof Series) {
            final Series series = (Series)item;
            final i0_2 rowValue;
            //  find which row the current series is in
            int row = 0; i0_2 foundValue = null;
            // Every bind scans all rows. The first row whose VodLoadTask finds the series wins,
            // and rows with other adapters are skipped.
            while (row < fragment.rowsAdapter.A.size()) {
                i0_2 visibleRowValue = (i0_2) fragment.rowsAdapter.a(row);
                if (visibleRowValue.d instanceof SeriesFragment.VodLoadTask) {
                    SeriesFragment.VodLoadTask visibleVodLoadTask = (SeriesFragment.VodLoadTask) visibleRowValue.d;
                    if (visibleVodLoadTask.findSeries(series) != null) {
                        foundValue = visibleRowValue;
                        break;
                    }
                }
                row++;
            }
            rowValue = foundValue;
            if (rowValue != null && rowValue.d instanceof SeriesFragment.VodLoadTask) {
                SeriesFragment.VodLoadTask vodLoadTask = (SeriesFragment.VodLoadTask) rowValue.d;
                // The found task receives this bound series. When no row contains it, nothing is
                // updated.
                SeriesFragment.VodLoadTask.updateSeries(vodLoadTask, series);
            }
            // The row is captured at bind time, so the long-click uses the row found now. With no
            // row found it returns false and the long-click is not consumed.
            viewHolder.s.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (rowValue instanceof i0_2 && ((i0_2) rowValue).d instanceof SeriesFragment.VodLoadTask) {
                        Intent intent = SeriesFragment.SeriesDetailsHelper.createDetailsIntent(fragment.M0(), rowValue.a(), series, (SeriesFragment.VodLoadTask) ((i0_2) rowValue).d);
                        fragment.detailsLauncher.a(intent);
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
