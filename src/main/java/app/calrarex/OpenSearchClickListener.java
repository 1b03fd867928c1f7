/*
 * Click listener that opens the global search screen from a movie browse fragment, passing the
 * fragment's sync setting, its source when one is chosen, and a fixed search type of 8.
 */
package app.calrarex;

import android.content.Intent;
import android.view.View;

import se.elvinix.tvlibrary.core.ui.GlobalSearchActivity;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;

public final class OpenSearchClickListener implements View.OnClickListener {

    public final MovieBrowseFragment fragment;

    public OpenSearchClickListener(MovieBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        MovieBrowseFragment movieBrowseFragment = this.fragment;
        Intent intent = new Intent(movieBrowseFragment.requireActivity(), GlobalSearchActivity.class);
        intent.putExtra("sync_internal", movieBrowseFragment.syncInternal);
        Integer num = movieBrowseFragment.sourceId;
        // When no source is selected the extra is left out entirely, rather than being sent as
        // null.
        if (num != null) {
            intent.putExtra("source", num);
        }
        intent.putExtra("type", 8);
        movieBrowseFragment.startActivity(intent);
    }
}
