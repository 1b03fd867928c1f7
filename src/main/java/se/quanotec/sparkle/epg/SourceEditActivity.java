/*
 * Opens a settings page for one source, identified by the SOURCE_ID intent extra, and edits that
 * source's stored settings through TvSettings. The activity hands its extras to
 * SourceEditFragment. That fragment creates a SourceEditPreferences for the top-level screen and
 * another for each nested screen, each keyed by a root preference key. The top level fills
 * summaries and attaches change listeners. The nested color, catch-up offset and channel name
 * filter screens are filled in code with one choice per option. postSourceSelection publishes the
 * edited source id through the shared SourceSelectionHolder LiveData.
 */
package se.quanotec.sparkle.epg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import se.elvinix.tvlibrary.core.ui.editor.SummaryEditPreference;
import se.quanotec.sparkle.R;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.ui.BaseEditTextPreferenceFragment;

/**
 * A source edit page
 */
public class SourceEditActivity extends BaseActivity
{
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final int syncInternal = intent.getIntExtra("sync_internal", 0);
        // -1 is the sentinel for a missing extra. A real id of -1 is therefore also treated as
        // missing.
        final Integer sourceId = (intent.getIntExtra("SOURCE_ID", -1) != -1) ? Integer.valueOf(intent.getIntExtra("SOURCE_ID", -1)) : null;
        if (sourceId == null)
        {
            // Without a source id there is nothing to edit, so the activity closes before any
            // layout or fragment is created.
            finish();
            return;
        }

        setContentView(R.layout.source_edit);

        Fragment fragment = new SourceEditFragment();
        Bundle args = new Bundle();
        args.putInt("sync_internal", syncInternal);
        args.putInt("SOURCE_ID", sourceId);
        fragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace swaps in a fresh fragment on every onCreate, including recreation after a
        // configuration change.
        transaction.replace(R.id.source_edit, fragment, null);
        transaction.commit();
    }

    /**
     * A source edit page fragment
     */
    public static class SourceEditFragment extends BaseEditTextPreferenceFragment
    {
        /**
         * The initial screen is built with a null root, which makes SourceEditPreferences inflate
         * the whole top-level XML.
         */
        @Override
        public final void onPreferenceStartInitialScreen()
        {
            SourceEditPreferences fragment = new SourceEditPreferences();
            setupArguments(fragment, null);
            startPreferenceFragment(fragment);
        }

        /**
         * Copies the source id and sync flag from this fragment's own arguments into the child
         * fragment. Both are required because SourceEditPreferences reads them back with
         * requireArguments. A null root means the top level, and a key means a nested screen.
         */
        public final void setupArguments(final SourceEditPreferences fragment, final String root)
        {
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.source_edit);
            args.putString("root", root);
            args.putInt("sync_internal", requireArguments().getInt("sync_internal", 0));
            args.putInt("SOURCE_ID", requireArguments().getInt("SOURCE_ID"));
            fragment.setArguments(args);
        }

        @Override
        public final boolean onPreferenceStartScreen(final androidx.preference.PreferenceFragmentCompat caller, final PreferenceScreen pref)
        {
            SourceEditPreferences fragment = new SourceEditPreferences();
            // The caller becomes the target fragment, which links the nested screen to the page
            // that opened it.
            fragment.setTargetFragment(caller, 0);
            setupArguments(fragment, pref.getKey());
            startPreferenceFragment(fragment);
            return true;
        }

        /**
         * Builds either the top-level list or one nested choice screen from R.xml.source_edit,
         * depending on the root argument. It exposes sourceId and repository to the listener
         * classes, which read them directly.
         */
        public static class SourceEditPreferences extends LeanbackPreferenceFragmentCompat
        {
            public int sourceId;
            public TvSettings repository;

            @Override
            public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
            {
                final String root = requireArguments().getString("root", null);
                final int preferenceResource = requireArguments().getInt("preferenceResource");
                final int syncInternal = requireArguments().getInt("sync_internal", 0);
                // sourceId and repository are assigned before any branch, because the listeners
                // created below use them.
                this.sourceId = requireArguments().getInt("SOURCE_ID");
                this.repository = new TvSettings(requireActivity());

                if (root == null)
                {
                    addPreferencesFromResource(preferenceResource);
                    // Each lookup is null-checked, so a key absent from the XML simply skips that
                    // row.
                    SummaryEditPreference title = (SummaryEditPreference) findPreference("source_name");
                    if (title != null)
                    {
                        title.emptySummary = getString(R.string.setup_input_settings_title_description);
                        title.setSummary(this.repository.getSourceTitle(sourceId, null));
                        title.setOnPreferenceChangeListener(new NameChangeListener(SourceEditPreferences.this));
                    }
                    SummaryEditPreference userAgent = (SummaryEditPreference) findPreference("source_user_agent");
                    if (userAgent != null)
                    {
                        userAgent.emptySummary = getString(R.string.setup_input_useragent_description);
                        userAgent.setSummary(this.repository.getUserAgent(sourceId, null));
                        userAgent.setOnPreferenceChangeListener(new ValueChangeListener(SourceEditPreferences.this));
                    }
                    Preference color = findPreference("source_color");
                    if (color != null)
                    {
                        // The summary uses color 0 when none is stored.
                        color.setSummary(SettingsStore.colorName(requireActivity(), repository.getSourceColor(sourceId, 0)));
                        color.setOnPreferenceChangeListener(new IntValueChangeListener(SourceEditPreferences.this));

                        // The cast requires this preference to be a PreferenceScreen, and any
                        // other type throws ClassCastException. The same holds for the name filter
                        // and catch-up rows below.
                        PreferenceScreen screen = (PreferenceScreen)color;
                        screen.addPreference(new Preference(requireActivity()));
                    }
                    ListPreference channelNumber = (ListPreference) findPreference("source_channel_number");
                    if (channelNumber != null)
                    {
                        channelNumber.setValue(String.valueOf(repository.getChannelNumber(sourceId)));
                        channelNumber.setOnPreferenceChangeListener(new ChannelNumberListener(SourceEditPreferences.this));
                    }
                    Preference channelNameFilter = findPreference("source_channel_name_filter");
                    if (channelNameFilter != null)
                    {
                        int value = repository.getChannelDisplayNameFilter(sourceId);
                        int resource;
                        switch (value)
                        {
                            case 1:
                                resource = R.string.setup_input_settings_channel_name_filter_automatic;
                                break;
                            case 2:
                                resource = R.string.setup_input_settings_channel_name_filter_custom;
                                break;
                            default:
                                resource = R.string.setup_input_settings_channel_name_filter_default;
                                break;
                        }
                        channelNameFilter.setSummary(channelNameFilter.getContext().getString(resource));
                        channelNameFilter.setOnPreferenceChangeListener(new ChannelNameFilterListener(SourceEditPreferences.this));

                        PreferenceScreen screen = (PreferenceScreen)channelNameFilter;
                        screen.addPreference(new Preference(requireActivity()));
                    }
                    Preference catchupOffset = findPreference("source_catchup_offset");
                    if (catchupOffset != null)
                    {
                        LinkedHashMap<Long, CharSequence> offsets = buildCatchupOffsets();
                        Long offset = repository.getCatchupOffset(sourceId);
                        // A missing stored offset shows the label of the 0 entry. A stored value
                        // not on the half-hour grid yields a null summary.
                        catchupOffset.setSummary((offset != null) ? offsets.get(offset) : offsets.get(0L));
                        // The offset row is shown only while catch-up is enabled for the source.
                        catchupOffset.setVisible(repository.isCatchupEnabled(sourceId));
                        catchupOffset.setOnPreferenceChangeListener(new CatchupOffsetListener(SourceEditPreferences.this, catchupOffset, offsets));

                        PreferenceScreen screen = (PreferenceScreen)catchupOffset;
                        screen.addPreference(new Preference(requireActivity()));
                    }
                }
                else
                {
                    // With a root key, only the sub-tree under that key is inflated, so the
                    // findPreference calls below look inside that sub-tree.
                    setPreferencesFromResource(preferenceResource, root);
                    if ("source_color".equals(root))
                    {
                        PreferenceScreen screen = (PreferenceScreen)findPreference("source_color");
                        if (screen == null)
                        {
                            // If the requested screen is missing, the nested page is popped rather
                            // than shown empty.
                            getParentFragmentManager().popBackStack();
                            return;
                        }

                        // Colors 0 to 9 are listed in insertion order, with 0 meaning not set.
                        final LinkedIntStringMap colors = new LinkedIntStringMap();
                        colors.put(0, getString(R.string.settings_configure_color_not_set));
                        colors.put(1, SettingsStore.colorName(requireActivity(), 1));
                        colors.put(2, SettingsStore.colorName(requireActivity(), 2));
                        colors.put(3, SettingsStore.colorName(requireActivity(), 3));
                        colors.put(4, SettingsStore.colorName(requireActivity(), 4));
                        colors.put(5, SettingsStore.colorName(requireActivity(), 5));
                        colors.put(6, SettingsStore.colorName(requireActivity(), 6));
                        colors.put(7, SettingsStore.colorName(requireActivity(), 7));
                        colors.put(8, SettingsStore.colorName(requireActivity(), 8));
                        colors.put(9, SettingsStore.colorName(requireActivity(), 9));

                        final Integer storedColor = repository.getSourceColor(sourceId, 0);
                        for (Map.Entry<Integer, String> color: colors.entrySet())
                        {
                            SelectableEntryPreference key = new SelectableEntryPreference(requireActivity(), color, storedColor);
                            key.setTitle(color.getValue());
                            key.setPersistent(false);
                            key.setLayoutResource(R.layout.leanback_list_preference_item_single);
                            key.setOnPreferenceClickListener(new SourceSelectClickListener(SourceEditPreferences.this, screen, color));
                            key.setEnabled(true);
                            screen.addPreference(key);
                            // The Integer key and storedColor are compared by value. The page
                            // scrolls to the stored color, or to entry 0 when none is stored.
                            if (color.getKey().equals(storedColor))
                            {
                                scrollToPreference(key);
                            }
                        }
                    }
                    else if ("source_catchup_offset".equals(root))
                    {
                        PreferenceScreen screen = (PreferenceScreen)findPreference("source_catchup_offset");
                        if (screen == null)
                        {
                            getParentFragmentManager().popBackStack();
                            return;
                        }

                        // A null stored offset means the default, which matches the 0 entry in the
                        // check below.
                        final Long storedValue = repository.getCatchupOffset(sourceId);
                        final LinkedHashMap<Long, CharSequence> offsets = buildCatchupOffsets();
                        for (Map.Entry<Long, CharSequence> offset: offsets.entrySet())
                        {
                            LongChoicePreference key = new LongChoicePreference(requireActivity(), offset, storedValue);
                            // Keys embed the offset in milliseconds; for example, -20 hours gives
                            // item_-72000000.
                            key.setKey(String.format("item_%d", offset.getKey()));
                            key.setTitle(offset.getValue());
                            key.setPersistent(false);
                            key.setLayoutResource(R.layout.leanback_list_preference_item_single);
                            key.setOnPreferenceClickListener(new ScreenChoiceClickListener(SourceEditPreferences.this, screen, offset));
                            key.setEnabled(true);
                            screen.addPreference(key);
                            if (offset.getKey().equals((storedValue != null) ? storedValue : 0L))
                            {
                                scrollToPreference(key);
                            }
                        }
                    }
                    else if ("source_channel_name_filter".equals(root))
                    {
                        PreferenceScreen screen = (PreferenceScreen)findPreference("source_channel_name_filter");
                        if (screen == null)
                        {
                            getParentFragmentManager().popBackStack();
                            return;
                        }

                        // Each entry holds a mode number mapped to a title resource and an
                        // optional detail resource, where null means no summary.
                        final LinkedHashMap<Integer, Pair<Integer, Integer>> filters = new LinkedHashMap<>();
                        filters.put(0, new Pair<>(R.string.setup_input_settings_channel_name_filter_default, null));
                        filters.put(1, new Pair<>(R.string.setup_input_settings_channel_name_filter_automatic, R.string.setup_input_settings_channel_name_filter_automatic_details));
                        filters.put(2, new Pair<>(R.string.setup_input_settings_channel_name_filter_custom, null));

                        for (Map.Entry<Integer, Pair<Integer, Integer>> entry: filters.entrySet())
                        {
                            IntChoicePreference key = new IntChoicePreference(SourceEditPreferences.this, requireActivity(), entry);
                            key.setKey(String.format("item_%s", entry.getKey()));
                            key.setPersistent(false);
                            key.setTitle(entry.getValue().first);
                            if (entry.getValue().second != null)
                            {
                                key.setSummary(key.getContext().getString(entry.getValue().second));
                            }
                            key.setLayoutResource(R.layout.leanback_list_preference_item_single);
                            key.setOnPreferenceClickListener(new ItemChoiceClickListener(SourceEditPreferences.this, screen, entry, filters));
                            key.setEnabled(true);
                            screen.addPreference(key);
                            // The stored mode is read again for each entry, so the page scrolls to
                            // the row that matches it.
                            if (entry.getKey().equals(repository.getChannelDisplayNameFilter(sourceId)))
                            {
                                scrollToPreference(key);
                            }
                        }

                        // The free-text row gets key item_4, since filters.size() is 3. This keeps
                        // it from clashing with item_0 to item_2.
                        SummaryEditPreference key = new SummaryEditPreference(requireActivity());
                        key.setKey(String.format("item_%s", filters.size() + 1));
                        key.setTitle(getString(R.string.setup_input_settings_channel_name_filter_custom_title));
                        key.emptySummary = getString(R.string.setup_input_settings_channel_name_filter_custom_title_details);
                        key.setSummary(repository.getChannelDisplayNameCustomFilter(sourceId));
                         key.setPersistent(false);
                        // Custom filter text can be edited only while mode 2 (custom) is stored.
                        key.setEnabled(repository.getChannelDisplayNameFilter(sourceId) == 2);
                        key.setOnPreferenceChangeListener(new TextValueChangeListener(SourceEditPreferences.this, screen));
                        screen.addPreference(key);
                    }
                }
            }

            /**
             * Builds 81 ordered offsets from -20 to +20 hours in 30-minute steps: -72,000,000 ms
             * to 72,000,000 ms gives 80 steps plus both ends. The LinkedHashMap keeps them in
             * ascending order for display. Each key is in milliseconds, 0 gets the default label
             * and every other key is formatted as a UTC offset.
             */
            public final LinkedHashMap<Long, CharSequence> buildCatchupOffsets()
            {
                final LinkedHashMap<Long, CharSequence> offsets = new LinkedHashMap<>();
                for (long time = TimeUnit.HOURS.toMillis(-20L); time <= TimeUnit.HOURS.toMillis(20L); time += TimeUnit.MINUTES.toMillis(30))
                {
                    if (time == 0)
                    {
                        offsets.put(time, getString(R.string.setup_input_settings_catchup_offset_default));
                    }
                    else
                    {
                        offsets.put(time, DeviceUtils.formatUtcOffset(time));
                    }
                }
                return offsets;
            }

            /**
             * Posts the edited source to active observers, or clears the last event when none observe
             */
            public static void postSourceSelection(final SourceEditPreferences fragment)
            {
                SourceSelectionHolder holder = SourceSelectionHolder.getInstance();
                int sourceId = fragment.sourceId;
                androidx.lifecycle.MutableLiveData<SourceSelectionHolder.SourceSelectedEvent> events = holder.events;
                // setValue delivers synchronously and must run on the main thread. The event is
                // sent only while someone is observing.
                if (events.hasActiveObservers())
                {
                    events.setValue(new SourceSelectionHolder.SourceSelectedEvent(sourceId));
                    return;
                }
                if (events.getValue() != null)
                {
                    // With no observers, a leftover event is cleared. A later observer then
                    // receives null instead of a stale source id.
                    events.setValue(null);
                }
            }
        }
    }

    /**
     * Broadcast source selection
     */
    public final static class SourceSelectionHolder
    {
        public static SourceSelectionHolder instance;

        public final androidx.lifecycle.MutableLiveData<SourceSelectedEvent> events = new androidx.lifecycle.MutableLiveData<>();

        /**
         * The holder is created lazily, and the null check is repeated inside the lock. Callers
         * therefore share one events LiveData.
         */
        public static SourceSelectionHolder getInstance()
        {
            if (instance == null)
            {
                synchronized (SourceSelectionHolder.class)
                {
                    if (instance == null)
                    {
                        instance = new SourceSelectionHolder();
                    }
                }
            }
            return instance;
        }

        /**
         * Carries the id of the source that was edited.
         */
        public final static class SourceSelectedEvent
        {
            public final int sourceId;

            public SourceSelectedEvent(final int sourceId)
            {
                this.sourceId = sourceId;
            }
        }
    }
}
