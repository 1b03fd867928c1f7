/*
 * Runs one of two display jobs by kind. Kind 0 applies the Display.Mode in argument to a browse
 * fragment. Any other kind starts loading details for one movie of an asynchronous movie adapter.
 * Before starting, it cancels the adapter's previous pending load, and it stores the new Future in
 * the adapter so the next call can cancel it.
 */
package app.ui;

import android.content.Context;
import android.view.Display;

import java.util.concurrent.Future;

import app.catalog.provider.MovieRecord;
import se.elvinix.tvlibrary.core.data.MovieSyncTask;
import se.elvinix.tvlibrary.core.ui.vod.CategoryRowKey;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import tasks.EpgSyncRunnable;

public final class DisplayRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object argument;

    public DisplayRunnable(Object payload, int kind, Object argument) {
        this.kind = kind;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object argument = this.argument;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                BrowseFragment fragment = (BrowseFragment) payload;
                Display.Mode mode = (Display.Mode) argument;
                int id = BrowseFragment.recordActionId;
                fragment.applyDisplayMode(mode);
                return;
            default:
                MovieBrowseFragment.AsyncMovieAdapter adapter = (MovieBrowseFragment.AsyncMovieAdapter) payload;
                MovieRecord movie = (MovieRecord) argument;
                Context context = adapter.context;
                if (context != null) {
                    // Nothing happens when the movie is not found in the adapter, since the
                    // callback needs its position.
                    Integer position = adapter.indexOfMovie(movie);
                    if (position != null) {
                        Future prev = adapter.pendingLoad;
                        if (prev != null) {
                            // cancel(false) lets a task that is already running finish; only a
                            // task that has not started is stopped.
                            prev.cancel(false);
                        }
                        Long tmdbId = movie.rowId;
                        CategoryRowKey callback = new CategoryRowKey(adapter, position, movie);
                        Object insertLimit = MovieSyncTask.CATEGORY_INSERT_LIMIT;
                        // A negative row id clears pendingLoad without submitting any work.
                        // Otherwise an EpgSyncRunnable for that id is queued on the shared sync
                        // executor, and its CategoryRowKey callback carries the adapter, the
                        // position and the movie.
                        adapter.pendingLoad = tmdbId.longValue() < 0 ? null
                                : MovieSyncTask.EXECUTOR.submit(new EpgSyncRunnable(context, tmdbId, callback));
                    }
                }
                return;
        }
    }
}
