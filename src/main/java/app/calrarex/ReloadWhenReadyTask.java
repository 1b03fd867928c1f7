/*
 * Runnable that waits for a pending movie sync before reloading a movie browse fragment. While
 * MovieBrowseFragment.syncPending is set, it shows the progress bar and reposts itself. Once the
 * flag is cleared, as SyncResultHandler does, it hides the bar and schedules a source update.
 */
package app.calrarex;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.ProgressBarManager;

import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;

public final class ReloadWhenReadyTask implements Runnable {

    public final FragmentActivity activity;
    public final MovieBrowseFragment fragment;

    public ReloadWhenReadyTask(MovieBrowseFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MovieBrowseFragment movieBrowseFragment = this.fragment;
        ProgressBarManager backgroundManager = movieBrowseFragment.backgroundManager;
        FragmentActivity activity = this.activity;
        // Once the activity is destroyed or the fragment is detached, nothing happens and no
        // further poll is scheduled.
        if (!activity.isDestroyed() && movieBrowseFragment.isAdded()) {
            if (MovieBrowseFragment.syncPending) {
                // a sync is still running: check again in a second
                backgroundManager.show();
                Handler handler = movieBrowseFragment.loadingHandler;
                // Clearing every pending callback and message on the loading handler first leaves
                // this new poll as the only one queued there.
                handler.removeCallbacksAndMessages(null);
                FragmentActivity hostActivity = movieBrowseFragment.requireActivity();
                handler.postDelayed(new ReloadWhenReadyTask(movieBrowseFragment, hostActivity), 1000L);
                return;
            }
            backgroundManager.hide();
            movieBrowseFragment.scheduleSourceUpdate();
        }
    }
}
