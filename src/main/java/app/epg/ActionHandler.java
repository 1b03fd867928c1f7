/*
 * Bundles unrelated callbacks into one object: type picks the onChanged branch (0 for the sources
 * screen, any other value, including the 5 from the analytics constructor, for VOD browsing), and
 * target must match whichever callback is in use. The preference listener turns a show-all or
 * hide-all switch into changes to every channel of a channel-management screen. It updates memory
 * first, then each channel source, then the content provider.
 */
package app.epg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;

import se.elvinix.tvlibrary.core.ui.vod.VodBrowseFragment;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.ChannelsManageActivity.ChannelsManageFragment.ChannelsPreferenceFragment;

public final class ActionHandler implements androidx.lifecycle.Observer, Preference.OnPreferenceChangeListener,
        tasks.TaskContinuation, events.ListenerDispatcher.Callback {
    public final int type;
    public final Object target;

    public ActionHandler(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void invoke(Object listener) {
        // No callback is made for this event.
    }

    @Override
    public final Object apply(tasks.TaskResult result) {
        // The continuation's value is whatever the wrapped callable returns, cast to TaskResult,
        // so target must be a ResultCallable here.
        return (tasks.TaskResult) ((concurrent.ResultCallable) this.target).call();
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        ChannelsPreferenceFragment fragment = ((ChannelsPreferenceFragment.BrowsableToggle) this.target).this$0;
        FragmentActivity activity = fragment.M0();
        int sourceType = fragment.sourceType;
        boolean allowed = utils.AppUtils.canModify(activity, sourceType, LibUtils.getInstance().getSettings(), null);
        // When the check refuses, false is returned and the preference keeps its old value;
        // nothing else is touched.
        if (allowed) {
            int browsable;
            // The target state comes from the fragment's visibilityMode: any non-zero mode gives 1
            // (show all), zero gives 0 (hide all).
            if (fragment.visibilityMode != 0) {
                browsable = 1;
            } else {
                browsable = 0;
            }
            ArrayList items = fragment.channelItems;
            HashSet<providers.Source> changedSources = new HashSet<>();
            LinkedHashMap<Long, model.Channel> channelMap = fragment.channelsById;
            for (Long id : channelMap.keySet()) {
                model.Channel channel = channelMap.get(id);
                // A null browsable flag counts as 0. Only channels whose flag differs are rebuilt;
                // putting an existing key keeps LinkedHashMap order and is not a structural
                // change, so the keySet loop carries on.
                if (channel != null && (Objects.equals(channel.browsable, 1) ? 1 : 0) != browsable) {
                    model.Channel.Builder builder = new storage.StoredChannel.Builder().from(channel);
                    builder.browsable = browsable;
                    channelMap.put(id, builder.build());
                }
                if (channel != null) {
                    providers.Source source = fragment.getSource(fragment.M0(), channel.sourceId);
                    // Sources are updated for every non-null channel, even one whose local flag
                    // already matched. Showing passes null and hiding passes FALSE, and a source
                    // is kept only when the call reports a change.
                    if (source != null && ChannelsPreferenceFragment.updateChannelBrowsable(source, channel.externalId,
                            browsable != 0 ? null : Boolean.FALSE)) {
                        changedSources.add(source);
                    }
                }
            }
            if (!items.isEmpty()) {
                fragment.p0.getAdapter().r(0, items.size());
            }
            // The set holds each changed source once, so a source with many toggled channels is
            // saved a single time, after all channels were updated.
            for (providers.Source source : changedSources) {
                source.saveChanges();
            }
            // A failure here logs and returns false, but memory and sources were already changed
            // above.
            try {
                ContentResolver contentResolver = fragment.M0().getContentResolver();
                Uri uri = uris.ChannelUris.buildUri(fragment.sourceKey, fragment.categoryKey, null, false, fragment.typeKey, null);
                Boolean visible = browsable != 0;
                ContentValues contentValues = new ContentValues();
                contentValues.put("browsable", Integer.valueOf(Boolean.TRUE.equals(visible) ? 1 : 0));
                contentResolver.update(uri, contentValues, null, null);
            } catch (Exception e) {
                Log.e("se.quanotec.sparkle.epg.ChannelsManageActivity", "Error while persisting data", e);
                return false;
            }
            // Hiding sets the hidden count to every channel in the map (40 channels → 40); showing
            // sets it to 0.
            fragment.updateHiddenCount(browsable == 0 ? channelMap.size() : 0);
            fragment.refreshSummary();
            return true;
        }
        return false;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.type) {
            case 0:
                SourcesFragment sourcesFragment = (SourcesFragment) this.target;
                ((Integer) obj).intValue();
                View view = sourcesFragment.W;
                if (view != null) {
                    sourcesFragment.requestNavigationFocus(view.findViewById(R.id.navigation_container));
                }
                break;
            default:
                VodBrowseFragment vodFragment = (VodBrowseFragment) this.target;
                Long id = (Long) obj;
                // A repeated id does nothing. A new id is stored even when null, but only a
                // non-null id clears both adapters and reloads categories and content before
                // updating the views.
                if (!Objects.equals(vodFragment.selectedCategoryId, id)) {
                    vodFragment.selectedCategoryId = id;
                    if (id != null) {
                        vodFragment.categoryAdapter.clear();
                        vodFragment.contentAdapter.clear();
                        vodFragment.loadCategories();
                        vodFragment.loadContent();
                        vodFragment.updateViews(true);
                    }
                }
                break;
        }
    }

    public ActionHandler(analytics.PlaybackAnalytics.EventInfo eventInfo, Object target, long timestamp) {
        this.type = 5;
        this.target = target;
    }
}
