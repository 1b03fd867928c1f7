/*
 * Serves two roles: a preference-change listener that switches every category on a management
 * screen between browsable and hidden, and a LiveData observer whose behaviour depends on kind. On
 * a preference change it checks the purchase and flips each entry. It then updates per-source tag
 * registries, saves them through TvSettings, writes the flag to the channels provider and
 * schedules a delayed channel count refresh. As an observer it either reacts to the channel id
 * selected on the EPG playback screen or refreshes the EPG clock.
 */
package app.callbacks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;

import app.catalog.provider.ChannelEntry;
import app.epg.EpgPlaybackFragment;
import app.epg.ProgramGuideManager;
import app.epg.db.CategoryDao;
import app.iptv.model.TagRegistry;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.settings2.DeviceUtils;
import app.ui.PlaybackFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;


import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.epg.CategoriesManageActivity;
import se.quanotec.sparkle.epg.CategoriesManageActivity.ManageFragment.CategoryPrefsFragment.CategoryPreferenceHolder;
import se.quanotec.sparkle.epg.ChannelCountRefresher;

/** Shared callback; {@code kind} selects the behaviour of {@link #g(Object)}. */
public final class BrowsableChangeHandler implements androidx.lifecycle.Observer,
    Preference.OnPreferenceChangeListener {
  public final int kind;
  public final Object target;
  
  public BrowsableChangeHandler(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
  
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // This path ignores kind, so the target must be a CategoryPreferenceHolder whenever this
    // listener is registered.
    CategoriesManageActivity.ManageFragment.CategoryPrefsFragment fragment =
        ((CategoryPreferenceHolder) target).fragment;
    LibUtils.getInstance().getClass();
    // When the purchase check fails, returning false tells the preference framework to reject the
    // change, and nothing has been modified yet.
    if (!DeviceUtils.checkPurchase(fragment.getActivity(), fragment.syncInternal,
        LibUtils.getNativeValueB(), null)) {
      return false;
    }
    
    // The new state is the opposite of the current one: if any category is hidden, all are
    // enabled, and if none is hidden, all are hidden. For example, hiddenCount 3 gives enable
    // true, and the count later becomes 0.
    boolean enable = fragment.hiddenCount != 0;
    ArrayList<?> newOrder = fragment.orderedKeys;
    HashMap<Integer, TagRegistry> savedTags = new HashMap<>();
    LinkedHashMap<Long, ChannelEntry> root = fragment.categoriesById;
    for (Long id : root.keySet()) {
      ChannelEntry entry = root.get(id);
      // Null means true
      if (entry != null && !Boolean.FALSE.equals(entry.browsable) != enable) {
        ChannelEntry.Builder updatedEntry = new CategoryDao.CategoryRecordBuilder()
            .from(entry);
        updatedEntry.browsable = enable;
        root.put(id, updatedEntry.build());
      }
      // Tag flags are written for every non-null entry, even one already in the target state.
      // Enabling writes null rather than true, and disabling writes false.
      if (entry != null) {
        Long leagueId = entry.sourceId;
        TagRegistry tagRegistry =
            fragment.getOrCreateState(fragment.getActivity(), leagueId);
        CategoriesManageActivity.ManageFragment.CategoryPrefsFragment.updateCategoryFlag(tagRegistry,
            entry.name, enable ? null : false);
        // Registries are keyed by source id narrowed to int, or by null when there is no source.
        // Entries that share a source therefore collapse into one registry and one save.
        savedTags.put(leagueId != null ? Integer.valueOf(leagueId.intValue()) : null, tagRegistry);
      }
    }
    if (!newOrder.isEmpty()) {
      // Notify a change
      fragment.getListView().getAdapter().notifyItemRangeChanged(0, newOrder.size());
    }
    // Saving happens after the loop, so each registry is written once with all of its entries'
    // updates.
    for (Map.Entry<Integer, TagRegistry> entry : savedTags.entrySet()) {
      new TvSettings(fragment.getActivity()).saveTagRegistry(entry.getKey(), entry.getValue());
    }
    try {
      ContentResolver contentResolver = fragment.getActivity().getContentResolver();
      Uri channelsUri =
          UriHelper.buildChannelUri(fragment.sourceId, false, true,
              fragment.filterCategoryId);
      ContentValues values = new ContentValues();
      values.put("browsable", enable ? 1 : 0);
      // With a category filter, the selection limits the update to rows that have a source id or
      // whose _id equals the filter id. Without a filter, every row the URI covers is updated.
      contentResolver.update(channelsUri, values,
          fragment.filterCategoryId != null
              ? "(source_id is not null or (source_id is null and _id = " + fragment.filterCategoryId + "))"
              : null, null);
    } catch (Exception exception) {
      int i = CategoriesManageActivity.DEFAULT_SYNC_INTERNAL;
      Log.e(CategoriesManageActivity.class.getName(),
          "Error while persisting data", exception);
      // On failure the change is rejected, but the entries and tag registries changed above keep
      // their new values.
      return false;
    }
    fragment.setHiddenCount(enable ? 0 : root.size());
    // Refresh the channel counts after a delay
    Handler handler = fragment.handler;
    // Clearing everything queued on this handler first means that quick repeated toggles produce a
    // single refresh, 5000 ms after the last one.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(new ChannelCountRefresher(fragment.getActivity()), 5000);
    return true;
  }
  
  @Override
  public void onChanged(Object value) {
    // Kind 1 expects an EpgPlaybackFragment target and Long values. Every other kind expects a
    // TvSettings.SettingsLiveData target and Integer values.
    switch (kind) {
    case 1: {
      EpgPlaybackFragment epgPlaybackFragment = (EpgPlaybackFragment) target;
      Long channelId = (Long) value;
      ProgramGuideManager dataManager = epgPlaybackFragment.dataManager;
      if (!Objects.equals(dataManager.lastChannelId, channelId)) {
        // Changed channel
        dataManager.lastChannelId = channelId;
        // A change to null only records the id; caches, sources and rows are cleared only when a
        // real channel is selected.
        if (channelId != null) {
          dataManager.clearCaches();
          dataManager.sources = null;
          dataManager.sourceRows = null;
          dataManager.notifyChannelSelected(null);
        }
      }
      androidx.fragment.app.Fragment playbackFragment;
      try {
        playbackFragment =
            epgPlaybackFragment.getParentFragmentManager().findFragmentById(
                PlaybackFragment.errorContainerId);
      } catch (IllegalStateException e) {
        // getParentFragmentManager throws IllegalStateException when the fragment is not attached,
        // and in that case the playback notification is skipped.
        return;
      }
      // Playback listeners are told only when the container holds a fragment and a channel is
      // current.
      if (playbackFragment != null && epgPlaybackFragment.currentChannel != null) {
        PlaybackFragment.PlaybackLiveState.getInstance().notifyPlaybackChanged();
      }
      break;
    }
    default: {
      TvSettings.SettingsLiveData settingsLiveData = (TvSettings.SettingsLiveData) target;
      Integer integer = (Integer) value;
      settingsLiveData.refreshEpgClock();
      break;
    }
    }
  }
}
