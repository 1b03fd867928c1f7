/*
 * Observer and listener dispatcher selected by kind. As an Observer it scans a list of e5.e0_2
 * entries and, for each entry whose b.a() check holds, clears MovieBrowseFragment.syncPending, the
 * flag that ReloadWhenReadyTask polls. As a q1.p_2.a_2, its b method forwards to the listener
 * unless kind is 4.
 */
package app.calrarex;

import androidx.lifecycle.Observer;
import androidx.media3.exoplayer.audio.AudioOutput;

import java.util.Iterator;
import java.util.List;

import se.elvinix.tvlibrary.core.data.MovieSyncService;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;

public final class SyncResultHandler implements Observer, q1.p_2.a_2 {

    public final int kind;

    public SyncResultHandler(int kind) {
        this.kind = kind;
    }

    /**
     * Appends text and then value, and returns everything the builder holds, not just the new
     * part; for example, an empty builder with "id=" and 7 gives "id=7".
     */
    public static String appendAndBuild(int value, String text, StringBuilder builder) {
        builder.append(text);
        builder.append(value);
        return builder.toString();
    }

    @Override
    public void onChanged(Object value) {
        List list = (List) value;
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                e5.e0_2 info = (e5.e0_2) it.next();
                if (info.b.a()) {
                    // Only entries for which d.a("sync_result") also holds refresh the monitor's
                    // sync time; the pending flag is cleared either way.
                    if (info.d.a("sync_result")) {
                        MovieSyncService.MovieSyncMonitor.getInstance().updateSyncTime();
                    }
                    MovieBrowseFragment.syncPending = false;
                }
            }
        }
    }

    @Override
    public void b(Object listener) {
        switch (this.kind) {
            case 4:
                // nothing to do for this event
                return;
            default:
                ((AudioOutput.a_2) listener).e();
                return;
        }
    }

    /**
     * This constructor fixes kind to 4 and does not keep the listener it is given.
     */
    public SyncResultHandler(w1.b_2.a_2 listener) {
        this.kind = 4;
    }
}
