/*
 * Lets the user choose which channels belong to one category, shown as a list of switches. The
 * activity reads the channel id, category id, sync flag and the program guide's previous selection
 * from its intent. It closes at once if either id is zero; otherwise it hands the same values down
 * through a Leanback settings host to a preference fragment. That fragment loads the category,
 * queries the channels matching the saved guide selection, and keeps them in an ordered map and id
 * list. Its adapter builds one switch row per list position, checked when the channel already
 * lists the category. ChannelUpdates keeps one shared LiveData of channel change events.
 */
package se.quanotec.sparkle.epg;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.db.CategoryContract;
import app.settings2.DeviceUtils;
import app.epg.ui.ChannelCategoryChangeListener;
import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.TvRepository;
import app.epg.db.ChannelLoader;
import app.epg.db.ChannelDao;
import app.tvrating.TvRatingManager;
import se.quanotec.sparkle.R;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

/**
 * Activity for assigning channels to a category
 */
public class ChannelsToCategoryActivity extends BaseActivity {

    /**
     * Copies the intent extras into fragment arguments under the same keys, so the nested
     * fragments can rebuild the same state.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A default of 0 stands for a missing extra; the channel and category ids are tested
        // against it below.
        int syncInternal = getIntent().getIntExtra("sync_internal", 0);
        long channelId = getIntent().getLongExtra("channel_id", 0);
        long categoryId = getIntent().getLongExtra("category_id", 0);

        // program guide selection previous state
        int selectedSourceId = getIntent().getIntExtra("selection_source_id", -1);
        // -1 means the guide had no previous selection for that filter; the preference fragment
        // later turns -1 into null.
        long selectedChannelCategoryId = getIntent().getLongExtra("selection_category_id", -1);
        long selectedGenreCategoryId = getIntent().getLongExtra("selection_filter_category_id", -1);
        String selectedQueryString = getIntent().getStringExtra("selection_query");

        // finish() does not return from onCreate, so the else branch is what keeps the layout and
        // fragment from being set up for a closing activity.
        if (channelId == 0 || categoryId == 0) {
            finish(); // missing params
        }
        else {
            setContentView(R.layout.channels_to_category);

            Fragment fragment = new ChannelsToCategoryFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("sync_internal", syncInternal);
            arguments.putLong("channel_id", channelId);
            arguments.putLong("category_id", categoryId);
            arguments.putInt("selection_source_id", selectedSourceId);
            arguments.putLong("selection_category_id", selectedChannelCategoryId);
            arguments.putLong("selection_filter_category_id", selectedGenreCategoryId);
            arguments.putString("selection_query", selectedQueryString);
            fragment.setArguments(arguments);

            // replace() puts the host fragment into the layout container, dropping any fragment
            // already there.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.channels_to_category, fragment)
                    .commit();
        }
    }

    /*
     * Hosts the fragment with the list of channels that can be assigned to the category.
     */
    public static class ChannelsToCategoryFragment extends LeanbackSettingsFragmentCompat {
        /**
         * Opens the top-level channel list; the null root makes the child load the whole
         * preference resource.
         */
        @Override
        public final void onPreferenceStartInitialScreen() {
            CategoryChannelsFragment fragment = new CategoryChannelsFragment();
            setFragmentArguments(fragment, null);
            startPreferenceFragment(fragment);
        }

        /**
         * Opens a nested preference screen, passing its key as the root and the calling fragment
         * as the target; returning true tells the host that the screen change was handled.
         */
        @Override
        public final boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preference) {
            CategoryChannelsFragment fragment = new CategoryChannelsFragment();
            fragment.setTargetFragment(caller, 0);
            setFragmentArguments(fragment, preference.getKey());
            startPreferenceFragment(fragment);
            return true;
        }

        /**
         * Gives the child the preference XML and root, and copies every value from this host's own
         * arguments with the same defaults the activity used.
         */
        public final void setFragmentArguments(CategoryChannelsFragment fragment, String root) {
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.channels_to_category);
            args.putString("root", root);
            args.putInt("sync_internal", getArguments().getInt("sync_internal", 0));
            args.putLong("channel_id", getArguments().getLong("channel_id", 0));
            args.putLong("category_id", getArguments().getLong("category_id", 0));
            args.putInt("selection_source_id", getArguments().getInt("selection_source_id", -1));
            args.putLong("selection_category_id", getArguments().getLong("selection_category_id", -1));
            args.putLong("selection_filter_category_id", getArguments().getLong("selection_filter_category_id", -1));
            args.putString("selection_query", getArguments().getString("selection_query"));
            fragment.setArguments(args);
        }

        /*
         * Fragment containing the list of channels with switches for the category
         */
        public static class CategoryChannelsFragment extends LeanbackPreferenceFragmentCompat {
            /**
             * Set in onCreatePreferences from the category id; the switch rows compare their
             * channel's categories against its categoryId.
             */
            public ChannelEntry channelCategory;
            /**
             * Filled in the order the query returns rows, so the list follows the guide's channel
             * sort order.
             */
            public final LinkedHashMap<Long, Channel> channelsById = new LinkedHashMap<>();
            /**
             * Same ids as channelsById, in the same order; each adapter position indexes into this
             * list.
             */
            public final ArrayList<Long> channelIds = new ArrayList<>();
            public final Handler handler = new Handler();

            public int syncInternal;

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                Bundle arguments = getArguments();
                String root = arguments.getString("root", null);
                int preferenceResource = arguments.getInt("preferenceResource");
                syncInternal = arguments.getInt("sync_internal", 0);

                long channelId = arguments.getLong("channel_id", 0);
                long categoryId = arguments.getLong("category_id", 0);

                // program guide selection previous state
                Integer selectedSourceId = arguments.getInt("selection_source_id", -1) != -1 ? arguments.getInt("selection_source_id", -1) : null;
                // The ternary calls getLong twice and boxes the value, so an absent filter reaches
                // UriHelper as null instead of -1.
                Long selectedChannelCategoryId = arguments.getLong("selection_category_id", -1) != -1 ? arguments.getLong("selection_category_id", -1) : null;
                Long selectedGenreCategoryId = arguments.getLong("selection_filter_category_id", -1) != -1 ? arguments.getLong("selection_filter_category_id", -1) : null;
                String selectedQueryString = arguments.getString("selection_query");

                // With no root the whole resource is added; otherwise only the subtree under the
                // root key becomes the screen.
                if (root == null) {
                    addPreferencesFromResource(preferenceResource);
                }
                else {
                    setPreferencesFromResource(preferenceResource, root);
                }

                TvRepository channelLoader = new ChannelLoader(requireActivity());
                // Looks up the category by appending its id to the category content URI, for
                // example id 7 gives that URI followed by /7.
                channelCategory = channelLoader.getChannel(ContentUris.withAppendedId(CategoryContract.CONTENT_URI, categoryId));

                // Without a category there is nothing to title or compare against, so the activity
                // closes and the method stops before the query.
                if (channelCategory == null) {
                    requireActivity().finish();
                    return;
                }

                getPreferenceScreen().setTitle(getString(R.string.channels_to_category_title, channelCategory.name));

                // When the guide had no source selected, the category's own source is used so the
                // list only shows that source's channels.
                if (selectedSourceId == null) {
                    Long sourceId = channelCategory.sourceId;
                    if (sourceId != null) {
                        selectedSourceId = sourceId.intValue();
                    }
                }

                Context context = channelLoader.context;
                Uri uri = UriHelper.buildChannelsUri(selectedSourceId, selectedChannelCategoryId, null, true, selectedGenreCategoryId, selectedQueryString);
                ContentResolver contentResolver = channelLoader.contentResolver;
                Map<Long, Channel> channels = new LinkedHashMap<>();
                Cursor cursor = null;
                try {
                    // The projection order must match the column indexes 0 to 4 read in the loop
                    // below.
                    cursor = contentResolver.query(uri,
                            new String[]{"channel._id", "channel.channel_id", "channel.display_name",
                            "channel.source_id", "channel.categories"}, null, null, ChannelDao.buildSortOrder(context, null));
                    // A null cursor skips the loop and leaves the list empty.
                    while (cursor != null && cursor.moveToNext()) {
                        Long id = cursor.getLong(0);
                        Channel.Builder builder = new ChannelDao.ChannelRecordBuilder();
                        builder.id = cursor.getLong(0);
                        builder.channelId = cursor.getString(1);
                        builder.displayName = cursor.getString(2);
                        builder.sourceId = cursor.getLong(3);
                        // Categories come as one comma-separated string, for example "3,12"
                        // becomes ["3", "12"]; null is kept as null, so that channel's switch
                        // shows unchecked.
                        String categories = cursor.getString(4);
                        if (categories != null) {
                            builder.categories = categories.split(",");
                        } else {
                            builder.categories = null;
                        }
                        // Keyed by row id; a repeated id replaces the channel but keeps the
                        // position from its first insertion.
                        channels.put(id, builder.build());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                channelsById.putAll(channels);
                channelIds.addAll(channelsById.keySet());

                // Moves to the row of the channel the activity was opened for; the adapter's key
                // lookup turns "channel_<id>" into a list position.
                scrollToPreference(channelKey(channelId));
            }

            @Override
            public final RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
                // Rows come from channelIds instead of the screen's own preference list, so item
                // count, positions and ids all follow the query result.
                return new CategoryChannelsFragmentHolder(preferenceScreen) {

                    private final TvSettings settings = new TvSettings(requireActivity());

                    @Override
                    public Preference getItem(int position) {
                        CategoryChannelsFragment categoryFragment = CategoryChannelsFragment.this;
                        String key = channelKey(channelIds.get(position));
                        // A preference with the channel's key found in the screen is used as is;
                        // otherwise a switch is created for the row.
                        Preference preference = categoryFragment.findPreference(key);

                        if (preference == null) {
                            Channel channel = channelsById.get(channelIds.get(position));
                            // A position whose id has no channel yields null, and onBindViewHolder
                            // below then leaves that row unbound.
                            if (channel == null) {
                                return null;
                            }
                            Long sourceId = channel.sourceId;

                            preference = new SwitchPreference(categoryFragment.requireActivity(), null) {
                                @Override
                                public void onBindViewHolder(PreferenceViewHolder holder) {
                                    // The checked state is worked out again on every bind from the
                                    // channel's category list, not from stored preference values.
                                    String[] categories = channel.categories;
                                    mChecked = categories != null && Arrays.asList(categories).contains(channelCategory.categoryId);
                                    super.onBindViewHolder(holder);
                                }
                            };
                            preference.setKey(channelKey(channel.id));
                            // Channels whose content rating is blocked show a fixed label; others
                            // show the display name filtered by the per-source name filter and
                            // pattern settings.
                            String title = (TvRatingManager.getInstance().isRatingBlocked(categoryFragment.requireActivity(), channel.contentRating))
                                    ? categoryFragment.requireActivity().getString(R.string.epg_blocked_channel)
                                    : DeviceUtils.extractByPattern(channel.displayName, settings.getChannelDisplayNameFilter(sourceId.intValue()), settings.getChannelNamePattern(sourceId.intValue()), null);
                            preference.setTitle(title);
                            // Not persistent, so toggling writes no shared preference; the change
                            // listener is what acts on the switch.
                            preference.setPersistent(false);
                            preference.setSelectable(true);
                            preference.setEnabled(true);
                            preference.setLayoutResource(categoryFragment.getPreferenceScreen().getLayoutResource());
                            preference.setOrder(position);
                            // The listener gets this adapter, the channel and the row position, so
                            // it can reach the fragment and the right row.
                            preference.setOnPreferenceChangeListener(new ChannelCategoryChangeListener(this, channel, position));
                        }

                        return preference;
                    }

                    @Override
                    public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                        Preference preference = getItem(position);
                        if (preference != null) {
                            preference.onBindViewHolder(holder);
                        }
                    }

                    @Override
                    public int getPreferenceAdapterPosition(Preference preference) {
                        return getPreferenceAdapterPosition(preference.getKey());
                    }

                    @Override
                    public int getPreferenceAdapterPosition(String key) {
                        Long channelId = null;

                        try {
                            if (key != null && key.startsWith("channel_"))
                                channelId = Long.parseLong(key.substring("channel_".length()));
                        }
                        catch (NumberFormatException e) { }

                        return (channelId != null) ? CategoryChannelsFragment.this.channelIds.indexOf(channelId) : -1;
                    }

                    @Override
                    public int getItemCount() {
                        return channelIds.size();
                    }

                    @Override
                    public long getItemId(int position) {
                        long channelId = CategoryChannelsFragment.this.channelIds.get(position);
                        return channelId;
                    }
                };
            }

            /**
             * Builds the preference key shared by getItem, scrolling and the position lookup; a
             * null id gives "channel_null", which the lookup maps to -1.
             */
            public static String channelKey(Long channelId) {
                return "channel_" + channelId;
            }

            /**
             * The preference adapter of this screen; the row listeners reach the fragment through it.
             */
            public class CategoryChannelsFragmentHolder extends androidx.preference.PreferenceGroupAdapter {
                public final CategoryChannelsFragment fragment = CategoryChannelsFragment.this;

                public CategoryChannelsFragmentHolder(PreferenceScreen screen) {
                    super(screen);
                }
            }
        }
    }

    /*
     * Holds channel change events
     */
    public static final class ChannelUpdates {
        /**
         * Created on the first getInstance call and shared by every caller after that.
         */
        public static ChannelUpdates instance;
        /**
         * Observers of this LiveData are given the latest posted change event.
         */
        public final MutableLiveData<ChangeEvent> changes = new MutableLiveData<>();

        /**
         * The second null check inside the lock stops a thread that was waiting for the lock from
         * replacing an instance another thread has just created.
         */
        public static ChannelUpdates getInstance() {
            if (instance == null) {
                synchronized (ChannelUpdates.class) {
                    if (instance == null) {
                        instance = new ChannelUpdates();
                    }
                }
            }
            return instance;
        }

        public static final class ChangeEvent {
            /**
             * Only the id of the changed channel is carried; observers look up everything else
             * themselves.
             */
            public final long channelId;

            public ChangeEvent(long channelId) {
                this.channelId = channelId;
            }
        }
    }
}
