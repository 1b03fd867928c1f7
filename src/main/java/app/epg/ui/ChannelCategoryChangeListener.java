/*
 * Handles a switch toggle that adds one channel to, or removes it from, the fragment's
 * channelCategory. It applies the same state check and DeviceUtils.checkPurchase gate as the other
 * channel switches. It then calls ContentHelper.updateChannelCategories for this single channel,
 * stores the returned channels in channelsById and rebinds the row. Finally it posts a delayed
 * ChangeEvent for the category to ChannelUpdates.
 */
package app.epg.ui;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.Arrays;

import app.catalog.provider.Channel;
import app.settings2.DeviceUtils;

import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.epg.ChannelsToCategoryActivity.ChannelsToCategoryFragment.CategoryChannelsFragment;

public final class ChannelCategoryChangeListener implements Preference.OnPreferenceChangeListener {
    public final CategoryChannelsFragment.CategoryChannelsFragmentHolder categoryOwner;
    public final Channel channel;
    public final int position;

    public ChannelCategoryChangeListener(CategoryChannelsFragment.CategoryChannelsFragmentHolder categoryChannelsFragmentHolder, Channel channel, int i) {
        this.categoryOwner = categoryChannelsFragmentHolder;
        this.channel = channel;
        this.position = i;
    }

    @Override  // androidx.preference.Preference.OnPreferenceChangeListener
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        CategoryChannelsFragment.CategoryChannelsFragmentHolder categoryChannelsFragmentHolder = this.categoryOwner;
        CategoryChannelsFragment categoryChannelsFragment = categoryChannelsFragmentHolder.fragment;
        // Returning false leaves the switch unchanged. Non-Boolean values and values equal to the
        // current checked state are both rejected.
        if(!(obj instanceof Boolean) || Boolean.valueOf(((SwitchPreference) preference).isChecked()).equals(obj)) {
            return false;
        }
        FragmentActivity activityRequireActivity = categoryChannelsFragment.requireActivity();
        Handler handler = categoryChannelsFragment.handler;
        int i = categoryChannelsFragment.syncInternal;
        LibUtils.getInstance().getClass();
        if(!DeviceUtils.checkPurchase(activityRequireActivity, i, LibUtils.getNativeValueB(), null)) {
            return false;
        }
        // Returned channels replace the map entries by id, so the fragment holds the updated
        // records rather than the captured one.
        for(Channel channel : (ArrayList<Channel>) ContentHelper.updateChannelCategories(activityRequireActivity, Arrays.asList(this.channel), categoryChannelsFragment.channelCategory, (Boolean) obj)) {
            categoryChannelsFragment.channelsById.put(channel.id, channel);
        }
        categoryChannelsFragment.getListView().getAdapter().notifyItemChanged(this.position);
        // Clearing the handler first debounces the event: toggling several switches within 500 ms
        // yields a single ChangeEvent, posted 500 ms after the last toggle. Any other pending
        // callbacks on this handler are dropped as well.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> se.quanotec.sparkle.epg.ChannelsToCategoryActivity.ChannelUpdates.getInstance().changes.setValue(new se.quanotec.sparkle.epg.ChannelsToCategoryActivity.ChannelUpdates.ChangeEvent(categoryChannelsFragment.channelCategory.id)), 500L);
        return true;
    }
}
