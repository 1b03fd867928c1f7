package app.epg;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.ui.NavigationHeaderPresenter;
import app.settings2.DeviceUtils;

/**
 *  A header presenter with adjustable background transparency.
 */
public final class ChannelCardPresenter extends NavigationHeaderPresenter
{
    public final ProgramGuideFragment fragment;

    /**
     *  Creates a new card presenter.
     *
     * @param fragment The managing fragment.
     */
    public ChannelCardPresenter(ProgramGuideFragment fragment) {
        this.fragment = fragment;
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
        // Create view holder
        Presenter.ViewHolder viewHolder = super.onCreateViewHolder(parent);
        // Set transparency
        viewHolder.view.getBackground().setAlpha(
            DeviceUtils.percentToAlpha(fragment.settings.getEpgTransparency()));
        // Transparency is read once when the holder is created. A later settings change only
        // affects holders created after it.
        return viewHolder;
    }
}
