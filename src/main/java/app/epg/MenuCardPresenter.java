/*
 * Presents ChannelKey items as themed menu cards with a title and an optional icon. Items of other
 * types are not bound, so a recycled card keeps whatever it showed before.
 */
package app.epg;

import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.settings.TvSettings;
import se.quanotec.sparkle.R;
import ui.cards.VideoCardView;

public final class MenuCardPresenter extends Presenter {

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object obj) {
        if (obj instanceof ChannelKey) {
            ChannelKey channelKey = (ChannelKey) obj;
            Integer iconRes = channelKey.value;
            VideoCardView videoCardView = (VideoCardView) viewHolder.view;
            videoCardView.setTag(obj);
            videoCardView.setTitleText(channelKey.label);
            // A null icon clears any drawable left from a previous bind, because unbinding clears nothing.
            if (iconRes != null) {
                videoCardView.getMainImageView().setImageDrawable(videoCardView.getContext().getDrawable(iconRes));
            } else {
                videoCardView.getMainImageView().setImageDrawable(null);
            }
        }
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // Each card is built in a context that wraps the parent's with the menu item card style
        // and is then passed through TvSettings.applyTheme, so the card picks up both.
        int res = R.style.Theme_TvLibrary_Card_MenuItem;
        ContextThemeWrapper context = new ContextThemeWrapper(viewGroup.getContext(), res);
        TvSettings.applyTheme(context);
        VideoCardView cardView = new VideoCardView(context);
        // Adjusting view bounds keeps the icon's aspect ratio inside the card.
        cardView.setMainImageAdjustViewBounds(true);
        return new Presenter.ViewHolder(cardView);
    }
}
