package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import app.catalog.provider.MovieRecord;
import app.ui.DisplayRunnable;

/** Selection in the movie grid: loads the pages around the movie and tells the listeners. */
public final class MovieGridSelectedListener implements OnItemViewSelectedListener {
    public final MovieBrowseFragment.MovieRowsFragment fragment;

    public MovieGridSelectedListener(MovieBrowseFragment.MovieRowsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof MovieRecord) {
            MovieBrowseFragment.AsyncMovieAdapter adapter = fragment.gridAdapter;
            if (adapter != null) {
                adapter.updateHandler.removeCallbacksAndMessages(null);
                adapter.updateHandler.postDelayed(new DisplayRunnable(adapter, 1, item), 500);
            }
            for (MovieBrowseFragment.MovieSelectionListener listener : fragment.movieListeners) {
                listener.onMovieSelected((MovieRecord) item);
            }
        }
    }
}
