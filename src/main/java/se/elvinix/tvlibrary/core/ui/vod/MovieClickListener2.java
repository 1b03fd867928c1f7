package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;

import androidx.leanback.widget.d1_2;
import androidx.leanback.widget.g1_2;

import app.catalog.provider.MovieRecord;

public final class MovieClickListener2 implements androidx.leanback.widget.r0 {
    public final MovieBrowseFragment.MovieGridFragment fragment;

    public MovieClickListener2(MovieBrowseFragment.MovieGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void q0(androidx.leanback.widget.z0_2.a_2 viewHolder, Object clickedItem, g1_2.b_2 row, Object category) {
        d1_2 rowObject = (d1_2) category;
        if (clickedItem instanceof MovieRecord item) {
            // The details screen gets the fragment's sync mode.
            Intent intent = new Intent(fragment.getHostActivity(), MovieDetailsActivity.class);
            intent.putExtra("sync_internal", fragment.syncInternal);
            // The movie's rowId is passed, not another id.
            intent.putExtra("MOVIE_ID", item.rowId);
            fragment.getHostActivity().startActivity(intent);
        }
    }
}
