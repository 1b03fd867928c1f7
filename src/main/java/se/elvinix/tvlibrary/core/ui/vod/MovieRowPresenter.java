/*
 * Card presenter for the movie grid fragment's category rows. When a movie card is bound, it finds
 * the row whose async adapter holds that movie. It then asks that adapter to load the pages around
 * the movie, and wires a long click to the options dialog for that row's category.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;
import android.view.View;

import app.calrarex.MovieCardPresenter;
import app.catalog.provider.MovieRecord;

public final class MovieRowPresenter extends MovieCardPresenter {
    public final MovieBrowseFragment.MovieGridFragment fragment;

    public MovieRowPresenter(MovieBrowseFragment.MovieGridFragment fragment, androidx.fragment.app.FragmentActivity fragmentManager) {
        super(fragmentManager);
        this.fragment = fragment;
    }

    @Override

    public void onBindViewHolder(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        if (item instanceof MovieRecord movie) {
            // Find the row whose adapter contains the movie
            androidx.leanback.widget.ListRow matchedRow = null;
            // Scans rows in order and stops at the first async adapter whose indexOfMovie gives a
            // non-null result. Each entry is cast to ListRow, so categoryAdapter must hold only
            // ListRows.
            for (int i = 0; i < fragment.categoryAdapter.categories.size(); i++) {
                fragment.categoryAdapter.get(i);
                androidx.leanback.widget.ListRow row = (androidx.leanback.widget.ListRow) fragment.categoryAdapter.get(i);
                androidx.leanback.widget.ObjectAdapter adapter = row.getAdapter();
                if (adapter instanceof MovieBrowseFragment.AsyncMovieAdapter asyncAdapter
                        && asyncAdapter.indexOfMovie(movie) != null) {
                    matchedRow = row;
                    break;
                }
            }

            // Trigger page loading
            if (matchedRow != null && matchedRow.getAdapter() instanceof MovieBrowseFragment.AsyncMovieAdapter asyncAdapter) {
                asyncAdapter.loadPagesAround(movie);
            }

            // Open the options dialog on long click
            final androidx.leanback.widget.ListRow finalMatchedRow = matchedRow;
            viewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Without a matched async row the long click returns false and is not
                    // consumed.
                    if (finalMatchedRow != null
                            && finalMatchedRow.getAdapter() instanceof MovieBrowseFragment.AsyncMovieAdapter asyncAdapter) {
                        // The row id is passed as the category id, with the row's own adapter.
                        Intent intent = MovieBrowseFragment.MovieContainerFragment.createDialogIntent(fragment.requireActivity(), finalMatchedRow.getId(), movie, asyncAdapter);
                        fragment.dialogLauncher.launch(intent);
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
