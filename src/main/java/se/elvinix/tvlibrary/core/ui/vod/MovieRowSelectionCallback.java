package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.d1_2;
import androidx.leanback.widget.g1_2;

import app.catalog.provider.MovieRecord;
import app.ui.DisplayRunnable;

public final class MovieRowSelectionCallback implements androidx.leanback.widget.s0_2 {
    public final MovieBrowseFragment.MovieGridFragment fragment;

    public MovieRowSelectionCallback(MovieBrowseFragment.MovieGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(androidx.leanback.widget.z0_2.a_2 viewHolder, Object selectedItem, g1_2.b_2 row, Object category) {
        d1_2 rowObject = (d1_2) category;
        // Only movie items in rows of type i0_2 are handled.
        if (selectedItem instanceof MovieRecord item
                && rowObject instanceof androidx.leanback.widget.i0_2 rowItem) {
            androidx.leanback.widget.m0_2 adapter = rowItem.d;

            // Notify the row adapter after a short delay
            if (adapter instanceof MovieBrowseFragment.AsyncMovieAdapter asyncAdapter) {
                asyncAdapter.updateHandler.removeCallbacksAndMessages(null);
                asyncAdapter.updateHandler.postDelayed(new DisplayRunnable(asyncAdapter, 1, item), 500);
            }

            // Listeners are notified at once on every selection.
            for (MovieBrowseFragment.OnMovieSelectedListener callback : fragment.movieListeners) {
                callback.onMovieSelected((MovieRecord) selectedItem);
            }
        }
    }
}
