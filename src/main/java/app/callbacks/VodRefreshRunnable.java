package app.callbacks;


import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

/**
 * The movie grid refresh (kind 3) and the series load refresh (kind 4) of the merged
 * app.callbacks.CleanupRunnable (whose other kinds are library code).
 */
public final class VodRefreshRunnable implements Runnable {
  public final int kind;
  public final Object target;
  
  public VodRefreshRunnable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
  
  @Override
  public final void run() {
    switch (kind) {
    case 3: {
      MovieBrowseFragment.AsyncMovieAdapter adapter =
          ((MovieBrowseFragment.MovieRowsFragment) target).gridAdapter;
      // Notifies the whole movie range, for example positions 0 to 24 for 25 movies.
      adapter.notifyItemRangeChanged(0, adapter.countMovies());
      break;
    }
    default: {
      // The series load found nothing: the task's listener shows the empty state.
      SeriesFragment.VodLoadTask.Listener callback = ((SeriesFragment.VodLoadTask) target).listener;
      // A missing callback is skipped, not treated as an error.
      if (callback != null) {
        callback.onEmpty();
      }
      break;
    }
    }
  }
}
