/*
 * Sets the guide's clock text to the current date and time, then reposts a new instance on the
 * controller's main handler ten seconds later, so one post keeps the clock updating. Only id 0
 * does anything.
 */
package app.epg.ui;

import android.os.Handler;

import app.settings2.DeviceUtils;
import se.quanotec.sparkle.epg.EpgController;


public final class ClockConsentRunnable implements Runnable {
    public final int id;
    public final Object outer;

    public ClockConsentRunnable(int id, Object outer) {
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
                epg.clock.setText(DeviceUtils.formatDateTime(epg.context, System.currentTimeMillis()));
                Handler mainHandler = epg.mainHandler;
                // Clearing every pending callback and message first leaves a single clock chain,
                // because each run posts the next one. It also drops any other work queued on this
                // handler.
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.postDelayed(new ClockConsentRunnable(0, epg), 10000L);
                return;
            default:
                return;
        }
    }
}
