/*
 * One callback object serving three interfaces. As an Observer it scans a list of e5.e0_2 entries;
 * apply returns the c field of a q3.c_2; and b takes a w1.b_2. The owner constructors set variant
 * to 3 or 4, and only b reads it.
 */
package app.calrarex;

import androidx.lifecycle.Observer;

import java.util.Iterator;
import java.util.List;

import se.elvinix.tvlibrary.core.data.SeriesSyncService;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

public final class MultiCallback implements Observer, l8.e_2, q1.p_2.a_2 {
    public final int variant;

    public MultiCallback(int i) {
        this.variant = i;
    }

    @Override
    public Object apply(Object obj) {
        return ((q3.c_2) obj).c;
    }

    @Override
    public void b(Object obj) {
        int i = this.variant;
        w1.b_2 listener = (w1.b_2) obj;
        switch (i) {
            case 3:
                // Both branches only call getClass on the argument, which throws
                // NullPointerException when it is null.
                listener.getClass();
                return;
            default:
                listener.getClass();
                return;
        }
    }

    @Override
    public void onChanged(Object obj) {
        List list = (List) obj;
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                e5.e0_2 info = (e5.e0_2) it.next();
                // Each entry whose b.a() is true clears syncInProgress. The sync time is updated
                // first when d.a("sync_result") is also true. A null list changes nothing.
                if (info.b.a()) {
                    if (info.d.a("sync_result")) {
                        SeriesSyncService.SeriesSyncMonitor.getInstance().updateSyncTime();
                    }
                    SeriesFragment.syncInProgress = false;
                }
            }
        }
    }

    public MultiCallback(w1.b_2.a_2 owner) {
        this.variant = 3;
    }

    public MultiCallback(w1.b_2.a_2 owner, androidx.media3.exoplayer.drm.i_2 drm) {
        this.variant = 4;
    }
}
