package se.elvinix.tvlibrary.core.ui.vod;

import android.view.View;

import androidx.leanback.widget.Presenter;

import app.ui.HeaderItem;
import app.ui.NavigationHeaderPresenter;

import java.util.Objects;

/**
 * Header presenter for the movie category list. It tints each header by its category colors and
 * marks the header of the shown category as activated.
 */
public final class CategoryItemPresenter extends NavigationHeaderPresenter {
    public final MovieBrowseFragment fragment;

    public CategoryItemPresenter(MovieBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        View view = viewHolder.view;
        if (viewHolder instanceof HeaderViewHolder && item instanceof HeaderItem) {
            SourceItemPresenter.applyColors(view, (HeaderViewHolder) viewHolder,
                    MovieBrowseFragment.getCategoryColors(fragment, view.getContext(), ((HeaderItem) item).id));
        }
        view.setActivated(item instanceof HeaderItem && Objects.equals(((HeaderItem) item).id, fragment.lastCategoryId));
    }
}
