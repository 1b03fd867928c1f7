/*
 * Renders a fixed "add timer" card for a Leanback row. onCreateViewHolder wraps the parent context
 * in the DVR card theme and builds a VideoCardView. onBindViewHolder ignores the bound item and
 * sets the same title string and add-timer drawable, with the alpha animated by the text-scale
 * setting. Unbinding does nothing, since binding starts no image requests.
 */
package app.dvr;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.settings.TvSettings;
import se.quanotec.sparkle.R;
import ui.cards.VideoCardView;

public final class AddTimerCardPresenter extends Presenter {
    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Context context = viewHolder.view.getContext();
        TvSettings tvSettings = new TvSettings(context);
        VideoCardView videoCardView = (VideoCardView) viewHolder.view;
        videoCardView.animateAlpha(tvSettings.getTextScale());
        videoCardView.setTitleText(context.getString(R.string.recording_scheduled_add));
        videoCardView.setMainImage(context.getDrawable(R.drawable.add_timer));
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        return new Presenter.ViewHolder(new VideoCardView(new ContextThemeWrapper(viewGroup.getContext(), R.style.Theme_TvLibrary_Card_DvrItem)));
    }
}
