/*
 * Runs after a PIN is accepted to remove one channel from a channel entry. Behind a purchase
 * check, it looks up the entry by rowId and the channel by its content URI, then asks the data
 * manager to remove the channel. A confirmation message is shown only when the removal reports
 * success.
 */
package app.epg;

import android.content.ContentUris;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.db.ChannelContract;
import app.settings2.DeviceUtils;
import app.ui.PinDialogFragment;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

public final class RemoveChannelAction implements PinDialogFragment.PinResultListener {

    public final EpgPlaybackFragment.ChannelGroupsHandler owner;
    public final long channelId;
    public final Long rowId;

    public RemoveChannelAction(
            EpgPlaybackFragment.ChannelGroupsHandler owner,
            long channelId,
            Long rowId) {
            this.owner = owner;
            this.channelId = channelId;
            this.rowId = rowId;
    }

    @Override
    public void onPinAccepted() {
        EpgPlaybackFragment parent = owner.fragment;
        // Unboxing happens here, so a null rowId throws a NullPointerException.
        long rowId = this.rowId;
        // If the check fails, nothing else happens; the notification text is handed to
        // checkPurchase.
        if(DeviceUtils.checkPurchase(
                parent.getActivity(),
                parent.syncInterval,
                LibUtils.getInstance().b(),
                parent.getString(R.string.notification_purchase_editing))) {
            boolean wasRemoved = false;
            ChannelEntry row = parent.dataManager.getSource(rowId);
            // A missing entry or channel leaves wasRemoved false, so no message is shown.
            if(row != null) {
                Channel channel = parent.dataManager.repository.getChannelInfo(
                        ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
                if(channel != null) {
                    wasRemoved = parent.dataManager.removeChannel(channel, row, false);
                }
            }
            if(wasRemoved) {
                DeviceUtils.showMessage(parent.getActivity(), parent.getString(R.string.notification_channel_removed), null);
            }
        }
    }
}
