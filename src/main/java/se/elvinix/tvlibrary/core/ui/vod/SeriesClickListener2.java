/*
 * Opens SeriesEpisodesActivity for a clicked Series, passing the series id and the grid fragment's
 * syncInternal flag as extras; clicks on any other item type are ignored.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;

import app.catalog.provider.Series;

public final class SeriesClickListener2 implements OnItemViewClickedListener {
    public final SeriesFragment.SeriesGridFragment fragment;

    public SeriesClickListener2(SeriesFragment.SeriesGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Series) {
            Intent intent = new Intent(fragment.requireActivity(), SeriesEpisodesActivity.class);
            intent.putExtra("sync_internal", fragment.syncInternal);
            // The series is passed by its id only, not as an object.
            intent.putExtra("SERIES_ID", ((Series)item).id);
            fragment.requireActivity().startActivity(intent);
        }
    }
}
