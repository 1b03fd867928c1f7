/*
 * Binds header rows for the guide's source list. Any HeaderItem row is tinted with the colours the
 * fragment holds for its id, and the row whose id matches the fragment's selected source is
 * activated. Unlike the category presenter, it recolours both the title and the description text.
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

public final class SourceCardPresenter extends NavigationHeaderPresenter {

    public final ProgramGuideFragment fragment;

    public SourceCardPresenter(ProgramGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        ProgramGuideFragment fragment = this.fragment;
        if (viewHolder instanceof HeaderViewHolder) {
            View view = viewHolder.view;
            if (item instanceof HeaderItem) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                TextView textView = headerViewHolder.descriptionView;
                TextView textView2 = headerViewHolder.titleView;
                Context context = view.getContext();
                HeaderItem headerItem = (HeaderItem) item;
                // Colours are looked up by the item's own id; there is no sort-order override.
                ProgramGuideFragment.ColorStateLists categoryColors = fragment.getCategoryColors(context, headerItem.itemId);
                if (categoryColors != null) {
                    ColorStateList colorStateList = categoryColors.backgroundColors;
                    view.setBackgroundTintList(categoryColors.textColors);
                    if (colorStateList != null) {
                        textView2.setTextColor(colorStateList);
                        textView.setTextColor(colorStateList);
                    }
                } else if (view.getBackgroundTintList() != null) {
                    view.setBackgroundTintList(null);
                    textView2.setTextColor(headerViewHolder.titleColors);
                    textView.setTextColor(headerViewHolder.descriptionColors);
                }
            }
        }
        // The long id is cut to int before the comparison, and a null selectedSourceId never
        // matches. For example, itemId 5L activates the row when selectedSourceId is 5. itemId
        // must be non-null for any HeaderItem.
        viewHolder.view.setActivated((item instanceof HeaderItem) && Integer.valueOf(((HeaderItem) item).itemId.intValue()).equals(fragment.selectedSourceId));
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        Presenter.ViewHolder holder = super.onCreateViewHolder(viewGroup);
        // Alpha follows the transparency setting and is applied at creation only.
        holder.view.getBackground().setAlpha(DeviceUtils.percentToAlpha(this.fragment.settings.getBackgroundTransparency()));
        return holder;
    }
}
