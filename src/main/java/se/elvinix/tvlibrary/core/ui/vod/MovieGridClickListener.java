package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;

import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import app.catalog.provider.MovieRecord;

/** A click on a movie in the grid opens its details. */
public final class MovieGridClickListener implements OnItemViewClickedListener {
    public final MovieBrowseFragment.MovieRowsFragment fragment;

    public MovieGridClickListener(MovieBrowseFragment.MovieRowsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof MovieRecord) {
            Intent intent = new Intent(fragment.requireActivity(), MovieDetailsActivity.class);
            intent.putExtra("sync_internal", fragment.syncInternal);
            intent.putExtra("MOVIE_ID", ((MovieRecord) item).rowId);
            fragment.requireActivity().startActivity(intent);
        }
    }
}
