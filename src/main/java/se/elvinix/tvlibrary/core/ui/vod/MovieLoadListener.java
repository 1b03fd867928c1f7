/*
 * Reacts to the movie rows fragment's async adapter becoming ready or being reset. A ready adapter
 * is bound to the fragment, and a reset shows the empty view and tells selection listeners that no
 * movie is selected.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.app.Activity;
import android.view.View;

import se.quanotec.sparkle.R;

public final class MovieLoadListener implements MovieBrowseFragment.AsyncMovieAdapter.AdapterCallback {
    public final MovieBrowseFragment.MovieRowsFragment fragment;

    public MovieLoadListener(MovieBrowseFragment.MovieRowsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAdapterReady(androidx.leanback.widget.ObjectAdapter adapter) {
        // The progress bar is hidden only when the adapter has items; an empty adapter is still
        // set but leaves the bar as it was.
        if (adapter.size() > 0) {
            fragment.getProgressBarManager().hide();
        }

        // Cache adapter
        // Bind adapter to fragment
        // Restore selected position
        fragment.setAdapter(adapter);
    }

    @Override
    public void onAdapterReset() {
        // Show empty view
        Activity activity = fragment.getActivity();
        // Nothing is touched when the fragment has no activity or the activity is destroyed, so a
        // late reset can't reach a dead view tree.
        if (activity != null && !activity.isDestroyed()) {
            View emptyView = activity.findViewById(R.id.movies_empty);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            // The progress bar is shown again only in debug builds of this fragment.
            if (MovieBrowseFragment.DEBUG) fragment.getProgressBarManager().show();
            for (MovieBrowseFragment.MovieSelectionListener callback : fragment.movieListeners) {
                // A null selection tells each listener that no movie is current.
                callback.onMovieSelected(null);
            }
        }
    }
}
