/*
 * Handles the on/off switch for one channel row in the channel management list. A change is
 * accepted only when the new Boolean differs from the switch's current state and
 * DeviceUtils.checkPurchase passes. On acceptance it adjusts the fragment's hidden count, puts a
 * rebuilt channel with the new browsable flag into channelRows, and pushes the visibility to the
 * channel's EpgSource and saves it. It then writes the flag to the content provider, schedules a
 * refresh and rebinds the row at the stored position.
 */
package app.epg.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import java.util.LinkedHashMap;
import java.util.Objects;

import app.catalog.provider.Channel;
import app.db.ChannelContract;
import app.epg.db.ChannelDao;
import app.settings.UriHelper;
import app.settings2.DeviceUtils;
import app.epg2.EpgSource;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.epg.ChannelsManageActivity.ChannelsManageFragment;

public final class BrowsableChangeListener implements Preference.OnPreferenceChangeListener {
    public final ChannelsManageFragment.ChannelsPreferenceFragment.ChannelsManageFragmentHolder preferenceOwner;
    public final Channel channel;
    /**
     * Adapter position given at construction; it is passed to notifyItemChanged after each
     * accepted change.
     */
    public final int position;

    public BrowsableChangeListener(ChannelsManageFragment.ChannelsPreferenceFragment.ChannelsManageFragmentHolder channelsManageFragmentHolder, Channel channel, int i) {
        this.preferenceOwner = channelsManageFragmentHolder;
        this.channel = channel;
        this.position = i;
    }

    @Override  // androidx.preference.Preference.OnPreferenceChangeListener
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        Channel channel = this.channel;
        Long l = channel.id;
        ChannelsManageFragment.ChannelsPreferenceFragment channelsPreferenceFragment = this.preferenceOwner.fragment;
        // Returning false rejects the change and the switch keeps its state. Non-Boolean values
        // and values equal to the current checked state are both ignored, so the hidden count is
        // never adjusted for a change that did not happen.
        if(!(obj instanceof Boolean) || Boolean.valueOf(((SwitchPreference) preference).isChecked()).equals(obj)) {
            return false;
        }
        FragmentActivity activityRequireActivity = channelsPreferenceFragment.requireActivity();
        LinkedHashMap linkedHashMap = channelsPreferenceFragment.channelRows;
        int i = channelsPreferenceFragment.syncInterval;
        LibUtils.getInstance().getClass();
        if(!DeviceUtils.checkPurchase(activityRequireActivity, i, LibUtils.getNativeValueB(), null)) {
            return false;
        }
        // Turning the channel on (true) lowers the hidden count by one, and turning it off raises
        // it by one. For example, with 3 hidden channels, enabling one gives 2.
        channelsPreferenceFragment.setHiddenCount(((Boolean) obj).booleanValue() ? channelsPreferenceFragment.hiddenCount - 1 : channelsPreferenceFragment.hiddenCount + 1);
        // The captured Channel is not changed. A builder copies it and sets browsable to 1 or 0,
        // and the new object replaces the entry under the same id, so later reads of channelRows
        // see the new value.
        Channel.Builder channelRecordBuilderFrom = new ChannelDao.ChannelRecordBuilder().from(channel);
        channelRecordBuilderFrom.browsable = ((Boolean) obj).booleanValue() ? 1 : 0;
        linkedHashMap.put(l, channelRecordBuilderFrom.build());
        // Reads back the record just stored under the channel id, so the steps below work on the
        // updated copy.
        Channel channel2 = (Channel) linkedHashMap.get(l);
        if(channel2 != null) {
            Integer num = channel2.browsable;
            EpgSource channelStore = channelsPreferenceFragment.getChannelStore(activityRequireActivity, channel2.sourceId);
            // With no store for the channel's source there is nowhere to save visibility, so the
            // activity is closed instead. The row is still rebound below.
            if(channelStore == null) {
                activityRequireActivity.finish();
            } else {
                // A browsable value of exactly 1 passes null to setChannelVisibility, and any
                // other value passes FALSE. The store is saved right after so the change persists.
                ChannelsManageFragment.ChannelsPreferenceFragment.setChannelVisibility(channelStore, channel2.channelId, Objects.equals(num, 1) ? null : Boolean.FALSE);
                channelStore.saveChannelDetails();
                ContentResolver contentResolver = activityRequireActivity.getContentResolver();
                long longValue = channel2.id;
                Uri uri = UriHelper.CHANNELS_URI;
                Uri channelUri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, longValue);
                // The provider gets 1 unless browsable is exactly 0, so for the values built above
                // (only 0 or 1) it matches the switch.
                Boolean bool = !Objects.equals(num, 0);
                ContentValues contentValues = new ContentValues();
                contentValues.put("browsable", Integer.valueOf(Boolean.TRUE.equals(bool) ? 1 : 0));
                // Updates only the single channel row addressed by its id appended to
                // ChannelContract.CONTENT_URI, with no selection arguments.
                contentResolver.update(channelUri, contentValues, null, null);
                channelsPreferenceFragment.scheduleRefresh();
            }
        }
        // Runs on every accepted change, including when the store lookup failed, so the switch row
        // redraws with its new state.
        channelsPreferenceFragment.getListView().getAdapter().notifyItemChanged(this.position);
        return true;
    }
}
