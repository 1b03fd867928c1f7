package app.epg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.epg.ChannelsManageActivity.ChannelsManageFragment.ChannelsPreferenceFragment;

/**
 * Kind 2 of the merged class ActionHandler: the switch that shows or hides every channel of the
 * channel management list, behind the purchase check.
 */
public final class ChannelsVisibilityHandler implements Preference.OnPreferenceChangeListener {
    public final Object target;

    public ChannelsVisibilityHandler(Object target) {
        this.target = target;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        ChannelsPreferenceFragment fragment = ((ChannelsPreferenceFragment.ChannelsManageFragmentHolder) this.target).fragment;
        FragmentActivity activity = fragment.getActivity();
        int sourceType = fragment.syncInterval;
        boolean allowed = app.settings2.DeviceUtils.checkPurchase(activity, sourceType, LibUtils.getNativeValueB(), null);
        if (allowed) {
            int browsable;
            if (fragment.hiddenCount != 0) {
                browsable = 1;
            } else {
                browsable = 0;
            }
            ArrayList items = fragment.orderedIds;
            HashSet<app.epg2.EpgSource> changedSources = new HashSet<>();
            LinkedHashMap<Long, app.catalog.provider.Channel> channelMap = fragment.channelRows;
            // Only the value under an existing key is replaced, so the key set being iterated
            // keeps its size and order.
            for (Long id : channelMap.keySet()) {
                app.catalog.provider.Channel channel = channelMap.get(id);
                if (channel != null && (Objects.equals(channel.browsable, 1) ? 1 : 0) != browsable) {
                    app.catalog.provider.Channel.Builder builder = new app.epg.db.ChannelDao.ChannelRecordBuilder().from(channel);
                    builder.browsable = browsable;
                    channelMap.put(id, builder.build());
                }
                if (channel != null) {
                    app.epg2.EpgSource source = fragment.getChannelStore(fragment.getActivity(), channel.sourceId);
                    // A visible channel is passed null and a hidden one FALSE. A source is
                    // collected only when the update reports a change, and the set keeps each
                    // source once so it is saved once.
                    if (source != null && ChannelsPreferenceFragment.setChannelVisibility(source, channel.channelId,
                            browsable != 0 ? null : Boolean.FALSE)) {
                        changedSources.add(source);
                    }
                }
            }
            // Refreshes the whole item range in one call; skipped when there are no items.
            if (!items.isEmpty()) {
                fragment.getListView().getAdapter().notifyItemRangeChanged(0, items.size());
            }
            for (app.epg2.EpgSource source : changedSources) {
                source.saveChannelDetails();
            }
            try {
                ContentResolver contentResolver = fragment.getActivity().getContentResolver();
                // One update writes browsable as 1 or 0 to every channel the built URI matches.
                Uri uri = app.settings.UriHelper.buildProgramUri(fragment.sourceId, fragment.categoryId, null, false, fragment.filterCategoryId, null);
                Boolean visible = browsable != 0;
                ContentValues contentValues = new ContentValues();
                contentValues.put("browsable", Integer.valueOf(Boolean.TRUE.equals(visible) ? 1 : 0));
                contentResolver.update(uri, contentValues, null, null);
            } catch (Exception e) {
                Log.e("se.quanotec.sparkle.epg.ChannelsManageActivity", "Error while persisting data", e);
                return false;
            }
            // Hiding counts every channel as hidden; showing resets the count to 0.
            fragment.setHiddenCount(browsable == 0 ? channelMap.size() : 0);
            fragment.scheduleRefresh();
            return true;
        }
        return false;
    }
}
