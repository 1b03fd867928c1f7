/*
 * Handles an accepted PIN by removing the channel from an entry found under a fixed id in the
 * repository. The removal only runs after a purchase check passes, and a successful removal shows
 * a notice with the channel's display name after it is filtered.
 */
package app.epg;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;
import app.settings2.DeviceUtils;
import app.ui.PinDialogFragment;
import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;

public final class FavoriteRemoveCallback implements PinDialogFragment.PinResultListener {

    public final EpgPlaybackFragment owner;

    public final Channel item;

    public FavoriteRemoveCallback(EpgPlaybackFragment owner, Channel channel) {
        this.owner = owner;
        this.item = channel;
    }

    @Override
    public final void onPinAccepted() {
        int flags = EpgPlaybackFragment.DEFAULT_FLAGS;
        EpgPlaybackFragment owner = this.owner;
        androidx.fragment.app.FragmentActivity activity = owner.getActivity();
        int requestCode = owner.syncInterval;
        LibUtils.getInstance().getClass();
        int addedbuyflag = LibUtils.getNativeValueB();
        String error = owner.getString(R.string.notification_purchase_favorites);
        // Nothing happens unless the purchase check passes; the fragment's syncInterval serves as
        // its request code.
        if (DeviceUtils.checkPurchase(activity, requestCode, addedbuyflag, error)) {
            ProgramGuideManager epgDataLoader = owner.dataManager;
            ChannelEntry favorite = epgDataLoader.repository.findChannel(null, "668336a5-40c0-4a1d-a7d7-2d2b937baade");
            boolean addedtofav;
            // A missing entry counts as a failed removal, so no message is shown.
            if (favorite != null) {
                addedtofav = epgDataLoader.removeChannel(item, favorite, false);
            } else {
                addedtofav = false;
            }
            if (addedtofav) {
                androidx.fragment.app.FragmentActivity addedbuyflag2 = owner.getActivity();
                String name = owner.getString(R.string.notification_favorite_removed);
                String param1 = item.displayName;
                // sourceId is unboxed, so the channel must carry a non-null source id. That id
                // selects the per-source filter and pattern used to trim the display name.
                Long id = item.sourceId;
                int addedtext = id.intValue();
                int param2 = owner.settings2.getChannelDisplayNameFilter(addedtext);
                java.util.regex.Pattern param3 = owner.settings2.getChannelNamePattern(addedtext);
                error = DeviceUtils.extractByPattern(param1, param2, param3, null);
                DeviceUtils.showMessage(addedbuyflag2, name, error);
            }
        }
    }
}
