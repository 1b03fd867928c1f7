/*
 * Inflates icon-plus-title rows and fills them from the bound item. Icon visibility and the title
 * are set on every bind, so a recycled row never keeps an earlier item's content.
 */
package app.epg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import se.quanotec.sparkle.R;

/**
 * Icon-and-title rows for ResourceLabelItem and EmptyResultEvent. Any other item blanks the row.
 */
public final class MenuItemPresenter extends Presenter {

    /**
     * Holds the icon and title views, found once in onCreateViewHolder, so binding needs no view
     * lookups.
     */
    public static final class ViewHolder extends Presenter.ViewHolder {

        public ImageView icon;

        public TextView title;

        public ViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder holder, Object obj) {
        ViewHolder viewHolder = (ViewHolder) holder;
        if (obj instanceof ResourceLabelItem) {
            ResourceLabelItem resourceLabelItem = (ResourceLabelItem) obj;
            // iconRes and label are resource ids; label goes to the int overload of setText, which
            // loads the string resource.
            int iconRes = resourceLabelItem.iconRes;
            viewHolder.icon.setImageDrawable(viewHolder.icon.getContext().getDrawable(iconRes));
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.title.setText(resourceLabelItem.label);
            return;
        }
        if (obj instanceof EmptyResultEvent) {
            EmptyResultEvent entry = (EmptyResultEvent) obj;
            // A null icon hides the icon view but leaves its old drawable in place. That drawable
            // stays hidden until a later bind sets a new one and makes the view visible.
            if (entry.icon != null) {
                viewHolder.icon.setImageDrawable(viewHolder.icon.getContext().getDrawable(entry.icon));
                viewHolder.icon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.icon.setVisibility(View.GONE);
            }
            viewHolder.title.setText(entry.title);
            return;
        }
        // A null item also lands here.
        viewHolder.icon.setVisibility(View.GONE);
        viewHolder.title.setText((CharSequence) null);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder holder) {
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // Inflated with attachToRoot false, since the row container adds the view itself.
        View viewInflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(viewInflate);
        viewHolder.icon = (ImageView) viewInflate.findViewById(R.id.icon);
        viewHolder.title = (TextView) viewInflate.findViewById(R.id.title);
        return viewHolder;
    }
}
