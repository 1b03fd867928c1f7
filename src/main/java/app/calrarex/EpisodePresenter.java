/*
 * Abstract leanback presenter for episode cards. It builds VideoCardView cards themed by the
 * configured episode card layout. On unbind it clears any image load still recorded for the card's
 * episode. The fragment it holds is also read by EpisodeKeyListener for its season rows and rows
 * adapter.
 */
package app.calrarex;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import java.util.HashMap;

import app.catalog.provider.Episode;
import app.catalog.provider.Series;
import app.catalog.provider.TvRepository;
import app.settings.TvSettings;
import se.elvinix.tvlibrary.core.ui.vod.SeriesEpisodesActivity;
import se.quanotec.sparkle.R;
import ui.cards.VideoCardView;

public abstract class EpisodePresenter extends Presenter {
    /**
     * Maps an Episode, the card's tag, to its Glide target. Lookups therefore depend on Episode's
     * equals and hashCode.
     */
    public final HashMap pendingLoads = new HashMap();
    public final TvSettings settings;
    public final TvRepository store;
    public final SeriesEpisodesActivity.SeriesEpisodesFragment activity;

    public EpisodePresenter(Context context, SeriesEpisodesActivity.SeriesEpisodesFragment activity) {
        this.settings = new TvSettings(context);
        this.store = new TvRepository(context);
        this.activity = activity;
        TvSettings.applyTheme(context);
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup group) {
        // Layout setting 1 selects the landscape episode card theme; any other value uses the
        // default episode card theme.
        VideoCardView card = new VideoCardView(new ContextThemeWrapper(group.getContext(), this.settings.getEpisodeCardLayout() == 1 ? R.style.Theme_TvLibrary_Card_SeriesEpisode_Landscape : R.style.Theme_TvLibrary_Card_SeriesEpisode));
        card.setMainImageAdjustViewBounds(true);
        return new Presenter.ViewHolder(card);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        HashMap pendingLoads = this.pendingLoads;
        // Nothing to clear when no loads are recorded or the holder is null.
        if (!pendingLoads.isEmpty() && viewHolder != null) {
            View itemView = viewHolder.view;
            if (itemView instanceof VideoCardView) {
                Context context = itemView.getContext();
                if (context instanceof ContextThemeWrapper) {
                    ContextWrapper wrapper = (ContextThemeWrapper) context;
                    // Returns early when the card's themed context wraps an activity that is
                    // already destroyed, so no Glide request is made against it.
                    if (wrapper.getBaseContext() instanceof androidx.fragment.app.FragmentActivity && ((androidx.fragment.app.FragmentActivity) wrapper.getBaseContext()).isDestroyed()) {
                        return;
                    }
                }
                VideoCardView card = (VideoCardView) itemView;
                if (card.getTag() instanceof Episode) {
                    Episode tag = (Episode) card.getTag();
                    com.bumptech.glide.request.target.Target request = (com.bumptech.glide.request.target.Target) pendingLoads.get(tag);
                    if (request != null) {
                        // Clears the request through the card's context and drops the map entry,
                        // so a later unbind of the same episode finds nothing to clear.
                        com.bumptech.glide.Glide.with(context).clear(request);
                        pendingLoads.remove(tag);
                    }
                }
            }
        }
    }
}
