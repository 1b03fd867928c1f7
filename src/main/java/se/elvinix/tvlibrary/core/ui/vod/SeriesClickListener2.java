package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;

import androidx.leanback.widget.d1_2;
import androidx.leanback.widget.g1_2;
import androidx.leanback.widget.r0;
import androidx.leanback.widget.z0_2;

import model.Series;

public final class SeriesClickListener2 implements r0 {
    public final SeriesFragment.SeriesGridFragment fragment;

    public SeriesClickListener2(SeriesFragment.SeriesGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void q0(z0_2.a_2 itemViewHolder, Object item, g1_2.b_2 rowViewHolder, Object row) {
        d1_2 rowValue = (d1_2) row;
        // Clicks on non-Series items do nothing. The episodes screen gets the series id and the
        // fragment's syncInternal flag as extras under these exact keys.
        if (item instanceof Series) {
            Intent intent = new Intent(fragment.M0(), SeriesEpisodesActivity.class);
            intent.putExtra("sync_internal", fragment.syncInternal);
            intent.putExtra("SERIES_ID", ((Series)item).id);
            fragment.M0().startActivity(intent);
        }
    }
}
