package app.epg;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.ui.PinDialogFragment;
import se.quanotec.sparkle.SearchActivity;

/**
 *  A channel category selection action.
 */
public final class SearchChannelAction implements PinDialogFragment.PinResultListener
{
    public final SearchActivity.SearchFragment host;
    public final Channel channel;

    /**
     *  Creates a new category selection action.
     *
     * @param host The hosting fragment.
     * @param channel The impacted channel.
     */
    public SearchChannelAction(SearchActivity.SearchFragment host, Channel channel) {
        this.host = host;
        this.channel = channel;
    }

    /**
     *  Selects a new channel category.
     */
    @Override
    public final void onPinAccepted() {
        // Open the category picker
        ChannelEntry source = host.searchRepository.findChannel(null, "668336a5-40c0-4a1d-a7d7-2d2b937baade");
        // This runs only after the PIN is accepted. If no category has this fixed key, nothing
        // opens and no message is shown.
        if (source != null) {
            host.openCategoryPicker(channel, source);
        }
    }
}
