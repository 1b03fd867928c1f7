/*
 * Extends the navigation header presenter so the movie browser's source rows are tinted with
 * per-source colors. After the base binding runs, only HeaderViewHolder instances bound to a
 * SourceItem are changed. The fragment's getCategoryColors supplies the background and text colors
 * for the item's id.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import app.ui.NavigationHeaderPresenter;

/**
 * Header presenter of the movie browser that tints source headers with their category colors.
 */
public final class SeriesEpisodeItemPresenter extends NavigationHeaderPresenter {
    public final MovieBrowseFragment fragment;

    public SeriesEpisodeItemPresenter(MovieBrowseFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onBindViewHolder(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        if (viewHolder instanceof NavigationHeaderPresenter.HeaderViewHolder) {
            NavigationHeaderPresenter.HeaderViewHolder vh = (NavigationHeaderPresenter.HeaderViewHolder) viewHolder;
            View view = vh.view;
            if (item instanceof MovieBrowseFragment.SourceItem) {
                TextView description = vh.descriptionView;
                TextView name = vh.titleView;
                Context context = view.getContext();
                MovieBrowseFragment.CategoryColors colors = MovieBrowseFragment.getCategoryColors(
                        fragment, context, ((MovieBrowseFragment.SourceItem) item).id);
                // The background tint is set even when it is null. Text colors change only when
                // textColors is non-null, and otherwise the title and description keep whatever
                // colors the view already had.
                if (colors != null) {
                    ColorStateList textColors = colors.textColors;
                    view.setBackgroundTintList(colors.backgroundColors);
                    if (textColors != null) {
                        name.setTextColor(textColors);
                        description.setTextColor(textColors);
                    }
                } else if (view.getBackgroundTintList() != null) {
                    // Restore the default colors
                    view.setBackgroundTintList(null);
                    // Views are recycled, so a tint left by an earlier source is undone here. The
                    // background tint is cleared and the holder's saved default title and
                    // description colors return. A non-null tint is what marks the view as
                    // recolored.
                    name.setTextColor(vh.titleColors);
                    description.setTextColor(vh.descriptionColors);
                }
            }
        }
    }
}
