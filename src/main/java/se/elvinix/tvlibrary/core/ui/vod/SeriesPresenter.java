/*
 * Card presenter for the series browse grid. Each bind of a series card asks the fragment's grid
 * load task to load the pages around that series, and sets a long-click handler that opens the
 * series options dialog.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;
import android.view.View;

import app.calrarex.SeriesCardPresenter;
import app.catalog.provider.Series;

public final class SeriesPresenter extends SeriesCardPresenter {
    public final SeriesFragment.SeriesBrowseFragment fragment;

    public SeriesPresenter(SeriesFragment.SeriesBrowseFragment fragment, androidx.fragment.app.FragmentActivity fragmentManager) {
        super(fragmentManager);
        this.fragment = fragment;
    }

    @Override

    public void onBindViewHolder(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        if (item instanceof Series series) {
            // Paging is triggered on every bind, so scrolling near the edge of the loaded pages
            // pulls in neighbouring pages.
            SeriesFragment.VodLoadTask.loadAround(fragment.gridAdapter, series);
            // Recycled views get a new listener on each bind, so the handler refers to the series
            // now shown.
            viewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The intent carries the fragment's current categoryId and its grid adapter;
                    // the result comes back through dialogLauncher, and returning true consumes
                    // the long click.
                    Intent intent = SeriesFragment.ItemListFragment.createDialogIntent(fragment.requireActivity(), fragment.categoryId, series, fragment.gridAdapter);
                    fragment.dialogLauncher.launch(intent);
                    return true;
                }
            });

        }
    }
}
