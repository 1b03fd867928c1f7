/*
 * Serves two unrelated callbacks through the same owner/item pair. After a PIN is accepted, owner
 * is the playback fragment and item a channel: the channel is added to the favorites group and a
 * confirmation showing its name and number is displayed. As a scheduled task, owner is the
 * SyncManager and item the events that are removed from its store.
 */
package app.sync;

import androidx.fragment.app.FragmentActivity;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelGroup;
import app.epg.ChannelManager;
import app.epg.EpgPlaybackFragment;
import app.scheduler.TaskScheduler.TaskCallback;
import app.settings2.DeviceUtils;
import app.ui.PinDialogFragment.PinResultListener;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

public final class FavoriteNotifier implements TaskCallback, PinResultListener {
    public final Object owner;
    public final Object item;

    public FavoriteNotifier(Object obj, Object obj2) {
        this.owner = obj;
        this.item = obj2;
    }

    @Override // app.ui.PinDialogFragment.PinResultListener
    public void onPinAccepted() {
        EpgPlaybackFragment epgPlaybackFragment = (EpgPlaybackFragment) this.owner;
        Channel channel = (Channel) this.item;
        int i = EpgPlaybackFragment.DEFAULT_FLAGS;
        FragmentActivity activity = epgPlaybackFragment.M0();
        int purchaseType = epgPlaybackFragment.purchaseType;
        LibUtils.getInstance().getClass();
        // Nothing is added unless DeviceUtils.checkPurchase returns true for this activity and
        // purchase type.
        if (DeviceUtils.checkPurchase(activity, purchaseType, LibUtils.b(), epgPlaybackFragment.S0(R.string.notification_purchase_favorites))) {
            ChannelManager channelManager = epgPlaybackFragment.channelManager;
            // Fixed id of the favorites group
            ChannelGroup group = channelManager.groupStore.findGroup(null, "668336a5-40c0-4a1d-a7d7-2d2b937baade");
            // A missing favorites group or a failed add skips the message entirely.
            if (group == null ? false : channelManager.addToGroup(channel, group, true)) {
                FragmentActivity messageActivity = epgPlaybackFragment.M0();
                String message = epgPlaybackFragment.S0(R.string.notification_favorite_added);
                String name = channel.name;
                // The channel number must be non-null here, since intValue is called on it to
                // build both number texts.
                Long number = channel.number;
                DeviceUtils.showMessage(messageActivity, message, DeviceUtils.buildMessage(name, epgPlaybackFragment.settings2.getNumberText(number.intValue()), epgPlaybackFragment.settings2.getNumberDescription(number.intValue()), null));
            }
        }
    }

    @Override // app.scheduler.TaskScheduler.TaskCallback
    public Object execute() {
        SyncManager syncManager = (SyncManager) this.owner;
        Iterable events = (Iterable) this.item;
        // The events are handed straight to the store; the task always returns null.
        syncManager.store.removeEvents(events);
        return null;
    }
}
