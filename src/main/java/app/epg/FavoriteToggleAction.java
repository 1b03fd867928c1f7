/*
 * Runs once a PIN is accepted and works through four steps in order: the purchase check, finding
 * the group entry, updating the channel's categories, and then showing a message and refreshing
 * the channel's item. Each step runs only when the one before it succeeds.
 */
package app.epg;

import java.util.Arrays;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.settings2.DeviceUtils;
import app.settings.TvSettings;
import app.ui.PinDialogFragment;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.SearchActivity;

/* Adds or removes a channel from the favorites group when the callback fires. */
public final class FavoriteToggleAction implements PinDialogFragment.PinResultListener {

    private final SearchActivity.SearchFragment activity;
    private final Channel channel;
    private final boolean favorite;

    public FavoriteToggleAction(SearchActivity.SearchFragment activity, Channel channel, boolean favorite) {
        this.activity = activity;
        this.channel = channel;
        this.favorite = favorite;
    }

    @Override
    public void onPinAccepted() {
        SearchActivity.SearchFragment controller = this.activity;

        // Nothing below runs unless DeviceUtils.checkPurchase returns true.
        if (DeviceUtils.checkPurchase(controller.getActivity(), controller.syncInternal, LibUtils.getInstance().getPurchaseInfo(), controller.getString(R.string.notification_purchase_favorites))) {
            TvSettings settings = new TvSettings(this.activity.getActivity());
            // The group is looked up by a fixed identifier; a null result leaves the channel
            // unchanged.
            ChannelEntry group = this.activity.searchRepository.findChannel(null, "668336a5-40c0-4a1d-a7d7-2d2b937baade");
            if (group != null) {
                // The channel is passed as a one-element list, and favorite chooses whether to add
                // or remove it. A non-empty result from updateChannelCategories counts as success.
                if (ContentHelper.updateChannelCategories(this.activity.getActivity(), Arrays.asList(this.channel), group, this.favorite).size() > 0) {
                    // The channel name in the message is passed through the display-name filter
                    // and name pattern set for the channel's source id.
                    DeviceUtils.showMessage(this.activity.getActivity(), this.activity.getString(this.favorite ? R.string.notification_favorite_added : R.string.notification_favorite_removed), DeviceUtils.extractByPattern(this.channel.displayName, settings.getChannelDisplayNameFilter(this.channel.sourceId.intValue()), settings.getChannelNamePattern(this.channel.sourceId.intValue()), null));

                    this.activity.refreshChannelItem(this.channel);
                }
            }
        }
    }
}
