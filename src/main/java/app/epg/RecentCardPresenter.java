package app.epg;

import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.settings.TvSettings;
import ui.cards.VideoCardView;
import se.quanotec.sparkle.R;

/**
 *  A presenter for recent watched channels.
 */
public abstract class RecentCardPresenter extends Presenter
{
    public final int themeRes;

    /**
     *  Creates a new card presenter.
     *
     * @param themeRes The stored resource value.
     */
    public RecentCardPresenter(int themeRes) {
        this.themeRes = themeRes;
    }

    /**
     *  Returns the view holder for the item.
     *
     * @param parent The parent item view group.
     *
     * @return The view holder.
     */
    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        // Each card gets its own themed context with the recent-channel card style.
        // TvSettings.applyTheme runs on that wrapper before the view is built.
        ContextThemeWrapper context = new ContextThemeWrapper(
            parent.getContext(), R.style.Theme_TvLibrary_Card_Channel_Recent);
        TvSettings.applyTheme(context);

        VideoCardView cardView = new VideoCardView(context);
        cardView.setMainImageAdjustViewBounds(true);

        // Nothing is bound per item afterwards, because f is empty.
        return new Presenter.ViewHolder(cardView);
    }

    /**
     *  Nothing to do for the view holder.
     *
     * @param viewHolder The view holder.
     */
    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) { }
}
