package app.callbacks;

import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;

/**
 * Kind 3 of the merged class app/callbacks/ActionRunnable: rebinds every category row of a movie
 * grid, so that row titles follow changed rating blocks.
 */
public final class CategoryRowsRefreshRunnable implements Runnable {
  public final MovieBrowseFragment.MovieGridFragment target;

  public CategoryRowsRefreshRunnable(MovieBrowseFragment.MovieGridFragment target) {
    this.target = target;
  }

  @Override
  public final void run() {
    MovieBrowseFragment.CategoryRowAdapter adapter = target.categoryAdapter;
    // Covers every category position, starting at 0.
    adapter.notifyItemRangeChanged(0, adapter.categories.size());
  }
}
