/*
 * A ChannelPresenter variant for the multiview selector. It uses the multiview card theme and
 * supplies the text shown before each channel name from ContentHelper.formatEpisodeTitle, using
 * the fragment's settings and the current channel list.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

import androidx.fragment.app.FragmentActivity;

import app.catalog.provider.Channel;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.quanotec.sparkle.R;

public final class MultiviewChannelPresenter extends ChannelPresenter
{
    public final ChannelSelectorActivity.ChannelSelectorFragment selector;

    public MultiviewChannelPresenter(ChannelSelectorActivity.ChannelSelectorFragment selector, FragmentActivity activity, int logoSize, ChannelSelectorActivity.ChannelSelectorFragment selectorListener)
    {
        super(activity, logoSize, R.style.Theme_TvLibrary_Card_Channel_Multiview, selectorListener);
        this.selector = selector;
    }

    @Override
    public String getSubtitle(Channel channel)
    {
        // The channel list is null until the fragment has created its adapter.
        return ContentHelper.formatEpisodeTitle(selector.dataManager, channel, selector.channelAdapter != null ? selector.channelAdapter.pendingItems : null);
    }
}
