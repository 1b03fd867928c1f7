package app.dvr;

import android.os.Handler;

import app.epg.ui.ClockConsentRunnable;

import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;
import se.quanotec.sparkle.epg.EpgController;

/**
 * The DVR items grid refresh (type 0) and the guide clock (type 1) of the merged app.dvr.MultiRunner
 * (whose other types are library code).
 */
public final class GridClockRunner implements Runnable {

    // Selects which action run() performs.
    public final int type;
    public final Object target;

    public GridClockRunner(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                DvrActivity.BrowseFragment.ItemsFragment itemsFragment = (DvrActivity.BrowseFragment.ItemsFragment) this.target;
                androidx.leanback.widget.ArrayObjectAdapter adapter = itemsFragment.adapter;
                // Covers positions 0 up to the current item count.
                adapter.notifyArrayItemRangeChanged(0, adapter.size());
                break;
            }
            case 1: {
                EpgController manager = (EpgController) this.target;
                Handler handler;
                handler = manager.mainHandler;

                // Every pending callback and message on this handler is cleared first, so at most
                // one ClockConsentRunnable waits. A delay of 0 still runs it on a later loop pass,
                // not inline.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new ClockConsentRunnable(0, manager), 0);
                break;
            }
        }
    }
}
