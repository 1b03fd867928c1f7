package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;

import androidx.leanback.widget.d1_2;
import androidx.leanback.widget.g1_2;

import app.catalog.provider.Series;

public final class SeriesClickListener implements androidx.leanback.widget.r0 {
    public final SeriesFragment.SeriesBrowseFragment fragment;

    public SeriesClickListener(SeriesFragment.SeriesBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void q0(androidx.leanback.widget.z0_2.a_2 viewHolder, Object clickedItem, g1_2.b_2 row, Object category) {
        d1_2 rowObject = (d1_2) category;
        // Clicks on anything other than a series are ignored.
        if (clickedItem instanceof Series item ) {
            Intent intent = new Intent(fragment.getHostActivity(), SeriesEpisodesActivity.class);
            // The episodes screen gets the fragment's sync mode and the series id.
            intent.putExtra("sync_internal", fragment.syncInternal);
            intent.putExtra("SERIES_ID", item.id);
            fragment.getHostActivity().startActivity(intent);
        }
    }
}
