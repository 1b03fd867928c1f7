/*
 * Runnable that does one of six posted actions, chosen by kind, and each action casts target to a
 * different type. Kind 0 refreshes the DVR row, kind 1 refocuses an item list, kind 2 calls into a
 * browse fragment's repository, kinds 3 and 4 hand work to two other objects, and any other kind
 * schedules a channel progress update.
 */
package app.epg;

import android.view.View;

import com.google.android.gms.internal.play_billing.v4_2;

import se.elvinix.tvlibrary.core.ui.view.ItemList;
import tasks.ChannelProgressThrottle;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;

public final class DeferredTask implements Runnable {

    public final int kind;

    public final Object target;

    public DeferredTask(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                EpgPlaybackFragment epgPlaybackFragment = (EpgPlaybackFragment) target;
                int flags = EpgPlaybackFragment.DEFAULT_FLAGS;
                epgPlaybackFragment.updateDvrRow();
                return;
            }
            case 1: {
                ItemList itemList = (ItemList) target;
                // Focuses whichever child sits at the stored selected position; if no view exists
                // there, focus is left as it is.
                final View viewFindViewById = itemList.getChildAt(itemList.selectedPosition);
                if (viewFindViewById != null) {
                    viewFindViewById.requestFocus();
                    return;
                }
                return;
            }
            case 2: {
                ((MovieBrowseFragment) target).repository.l0();
                return;
            }
            case 3: {
                androidx.media3.exoplayer.source.m_2 period = (androidx.media3.exoplayer.source.m_2) target;
                if (!period.n0) {
                    Object callback = period.M;
                    callback.getClass();
                    ((androidx.media3.exoplayer.source.q_2.a_2) callback).b(period);
                    return;
                }
                return;
            }
            case 4: {
                n4.z_2 tracker = (n4.z_2) target;
                boolean active = tracker.c > 0;
                // compareAndSet is evaluated first, so the flag is set to true even when c is
                // zero. The launch happens only when this run both sets the flag and sees a
                // positive c; a run with c at zero still sets the flag without launching.
                if (tracker.p.compareAndSet(false, true) && active) {
                    v4_2.f(tracker.l.f(), tracker.s, null, new n4.x_2(tracker, null), 2);
                    return;
                }
                return;
            }
            default: {
                ((ChannelProgressThrottle) target).scheduleUpdate();
                return;
            }
        }
    }
}
