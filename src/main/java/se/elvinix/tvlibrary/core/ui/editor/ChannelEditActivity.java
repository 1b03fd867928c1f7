/*
 * Hosts a Leanback preference editor for one TV channel, chosen by the sync_channel_id intent
 * extra. The activity passes that id and the sync_internal flag to RootSettingsFragment, which
 * copies them into each ChannelEditFragment it opens. The top-level fragment (null root) loads the
 * channel and wires up every preference. The nested EPG-shift and content-rating screens build
 * their option lists at runtime. Edited values sit in the fragment's fields until saveChanges
 * compares them with the loaded channel, writes an override into the channel's source and
 * broadcasts a sync request to TaskReceiver; when the WorkManager work tagged for that request
 * completes, ChannelEditRefreshTask reloads the preferences and re-enables them.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.content.ContentUris;
import android.content.Intent;
import android.media.tv.TvContentRating;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.db.ChannelContract;
import app.epg2.EpgSource;
import app.epg2.ScheduleBackend;
import androidx.work.WorkManager;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import app.catalog.provider.Channel;
import app.catalog.provider.TvRepository;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;
import tasks.TaskCompletionObserver;
import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;
import app.ui.BackStackTag;
import app.ui.BaseEditTextPreferenceFragment;
import app.settings2.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.PathSelectorActivity;
import se.quanotec.sparkle.R;

public class ChannelEditActivity extends BaseActivity {
    /**
     * Fallback for the sync_internal extra when the launching intent omits it; the fragments use
     * the same fallback when reading their own arguments.
     */
    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get parameters
        int syncInternal = getIntent().getIntExtra("sync_internal", DEFAULT_FLAG);
        // 0 is both the default when the extra is absent and the value treated as "no channel".
        long channelId = getIntent().getLongExtra("sync_channel_id", 0);
        if (channelId == 0) {
            finish();
        }
        setContentView(R.layout.channel_edit);
        // Start the PreferenceFragment
        androidx.fragment.app.Fragment preferenceFragment = new RootSettingsFragment();
        // Both extras go into the fragment's arguments so RootSettingsFragment can pass them on to
        // every ChannelEditFragment it creates.
        Bundle args = new Bundle();
        args.putInt("sync_internal", syncInternal);
        args.putLong("sync_channel_id", channelId);
        preferenceFragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.channel_edit, preferenceFragment, null);
        ft.commit();
    }

    /**
     * Opens ChannelEditFragment instances: the initial one with a null root for the top-level
     * list, and one for each nested PreferenceScreen with that screen's key as root.
     */
    public static class RootSettingsFragment extends BaseEditTextPreferenceFragment {
        @Override
        public final void onPreferenceStartInitialScreen() {
            ChannelEditFragment preferenceFragment = new ChannelEditFragment();
            setupPreferenceFragment(preferenceFragment, null);
            startPreferenceFragment(preferenceFragment);
        }

        /**
         * Builds the arguments every ChannelEditFragment reads in onCreatePreferences: the
         * channel_edit XML, the optional root key, and the sync flag and channel id copied from
         * this fragment's own arguments. Those arguments must therefore be set before any screen
         * is opened.
         */
        public final void setupPreferenceFragment(ChannelEditFragment preferenceFragment, String root) {
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.channel_edit);
            args.putString("root", root);
            args.putInt("sync_internal", requireArguments().getInt("sync_internal", DEFAULT_FLAG));
            args.putLong("sync_channel_id", requireArguments().getLong("sync_channel_id"));
            preferenceFragment.setArguments(args);
        }

        @Override
        public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat manager, PreferenceScreen screen) {
            ChannelEditFragment preferenceFragment = new ChannelEditFragment();
            preferenceFragment.setTargetFragment(manager, 0);
            setupPreferenceFragment(preferenceFragment, screen.getKey());
            startPreferenceFragment(preferenceFragment);
            return true;
        }

        /**
         * Edits one channel. The fields title through timeshiftDisabled hold the values shown in
         * the UI; setupPreferences seeds them from channelEdit, the change listeners update them,
         * and saveChanges writes only the ones that differ from channelEdit.
         */
        public static class ChannelEditFragment extends LeanbackPreferenceFragmentCompat {
            public int syncInternal;
            public long channelId;
            /**
             * Channel as last read from the repository; it stays null until loadChannelEdit
             * succeeds and is the baseline that saveChanges compares against.
             */
            public Channel channelEdit;
            public String epgId;
            public Long epgShiftTime;
            public String logotypeUrl;
            public Integer logotypeInvert;
            public String contentRating;
            public Boolean timeshiftDisabled;

            public String title;
            public String number;
            /**
             * Source record built from the channel's sourceId. It is kept across setupPreferences
             * calls, so it is created once per fragment instance, and its type decides whether the
             * EPG preferences are shown.
             */
            public EpgSource channel;

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                String root = requireArguments().getString("root", null);
                int resource = requireArguments().getInt("preferenceResource", 0);
                this.syncInternal = requireArguments().getInt("sync_internal", DEFAULT_FLAG);
                this.channelId = requireArguments().getLong("sync_channel_id");

                // A null root means the top-level list, which gets full setup; otherwise only the
                // nested screen named by root is inflated and its items are generated below.
                if (root == null) {
                    addPreferencesFromResource(resource);
                    setupPreferences();
                } else {
                    setPreferencesFromResource(resource, root);

                    // Setup preferences dynamically depending on root
                    if ("channel_epg_shift_time".equals(root)) {
                        // Each nested screen runs in its own fragment instance, so the channel
                        // must be loaded again here to know its current value.
                        if (!loadChannelEdit()) {
                            // Close this preference fragment since the channel is unavailable
                            getParentFragmentManager().popBackStack();
                        } else {
                            LinkedHashMap<Long, CharSequence> epgShiftOptions = buildEpgShiftOptions();

                            PreferenceScreen preferenceScreen = findPreference("channel_epg_shift_time");
                            Preference defaultPreference = findPreference("channel_epg_shift_time_default");
                            // The channel_epg_shift_time_default entry from the XML is removed
                            // once the 81 generated items are added; if that entry is absent, no
                            // items are generated.
                            if (defaultPreference != null) {
                                // Add EPG items
                                for (Map.Entry<Long, CharSequence> entry : epgShiftOptions.entrySet()) {
                                    Preference preference = new EpgEntryPreference(this, requireActivity(), entry);
                                    // Keys carry the offset in milliseconds, e.g. item_-1800000
                                    // for minus 30 minutes.
                                    preference.setKey(String.format("item_%d", entry.getKey()));
                                    preference.setTitle(entry.getValue());
                                    preference.setSelectable(true);
                                    preference.setEnabled(true);
                                    preference.setLayoutResource(R.layout.leanback_list_preference_item_single);
                                    preference.setOnPreferenceClickListener(new EpgShiftClickListener(this, entry));
                                    preferenceScreen.addPreference(preference);
                                    // Check if this is current value
                                    boolean selectedValue = entry.getKey().equals(channelEdit.epgShiftTime != null ? channelEdit.epgShiftTime : 0L);
                                    if (selectedValue) {
                                        // Update preference list selected state
                                        scrollToPreference(preference);
                                    }
                                }
                                preferenceScreen.removePreference(defaultPreference);
                                // Refresh preferences
                                androidx.preference.PreferenceGroupAdapter fragment = (androidx.preference.PreferenceGroupAdapter) getListView().getAdapter();
                                if (fragment != null) {
                                    fragment.onPreferenceHierarchyChange(preferenceScreen);
                                }
                            }
                        }
                    } else if ("channel_content_rating".equals(root)) {
                        if (!loadChannelEdit()) {
                            // Close this preference fragment since the channel is unavailable
                            getParentFragmentManager().popBackStack();
                        } else {
                            PreferenceScreen preferenceScreen = findPreference("channel_content_rating");
                            // The country's rating systems are fetched, then a nameless system
                            // with the three fixed choices (none, allowed, blocked) is inserted at
                            // index 0 so those choices come first.
                            ArrayList<RatingSystem> ratingSystems = TvRatingManager.getInstance().getRatingSystemsForCountry();
                            // Add default options
                            final ArrayList<String> ratingGroups = new ArrayList<>();
                            final ArrayList<Rating> ratings = new ArrayList<>();
                            ratings.add(new Rating(null,
                                    "rating_none",
                                    getString(R.string.channel_edit_content_rating_none)
                            ));
                            ratings.add(new Rating(null,
                                    "rating_allowed",
                                    getString(R.string.channel_edit_content_rating_allowed)
                            ));
                            ratings.add(new Rating(null,
                                    "rating_blocked",
                                    getString(R.string.channel_edit_content_rating_blocked)
                            ));
                            // ratingGroups is never filled, so the group list passed is always
                            // null, while the ratings list always has three entries.
                            ratingSystems.add(0, new RatingSystem(null,
                                    ratingGroups.size() > 0 ? ratingGroups : null,
                                    ratings.size() > 0 ? ratings : null));
                            // Setup categories
                            for (RatingSystem ratingSystem : ratingSystems) {
                                // Setup category
                                PreferenceGroup groupPreference = preferenceScreen;
                                // A named system gets its own category; the nameless default
                                // system puts its items straight onto the screen.
                                if (ratingSystem.name != null) {
                                    // Set new preference group
                                    groupPreference = new PreferenceCategory(requireActivity(), null);
                                    groupPreference.setTitle(ratingSystem.name);
                                    // Add new preference category section
                                    preferenceScreen.addPreference(groupPreference);
                                }
                                // Setup items
                                for (Rating rating : ratingSystem.ratings) {
                                    // Create and setup new preference
                                    Preference preference = new Preference(requireActivity());
                                    preference.setTitle(rating.label);
                                    preference.setPersistent(false);
                                    preference.setLayoutResource(R.layout.leanback_preference);
                                    preference.setOnPreferenceClickListener(new EpgSummaryClickListener(this, preferenceScreen, ratingSystem, rating));
                                    // Add preference
                                    groupPreference.addPreference(preference);
                                    // Check if this is current value
                                    boolean selectedValue = java.util.Objects.equals(TvRatingManager.getInstance().getRatingName(ratingSystem, rating), channelEdit.contentRating);
                                    if (selectedValue) {
                                        // Update preference list selected state
                                        scrollToPreference(preference);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Maps a stored rating string to display text. null and rating_none give the none
             * label; rating_allowed and rating_blocked give their own labels. Any other string is
             * parsed as a flattened TvContentRating and shown by its main rating, and one that
             * fails to parse yields null, leaving the summary empty.
             */
            public final String getContentRatingLabel(String rating) {
                if (rating == null || "rating_none".equals(rating)) {
                    return getString(R.string.channel_edit_content_rating_none);
                } else if ("rating_allowed".equals(rating)) {
                    return getString(R.string.channel_edit_content_rating_allowed);
                } else if ("rating_blocked".equals(rating)) {
                    return getString(R.string.channel_edit_content_rating_blocked);
                } else {
                    try {
                        TvContentRating ratingObj = TvContentRating.unflattenFromString(rating);
                        return ratingObj.getMainRating();
                    } catch (IllegalArgumentException ignore) {
                    }
                }
                return null;
            }

            /**
             * Offsets run from -20 h to +20 h in 30-minute steps, in milliseconds: -72,000,000,
             * -70,200,000, … 72,000,000, for 81 entries in ascending order, which the
             * LinkedHashMap keeps. The 0 entry gets the default label; the others are formatted as
             * UTC offsets.
             */
            public final LinkedHashMap<Long, CharSequence> buildEpgShiftOptions() {
                // Create options
                LinkedHashMap<Long, CharSequence> epgShifts = new LinkedHashMap<>();
                for (long i=TimeUnit.HOURS.toMillis(-20); i<=TimeUnit.HOURS.toMillis(20); i+=TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES)) {
                    if (i == 0) {
                        epgShifts.put(i, getString(R.string.channel_edit_epg_shift_time_default));
                    } else {
                        epgShifts.put(i, DeviceUtils.formatUtcOffset(i));
                    }
                }
                return epgShifts;
            }

            /**
             * Looks the channel up by CONTENT_URI with channelId appended and stores the result in
             * channelEdit; returns false when no channel is found.
             */
            public final boolean loadChannelEdit() {
                TvRepository repository = new TvRepository(requireActivity());
                channelEdit = repository.getChannelInfo(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
                return channelEdit != null;
            }

            /**
             * Wires the top-level list: each preference's summary or state and its backing field
             * are seeded from channelEdit, then a change listener is attached.
             * ChannelEditRefreshTask also runs this after a sync to show the stored values again.
             */
            public final void setupPreferences() {
                // The nested screens only pop themselves when the channel is missing; the
                // top-level list closes the whole activity.
                if (!loadChannelEdit()) {
                    // Close activity since the channel is unavailable
                    requireActivity().finish();
                    return;
                }

                // Get the source of the channel
                if (channel == null) {
                    // The source is rebuilt from the channel's sourceId. A null result means no
                    // source is available, and the activity is closed below.
                    TvSettings tvSettings = new TvSettings(requireActivity());
                    channel = ChannelKind.createRecord(requireActivity(), tvSettings, null, channelEdit.sourceId.intValue());
                }

                if (channel == null) {
                    requireActivity().finish();
                    return;
                }

                // Setup title
                Preference titlePreference = findPreference("channel_title");
                if (titlePreference instanceof EditTextPreference) {
                    title = channelEdit.displayName;
                    titlePreference.setSummary(title);
                    titlePreference.setOnPreferenceChangeListener(new TextPreferenceChangeListener(this, (EditTextPreference) titlePreference));
                }

                // Setup number
                Preference numberPreference = findPreference("channel_number");
                if (numberPreference != null) {
                    number = channelEdit.displayNumber;
                    numberPreference.setSummary(number);
                    numberPreference.setOnPreferenceChangeListener(new SummaryPreferenceChangeListener(this, numberPreference));
                }

                // Setup EPG settings as long as this is a schedule/backend
                Preference epgIdPreference = findPreference("channel_epgid");
                if (epgIdPreference != null) {
                    // The EPG ID and EPG shift only apply when the source is a ScheduleBackend;
                    // for other sources both preferences are hidden and their fields are not
                    // seeded.
                    if (channel instanceof ScheduleBackend) {
                        epgId = channelEdit.epgId;
                        epgIdPreference.setVisible(true);
                        epgIdPreference.setSummary(epgId);
                        epgIdPreference.setOnPreferenceClickListener(new OpenEpgSearchClickListener(this));
                    } else {
                        epgIdPreference.setVisible(false);
                    }
                }

                Preference epgShiftPreference = findPreference("channel_epg_shift_time");
                if (epgShiftPreference != null) {
                    if (channel instanceof ScheduleBackend) {
                        LinkedHashMap<Long, CharSequence> epgShiftOptions = buildEpgShiftOptions();
                        epgShiftTime = channelEdit.epgShiftTime;
                        epgShiftPreference.setVisible(true);
                        // A null shift shows the label of the 0 ms entry. A stored value that is
                        // not on the 30-minute grid has no map entry, so the summary becomes null.
                        epgShiftPreference.setSummary(epgShiftTime != null ? epgShiftOptions.get(epgShiftTime) : epgShiftOptions.get(0L));
                        epgShiftPreference.setOnPreferenceChangeListener(new MapPreferenceChangeListener(this, epgShiftPreference, epgShiftOptions));
                    } else {
                        epgShiftPreference.setVisible(false);
                    }
                }

                // Setup logotype
                Preference logotypePreference = findPreference("channel_logotype");
                if (logotypePreference != null) {
                    logotypeUrl = channelEdit.logotype;
                    logotypePreference.setSummary(logotypeUrl);
                    logotypePreference.setOnPreferenceChangeListener(new TitlePreferenceChangeListener(this, logotypePreference));
                    ((SummaryEditPreference) logotypePreference).logotypeEditor = new EditorHolder(this);
                }

                SwitchPreference invertPreference = findPreference("channel_logotype_invert");
                if (invertPreference != null) {
                    logotypeInvert = channelEdit.logotypeStyle;
                    // Style 1 means inverted; null or any other value shows the switch unchecked.
                    invertPreference.setChecked(logotypeInvert != null && logotypeInvert == 1);
                    invertPreference.setVisible(true);
                    invertPreference.setOnPreferenceChangeListener(new IntegerFlagChangeListener(this));
                }

                // Setup content rating
                Preference ratingPreference = findPreference("channel_content_rating");
                if (ratingPreference != null) {
                    contentRating = channelEdit.contentRating;
                    ratingPreference.setVisible(true);
                    ratingPreference.setSummary(getContentRatingLabel(contentRating));
                    ratingPreference.setOnPreferenceChangeListener(new MappedPreferenceChangeListener(this, ratingPreference));
                    // Add a placeholder child preference
                    PreferenceScreen ratingScreen = (PreferenceScreen) ratingPreference;
                    ratingScreen.addPreference(new Preference(requireActivity()));
                }

                // Setup "start-up channel" switch
                Preference startupPreference = findPreference("channel_startup");
                if (startupPreference instanceof SwitchPreference) {
                    TvSettings settings = new TvSettings(requireActivity());
                    ((SwitchPreference) startupPreference).setChecked(Objects.equals(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId), settings.getStartupChannelUri()));
                    startupPreference.setVisible(true);
                    startupPreference.setOnPreferenceChangeListener(new ChannelEditPreferenceListener(this, settings));
                }

                Preference timeshiftPreference = findPreference("channel_timeshift_disable");
                if (timeshiftPreference instanceof SwitchPreference) {
                    // Boolean.TRUE.equals maps a null stored value to false.
                    timeshiftDisabled = Boolean.TRUE.equals(channelEdit.timeshiftProhibited);
                    ((SwitchPreference) timeshiftPreference).setChecked(timeshiftDisabled);
                    timeshiftPreference.setOnPreferenceChangeListener(new BooleanPreferenceChangeListener(this));
                }

                // Setup restore
                Preference restorePreference = findPreference("channel_restore");
                if (restorePreference != null) {
                    TvSettings settings = new TvSettings(requireActivity());
                    restorePreference.setOnPreferenceClickListener(new EpgMappingResetClickListener(this, settings));
                }
            }

            /**
             * Compares the edited fields with channelEdit and, if any differ, merges the changes
             * into the source's per-channel override and starts a sync. Fields the user left alone
             * keep the existing override's values, because the builder starts from that override
             * when there is one.
             */
            public final void saveChanges() {
                // Verify channel and source before doing anything
                Channel edit = this.channelEdit;
                if (edit != null && channel != null) {
                    try {
                        // Nothing to save when no value differs from the channel
                        if (Objects.equals(title, edit.displayName) && Objects.equals(number, edit.displayNumber)
                                && Objects.equals(epgId, edit.epgId) && Objects.equals(logotypeUrl, edit.logotype)
                                && Objects.equals(logotypeInvert, edit.logotypeStyle)
                                && Objects.equals(contentRating, edit.contentRating)
                                && Objects.equals(timeshiftDisabled, edit.timeshiftProhibited)
                                && Objects.equals(epgShiftTime, edit.epgShiftTime)) {
                            return;
                        }
                        // fullSync selects the full-sync broadcast action. It is set by an EPG ID
                        // change, an EPG shift change, or a title change when the override has no
                        // EPG ID.
                        boolean fullSync = false;
                        // setBusy(false) shows the spinner and disables the preferences until the
                        // sync completes (ChannelEditRefreshTask) or the catch block re-enables
                        // them.
                        setBusy(false);
                        // Overrides are keyed by the channel's source-side channelId, while the
                        // sync below is started with the local row id.
                        app.iptv.model.Channel override = channel.getChannelDetails().getChannel(edit.channelId);
                        app.iptv.model.Channel.Builder builder;
                        if (override != null) {
                            builder = app.iptv.model.Channel.toBuilder(override);
                        } else {
                            builder = new app.iptv.model.Channel.Builder();
                        }
                        // Check title
                        if (!Objects.equals(title, edit.displayName)) {
                            builder.name = title;
                            // Full sync when there is no overridden EPG ID
                            if (override == null || override.getEpgId() == null) {
                                fullSync = true;
                            }
                        }
                        // Check number
                        if (!Objects.equals(number, edit.displayNumber)) {
                            builder.number = number;
                        }
                        // Check EPG ID
                        if (!Objects.equals(epgId, edit.epgId)) {
                            builder.epgId = epgId;
                            fullSync = true;
                        }
                        // Check logotype
                        if (!Objects.equals(logotypeUrl, edit.logotype)) {
                            builder.logotype = logotypeUrl;
                        }
                        // Check logotype invert
                        if (!Objects.equals(logotypeInvert, edit.logotypeStyle)) {
                            builder.logotypeStyle = logotypeInvert;
                        }
                        // Check content rating
                        if (!Objects.equals(contentRating, edit.contentRating)) {
                            builder.contentRating = contentRating;
                        }
                        // Check disable timeshift
                        if (!Objects.equals(timeshiftDisabled, edit.timeshiftProhibited)) {
                            builder.timeshiftProhibited = timeshiftDisabled;
                        }
                        // Check EPG shift
                        if (!Objects.equals(epgShiftTime, edit.epgShiftTime)) {
                            builder.epgShiftTime = epgShiftTime;
                            fullSync = true;
                        }
                        // The new override replaces any earlier entry for this channel, and the
                        // details are saved before the sync is requested.
                        channel.getChannelDetails().getChannels().put(edit.channelId, builder.build());
                        channel.saveChannelDetails();
                        // Start the sync job
                        startChannelSync(null, null, edit.id, fullSync);
                    } catch (Exception e) {
                        DeviceUtils.showToast(requireActivity(), getString(R.string.channel_edit_error), null);
                        Log.e("se.elvinix.tvlibrary.core.ui.editor.ChannelEditActivity",
                                "Error while editing channel", e);
                        // setBusy(true) removes the spinner and re-enables the preferences so the
                        // user can try again.
                        setBusy(true);
                    }
                }
            }

            /**
             * Broadcasts a sync request to TaskReceiver and watches WorkManager for work with a
             * fresh random UUID tag; the same tag is sent in the intent so the observed work can
             * be matched to this request. A sourceId plus sourceChannelId pair takes priority over
             * channelId; if neither is given, no channel is named.
             */
            public final void startChannelSync(Integer sourceId, String sourceChannelId, Long channelId, boolean fullSync) {
                FragmentActivity activity = requireActivity();

                // Notify sync receiver so that the UI can be updated
                String tag = UUID.randomUUID().toString();
                Intent intent = new Intent(activity, TaskReceiver.class);
                intent.putExtra("sync_internal", syncInternal);
                intent.putExtra("sync_tag", tag);
                if (sourceId != null && sourceChannelId != null) {
                    intent.putExtra("sync_source_id", sourceId);
                    intent.putExtra("sync_source_channel_id", sourceChannelId);
                } else if (channelId != null) {
                    intent.putExtra("sync_channel_id", channelId);
                }
                // The fullSync flag only changes the broadcast action; the extras are identical in
                // both cases.
                intent.setAction(fullSync ? "se.elvinix.intent.TASK_START_CHANNEL_FULL_SYNC" : "se.elvinix.intent.TASK_START_CHANNEL_SYNC");
                activity.sendBroadcast(intent);
                // The activity is the lifecycle owner, so observation stops when it is destroyed;
                // when the work completes, the refresh task reloads the preferences and re-enables
                // them.
                WorkManager.getInstance(activity).getWorkInfosByTagLiveData(tag)
                        .observe(activity, new TaskCompletionObserver(activity, new ChannelEditRefreshTask(this, activity)));
            }

            /**
             * With busy true, the spinner fragment is removed and every listed preference is
             * enabled; with busy false, the spinner is added and they are all disabled. Each
             * preference's enabled state equals the argument, and the list mirrors the keys set up
             * in setupPreferences.
             */
            public final void setBusy(boolean busy) {
                // Update spinner
                if (busy) {
                    // Hide spinner fragment
                    Fragment spinnerFragment = getParentFragmentManager().findFragmentByTag("spinner_tag");
                    if (spinnerFragment != null) {
                        FragmentManager fm = getParentFragmentManager();
                        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(spinnerFragment);
                        ft.commit();
                    }
                } else {
                    // Show spinner fragment
                    BackStackTag spinnerFragment = new BackStackTag(false);
                    // Added under spinner_tag so the true branch can find and remove it.
                    getParentFragmentManager().beginTransaction().add(
                            R.id.settings_preference_fragment_container, spinnerFragment, "spinner_tag"
                    ).commit();
                }
                // Update "regular" preferences
                Preference titlePreference = findPreference("channel_title");
                if (titlePreference != null) {
                    titlePreference.setEnabled(busy);
                }
                Preference numberPreference = findPreference("channel_number");
                if (numberPreference != null) {
                    numberPreference.setEnabled(busy);
                }
                Preference epgIdPreference = findPreference("channel_epgid");
                if (epgIdPreference != null) {
                    epgIdPreference.setEnabled(busy);
                }
                Preference epgShiftPreference = findPreference("channel_epg_shift_time");
                if (epgShiftPreference != null) {
                    epgShiftPreference.setEnabled(busy);
                }
                Preference logotypePreference = findPreference("channel_logotype");
                if (logotypePreference != null) {
                    logotypePreference.setEnabled(busy);
                }
                Preference logotypeInvertPreference = findPreference("channel_logotype_invert");
                if (logotypeInvertPreference != null) {
                    logotypeInvertPreference.setEnabled(busy);
                }
                Preference ratingPreference = findPreference("channel_content_rating");
                if (ratingPreference != null) {
                    ratingPreference.setEnabled(busy);
                }
                Preference startupPreference = findPreference("channel_startup");
                if (startupPreference != null) {
                    startupPreference.setEnabled(busy);
                }
                Preference timeshiftPreference = findPreference("channel_timeshift_disable");
                if (timeshiftPreference != null) {
                    timeshiftPreference.setEnabled(busy);
                }
                Preference restorePreference = findPreference("channel_restore");
                if (restorePreference != null) {
                    restorePreference.setEnabled(busy);
                }
            }

            @Override
            public final void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Verify request code
                switch (requestCode) {
                    // Request 0 returns an EPG search result. extra_epg_id replaces the current ID
                    // only when it is non-empty and different; extra_logotype is taken only when
                    // no logotype is set yet. A save runs only if at least one of them was
                    // applied.
                    case 0:
                        if (data != null) {
                            String epgId = data.getStringExtra("extra_epg_id");
                            String logotypeUrl = data.getStringExtra("extra_logotype");
                            // Check if there is EPG ID
                            boolean changed = false;
                            if (!TextUtils.isEmpty(epgId)) {
                                // Setup entity
                                if (!Objects.equals(this.epgId, epgId)) {
                                    this.epgId = epgId;
                                    changed = true;
                                    // Update the preference view
                                    Preference preference = findPreference("channel_epgid");
                                    if (preference != null) {
                                        preference.setSummary(this.epgId);
                                    }
                                }
                            }
                            // Check if there is an logotype URL and that a logotype does not already exist
                            if (!TextUtils.isEmpty(logotypeUrl) && TextUtils.isEmpty(this.logotypeUrl)) {
                                // Setup entity
                                this.logotypeUrl = logotypeUrl;
                                changed = true;
                                // Update the preference view
                                Preference preference = findPreference("channel_logotype");
                                if (preference != null) {
                                    preference.setSummary(this.logotypeUrl);
                                }
                            }
                            // Check if the channel has been changed and should be saved
                            if (changed) {
                                saveChanges();
                            }
                        }
                        break;
                    // Request 1 returns a chosen action: browse opens the path selector for a jpg
                    // or png file, answered as request 2, and edit opens the logotype's text
                    // dialog.
                    case 1:
                        if (data != null && data.getAction() != null) {
                            switch (data.getAction()) {
                                case "edit_logotype_browse":
                                    Intent intent = new Intent(requireActivity(), PathSelectorActivity.PathSelectorOverlayActivity.class);
                                    intent.putExtra("select_mode", 1);
                                    intent.putStringArrayListExtra("file_filter", new ArrayList<>(Arrays.asList("jpg", "png")));
                                    startActivityForResult(intent, 2);
                                    break;
                                case "edit_logotype_edit":
                                    Preference preference = findPreference("channel_logotype");
                                    if (preference != null) {
                                        getPreferenceManager().showDialog(preference);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (data != null && data.getAction() != null) {
                            // The selected path arrives as the intent action. It is passed through
                            // the logotype preference's change listener, just like typed input,
                            // rather than set on the field here.
                            String logotypeUrl = data.getAction();
                            Preference preference = findPreference("channel_logotype");
                            if (preference != null) {
                                preference.callChangeListener(logotypeUrl);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Process-wide holder of a LiveData carrying ChannelIdHolder values, created lazily on the
     * first getInstance() call.
     */
    public static final class ChannelEditRegistry {
        public static ChannelEditRegistry instance = null;

        public static ChannelEditRegistry getInstance() {
            // Make sure the instance is initialized since we are using a singleton
            if (instance == null) {
                synchronized (ChannelEditRegistry.class) {
                    if (instance == null) {
                        instance = new ChannelEditRegistry();
                    }
                }
            }
            return instance;
        }

        public final MutableLiveData<ChannelIdHolder> entries = new MutableLiveData<>();

        public static final class ChannelIdHolder {
            public final Long channelId;

            public ChannelIdHolder(Long channelId) {
                this.channelId = channelId;
            }
        }
    }
}
