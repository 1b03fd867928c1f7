package app.dvr;

import android.os.Handler;

import app.epg.ui.ClockConsentRunnable;

import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;
import se.quanotec.sparkle.epg.EpgController;

/**
 * type selects the action: 0 for the DVR items grid, 1 for the guide clock.
 */
public final class MultiRunner implements Runnable {

    // Selects which action run() performs.
    public final int type;
    public final Object target;

    public MultiRunner(int i, Object obj) {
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
