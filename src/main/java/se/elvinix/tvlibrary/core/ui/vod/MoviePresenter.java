/*
 * Card presenter for the movie rows fragment's grid. Each bind of a movie card asks the grid
 * adapter to load the pages around that movie, and sets a long-click handler that opens the movie
 * options dialog.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;
import android.view.View;

import app.calrarex.MovieCardPresenter;
import app.catalog.provider.MovieRecord;

public final class MoviePresenter extends MovieCardPresenter {
    public final MovieBrowseFragment.MovieRowsFragment movieFragment;

    public MoviePresenter(MovieBrowseFragment.MovieRowsFragment movieFragment, androidx.fragment.app.FragmentActivity fragmentManager) {
        super(fragmentManager);
        this.movieFragment = movieFragment;
    }

    @Override

    public void onBindViewHolder(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        // Only MovieRecord items get paging and the long-click handler; other items are bound by
        // the base presenter alone.
        if (item instanceof MovieRecord movie) {
            // Load pages around selected movie
            movieFragment.gridAdapter.loadPagesAround(movie);
            // Recycled views get a new listener on each bind, so the handler always refers to the
            // movie now shown.
            viewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The dialog intent carries the fragment's current categoryId and the grid
                    // adapter, and the result comes back through dialogLauncher.
                    Intent intent = MovieBrowseFragment.MovieContainerFragment.createDialogIntent(movieFragment.requireActivity(), movieFragment.categoryId, movie, movieFragment.gridAdapter);
                    movieFragment.dialogLauncher.launch(intent);
                    // Returning true consumes the long click.
                    return true;
                }
            });
        }
    }
}
