package se.elvinix.tvlibrary.core.ui.vod;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.leanback.widget.Presenter;

import app.ui.HeaderItem;
import app.ui.NavigationHeaderPresenter;

import java.util.Objects;

/**
 * Header presenter for the movie source list. It tints each header by its category colors and
 * marks the header of the current source or filter category as activated.
 */
public final class SourceItemPresenter extends NavigationHeaderPresenter {
    public final MovieBrowseFragment fragment;

    public SourceItemPresenter(MovieBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        View view = viewHolder.view;
        if (viewHolder instanceof HeaderViewHolder && item instanceof HeaderItem) {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            // Source entries have no category color of their own: they take the default colors.
            Long categoryId = item instanceof MovieBrowseFragment.CategoryItem ? ((HeaderItem) item).id : null;
            applyColors(view, holder, MovieBrowseFragment.getCategoryColors(fragment, view.getContext(), categoryId));
        }
        boolean activated = false;
        if (item instanceof MovieBrowseFragment.CategoryItem) {
            activated = Objects.equals(((HeaderItem) item).id, fragment.filterCategoryId);
        } else if (item instanceof MovieBrowseFragment.SourceItem) {
            activated = fragment.sourceId != null && ((HeaderItem) item).id.intValue() == fragment.sourceId;
        }
        view.setActivated(activated);
    }

    static void applyColors(View view, HeaderViewHolder holder, MovieBrowseFragment.CategoryColors colors) {
        // textColors is the per-category tint (null without a custom color), backgroundColors the
        // text state list.
        if (colors != null) {
            view.setBackgroundTintList(colors.textColors);
            ColorStateList textColors = colors.backgroundColors;
            if (textColors != null) {
                holder.titleView.setTextColor(textColors);
                holder.descriptionView.setTextColor(textColors);
            }
        } else if (view.getBackgroundTintList() != null) {
            view.setBackgroundTintList(null);
            holder.titleView.setTextColor(holder.titleColors);
            holder.descriptionView.setTextColor(holder.descriptionColors);
        }
    }
}
