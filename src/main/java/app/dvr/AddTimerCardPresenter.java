package app.dvr;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.leanback.widget.z0_2;

import app.settings.TvSettings;
import se.quanotec.sparkle.R;
import ui.cards.VideoCardView;

/**
 * Shows the same fixed "add" label and icon for every item; the bound item is ignored.
 */
public final class AddTimerCardPresenter extends z0_2 {
    @Override
    public final void c(z0_2.a_2 viewHolder, Object item) {
        Context context = viewHolder.s.getContext();
        TvSettings tvSettings = new TvSettings(context);
        VideoCardView videoCardView = (VideoCardView) viewHolder.s;
        videoCardView.animateAlpha(tvSettings.getTextScale());
        videoCardView.setTitleText(context.getString(R.string.recording_scheduled_add));
        videoCardView.setMainImage(context.getDrawable(R.drawable.add_timer));
    }

    @Override
    public final void f(z0_2.a_2 viewHolder) {
    }

    @Override
    public final z0_2.a_2 e(ViewGroup viewGroup) {
        // Unlike the other DVR presenters, this one does not turn on setMainImageAdjustViewBounds.
        return new z0_2.a_2(new VideoCardView(new ContextThemeWrapper(viewGroup.getContext(), R.style.Theme_TvLibrary_Card_DvrItem)));
    }
}
