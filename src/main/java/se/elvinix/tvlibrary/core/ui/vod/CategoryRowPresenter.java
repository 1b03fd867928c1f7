package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.RowPresenter;

import app.catalog.provider.MovieCategory;

/**
 * Row presenter of the movie category rows. When a row is bound for the first time it starts the
 * row's movie adapter; once that adapter is ready it is cached in the row adapter and the row is
 * rebound with it in place of the placeholders.
 */
public final class CategoryRowPresenter extends ListRowPresenter {
    public final MovieBrowseFragment.CategoryRowAdapter adapter;

    public CategoryRowPresenter(MovieBrowseFragment.CategoryRowAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        if (!(item instanceof MovieBrowseFragment.CategoryRowAdapter.CategoryRowHolder)) {
            return;
        }
        Long rowId = ((MovieBrowseFragment.CategoryRowAdapter.CategoryRowHolder) item).getHeaderItem().getId();
        if (adapter.rowAdapters.containsKey(rowId)) {
            return;
        }
        MovieBrowseFragment.CategoryRowAdapter owner = adapter;
        // The entry is reserved with null so that a row bound again while loading starts no
        // second adapter; get() shows placeholders until the entry is set.
        owner.rowAdapters.put(rowId, null);
        new MovieBrowseFragment.AsyncMovieAdapter(owner.context, owner.presenterSelector, owner.syncInternal,
                owner.sourceId, rowId, owner.categoryId, new MovieBrowseFragment.AsyncMovieAdapter.AdapterCallback() {
                    @Override
                    public void onAdapterReady(ObjectAdapter movieAdapter) {
                        MovieBrowseFragment.AsyncMovieAdapter asyncAdapter = (MovieBrowseFragment.AsyncMovieAdapter) movieAdapter;
                        MovieBrowseFragment.AsyncMovieAdapter cached = owner.rowAdapters.get(rowId);
                        // The rows were rebuilt meanwhile: this adapter is no longer shown.
                        if (!owner.rowAdapters.containsKey(rowId) || (cached != null && cached != asyncAdapter)) {
                            asyncAdapter.unregister();
                            return;
                        }
                        if (cached == null) {
                            owner.rowAdapters.put(rowId, asyncAdapter);
                            asyncAdapter.register();
                        }
                        for (int i = 0; i < owner.categories.size(); i++) {
                            MovieCategory category = owner.categories.get(i);
                            if (rowId.equals(category.rowId)) {
                                owner.notifyItemRangeChanged(i, 1);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onAdapterReset() {
                    }
                });
    }
}
