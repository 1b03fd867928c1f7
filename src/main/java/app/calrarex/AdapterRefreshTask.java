/*
 * Runnable whose kind picks the work to do on its target: kind 0 tells a series browse fragment's
 * row adapter that all its current rows were inserted, and any other kind expects the target to be
 * a VideoSink.a_2.
 */
package app.calrarex;

import androidx.media3.exoplayer.video.VideoSink;

import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

public final class AdapterRefreshTask implements Runnable {

    public final int kind;
    public final Object target;

    public AdapterRefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SeriesFragment.SeriesRowAdapter adapter = ((SeriesFragment.SeriesBrowseFragment) this.target).rowAdapter;
                // The range starts at 0 and covers getItemCount(), so every row is announced; for
                // example, 12 rows gives (0, 12).
                adapter.notifyItemRangeInserted(0, adapter.getItemCount());
                break;
            default:
                ((VideoSink.a_2) this.target).f();
                break;
        }
    }
}
