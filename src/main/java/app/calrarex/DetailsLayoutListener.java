/*
 * Runs once on the details screen's next global layout: it calls propagateMovie, queues an
 * EpgSyncRunnable on MovieSyncTask's shared executor for a stored movie, then unregisters itself.
 */
package app.calrarex;

import android.view.View;
import android.view.ViewTreeObserver;

import se.elvinix.tvlibrary.core.data.MovieSyncTask;
import se.elvinix.tvlibrary.core.ui.vod.MovieDetailsActivity;
import tasks.EpgSyncRunnable;

public final class DetailsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final View view;
    public final MovieDetailsActivity activity;

    public DetailsLayoutListener(
            MovieDetailsActivity activity,
            View view
    )
    {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout()
    {
        activity.propagateMovie();
        // The comparison unboxes rowId, so it must be non-null; a negative id skips the sync.
        Long movieId = activity.movie.rowId;
        if (movieId >= 0)
        {
            MovieSyncTask.EXECUTOR.submit(new EpgSyncRunnable(
                    activity, movieId, null));
        }

        // Removing the listener keeps later layout passes from repeating the work and resubmitting
        // the sync.
        ViewTreeObserver obs = view.getViewTreeObserver();
        obs.removeOnGlobalLayoutListener(this);
    }
}
