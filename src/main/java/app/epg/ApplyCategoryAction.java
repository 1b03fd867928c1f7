/*
 * Defers moving a channel into a category until a PIN dialog reports success. The constructor
 * captures the handler, the channel id and the target entry, and onPinAccepted passes the
 * handler's fragment, the channel id and the entry's id to
 * EpgPlaybackFragment.openChannelsToCategory.
 */
package app.epg;

import app.catalog.provider.ChannelEntry;
import app.ui.PinDialogFragment;

public final class ApplyCategoryAction implements PinDialogFragment.PinResultListener {

    public final EpgPlaybackFragment.ChannelGroupsHandler owner;
    public final long channelId;
    public final ChannelEntry row;

    public ApplyCategoryAction(
            EpgPlaybackFragment.ChannelGroupsHandler owner,
            long channelId,
            ChannelEntry row
    ) {
        this.owner = owner;
        this.channelId = channelId;
        this.row = row;
    }

    @Override
    public void onPinAccepted() {
        long rowId = row.id;
        EpgPlaybackFragment.openChannelsToCategory(owner.fragment, channelId, rowId);
    }
}
