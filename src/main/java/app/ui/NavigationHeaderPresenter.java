/*
 * Leanback presenter that inflates navigation_header_item and binds a HeaderItem's title and
 * description into it. onCreateViewHolder wraps the inflated view in HeaderViewHolder, which looks
 * up both text views once. onBindViewHolder fills them, hides the description when it is absent,
 * and clears both for any other item type.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import se.quanotec.sparkle.R;

/**
 * Presenter that renders a navigation header item with a title and an
 * optional description.
 */
public class NavigationHeaderPresenter extends Presenter {
    public static final class HeaderViewHolder extends Presenter.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;
        /**
         * Captured from the freshly inflated layout before any binding, so these hold the layout's
         * own colors.
         */
        public final ColorStateList titleColors;
        public final ColorStateList descriptionColors;

        public HeaderViewHolder(View view) {
            super(view);
            // The layout must contain both ids, or the getTextColors calls below throw on null.
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.descriptionView = (TextView) view.findViewById(R.id.description);
            this.titleColors = this.titleView.getTextColors();
            this.descriptionColors = this.descriptionView.getTextColors();
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // attachToRoot is false because the caller adds the view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_header_item, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

        if (item instanceof HeaderItem) {
            HeaderItem headerItem = (HeaderItem) item;
            String headerTitle = headerItem.title;
            CharSequence headerDescription = headerItem.description;
            TextView titleView = holder.titleView;
            TextView descriptionView = holder.descriptionView;
            titleView.setText(headerTitle);
            holder.titleView.setVisibility(View.VISIBLE);
            // A null description leaves the old text in place, but GONE below hides it and removes
            // its space.
            if (headerDescription != null) {
                descriptionView.setText(headerDescription);
            }

            descriptionView.setVisibility(headerDescription != null ? View.VISIBLE : View.GONE);
        } else {
            // Any other item, including null, empties both views and collapses the description;
            // title visibility is left unchanged.
            TextView titleView = holder.titleView;
            TextView descriptionView = holder.descriptionView;
            titleView.setText(null);
            descriptionView.setText(null);
            descriptionView.setVisibility(View.GONE);
        }

    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) { }
}
