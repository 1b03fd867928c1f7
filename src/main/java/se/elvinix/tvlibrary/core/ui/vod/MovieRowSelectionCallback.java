/*
 * Handles selection in the movie grid fragment. Selecting a movie in a ListRow debounces a 500 ms
 * update on that row's async adapter, and passes the movie at once to every registered selection
 * listener.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import app.catalog.provider.MovieRecord;
import app.ui.DisplayRunnable;

public final class MovieRowSelectionCallback implements androidx.leanback.widget.OnItemViewSelectedListener {
    public final MovieBrowseFragment.MovieGridFragment fragment;

    public MovieRowSelectionCallback(MovieBrowseFragment.MovieGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object selectedItem, RowPresenter.ViewHolder row, Row category) {
        // Only a movie inside a ListRow is handled; other selections are ignored and do not reach
        // the listeners.
        if (selectedItem instanceof MovieRecord item
                && category instanceof androidx.leanback.widget.ListRow rowItem) {
            androidx.leanback.widget.ObjectAdapter adapter = rowItem.getAdapter();

            // Notify the row adapter after a short delay
            if (adapter instanceof MovieBrowseFragment.AsyncMovieAdapter asyncAdapter) {
                // Clearing the handler first means only the latest selection's update runs when
                // the user scrolls quickly.
                asyncAdapter.updateHandler.removeCallbacksAndMessages(null);
                asyncAdapter.updateHandler.postDelayed(new DisplayRunnable(asyncAdapter, 1, item), 500);
            }

            // Listeners are told at once, without the 500 ms delay that the adapter update waits
            // for.
            for (MovieBrowseFragment.MovieSelectionListener callback : fragment.movieListeners) {
                callback.onMovieSelected((MovieRecord) selectedItem);
            }
        }
    }
}
