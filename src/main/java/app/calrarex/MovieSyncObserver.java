package app.calrarex;

import androidx.lifecycle.Observer;

import java.util.Iterator;
import java.util.List;

import se.elvinix.tvlibrary.core.data.MovieSyncService;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;

/**
 * The movie sync observer, kind 0 of the merged app.calrarex.SyncResultHandler (whose listener role
 * is library code): observes the movie sync work and clears MovieBrowseFragment.syncPending when it
 * finishes.
 */
public final class MovieSyncObserver implements Observer {

    public final int kind;

    public MovieSyncObserver(int kind) {
        this.kind = kind;
    }

    public static String appendAndBuild(int value, String text, StringBuilder builder) {
        builder.append(text);
        builder.append(value);
        return builder.toString();
    }

    @Override
    public void onChanged(Object value) {
        // A null list is ignored. Otherwise each entry is checked on its own.
        List list = (List) value;
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                androidx.work.WorkInfo info = (androidx.work.WorkInfo) it.next();
                if (info.getState().isFinished()) {
                    // The pending flag clears for every finished entry. The sync time is updated
                    // only when its output data also has "sync_result".
                    if (info.getOutputData().getKeyValueMap().containsKey("sync_result")) {
                        MovieSyncService.MovieSyncMonitor.getInstance().updateSyncTime();
                    }
                    MovieBrowseFragment.syncPending = false;
                }
            }
        }
    }
}
