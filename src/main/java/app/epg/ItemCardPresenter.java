/*
 * Binds navigation header rows for the guide fragment. It colours source rows with per-category
 * colours and marks as activated the row whose id matches the fragment's selected category.
 * Colours and the selection are read from the owner at bind time, so a row shows a change only
 * after it is rebound.
 */
package app.epg;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import app.settings2.DeviceUtils;
import app.ui.HeaderItem;
import app.ui.NavigationHeaderPresenter;

import java.util.Objects;

public final class ItemCardPresenter extends NavigationHeaderPresenter {

    public final ProgramGuideFragment owner;

    public ItemCardPresenter(ProgramGuideFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        ProgramGuideFragment programGuideFragment = this.owner;
        if (viewHolder instanceof NavigationHeaderPresenter.HeaderViewHolder) {
            View view = viewHolder.view;
            if (item instanceof ProgramGuideFragment.SourceItem) {
                NavigationHeaderPresenter.HeaderViewHolder headerViewHolder = (NavigationHeaderPresenter.HeaderViewHolder) viewHolder;
                TextView textView = headerViewHolder.titleView;
                ProgramGuideFragment.SourceItem sourceItem = (ProgramGuideFragment.SourceItem) item;
                Context context = view.getContext();
                Integer num = sourceItem.sortOrder;
                // The colour key is the item's sortOrder when set, otherwise its source's
                // sourceId. For example, sortOrder 3 looks up key 3L even if the source id is 12.
                ProgramGuideFragment.ColorStateLists categoryColors = programGuideFragment.getCategoryColors(context, num != null ? Long.valueOf(num.longValue()) : sourceItem.source.sourceId);
                if (categoryColors != null) {
                    view.setBackgroundTintList(categoryColors.textColors);
                    ColorStateList colorStateList = categoryColors.backgroundColors;
                    if (colorStateList != null) {
                        textView.setTextColor(colorStateList);
                    }
                } else if (view.getBackgroundTintList() != null) {
                    view.setBackgroundTintList(null);
                    textView.setTextColor(headerViewHolder.titleColors);
                }
            }
        }
        // Objects.equals makes a HeaderItem with a null id activated while selectedCategoryId is
        // also null.
        viewHolder.view.setActivated((item instanceof HeaderItem) && Objects.equals(((HeaderItem) item).itemId, programGuideFragment.selectedCategoryId));
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        Presenter.ViewHolder holder = super.onCreateViewHolder(viewGroup);
        // Background alpha comes from the transparency percentage setting and is applied once per
        // created view, not on each bind.
        holder.view.getBackground().setAlpha(DeviceUtils.percentToAlpha(this.owner.settings.getBackgroundTransparency()));
        return holder;
    }
}
