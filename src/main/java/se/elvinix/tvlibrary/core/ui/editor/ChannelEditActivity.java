package se.elvinix.tvlibrary.core.ui.editor;

import android.content.ContentUris;
import android.content.Intent;
import android.media.tv.TvContentRating;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.k0_2;
import androidx.fragment.app.l0_2;
import androidx.fragment.app.s_2;
import androidx.fragment.app.y_2;
import androidx.lifecycle.q_2;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.db.ChannelContract;
import app.epg2.EpgSource;
import app.epg2.ScheduleBackend;
import observers.ChannelSyncObserver;
import overrides.ChannelOverride;
import prefs.BasePreferenceFragment;
import provider.Channel;
import app.catalog.provider.TvRepository;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;
import tasks.TaskTracker;
import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;
import app.ui.BackStackTag;
import app.ui.BaseEditTextPreferenceFragment;
import app.ui.FragmentTransactionAction;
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
    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get parameters
        int syncInternal = getIntent().getIntExtra("sync_internal", DEFAULT_FLAG);
        // 0 means no channel was given.
        long channelId = getIntent().getLongExtra("sync_channel_id", 0);
        if (channelId == 0) {
            finish();
        }
        setContentView(R.layout.channel_edit);
        // Start the PreferenceFragment
        androidx.fragment.app.s_2 preferenceFragment = new ChannelEditHostFragment();
        // Both values are forwarded as fragment arguments, so they are available again when the
        // fragment is recreated.
        Bundle args = new Bundle();
        args.putInt("sync_internal", syncInternal);
        args.putLong("sync_channel_id", channelId);
        preferenceFragment.y1(args);
        l0_2 fm = y();
        androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
        ft.e(R.id.channel_edit, preferenceFragment, null);
        ft.g(false);
    }

    public static class ChannelEditHostFragment extends BaseEditTextPreferenceFragment {
        @Override
        public final void C1() {
            ChannelEditPreferenceFragment preferenceFragment = new ChannelEditPreferenceFragment();
            setupPreferenceFragment(preferenceFragment, null);
            D1(preferenceFragment);
        }

        /**
         * Copies sync_internal and sync_channel_id forward, so every nested screen edits the same
         * channel with the same sync flag.
         */
        public final void setupPreferenceFragment(ChannelEditPreferenceFragment preferenceFragment, String root) {
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.channel_edit);
            args.putString("root", root);
            args.putInt("sync_internal", x.getInt("sync_internal", DEFAULT_FLAG));
            args.putLong("sync_channel_id", x.getLong("sync_channel_id"));
            preferenceFragment.y1(args);
        }

        /**
         * Each nested screen gets a new fragment whose root is taken from the opened screen. That
         * root selects the branch F1 builds.
         */
        @Override
        public final void m0(androidx.preference.b_2 manager, PreferenceScreen screen) {
            ChannelEditPreferenceFragment preferenceFragment = new ChannelEditPreferenceFragment();
            preferenceFragment.z1(manager);
            setupPreferenceFragment(preferenceFragment, screen.D);
            D1(preferenceFragment);
        }

        /**
         * Fields hold the edited values. saveChanges compares them with channelEdit to find what
         * changed.
         */
        public static class ChannelEditPreferenceFragment extends BasePreferenceFragment {
            public int syncInternal;
            public long channelId;
            public Channel channelEdit;
            public String epgId;
            public Long epgShiftTime;
            public String logotypeUrl;
            public Integer logotypeInvert;
            public String contentRating;
            public Boolean timeshiftDisabled;

            public String title;
            public String number;
            public EpgSource channel;

            @Override
            public final void F1(Bundle savedInstanceState, String rootKey) {
                String root = x.getString("root", null);
                int resource = x.getInt("preferenceResource", 0);
                this.syncInternal = x.getInt("sync_internal", DEFAULT_FLAG);
                this.channelId = x.getLong("sync_channel_id");

                // A null root builds the top-level screen with all listeners. Any other root is a
                // nested screen, and only the EPG shift and content rating roots get entries built
                // here.
                if (root == null) {
                    C1(resource);
                    setupPreferences();
                } else {
                    // Each nested screen reloads the channel itself, because these entries are
                    // built from the values stored on the channel.
                    J1(resource, root);

                    // Setup preferences dynamically depending on root
                    if ("channel_epg_shift_time".equals(root)) {
                        if (!loadChannelEdit()) {
                            // Close this preference fragment since the channel is unavailable
                            Q0().R();
                        } else {
                            LinkedHashMap<Long, CharSequence> epgShiftOptions = buildEpgShiftOptions();

                            PreferenceScreen preferenceScreen = x("channel_epg_shift_time");
                            Preference defaultPreference = x("channel_epg_shift_time_default");
                            if (defaultPreference != null) {
                                // Add EPG items
                                for (Map.Entry<Long, CharSequence> entry : epgShiftOptions.entrySet()) {
                                    Preference preference = new EpgEntryPreference(this, M0(), entry);
                                    // Keys carry the offset in milliseconds, for example
                                    // "item_-1800000" for minus 30 minutes.
                                    preference.I(String.format("item_%d", entry.getKey()));
                                    preference.O(entry.getValue());
                                    preference.K(true);
                                    preference.E(true);
                                    preference.X = R.layout.leanback_list_preference_item_single;
                                    preference.x = new EpgShiftClickListener(this, entry);
                                    preferenceScreen.T(preference);
                                    // Check if this is current value
                                    boolean selectedValue = entry.getKey().equals(channelEdit.epgShiftTime != null ? channelEdit.epgShiftTime : 0L);
                                    // A null shift on the channel counts as 0, so the default
                                    // entry is selected.
                                    if (selectedValue) {
                                        // Update preference list selected state
                                        H1(preference, null);
                                    }
                                }
                                preferenceScreen.X(defaultPreference);
                                // Refresh preferences
                                androidx.preference.c_2 fragment = preferenceScreen.Z;
                                if (fragment != null) {
                                    Handler h = fragment.z;
                                    Runnable r = fragment.A;
                                    // Removing before posting leaves at most one pending run of
                                    // this runnable on the handler, however many entries were
                                    // added.
                                    h.removeCallbacks(r);
                                    h.post(r);
                                }
                            }
                        }
                    } else if ("channel_content_rating".equals(root)) {
                        if (!loadChannelEdit()) {
                            // Close this preference fragment since the channel is unavailable
                            Q0().R();
                        } else {
                            PreferenceScreen preferenceScreen = x("channel_content_rating");
                            ArrayList<RatingSystem> ratingSystems = TvRatingManager.getInstance().getRatingSystemsForCountry();
                            // Add default options
                            final ArrayList<RatingSystem.RatingGroup> ratingGroups = new ArrayList<>();
                            final ArrayList<Rating> ratings = new ArrayList<>();
                            ratings.add(new Rating(null,
                                    "rating_none",
                                    S0(R.string.channel_edit_content_rating_none)
                            ));
                            ratings.add(new Rating(null,
                                    "rating_allowed",
                                    S0(R.string.channel_edit_content_rating_allowed)
                            ));
                            ratings.add(new Rating(null,
                                    "rating_blocked",
                                    S0(R.string.channel_edit_content_rating_blocked)
                            ));
                            // Inserted at index 0 so the none, allowed and blocked choices are
                            // listed before any country system. ratingGroups is always empty here,
                            // so null is passed for the groups.
                            ratingSystems.add(0, new RatingSystem(null,
                                    ratingGroups.size() > 0 ? ratingGroups : null,
                                    ratings.size() > 0 ? ratings : null));
                            // Setup categories
                            for (RatingSystem ratingSystem : ratingSystems) {
                                // Setup category
                                PreferenceGroup groupPreference = preferenceScreen;
                                // A system with a null name, such as the leading one, puts its
                                // items directly on the screen instead of in a new category.
                                if (ratingSystem.name != null) {
                                    // Set new preference group
                                    groupPreference = new PreferenceCategory(M0(), null);
                                    groupPreference.O(ratingSystem.name);
                                    // Add new preference category section
                                    preferenceScreen.T(groupPreference);
                                }
                                // Setup items
                                for (Rating rating : ratingSystem.ratings) {
                                    // Create and setup new preference
                                    Preference preference = new Preference(M0());
                                    preference.O(rating.label);
                                    preference.K = false;
                                    preference.X = R.layout.leanback_preference;
                                    preference.x = new EpgSummaryClickListener(this, preferenceScreen, ratingSystem, rating);
                                    // Add preference
                                    groupPreference.T(preference);
                                    // Check if this is current value
                                    boolean selectedValue = java.util.Objects.equals(TvRatingManager.getInstance().getRatingName(ratingSystem, rating), channelEdit.contentRating);
                                    // Selection compares the name the rating manager builds for
                                    // this system and rating with the stored string, so a null
                                    // stored rating matches no entry.
                                    if (selectedValue) {
                                        // Update preference list selected state
                                        H1(preference, null);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            public final String getContentRatingLabel(String rating) {
                // The three special strings map to fixed labels, and null reads as none. Anything
                // else must parse as a flattened TvContentRating.
                if (rating == null || "rating_none".equals(rating)) {
                    return S0(R.string.channel_edit_content_rating_none);
                } else if ("rating_allowed".equals(rating)) {
                    return S0(R.string.channel_edit_content_rating_allowed);
                } else if ("rating_blocked".equals(rating)) {
                    return S0(R.string.channel_edit_content_rating_blocked);
                } else {
                    try {
                        TvContentRating ratingObj = TvContentRating.unflattenFromString(rating);
                        return ratingObj.getMainRating();
                    } catch (IllegalArgumentException ignore) {
                    }
                }
                // A string that fails to parse yields a null label.
                return null;
            }

            public final LinkedHashMap<Long, CharSequence> buildEpgShiftOptions() {
                // Create options
                LinkedHashMap<Long, CharSequence> epgShifts = new LinkedHashMap<>();
                // Offsets run from -20 h to +20 h in 30-minute steps, both ends included. That is
                // 81 entries in milliseconds, for example -72,000,000, -70,200,000, and so on up
                // to 72,000,000. Insertion order keeps them ascending.
                for (long i=TimeUnit.HOURS.toMillis(-20); i<=TimeUnit.HOURS.toMillis(20); i+=TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES)) {
                    // Zero is the only key that gets the default label instead of a formatted UTC
                    // offset.
                    if (i == 0) {
                        epgShifts.put(i, S0(R.string.channel_edit_epg_shift_time_default));
                    } else {
                        epgShifts.put(i, DeviceUtils.formatUtcOffset(i));
                    }
                }
                return epgShifts;
            }

            public final boolean loadChannelEdit() {
                TvRepository repository = new TvRepository(M0());
                // Loads the channel by its content URI. Each call replaces channelEdit, so
                // saveChanges compares against the most recent load.
                channelEdit = repository.getChannelInfo(ContentUris.withAppendedId(ChannelContract.contentUri, channelId));
                return channelEdit != null;
            }

            /**
             * Loads the current channel values into the fields and preferences. This runs again
             * after each sync, so everything here must be safe to repeat.
             */
            public final void setupPreferences() {
                if (!loadChannelEdit()) {
                    // Close activity since the channel is unavailable
                    M0().finish();
                    return;
                }

                // Get the source of the channel
                if (channel == null) {
                    TvSettings tvSettings = new TvSettings(M0());
                    // The source record is created only once and kept across refreshes. sourceId
                    // is unboxed, so it must be non-null here.
                    channel = ChannelKind.createRecord(M0(), tvSettings, null, channelEdit.sourceId.intValue());
                }

                if (channel == null) {
                    M0().finish();
                    return;
                }

                // Setup title
                Preference titlePreference = x("channel_title");
                if (titlePreference instanceof EditTextPreference) {
                    title = channelEdit.displayName;
                    titlePreference.M(title);
                    titlePreference.w = new TextPreferenceChangeListener(this, (EditTextPreference) titlePreference);
                }

                // Setup number
                Preference numberPreference = x("channel_number");
                if (numberPreference != null) {
                    number = channelEdit.displayNumber;
                    numberPreference.M(number);
                    numberPreference.w = new SummaryPreferenceChangeListener(this, numberPreference);
                }

                // Setup EPG settings as long as this is a schedule/backend
                Preference epgIdPreference = x("channel_epgid");
                if (epgIdPreference != null) {
                    // Only ScheduleBackend sources load an EPG id and shift and attach listeners.
                    if (channel instanceof ScheduleBackend) {
                        epgId = channelEdit.epgId;
                        epgIdPreference.P(true);
                        epgIdPreference.M(epgId);
                        epgIdPreference.x = new OpenEpgSearchClickListener(this);
                    } else {
                        epgIdPreference.P(false);
                    }
                }

                Preference epgShiftPreference = x("channel_epg_shift_time");
                if (epgShiftPreference != null) {
                    if (channel instanceof ScheduleBackend) {
                        LinkedHashMap<Long, CharSequence> epgShiftOptions = buildEpgShiftOptions();
                        epgShiftTime = channelEdit.epgShiftTime;
                        epgShiftPreference.P(true);
                        // A stored shift that isn't on the 30-minute grid has no key in the map,
                        // so get returns null for it. A null shift shows the zero entry's label.
                        epgShiftPreference.M(epgShiftTime != null ? epgShiftOptions.get(epgShiftTime) : epgShiftOptions.get(0L));
                        epgShiftPreference.w = new MapPreferenceChangeListener(this, epgShiftPreference, epgShiftOptions);
                    } else {
                        epgShiftPreference.P(false);
                    }
                }

                // Setup logotype
                Preference logotypePreference = x("channel_logotype");
                if (logotypePreference != null) {
                    logotypeUrl = channelEdit.logotype;
                    logotypePreference.M(logotypeUrl);
                    // The cast on the next line requires the channel_logotype preference in
                    // channel_edit to be a SummaryEditPreference. Any other type throws
                    // ClassCastException.
                    logotypePreference.w = new TitlePreferenceChangeListener(this, logotypePreference);
                    ((SummaryEditPreference) logotypePreference).logotypeEditor = new EditorHolder(this);
                }

                SwitchPreference invertPreference = x("channel_logotype_invert");
                if (invertPreference != null) {
                    logotypeInvert = channelEdit.logotypeInvert;
                    // The invert flag is stored as an Integer. Only 1 turns the switch on, and
                    // null or any other value shows it off.
                    invertPreference.T(logotypeInvert != null && logotypeInvert == 1);
                    invertPreference.P(true);
                    invertPreference.w = new IntegerFlagChangeListener(this);
                }

                // Setup content rating
                Preference ratingPreference = x("channel_content_rating");
                if (ratingPreference != null) {
                    contentRating = channelEdit.contentRating;
                    ratingPreference.P(true);
                    ratingPreference.M(getContentRatingLabel(contentRating));
                    ratingPreference.w = new MappedPreferenceChangeListener(this, ratingPreference);
                    // Add a placeholder child preference
                    PreferenceScreen ratingScreen = (PreferenceScreen) ratingPreference;
                    // The cast above requires channel_content_rating to be a PreferenceScreen. Its
                    // real entries are built by F1 when the screen is opened as root.
                    ratingScreen.T(new Preference(M0()));
                }

                // Setup "start-up channel" switch
                Preference startupPreference = x("channel_startup");
                if (startupPreference instanceof SwitchPreference) {
                    // The switch is on only when the stored startup channel URI equals this
                    // channel's content URI.
                    TvSettings settings = new TvSettings(M0());
                    ((SwitchPreference) startupPreference).T(Objects.equals(ContentUris.withAppendedId(ChannelContract.contentUri, channelId), settings.getStartupChannelUri()));
                    startupPreference.P(true);
                    startupPreference.w = new ChannelEditPreferenceListener(this, settings);
                }

                Preference timeshiftPreference = x("channel_timeshift_disable");
                if (timeshiftPreference instanceof SwitchPreference) {
                    // A null value on the channel reads as false.
                    timeshiftDisabled = Boolean.TRUE.equals(channelEdit.getTimeshiftDisabled());
                    ((SwitchPreference) timeshiftPreference).T(timeshiftDisabled);
                    timeshiftPreference.w = new BooleanPreferenceChangeListener(this);
                }

                // Setup restore
                Preference restorePreference = x("channel_restore");
                if (restorePreference != null) {
                    TvSettings settings = new TvSettings(M0());
                    restorePreference.x = new EpgMappingResetClickListener(this, settings);
                }
            }

            /**
             * Writes only the fields that differ from the loaded channel into the channel's
             * override, saves the source config, then starts a sync. Nothing is written while the
             * channel or the source record is missing.
             */
            public final void saveChanges() {
                // Verify channel and source before doing anything
                Channel edit = this.channelEdit;
                if (edit != null && channel != null) {
                    try {
                        // Nothing to save when no value differs from the channel
                        if (Objects.equals(title, edit.displayName) && Objects.equals(number, edit.displayNumber)
                                && Objects.equals(epgId, edit.epgId) && Objects.equals(logotypeUrl, edit.logotype)
                                && Objects.equals(logotypeInvert, edit.logotypeInvert)
                                && Objects.equals(contentRating, edit.contentRating)
                                && Objects.equals(timeshiftDisabled, edit.getTimeshiftDisabled())
                                && Objects.equals(epgShiftTime, edit.epgShiftTime)) {
                            return;
                        }
                        boolean fullSync = false;
                        // false shows the spinner and passes false to every preference. The
                        // success path does not restore this here; the catch below does on error.
                        setBusy(false);
                        // The existing override for this source channel id is the base, so fields
                        // overridden earlier and not changed now are kept.
                        ChannelOverride override = (ChannelOverride) channel.getConfig().getChannelOverrides().get(edit.sourceChannelId);
                        ChannelOverride.Builder builder;
                        if (override != null) {
                            builder = ChannelOverride.newBuilder(override);
                        } else {
                            builder = new ChannelOverride.Builder();
                        }
                        // Check title
                        if (!Objects.equals(title, edit.displayName)) {
                            // A new title requests a full sync only while no EPG id is overridden.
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
                            // Changing the EPG id or the EPG shift always requests a full sync.
                            builder.epgId = epgId;
                            fullSync = true;
                        }
                        // Check logotype
                        if (!Objects.equals(logotypeUrl, edit.logotype)) {
                            builder.logotype = logotypeUrl;
                        }
                        // Check logotype invert
                        if (!Objects.equals(logotypeInvert, edit.logotypeInvert)) {
                            builder.logotypeInvert = logotypeInvert;
                        }
                        // Check content rating
                        if (!Objects.equals(contentRating, edit.contentRating)) {
                            builder.contentRating = contentRating;
                        }
                        // Check disable timeshift
                        if (!Objects.equals(timeshiftDisabled, edit.getTimeshiftDisabled())) {
                            builder.timeshiftDisabled = timeshiftDisabled;
                        }
                        // Check EPG shift
                        if (!Objects.equals(epgShiftTime, edit.epgShiftTime)) {
                            builder.epgShiftTime = epgShiftTime;
                            fullSync = true;
                        }
                        // The override map is keyed by the source channel id, not the row id. It
                        // is saved before the broadcast so the sync reads the new values.
                        channel.getConfig().getChannelOverrides().put(edit.sourceChannelId, builder.build());
                        channel.saveConfig();
                        // Start the sync job
                        startChannelSync(null, null, edit.id, fullSync);
                    } catch (Exception e) {
                        DeviceUtils.showToast(M0(), S0(R.string.channel_edit_error), null);
                        Log.e("se.elvinix.tvlibrary.core.ui.editor.ChannelEditActivity",
                                "Error while editing channel", e);
                        // On any failure, after the toast and log, true reverses the spinner and
                        // preference state set above.
                        setBusy(true);
                    }
                }
            }

            /**
             * A source id plus source channel id pair takes precedence over the row id. If both
             * are null, no target extra is added. The random tag ties the tracker status observed
             * below to this one broadcast.
             */
            public final void startChannelSync(Integer sourceId, String sourceChannelId, Long channelId, boolean fullSync) {
                y_2 activity = M0();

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
                // The action decides between a full sync and a plain channel sync.
                intent.setAction(fullSync ? "se.elvinix.intent.TASK_START_CHANNEL_FULL_SYNC" : "se.elvinix.intent.TASK_START_CHANNEL_SYNC");
                activity.sendBroadcast(intent);
                // The observer is bound to the activity lifecycle, so it stops receiving updates
                // once the activity is destroyed.
                TaskTracker.getInstance(activity).getStatusByTag(tag)
                        .observe(activity, new ChannelSyncObserver(this, activity));
            }

            /**
             * The flag is passed unchanged to every preference below. false adds the spinner
             * fragment, and true removes it if one is present.
             */
            public final void setBusy(boolean busy) {
                // Update spinner
                if (busy) {
                    // Hide spinner fragment
                    s_2 spinnerFragment = Q0().D("spinner_tag");
                    if (spinnerFragment != null) {
                        k0_2 fm = Q0();
                        androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
                        ft.i(spinnerFragment);
                        ft.g(false);
                    }
                } else {
                    // Show spinner fragment
                    BackStackTag spinnerFragment = new BackStackTag(false);
                    FragmentTransactionAction.addFragment(
                            Q0(), R.id.settings_preference_fragment_container, spinnerFragment, "spinner_tag", 1
                    ).g(false);
                }
                // Update "regular" preferences
                Preference titlePreference = x("channel_title");
                if (titlePreference != null) {
                    titlePreference.E(busy);
                }
                Preference numberPreference = x("channel_number");
                if (numberPreference != null) {
                    numberPreference.E(busy);
                }
                Preference epgIdPreference = x("channel_epgid");
                if (epgIdPreference != null) {
                    epgIdPreference.E(busy);
                }
                Preference epgShiftPreference = x("channel_epg_shift_time");
                if (epgShiftPreference != null) {
                    epgShiftPreference.E(busy);
                }
                Preference logotypePreference = x("channel_logotype");
                if (logotypePreference != null) {
                    logotypePreference.E(busy);
                }
                Preference logotypeInvertPreference = x("channel_logotype_invert");
                if (logotypeInvertPreference != null) {
                    logotypeInvertPreference.E(busy);
                }
                Preference ratingPreference = x("channel_content_rating");
                if (ratingPreference != null) {
                    ratingPreference.E(busy);
                }
                Preference startupPreference = x("channel_startup");
                if (startupPreference != null) {
                    startupPreference.E(busy);
                }
                Preference timeshiftPreference = x("channel_timeshift_disable");
                if (timeshiftPreference != null) {
                    timeshiftPreference.E(busy);
                }
                Preference restorePreference = x("channel_restore");
                if (restorePreference != null) {
                    restorePreference.E(busy);
                }
            }

            /**
             * Request 0 returns an EPG id and logotype, request 1 a logotype action, and request 2
             * a selected path in the intent action.
             */
            @Override
            public final void b1(int requestCode, int resultCode, Intent data) {
                // Verify request code
                switch (requestCode) {
                    case 0:
                        if (data != null) {
                            String epgId = data.getStringExtra("extra_epg_id");
                            String logotypeUrl = data.getStringExtra("extra_logotype");
                            // Check if there is EPG ID
                            boolean changed = false;
                            // An empty EPG id is ignored, so a result cannot clear the current
                            // one. An equal id causes no save.
                            if (!TextUtils.isEmpty(epgId)) {
                                // Setup entity
                                if (!Objects.equals(this.epgId, epgId)) {
                                    this.epgId = epgId;
                                    changed = true;
                                    // Update the preference view
                                    Preference preference = x("channel_epgid");
                                    if (preference != null) {
                                        preference.M(this.epgId);
                                    }
                                }
                            }
                            // Check if there is an logotype URL and that a logotype does not already exist
                            if (!TextUtils.isEmpty(logotypeUrl) && TextUtils.isEmpty(this.logotypeUrl)) {
                                // Setup entity
                                this.logotypeUrl = logotypeUrl;
                                // A logotype from the result is taken only when none is set, so an
                                // existing logotype is never replaced this way.
                                changed = true;
                                // Update the preference view
                                Preference preference = x("channel_logotype");
                                if (preference != null) {
                                    preference.M(this.logotypeUrl);
                                }
                            }
                            // Check if the channel has been changed and should be saved
                            if (changed) {
                                // Saves straight away, without going through the normal edit
                                // listeners.
                                saveChanges();
                            }
                        }
                        break;
                    case 1:
                        if (data != null && data.getAction() != null) {
                            switch (data.getAction()) {
                                case "edit_logotype_browse":
                                    Intent intent = new Intent(M0(), PathSelectorActivity.PathSelectorOverlayActivity.class);
                                    intent.putExtra("select_mode", 1);
                                    intent.putStringArrayListExtra("file_filter", new ArrayList<>(Arrays.asList("jpg", "png")));
                                    // The browse result comes back as request 2, limited to jpg
                                    // and png files.
                                    B1(intent, 2);
                                    break;
                                case "edit_logotype_edit":
                                    Preference preference = x("channel_logotype");
                                    if (preference != null) {
                                        o0.e(preference);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (data != null && data.getAction() != null) {
                            // The chosen path arrives as the intent action rather than as an
                            // extra.
                            String logotypeUrl = data.getAction();
                            Preference preference = x("channel_logotype");
                            if (preference != null) {
                                preference.a(logotypeUrl);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final class ChannelEditRegistry {
        public static ChannelEditRegistry instance = null;

        /**
         * Created lazily on the first call.
         */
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

        public final q_2<ChannelIdHolder> entries = new q_2<>();

        /**
         * Holds a channel id that may be null.
         */
        public static final class ChannelIdHolder {
            public final Long channelId;

            public ChannelIdHolder(Long channelId) {
                this.channelId = channelId;
            }
        }
    }
}
