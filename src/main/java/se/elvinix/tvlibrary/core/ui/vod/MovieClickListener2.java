/*
 * Opens the movie details screen when a movie card in the movie grid is clicked, passing the grid
 * fragment's sync flag and the movie's row id; any other clicked item is ignored.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import app.catalog.provider.MovieRecord;

public final class MovieClickListener2 implements androidx.leanback.widget.OnItemViewClickedListener {
    public final MovieBrowseFragment.MovieGridFragment fragment;

    public MovieClickListener2(MovieBrowseFragment.MovieGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClicked(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object clickedItem, RowPresenter.ViewHolder row, Row category) {
        if (clickedItem instanceof MovieRecord item) {
            Intent intent = new Intent(fragment.requireActivity(), MovieDetailsActivity.class);
            intent.putExtra("sync_internal", fragment.syncInternal);
            intent.putExtra("MOVIE_ID", item.rowId);
            // Started from the fragment's activity, so the fragment must be attached when the
            // click arrives, or requireActivity throws.
            fragment.requireActivity().startActivity(intent);
        }
    }
}
