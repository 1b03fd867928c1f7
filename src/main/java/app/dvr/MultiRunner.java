/*
 * Runs one of several posted actions against target, with type choosing the branch and the cast;
 * types 0 to 3 have their own branches and any other value takes the default.
 */
package app.dvr;

import android.os.Handler;

import app.epg.ui.ClockConsentRunnable;

import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;
import se.quanotec.sparkle.epg.EpgController;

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
            default: {
                ((x1.b_2) this.target).c();
                break;
            }
            case 0: {
                DvrActivity.BrowseFragment.ItemsFragment itemsFragment = (DvrActivity.BrowseFragment.ItemsFragment) this.target;
                androidx.leanback.widget.b_2 adapter = itemsFragment.adapter;
                adapter.b(0, adapter.u.size());
                break;
            }
            case 1: {
                EpgController manager = (EpgController) this.target;
                Handler handler;
                handler = manager.mainHandler;

                // A null token removes every pending callback and message on the main handler, so
                // only the freshly posted runnable remains; the zero delay still queues it behind
                // current work rather than running it inline.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new ClockConsentRunnable(0, manager), 0);
                break;
            }
            case 2: {
                r2.l_2.c_2 sampler = (r2.l_2.c_2) this.target;
                sampler.a.postVsyncCallback(sampler);
                break;
            }
            case 3: {
                w1.f_2 callback = (w1.f_2) this.target;
                w1.b_2.a_2 eventTime = callback.n0();
                callback.s0(eventTime, 1028, new androidx.activity.f_2(eventTime));

                callback.x.d();
                break;
            }
        }
    }
}
