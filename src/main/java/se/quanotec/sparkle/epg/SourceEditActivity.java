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
import preference.BasePreferenceFragment;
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
    /**
     * Needs a SOURCE_ID extra, or the activity closes before any layout is set. sync_internal
     * defaults to 0 and is handed on unchanged to every preference page.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final int syncInternal = intent.getIntExtra("sync_internal", 0);
        // -1 marks a missing extra, so a source whose id is -1 can never be opened here.
        final Integer sourceId = (intent.getIntExtra("SOURCE_ID", -1) != -1) ? Integer.valueOf(intent.getIntExtra("SOURCE_ID", -1)) : null;
        if (sourceId == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.source_edit);

        Fragment fragment = new SourceEditFragment();
        Bundle args = androidx.fragment.app.o_2.d(syncInternal, "sync_internal");
        // SOURCE_ID goes in beside sync_internal because setupArguments reads both back and copies
        // them onto every nested page.
        args.putInt("SOURCE_ID", sourceId);
        fragment.y1(args);
        FragmentManager fragmentManager = y();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
        transaction.e(R.id.source_edit, fragment, null);
        transaction.g(false);
    }

    /**
     * A source edit page fragment
     */
    public static class SourceEditFragment extends BaseEditTextPreferenceFragment
    {
        /**
         * The top-level page gets a null root, so F1 builds the main list rather than a
         * sub-screen.
         */
        @Override
        public final void C1()
        {
            SourceEditPreferences fragment = new SourceEditPreferences();
            setupArguments(fragment, null);
            D1(fragment);
        }

        /**
         * Every page gets the same resource, source id and sync_internal, and only root differs. A
         * null root selects the main list. Any other root must be one of the keys F1 checks, or
         * the page builds no choices.
         */
        public final void setupArguments(final SourceEditPreferences fragment, final String root)
        {
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.source_edit);
            args.putString("root", root);
            args.putInt("sync_internal", x.getInt("sync_internal", 0));
            args.putInt("SOURCE_ID", x.getInt("SOURCE_ID"));
            fragment.y1(args);
        }

        /**
         * The value handed on as root picks which sub-screen branch F1 builds for the new page.
         */
        @Override
        public final void m0(final androidx.preference.b_2 caller, final PreferenceScreen pref)
        {
            SourceEditPreferences fragment = new SourceEditPreferences();
            fragment.z1(caller);
            setupArguments(fragment, pref.D);
            D1(fragment);
        }

        /**
         * One page of source settings. The listeners created in F1 keep a reference to this page
         * and read sourceId and repository from it when a value changes.
         */
        public static class SourceEditPreferences extends BasePreferenceFragment
        {
            public int sourceId;
            public TvSettings repository;

            @Override
            public final void F1(final Bundle savedInstanceState, final String rootKey)
            {
                final String root = x.getString("root", null);
                final int preferenceResource = x.getInt("preferenceResource");
                final int syncInternal = x.getInt("sync_internal", 0);
                this.sourceId = x.getInt("SOURCE_ID");
                this.repository = new TvSettings(M0());

                // A null root shows the main list, with the stored values as summaries. Any other
                // root builds the choice list of a single sub-screen.
                if (root == null)
                {
                    C1(preferenceResource);
                    SummaryEditPreference title = (SummaryEditPreference) x("source_name");
                    if (title != null)
                    {
                        title.n0 = S0(R.string.setup_input_settings_title_description);
                        title.M(this.repository.getSourceTitle(sourceId, null));
                        title.w = new NameChangeListener(SourceEditPreferences.this);
                    }
                    SummaryEditPreference userAgent = (SummaryEditPreference) x("source_user_agent");
                    if (userAgent != null)
                    {
                        userAgent.n0 = S0(R.string.setup_input_useragent_description);
                        userAgent.M(this.repository.getUserAgent(sourceId, null));
                        userAgent.w = new ValueChangeListener(SourceEditPreferences.this);
                    }
                    Preference color = x("source_color");
                    if (color != null)
                    {
                        color.M(SettingsStore.colorName(M0(), repository.getSourceColor(sourceId, 0)));
                        color.w = new IntValueChangeListener(SourceEditPreferences.this);

                        PreferenceScreen screen = (PreferenceScreen)color;
                        // The child added here is a bare Preference. The real color choices are
                        // built only when this key is opened as a root.
                        screen.T(new Preference(M0()));
                    }
                    ListPreference channelNumber = (ListPreference) x("source_channel_number");
                    if (channelNumber != null)
                    {
                        // The stored number is passed as its decimal string, and
                        // ChannelNumberListener parses it back with Integer.valueOf.
                        channelNumber.V(String.valueOf(repository.getChannelNumber(sourceId)));
                        channelNumber.w = new ChannelNumberListener(SourceEditPreferences.this);
                    }
                    Preference channelNameFilter = x("source_channel_name_filter");
                    if (channelNameFilter != null)
                    {
                        int value = repository.getChannelDisplayNameFilter(sourceId);
                        int resource;
                        // 1 is automatic, 2 is custom, and any other value, including 0, shows as
                        // default. This must match ChannelNameFilterListener and the filters map
                        // below.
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
                        channelNameFilter.M(channelNameFilter.s.getString(resource));
                        channelNameFilter.w = new ChannelNameFilterListener(SourceEditPreferences.this);

                        PreferenceScreen screen = (PreferenceScreen)channelNameFilter;
                        screen.T(new Preference(M0()));
                    }
                    Preference catchupOffset = x("source_catchup_offset");
                    if (catchupOffset != null)
                    {
                        LinkedHashMap<Long, CharSequence> offsets = buildCatchupOffsets();
                        Long offset = repository.getCatchupOffset(sourceId);
                        // A null stored offset shows the label for 0L, the default. A stored
                        // offset that is not a 30-minute step in the built map finds no entry and
                        // gives a null summary.
                        catchupOffset.M((offset != null) ? offsets.get(offset) : offsets.get(0L));
                        catchupOffset.P(repository.isCatchupEnabled(sourceId));
                        catchupOffset.w = new CatchupOffsetListener(SourceEditPreferences.this, catchupOffset, offsets);

                        PreferenceScreen screen = (PreferenceScreen)catchupOffset;
                        screen.T(new Preference(M0()));
                    }
                }
                else
                {
                    J1(preferenceResource, root);
                    // Each branch returns early if its key is missing from the resource.
                    if ("source_color".equals(root))
                    {
                        PreferenceScreen screen = (PreferenceScreen)x("source_color");
                        if (screen == null)
                        {
                            Q0().R();
                            return;
                        }

                        // Key 0 means no color. Keys 1 to 9 are named by SettingsStore.colorName,
                        // the same call the top-level summary uses, so both pages show the same
                        // names.
                        final LinkedIntStringMap colors = new LinkedIntStringMap();
                        colors.put(0, S0(R.string.settings_configure_color_not_set));
                        colors.put(1, SettingsStore.colorName(M0(), 1));
                        colors.put(2, SettingsStore.colorName(M0(), 2));
                        colors.put(3, SettingsStore.colorName(M0(), 3));
                        colors.put(4, SettingsStore.colorName(M0(), 4));
                        colors.put(5, SettingsStore.colorName(M0(), 5));
                        colors.put(6, SettingsStore.colorName(M0(), 6));
                        colors.put(7, SettingsStore.colorName(M0(), 7));
                        colors.put(8, SettingsStore.colorName(M0(), 8));
                        colors.put(9, SettingsStore.colorName(M0(), 9));

                        // With no stored color the default 0 matches the not-set entry. The
                        // comparison below uses Integer.equals, so it compares values, not boxes.
                        final Integer storedColor = repository.getSourceColor(sourceId, 0);
                        for (Map.Entry<Integer, String> color: colors.entrySet())
                        {
                            SelectableEntryPreference key = new SelectableEntryPreference(M0(), color, storedColor);
                            key.O(color.getValue());
                            key.K = false;
                            key.X = R.layout.leanback_list_preference_item_single;
                            key.x = new SourceSelectClickListener(SourceEditPreferences.this, screen, color);
                            key.E(true);
                            screen.T(key);
                            if (color.getKey().equals(storedColor))
                            {
                                selectPreference(key, null);
                            }
                        }
                    }
                    else if ("source_catchup_offset".equals(root))
                    {
                        PreferenceScreen screen = (PreferenceScreen)x("source_catchup_offset");
                        if (screen == null)
                        {
                            Q0().R();
                            return;
                        }

                        // A null stored offset means default, which is why the match below falls
                        // back to 0L.
                        final Long storedValue = repository.getCatchupOffset(sourceId);
                        final LinkedHashMap<Long, CharSequence> offsets = buildCatchupOffsets();
                        for (Map.Entry<Long, CharSequence> offset: offsets.entrySet())
                        {
                            LongChoicePreference key = new LongChoicePreference(M0(), offset, storedValue);
                            // Keys are the offset in milliseconds, e.g. item_-1800000 for -30
                            // minutes. They are unique because the map keys are.
                            key.I(String.format("item_%d", offset.getKey()));
                            key.O(offset.getValue());
                            key.K = false;
                            key.X = R.layout.leanback_list_preference_item_single;
                            key.x = new ScreenChoiceClickListener(SourceEditPreferences.this, screen, offset);
                            key.E(true);
                            screen.T(key);
                            if (offset.getKey().equals((storedValue != null) ? storedValue : 0L))
                            {
                                selectPreference(key, null);
                            }
                        }
                    }
                    else if ("source_channel_name_filter".equals(root))
                    {
                        PreferenceScreen screen = (PreferenceScreen)x("source_channel_name_filter");
                        if (screen == null)
                        {
                            Q0().R();
                            return;
                        }

                        // Each pair holds a title resource and an optional detail resource. A null
                        // second means the choice gets no summary.
                        final LinkedHashMap<Integer, Pair<Integer, Integer>> filters = new LinkedHashMap<>();
                        filters.put(0, new Pair<>(R.string.setup_input_settings_channel_name_filter_default, null));
                        filters.put(1, new Pair<>(R.string.setup_input_settings_channel_name_filter_automatic, R.string.setup_input_settings_channel_name_filter_automatic_details));
                        filters.put(2, new Pair<>(R.string.setup_input_settings_channel_name_filter_custom, null));

                        for (Map.Entry<Integer, Pair<Integer, Integer>> entry: filters.entrySet())
                        {
                            IntChoicePreference key = new IntChoicePreference(SourceEditPreferences.this, M0(), entry);
                            key.I(String.format("item_%s", entry.getKey()));
                            key.K = false;
                            key.N(entry.getValue().first);
                            if (entry.getValue().second != null)
                            {
                                key.M(key.s.getString(entry.getValue().second));
                            }
                            key.X = R.layout.leanback_list_preference_item_single;
                            key.x = new ItemChoiceClickListener(SourceEditPreferences.this, screen, entry, filters);
                            key.E(true);
                            screen.T(key);
                            // The stored filter is read again for every entry, so exactly the
                            // stored mode is marked, or none if the stored value is not 0, 1 or 2.
                            if (entry.getKey().equals(repository.getChannelDisplayNameFilter(sourceId)))
                            {
                                selectPreference(key, null);
                            }
                        }

                        SummaryEditPreference key = new SummaryEditPreference(M0());
                        // With three filters this gives item_4, which cannot clash with the choice
                        // keys item_0 to item_2.
                        key.I(String.format("item_%s", filters.size() + 1));
                        key.O(S0(R.string.setup_input_settings_channel_name_filter_custom_title));
                        key.n0 = S0(R.string.setup_input_settings_channel_name_filter_custom_title_details);
                        key.M(repository.getChannelDisplayNameCustomFilter(sourceId));
                        key.L();
                        key.K = false;
                        // The argument is true only while mode 2, custom, is the stored filter.
                        key.E(repository.getChannelDisplayNameFilter(sourceId) == 2);
                        key.w = new TextValueChangeListener(SourceEditPreferences.this, screen);
                        screen.T(key);
                    }
                }
            }

            /**
             * Builds the offsets -20 h to +20 h in 30-minute steps, keyed in milliseconds:
             * -72,000,000 to 72,000,000 in steps of 1,800,000, which is 81 entries in ascending
             * order. Key 0 gets the default label instead of a formatted offset.
             */
            public final LinkedHashMap<Long, CharSequence> buildCatchupOffsets()
            {
                final LinkedHashMap<Long, CharSequence> offsets = new LinkedHashMap<>();
                for (long time = TimeUnit.HOURS.toMillis(-20L); time <= TimeUnit.HOURS.toMillis(20L); time += TimeUnit.MINUTES.toMillis(30))
                {
                    if (time == 0)
                    {
                        offsets.put(time, S0(R.string.setup_input_settings_catchup_offset_default));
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
                LiveData<SourceSelectionHolder.SourceSelectedEvent> events = holder.events;
                if (events.e())
                {
                    events.j(new SourceSelectionHolder.SourceSelectedEvent(sourceId));
                    return;
                }
                if (events.d() != null)
                {
                    events.j(null);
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

        public final androidx.lifecycle.q_2<SourceSelectedEvent> events = new androidx.lifecycle.q_2<>();

        /**
         * The second null check inside the lock stops two callers that both saw null from each
         * creating a holder.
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
