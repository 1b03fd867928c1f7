package se.elvinix.tvlibrary.core.ui.vod;

import android.os.Handler;

import androidx.leanback.widget.d1_2;
import androidx.leanback.widget.g1_2;
import androidx.leanback.widget.i0_2;
import androidx.leanback.widget.m0_2;
import androidx.leanback.widget.s0_2;
import androidx.leanback.widget.z0_2;

import model.Series;
import tasks.IndexedRunnable;

public final class SeriesItemSelectedListener implements s0_2 {
    public final SeriesFragment.SeriesGridFragment fragment;

    public SeriesItemSelectedListener(SeriesFragment.SeriesGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a(z0_2.a_2 itemViewHolder, Object item, g1_2.b_2 rowViewHolder, Object row) {
        d1_2 rowValue = (d1_2) row;
        if (item instanceof Series && rowValue instanceof i0_2) {
            m0_2 adapter = ((i0_2) rowValue).d;
            if (adapter instanceof SeriesFragment.VodLoadTask) {
                SeriesFragment.VodLoadTask vodLoadTask = (SeriesFragment.VodLoadTask) adapter;
                Series series = (Series) item;
                Handler handler = vodLoadTask.handler;
                // Clearing every pending callback on this handler first debounces selection. Only
                // a series that stays selected for 500 ms runs the task with index 3.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new IndexedRunnable(vodLoadTask, 3, series), 500L);
            }
            // Listeners hear about every Series selection at once, even when the row's adapter is
            // not a VodLoadTask.
            for (SeriesFragment.SeriesEventListener listener : fragment.seriesListeners) {
                listener.onSeriesSelected((Series) item);
            }
        }
    }
}
