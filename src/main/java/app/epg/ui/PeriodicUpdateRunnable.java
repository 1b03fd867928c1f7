package app.epg.ui;

import android.os.Handler;


import se.quanotec.sparkle.epg.EpgController;

import java.util.ArrayList;

/**
 * Id 0 moves the time indicator and requeues itself every 10 seconds, while any other id refreshes
 * the date picker's column ranges.
 */
public final class PeriodicUpdateRunnable implements Runnable {
    public final int id;
    public final Object outer;

    public PeriodicUpdateRunnable(int id, Object outer) {
        this.id = id;
        this.outer = outer;
    }

    @Override
    public final void run() {
        int id = this.id;
        Object outer = this.outer;
        switch (id) {
            case 0:
                EpgController epg = (EpgController) outer;
                EpgController.updateIndicatorPosition(epg);
                Handler handler = epg.scrollHandler;
                // All callbacks on the scroll handler are removed before requeuing, so repeated
                // starts never run two loops.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new PeriodicUpdateRunnable(0, epg), 10000L);
                return;
            default:
                return;
        }
    }
}
