package app.epg;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;
import app.settings2.UiUtils;
import app.ui.PinDialogFragment;
import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;

/**
 * After the PIN is accepted, removes the channel from favorites when the purchase check passes,
 * then shows a notification.
 */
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
        androidx.fragment.app.y_2 activity = owner.M0();
        int requestCode = owner.requestCode;
        LibUtils.getInstance().getClass();
        int addedbuyflag = LibUtils.getNativeValueB();
        String error = owner.S0(R.string.notification_purchase_favorites);
        if (UiUtils.checkPurchase(activity, requestCode, addedbuyflag, error)) {
            EpgDataLoader epgDataLoader = owner.dataManager;
            // Favorites are found by a fixed identifier. Without that entry nothing is removed and
            // no notification appears.
            ChannelEntry favorite = epgDataLoader.repository.h(null, "668336a5-40c0-4a1d-a7d7-2d2b937baade");
            boolean addedtofav;
            if (favorite != null) {
                addedtofav = epgDataLoader.removeChannel(item, favorite, false);
            } else {
                addedtofav = false;
            }
            if (addedtofav) {
                androidx.fragment.app.y_2 addedbuyflag2 = owner.M0();
                String name = owner.S0(R.string.notification_favorite_removed);
                String param1 = item.name;
                Long id = item.sourceId;
                // sourceId is narrowed to int to look up per-source name settings. A null sourceId
                // throws NullPointerException.
                int addedtext = id.intValue();
                String param2 = owner.settings2.getChannelDisplayNameFilter(addedtext);
                String param3 = owner.settings2.getChannelNamePattern(addedtext);
                // The notification shows the channel name formatted with that source's filter and
                // pattern.
                error = UiUtils.formatChannelName(param1, param2, param3, null);
                UiUtils.showNotification(addedbuyflag2, name, error);
            }
        }
    }
}
