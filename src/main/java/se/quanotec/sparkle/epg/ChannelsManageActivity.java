/*
 * Builds a leanback settings screen where each channel of a source or category can be shown or
 * hidden. The activity copies its intent extras into the arguments of ChannelsManageFragment, and
 * that fragment copies them into a new ChannelsPreferenceFragment for every screen it opens. The
 * preference fragment queries the content resolver for matching channels in sort order, keeps them
 * in channelRows and orderedIds, and counts the hidden ones. Its adapter builds rows lazily from
 * those lists rather than from the preference tree: position 0 is a show-all/hide-all switch under
 * the reserved id 0, and each later position is one channel.
 */
package se.quanotec.sparkle.epg;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import app.epg.ChannelsVisibilityHandler;
import app.epg.db.ChannelLoader;
import app.epg.db.ChannelDao;
import app.catalog.provider.Channel;
import app.catalog.provider.TvRepository;
import se.elvinix.tvlibrary.core.ui.editor.ChannelEditActivity;
import se.quanotec.sparkle.R;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.sourcefactory.ChannelKind;
import app.epg2.EpgSource;
import app.epg.ui.BrowsableChangeListener;
import app.settings2.DeviceUtils;

public class ChannelsManageActivity extends BaseActivity {

    /**
     * Browsable value that marks a channel as hidden; channels holding it are counted into
     * hiddenCount.
     */
    public static final int DEFAULT_VALUE = 0;

    public static class ChannelsManageFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {

        @Override
        public final void onPreferenceStartInitialScreen() {
            // A new preference fragment is created for every shown screen
            ChannelsPreferenceFragment dst = new ChannelsPreferenceFragment();
            // A null root inflates the whole preference resource instead of one nested screen.
            addPreferenceArguments(dst, null);
            startPreferenceFragment(dst);
        }

        public final void addPreferenceArguments(ChannelsPreferenceFragment dst, String root) {
            Bundle bundle = new Bundle();
            bundle.putInt("preferenceResource", R.xml.channels_manage);
            bundle.putString("root", root);
            // Each value is read from this fragment's own arguments with the same defaults the
            // activity uses, so every nested screen sees the same filters and scroll target.
            bundle.putInt("sync_internal", requireArguments().getInt("sync_internal", 0));
            bundle.putInt("source_id", requireArguments().getInt("source_id", -1));
            bundle.putLong("category_id", requireArguments().getLong("category_id", -1));
            bundle.putLong("filter_category_id", requireArguments().getLong("filter_category_id", -1));
            bundle.putLong("channel_id", requireArguments().getLong("channel_id", 0));
            dst.setArguments(bundle);
        }

        @Override
        public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
            // A new preference fragment is created for every shown screen
            ChannelsPreferenceFragment dst = new ChannelsPreferenceFragment();
            // Links the new screen to the fragment that opened it, and the key of the chosen
            // PreferenceScreen becomes the root that the new fragment inflates.
            dst.setTargetFragment(preferenceFragment, 0);
            String root = preferenceScreen.getKey();
            addPreferenceArguments(dst, root);
            startPreferenceFragment(dst);
            return true;
        }

        public static class ChannelsPreferenceFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
            /**
             * Channels by row id, in the order the query returned them.
             */
            public final LinkedHashMap<Long, Channel> channelRows = new LinkedHashMap<>();
            /**
             * Adapter order: index 0 holds the reserved id 0 for the all-channels switch, and
             * index i + 1 holds the i-th key of channelRows.
             */
            public final ArrayList<Long> orderedIds = new ArrayList<>();

            /**
             * One EpgSource per source id, filled lazily by getChannelStore.
             */
            public final HashMap<Long, EpgSource> channelStores = new HashMap<>();
            public int syncInterval;
            /**
             * Null means no filter; the argument value -1 is turned into null in
             * onCreatePreferences, and the two category fields follow the same rule.
             */
            public Integer sourceId;
            public Long categoryId;
            public Long filterCategoryId;
            public final Handler handler = new Handler();
            /**
             * Number of channels whose browsable value equals DEFAULT_VALUE; it drives the state
             * and title of the switch at position 0.
             */
            public int hiddenCount;

            public final void setHiddenCount(int count) {
                hiddenCount = count;
                RecyclerView listView = getListView();
                if (listView != null && listView.getAdapter() != null) {
                    // Only row 0 depends on the count, so only that row is rebound, which re-runs
                    // its checked-state calculation.
                    int position = 0;
                    getListView().getAdapter().notifyItemChanged(position);
                }
            }

            @Override
            public final RecyclerView.Adapter onCreateAdapter(PreferenceScreen root) {
                // Replaces the usual tree-backed adapter: the item count, ids and positions all
                // come from orderedIds, and getItem creates rows on demand.
                return new ChannelsManageFragmentHolder(root) {
                    public final TvSettings settings = new TvSettings(ChannelsPreferenceFragment.this.requireActivity());

                    @Override
                    public final Preference getItem(int position) {
                        ChannelsPreferenceFragment pf = ChannelsPreferenceFragment.this;
                        // Position 0 has no channel and always maps to id 0, the key of the
                        // all-channels switch.
                        long channelId = position == 0 ? 0 : pf.orderedIds.get(position);
                        // When the screen holds no preference under the key, a new one is built
                        // below; a channel id missing from channelRows yields null, and
                        // onBindViewHolder then skips the row.
                        Preference pref = pf.findPreference(channelKey(channelId));
                        if (pref == null) {
                            if (position == 0) {
                                // Checked while no channel is hidden; for example, with browsable
                                // values 1, 0, 0 the count is 2, so the switch is off and the
                                // title offers to show all.
                                pref = new SwitchPreference(pf.requireActivity(), null) {
                                    @Override
                                    public final void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
                                        mChecked = pf.hiddenCount == 0;
                                        super.onBindViewHolder(holder);
                                    }
                                };
                                pref.setKey(channelKey(0L));
                                pref.setTitle(pf.hiddenCount == 0 ? R.string.channels_manage_hide_all : R.string.channels_manage_show_all);
                                pref.setPersistent(false);
                                pref.setSelectable(true);
                                pref.setEnabled(true);
                                pref.setLayoutResource(pf.getPreferenceScreen().getLayoutResource());
                                pref.setOrder(position);
                                // The handler receives this adapter, which exposes the fragment
                                // through ChannelsManageFragmentHolder.
                                pref.setOnPreferenceChangeListener(new ChannelsVisibilityHandler(this));
                            } else {
                                Channel channel = pf.channelRows.get(channelId);
                                if (channel != null) {
                                    Long sourceId = channel.sourceId;
                                    pref = new ChannelPreference(pf.requireActivity(), channel);
                                    pref.setKey(channelKey(channel.id));
                                    // The title is the display name passed through the source's
                                    // name filter and pattern from TvSettings, looked up by the
                                    // channel's source id.
                                    pref.setTitle(DeviceUtils.extractByPattern(channel.displayName, settings.getChannelDisplayNameFilter(sourceId.intValue()), settings.getChannelNamePattern(sourceId.intValue()), null));
                                    pref.setPersistent(false);
                                    pref.setSelectable(true);
                                    pref.setEnabled(true);
                                    pref.setLayoutResource(pf.getPreferenceScreen().getLayoutResource());
                                    pref.setOrder(position);
                                    // The position is handed to the listener along with the
                                    // channel so it can refer back to this row.
                                    pref.setOnPreferenceChangeListener(new BrowsableChangeListener(this, channel, position));
                                } else {
                                    return null;
                                }
                            }
                        }
                        return pref;
                    }

                    @Override
                    public final void onBindViewHolder(androidx.preference.PreferenceViewHolder holder, int position) {
                        Preference pref = getItem(position);
                        if (pref != null) {
                            pref.onBindViewHolder(holder);
                        }
                    }

                    @Override
                    public final int getPreferenceAdapterPosition(Preference preference) {
                        String key = preference.getKey();
                        return getPreferenceAdapterPosition(key);
                    }

                    @Override
                    public final int getPreferenceAdapterPosition(String key) {
                        // Keys are "channel_" followed by the id, as built by channelKey; for
                        // example, "channel_42" parses to 42 and maps to that id's index in
                        // orderedIds, and "channel_0" maps to 0.
                        Long channelId = null;
                        try {
                            // A key without the prefix, a null key, or a suffix that is not a
                            // number all end at -1, meaning no such row.
                            if (key != null && key.startsWith("channel_")) {
                                channelId = Long.parseLong(key.substring(8));
                            }
                        } catch (NumberFormatException ignore) {
                            // No action
                        }
                        if (channelId != null) {
                            return ChannelsPreferenceFragment.this.orderedIds.indexOf(channelId);
                        }
                        return -1;
                    }

                    @Override
                    public final int getItemCount() {
                        // One more than the number of channels, because of the switch row at index
                        // 0.
                        return ChannelsPreferenceFragment.this.orderedIds.size();
                    }

                    @Override
                    public final long getItemId(int position) {
                        // Row ids equal channel ids, with 0 for the switch row.
                        return ChannelsPreferenceFragment.this.orderedIds.get(position);
                    }
                };
            }

            @Override
            public final void onCreatePreferences(Bundle bundle, String key) {
                String root = requireArguments().getString("root", null);
                int resId = requireArguments().getInt("preferenceResource");
                syncInterval = requireArguments().getInt("sync_internal", 0);
                // The arguments store -1 for no source or category; these lines turn that into
                // null so buildProgramUri receives no filter.
                sourceId = requireArguments().getInt("source_id", -1) != -1 ? requireArguments().getInt("source_id", -1) : null;
                categoryId = requireArguments().getLong("category_id", -1) != -1 ? requireArguments().getLong("category_id", -1) : null;
                filterCategoryId = requireArguments().getLong("filter_category_id", -1) != -1 ? requireArguments().getLong("filter_category_id", -1) : null;
                // Zero means no channel to scroll to.
                long channelId = requireArguments().getLong("channel_id", 0);
                if (root == null) {
                    addPreferencesFromResource(resId);
                } else {
                    setPreferencesFromResource(resId, root);
                }
                // Load the channels of the source and categories
                TvRepository loader = new ChannelLoader(requireActivity());
                Context context = loader.context;
                Uri uri = UriHelper.buildProgramUri(sourceId, categoryId, null, false, filterCategoryId, null);
                ContentResolver contentResolver = loader.contentResolver;
                Map<Long, Channel> temp = new LinkedHashMap<>();
                Cursor cursor = null;
                try {
                    // Column order matters: the loop reads row id, channel id, browsable flag,
                    // display name and source id by index 0 to 4.
                    cursor = contentResolver.query(uri,
                            new String[]{"channel._id", "channel.channel_id", "channel.browsable",
                            "channel.display_name", "channel.source_id"}, null, null, ChannelDao.buildSortOrder(context, null));
                    while (cursor != null && cursor.moveToNext()) {
                        Long rowId = cursor.getLong(0);
                        Channel.Builder builder = new ChannelDao.ChannelRecordBuilder();
                        builder.id = cursor.getLong(0);
                        builder.channelId = cursor.getString(1);
                        builder.browsable = cursor.getInt(2);
                        builder.displayName = cursor.getString(3);
                        builder.sourceId = cursor.getLong(4);
                        // The LinkedHashMap keeps the query's sort order; a repeated row id
                        // replaces the value but keeps its first position.
                        temp.put(rowId, builder.build());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                channelRows.putAll(temp);
                // The reserved id must be added before the channel ids so the switch stays at
                // adapter position 0.
                orderedIds.add(0L);
                orderedIds.addAll(channelRows.keySet());
                int count = 0;
                for (Channel channel : channelRows.values()) {
                    if (Objects.equals(channel.browsable, DEFAULT_VALUE)) {
                        count++;
                    }
                }
                // Called after orderedIds is filled so the notify for row 0 lines up with the
                // final list.
                setHiddenCount(count);
                if (channelId > 0) {
                    // Go to channel
                    scrollToPreference(channelKey(channelId));
                }
            }

            public final void scheduleRefresh() {
                // Post a change when observed, otherwise clear any pending value
                androidx.lifecycle.MutableLiveData liveData = ChannelEditActivity.ChannelEditRegistry.getInstance().entries;
                if (liveData.hasActiveObservers()) {
                    liveData.setValue(new ChannelEditActivity.ChannelEditRegistry.ChannelIdHolder(null));
                } else if (liveData.getValue() != null) {
                    liveData.setValue(null);
                }
                androidx.fragment.app.FragmentActivity context = requireActivity();
                // Removing every pending callback first means repeated calls collapse into one
                // run, 5000 ms after the last call.
                handler.removeCallbacksAndMessages(null);
                Runnable callback = new LiveDataToggleRunnable(context);
                handler.postDelayed(callback, 5000L);
            }

            public static String channelKey(Long channelId) {
                return "channel_" + channelId;
            }

            /**
             * Creates the EpgSource for a source the first time it is asked for and reuses it
             * afterwards from channelStores.
             */
            public final EpgSource getChannelStore(androidx.fragment.app.FragmentActivity context, Long sourceId) {
                EpgSource store = channelStores.get(sourceId);
                if (store == null) {
                    store = ChannelKind.createRecord(context, new TvSettings(context), null, sourceId.intValue());
                    channelStores.put(sourceId, store);
                }
                return store;
            }

            /**
             * Stores the browsable flag of a channel in the source, returns true if it was stored
             */
            public static boolean setChannelVisibility(EpgSource source, String channelId, Boolean browsable) {
                // Existing details that differ from the new value are copied into a builder;
                // missing details get a fresh builder only for a non-null value; otherwise nothing
                // is written and the method returns false.
                app.iptv.model.Channel details = source.getChannelDetails().getChannels().get(channelId);
                app.iptv.model.Channel.Builder builder = null;
                if (details != null && details.getBrowsable() != browsable) {
                    builder = app.iptv.model.Channel.toBuilder(details);
                } else if (browsable != null) {
                    // Details that already hold the value are kept as they are.
                    builder = details == null ? new app.iptv.model.Channel.Builder() : null;
                }
                // The rebuilt entry replaces the old one under the same channel id in the source's
                // channel map.
                if (builder != null) {
                    Map<String, app.iptv.model.Channel> map = source.getChannelDetails().getChannels();
                    builder.browsable = browsable;
                    map.put(channelId, builder.build());
                    return true;
                }
                return false;
            }

            /**
             * The preference adapter of this screen; the row listeners reach the fragment through it.
             */
            public class ChannelsManageFragmentHolder extends androidx.preference.PreferenceGroupAdapter {
                /**
                 * Lets code that holds only the adapter, such as the row listeners, reach the
                 * owning fragment and its lists.
                 */
                public final ChannelsPreferenceFragment fragment = ChannelsPreferenceFragment.this;

                public ChannelsManageFragmentHolder(PreferenceScreen screen) {
                    super(screen);
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults of -1 mean no source or category filter, and 0 means no channel to scroll to;
        // the fragments read these with the same defaults.
        int syncInterval = getIntent().getIntExtra("sync_internal", 0);
        int sourceId = getIntent().getIntExtra("source_id", -1);
        long categoryId = getIntent().getLongExtra("category_id", -1);
        long filterCategoryId = getIntent().getLongExtra("filter_category_id", -1);
        long channelId = getIntent().getLongExtra("channel_id", 0);

        setContentView(R.layout.channels_manage);
        androidx.fragment.app.Fragment fragment = new ChannelsManageFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("sync_internal", syncInterval);
        arguments.putInt("source_id", sourceId);
        arguments.putLong("category_id", categoryId);
        arguments.putLong("filter_category_id", filterCategoryId);
        arguments.putLong("channel_id", channelId);
        fragment.setArguments(arguments);
        FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The settings fragment takes the place of whatever is in the channels_manage container.
        transaction.replace(R.id.channels_manage, fragment, null);
        transaction.commit();
    }
}
