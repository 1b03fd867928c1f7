/*
 * Hosts the app's Leanback TV settings screens. The activity reads intent extras and picks one of
 * three host fragments (main, sources, parental controls). Each host builds a preference fragment
 * from an XML resource and can narrow it to a sub-screen named by the "root" argument. A nested
 * screen opens as a fresh preference fragment of the same resource, so each onCreatePreferences
 * re-runs every setup step and then shows only that branch. Listeners write SharedPreferences
 * through TvSettings and push new values into the shared SettingsLiveData holder, and the
 * "sync_internal" extra is copied from the intent into every fragment's arguments.
 */
package se.quanotec.sparkle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContentRating;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;
import androidx.work.WorkManager;
import androidx.lifecycle.MediatorLiveData;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.callbacks.AutoFrameRateLiveTvListener;
import app.sync.WorkStatusHandler;
import app.contenturi.MovieCategoryContract;
import app.contenturi.SeriesCategoryContract;
import app.epg.ActionCallback;
import app.epg.PreferenceHandler;
import app.epg.SourceUpdateCancelListener;
import app.epg.ThemeChangeObserver;
import app.epg2.EpgSource;
import app.iptv.model.Channel;
import app.iptv.model.ChannelRegistry;
import app.iptv.model.MovieCategory;
import app.iptv.model.MovieCategoryStore;
import app.iptv.model.SeriesCategory;
import app.iptv.model.SeriesCategoryStore;
import app.iptv.model.Tag;
import app.iptv.model.TagRegistry;
import app.epg.SyncScheduleClickListener;
import app.playback.OffsetDialogFragment;
import app.playback.SubtitleClient;
import app.playback.SubtitleDownloadCallback;
import app.settings.BaseActivity;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.settings2.UpdateDownloadTask;
import app.settings2.UpdateManager;
import app.sourcefactory.ChannelKind;
import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;
import app.ui.PinDialogFragment;
import app.ui.PlaybackFragment;

import billing.BillingManager;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.MovieSyncService;
import se.elvinix.tvlibrary.core.data.SeriesSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.DvrSettingsActivity;
import se.elvinix.tvlibrary.core.ui.TimeshiftSettingsActivity;
import se.elvinix.tvlibrary.core.ui.editor.SummaryEditPreference;

/**
 * Activity that places one settings host fragment in R.id.settings. In touch mode, Back pops that
 * host's own child back stack before the activity handles Back itself.
 */
public class SettingsActivity extends KeyNavigationActivity {
    /**
     * Static, so it survives the finish-and-restart done by the theme listener. onCreate sets it
     * from the "theme_changed" extra. MainSettingsFragment reads it to reopen the display screen,
     * and resets it once the display screen has scrolled to the theme entry.
     */
    public static boolean themeChanged = false;

    /**
     * Only touch mode gets the custom path; with key navigation the default Back runs at once.
     */
    @Override
    public final void onBackPressed() {
        if (findViewById(android.R.id.content) != null && findViewById(android.R.id.content).isInTouchMode()) {
            // Only the first fragment of the activity manager is checked, which is the host that
            // onCreate replaced into R.id.settings.
            List fragments = getSupportFragmentManager().getFragments();
            // Child entries come from openSubPage and from Leanback's nested screens. While any
            // exist, Back closes the top one instead of leaving the activity.
            if (fragments.size() > 0 && ((Fragment)fragments.get(0)).getChildFragmentManager().getBackStackEntryCount() > 0) {
                ((Fragment)fragments.get(0)).getChildFragmentManager().popBackStackImmediate();
                return;
            }
        }

        // Reached when not in touch mode or when the host has no child entries left, so Back falls
        // through to normal activity handling.
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the host is created so it can be copied into the host's arguments. It is 0
        // when the extra is absent, and 0 is also what the main screen treats as "show upgrade
        // entries".
        int syncInterval = getIntent().getIntExtra("sync_internal", 0);

        // Captured into the static flag before the layout exists, so MainSettingsFragment sees it
        // during its first onCreatePreferences.
        themeChanged = getIntent().getBooleanExtra("theme_changed", false);
        // Removed from this intent object after reading, so later getIntent() reads in this
        // activity no longer see a pending theme change.
        getIntent().removeExtra("theme_changed");

        setContentView(R.layout.settings);

        // Only on first creation. After recreation the fragment manager restores the existing
        // host, and replacing it again would discard the restored navigation state.
        if (savedInstanceState == null) {
            // "settings_type" 1 opens sources and 2 opens parental controls. Any other value,
            // including a missing extra (0), opens the main settings. Example: an intent with
            // settings_type 2 shows ParentalControlsSettings directly, without the main menu.
            int mode = getIntent().getIntExtra("settings_type", 0);

            Fragment settingsFragment;
            switch (mode) {
                case 1:
                    settingsFragment = new SourcesSettings();
                    break;
                case 2:
                    settingsFragment = new ParentalControlsSettings();
                    break;
                default:
                    settingsFragment = new MainSettings();
                    break;
            }

            // openRoot reads "sync_internal" back with requireArguments, so the host must carry
            // arguments before the transaction commits.
            Bundle args = new Bundle();
            args.putInt("sync_internal", syncInterval);
            settingsFragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction backStackRecord = fragmentManager.beginTransaction();
            // replace, not add, so only one host ever occupies the container.
            backStackRecord.replace(R.id.settings, settingsFragment, null);
            backStackRecord.commit();
        }
    }

    /**
     * Base for the Leanback hosts. Subclasses only provide the preference fragment class and the
     * XML resource. This class turns the initial screen and every nested PreferenceScreen into a
     * new preference fragment. When it is itself nested inside another fragment (after
     * openSubPage), it relays its child back stack state to that parent.
     */
    public abstract static class BaseSettingsHostFragment extends LeanbackSettingsFragmentCompat implements FragmentManager.OnBackStackChangedListener {
        @Override
        public final void onPreferenceStartInitialScreen() {
            // A null root makes BaseSettingsFragment show the whole XML resource as the top
            // screen.
            startPreferenceFragment(openRoot(null));
        }

        /**
         * Builds a preference fragment with three arguments: which XML resource to inflate, which
         * sub-screen key to show (null for the top), and the sync interval copied from this host's
         * own arguments. requireArguments throws if the host has no arguments; every host created
         * in this file gets them before it is shown.
         */
        public final PreferenceFragmentCompat openRoot(String root) {
            PreferenceFragmentCompat ret = createPreferenceFragment();
            Bundle args = new Bundle();
            args.putInt("preferenceResource", getPreferenceResource());
            args.putString("root", root);
            args.putInt("sync_internal", requireArguments().getInt("sync_internal", 0));

            ret.setArguments(args);

            return ret;
        }

        @Override
        public final boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            // Nested screens are not opened in place. A new fragment inflates the whole resource
            // again, and BaseSettingsFragment then switches to the screen whose key equals this
            // preference's key. Screens without a key therefore open as the full resource.
            Fragment fragment = openRoot(pref.getKey());

            // The fragment that started the navigation is recorded as the new fragment's target
            // before it is shown.
            fragment.setTargetFragment(caller, 0);
            startPreferenceFragment(fragment);
            // Returning true tells Leanback the navigation was handled here, so it does not open
            // the screen itself.
            return true;
        }

        public abstract PreferenceFragmentCompat createPreferenceFragment();

        public abstract int getPreferenceResource();

        /**
         * Only registered while started and only for nested hosts (see onStart). An empty child
         * stack means this host is showing its own top screen, and the parent's onStart is
         * invoked. Any pushed entry invokes the parent's onStop. These are direct method calls on
         * the parent, not real lifecycle transitions.
         */
        @Override
        public final void onBackStackChanged() {
            // A top-level host has no parent fragment to relay to.
            if (getParentFragment() == null)
                return;

            // Child back stack emptied: forward start/stop to the parent fragment
            if (getChildFragmentManager().getBackStackEntryCount() == 0)
                getParentFragment().onStart();
            else
                getParentFragment().onStop();
        }

        @Override
        public final void onStop() {
            super.onStop();

            if (getParentFragment() == null)
                return;

            // Unregistered on stop so a stopped host does not forward stack changes. onStart adds
            // it again, keeping at most one registration at a time.
            getChildFragmentManager().removeOnBackStackChangedListener(this);
        }

        @Override
        public final void onStart() {
            super.onStart();

            if (getParentFragment() == null)
                return;

            // Mirrors onStop. A top-level host never registers, so onBackStackChanged only ever
            // runs for nested hosts.
            getChildFragmentManager().addOnBackStackChangedListener(this);
        }
    }

    /**
     * Shared preference fragment. It inflates the resource named in its arguments, then narrows to
     * the "root" screen when that key names a PreferenceScreen in the XML. The rootKey parameter
     * is not used; the arguments decide.
     */
    public abstract static class BaseSettingsFragment extends LeanbackPreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Setup root
            String root = requireArguments().getString("root", null);
            // Inflation must come before the root lookup, because findPreference only sees
            // preferences already in the hierarchy.
            addPreferencesFromResource(requireArguments().getInt("preferenceResource"));

            // A key that is missing, or not a PreferenceScreen, leaves the full resource showing.
            // Subclasses resolve keys of screens they create in code themselves, after this call.
            if (root != null) {
                Preference preference = findPreference(root);
                if (preference instanceof PreferenceScreen)
                    setPreferenceScreen((PreferenceScreen)preference);
            }
        }
    }

    /**
     * Host for the sources screen, built from R.xml.settings_sources.
     */
    public static class SourcesSettings extends BaseSettingsHostFragment {
        @Override
        public final PreferenceFragmentCompat createPreferenceFragment() {
            return new SourcesSettingsFragment();
        }

        @Override
        public final int getPreferenceResource() {
            return R.xml.settings_sources;
        }

        /**
         * Manages the sources screen: the sync interval choice and the manual update button. The
         * button's title, summary and click listener change with the EPG sync work state.
         */
        public static class SourcesSettingsFragment extends BaseSettingsFragment {
            /**
             * Set only in onCreate when the interface mode is 0, otherwise left null. It records
             * the theme active when the fragment was created.
             */
            public Integer currentTheme;
            /**
             * The start listener and the cancel listener are built once and swapped on the same
             * "source_update" preference by updateSourcesPreference, depending on whether an
             * update is running.
             */
            public final SyncScheduleClickListener updateClickListener = new SyncScheduleClickListener(this);
            public final SourceUpdateCancelListener cancelClickListener = new SourceUpdateCancelListener(this);

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                super.onCreatePreferences(savedInstanceState, rootKey);

                // Copied into a final local so the anonymous listener below can capture it.
                final int syncInterval = requireArguments().getInt("sync_internal", 0);

                Preference intervalPref = findPreference("synchronization_interval");
                if (intervalPref != null) {
                    // Each interval change sends a broadcast to TaskReceiver asking it to
                    // reschedule the EPG sync. The extra carries the interval from the fragment
                    // arguments. Returning true lets the ListPreference persist the chosen value
                    // itself.
                    intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            Intent intent = new Intent(requireActivity(), TaskReceiver.class);
                            intent.putExtra("sync_internal", syncInterval);
                            // The action string selects the schedule task in TaskReceiver. The
                            // intent is explicit (class-targeted), so it only reaches that
                            // receiver.
                            intent.setAction("se.elvinix.intent.TASK_SCHEDULE_EPG_SYNC");
                            requireActivity().sendBroadcast(intent);

                            return true;
                        }
                    });
                }

                Preference updatePref = findPreference("source_update");
                if (updatePref != null) {
                    // Puts the button into its idle state (last run or never run) before its first
                    // listener is attached. The state is corrected later by the work status
                    // observer set up in onCreate.
                    updateSourcesPreference(requireActivity(), false);
                    updatePref.setOnPreferenceClickListener(updateClickListener);
                }
            }

            /**
             * Puts "source_update" into one of three states. In progress: cancel title,
             * in-progress summary, cancel listener. Last sync time above 0: update title,
             * formatted time, start listener. Otherwise: "never run" summary, start listener.
             * Every branch sets all three, so repeated calls with alternating flags switch the
             * button between start and cancel.
             */
            public final void updateSourcesPreference(Context context, boolean inProgress) {
                Preference preference = findPreference("source_update");
                // Returns quietly when the preference is not in the current screen, for example
                // when this fragment shows a sub-screen without it.
                if (preference == null)
                    return;

                // The last sync time is stored under "epg_last_sync" in milliseconds. The default
                // 0 means no sync has run, and it selects the "never run" branch below.
                long lastSync = new TvSettings(context).preferences.getLong("epg_last_sync", 0L);
                if (inProgress) {
                    preference.setTitle(R.string.settings_sources_update_cancel);
                    preference.setSummary(context.getString(R.string.settings_sources_update_in_progress));
                    preference.setOnPreferenceClickListener(cancelClickListener);
                    return;
                }

                // Example: a stored value of the last sync time produces a summary with that date
                // and time formatted by DeviceUtils, while 0 falls through to "never run".
                if (lastSync > 0L) {
                    preference.setTitle(R.string.settings_sources_update);
                    preference.setSummary(context.getString(R.string.settings_sources_update_last_run,
                            DeviceUtils.formatDateTime(context, lastSync)));
                    preference.setOnPreferenceClickListener(updateClickListener);
                    return;
                }

                preference.setTitle(R.string.settings_sources_update);
                preference.setSummary(context.getString(R.string.settings_sources_update_never_run));
                preference.setOnPreferenceClickListener(updateClickListener);
            }

            /**
             * Observes WorkManager's work info for jobs tagged with the EpgSyncService class name,
             * so the update button follows background sync progress.
             */
            @Override
            public final void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                FragmentActivity activity = requireActivity();
                WorkManager workManager = WorkManager.getInstance(activity);
                HashMap tasks = TaskReceiver.tasks;
                // The tag is the fully qualified class name, so only work enqueued with that exact
                // tag is observed.
                LiveData workInfos = workManager.getWorkInfosByTagLiveData(EpgSyncService.class.getName());
                Object lock = new Object();
                MediatorLiveData mediator = new MediatorLiveData<>();
                // The mediator forwards each list of work infos unchanged to its own observers.
                mediator.addSource(workInfos, mediator::setValue);
                // The activity is the lifecycle owner, so the observer stays attached until the
                // activity is destroyed rather than when this fragment goes away.
                mediator.observe(activity, new WorkStatusHandler(this, activity));

                // Theme tracking only runs in interface mode 0. The current theme is stored first
                // so ThemeChangeObserver, observing with this fragment as owner, has a value to
                // compare against.
                if (new TvSettings(requireContext()).getInterfaceMode() == 0) {
                    currentTheme = new TvSettings(requireContext()).getTheme();
                    TvSettings.SettingsLiveData.getInstance(requireContext()).themeData.observe(this, new ThemeChangeObserver(this));
                }
            }
        }
    }

    /**
     * Host for parental controls, built from R.xml.settings_parental_controls.
     * MainSettingsFragment opens it only after a PIN dialog.
     */
    public static class ParentalControlsSettings extends BaseSettingsHostFragment {
        @Override
        public final PreferenceFragmentCompat createPreferenceFragment() {
            return new ParentalControlsSettingsFragment();
        }

        @Override
        public final int getPreferenceResource() {
            return R.xml.settings_parental_controls;
        }

        /**
         * Parental controls screen. It binds the section-protection switches to one bitmask,
         * applies an age limit to the blocked rating list, builds per-country rating lists with
         * lock icons, and opens the PIN change dialog.
         */
        public static class ParentalControlsSettingsFragment extends BaseSettingsFragment {
            /**
             * Bitmask of protected sections, read from settings when preferences are created. From
             * the switch keys: 1 sources, 2 DVR, 4 timeshift, 8 channel category manage, 16
             * channel favorites, 32 channel edit, 64 channel manage, 128 channel category edit,
             * 256 VOD category edit, 512 VOD category manage. MainSettingsFragment.openSubPage
             * tests bits 1, 2 and 4.
             */
            public Integer protectFlags;

            /**
             * Updates the in-memory mask, then writes it. True sets the bit with OR. False applies
             * XOR, which clears the bit because the switch was only checked when the bit was set.
             * Example: mask 5 (sources and timeshift) with timeshift turned off gives 5 ^ 4 = 1.
             */
            public static void setProtectFlag(ParentalControlsSettingsFragment fragment, int flag, boolean value) {
                if (value)
                    fragment.protectFlags = flag | fragment.protectFlags;
                else
                    fragment.protectFlags = flag ^ fragment.protectFlags;

                // A new TvSettings wrapper is created for each write. Only its preferences object
                // is used here.
                SettingsStore settings = new TvSettings(fragment.requireActivity());
                Integer flags = fragment.protectFlags;
                SharedPreferences.Editor editor = settings.preferences.edit();
                // A null mask removes the key instead of writing it.
                if (flags != null)
                    editor.putInt("parental_controls_protect_settings", flags);
                else
                    editor.remove("parental_controls_protect_settings");
                // apply() writes asynchronously. A later getParentalControlsProtectSettings call
                // in this process is expected to see the new value.
                editor.apply();
            }

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                super.onCreatePreferences(savedInstanceState, rootKey);

                final TvSettings settings_ = new TvSettings(requireActivity());
                // Loaded before the switches are built so each setChecked reflects the stored
                // bits.
                protectFlags = settings_.getParentalControlsProtectSettings();

                Preference parentalControlsPref = (SwitchPreference) findPreference("parental_controls_enabled");
                // Turning parental controls on or off goes through EpgRefreshListener.
                if (parentalControlsPref != null)
                    parentalControlsPref.setOnPreferenceChangeListener(new EpgRefreshListener());

                // Protect settings
                SwitchPreference protectSettingsSourcesPref = (SwitchPreference) findPreference("parental_controls_protect_settings_sources");
                if (protectSettingsSourcesPref != null) {
                    // Each switch mirrors exactly one bit. Example: a mask of 6 leaves sources
                    // unchecked (6 & 1 = 0) and checks DVR and timeshift.
                    protectSettingsSourcesPref.setChecked((protectFlags.intValue() & 1) == 1);
                    protectSettingsSourcesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Boolean.TRUE.equals treats null or any non-Boolean value as false,
                            // so an odd value clears the bit rather than throwing.
                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            setProtectFlag(ParentalControlsSettingsFragment.this, 1, isChecked);

                            // Returning true lets the switch keep its new checked state.
                            // Persistence of the mask itself happens in setProtectFlag under its
                            // own key.
                            return true;
                        }
                    });
                }

                SwitchPreference protectSettingsDVRPref = (SwitchPreference) findPreference("parental_controls_protect_settings_dvr");
                if (protectSettingsDVRPref != null) {
                    // Same pattern as the sources switch, for bit 2 (DVR), which openSubPage
                    // checks before opening DVR settings.
                    protectSettingsDVRPref.setChecked((protectFlags.intValue() & 2) == 2);
                    protectSettingsDVRPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            setProtectFlag(ParentalControlsSettingsFragment.this, 2, isChecked);

                            return true;
                        }
                    });
                }

                SwitchPreference protectSettingsTimeShiftPref = (SwitchPreference) findPreference("parental_controls_protect_settings_timeshift");
                if (protectSettingsTimeShiftPref != null) {
                    // Bit 4 guards timeshift settings in openSubPage.
                    protectSettingsTimeShiftPref.setChecked((protectFlags.intValue() & 4) == 4);
                    protectSettingsTimeShiftPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            setProtectFlag(ParentalControlsSettingsFragment.this, 4, isChecked);

                            return true;
                        }
                    });
                }

                SwitchPreference protectSettingsCategoriesEditPref = (SwitchPreference) findPreference("parental_controls_protect_settings_categories_edit");
                if (protectSettingsCategoriesEditPref != null) {
                    // Channel category editing uses bit 128, not the next free bit, so the bit
                    // values do not follow the order of the switches.
                    protectSettingsCategoriesEditPref.setChecked((protectFlags.intValue() & 128) == 128);
                    protectSettingsCategoriesEditPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            setProtectFlag(ParentalControlsSettingsFragment.this, 128, isChecked);

                            return true;
                        }
                    });
                }

                SwitchPreference protectSettingsCategoriesManagePref = (SwitchPreference) findPreference("parental_controls_protect_settings_categories_manage");
                if (protectSettingsCategoriesManagePref != null) {
                    // Bit 8: channel category management.
                    protectSettingsCategoriesManagePref.setChecked((protectFlags.intValue() & 8) == 8);
                    protectSettingsCategoriesManagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            setProtectFlag(ParentalControlsSettingsFragment.this, 8, isChecked);

                            return true;
                        }
                    });
                }

                SwitchPreference protectSettingsChannelsFavoritesPref = (SwitchPreference) findPreference("parental_controls_protect_settings_channels_favorites");
                if (protectSettingsChannelsFavoritesPref != null) {
                    // Bit 16: channel favorites.
                    protectSettingsChannelsFavoritesPref.setChecked((protectFlags.intValue() & 16) == 16);
                    protectSettingsChannelsFavoritesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            setProtectFlag(ParentalControlsSettingsFragment.this, 16, isChecked);

                            return true;
                        }
                    });
                }

                SwitchPreference protectSettingsChannelsEditPref = (SwitchPreference) findPreference("parental_controls_protect_settings_channels_edit");
                if (protectSettingsChannelsEditPref != null) {
                    // Bit 32: channel editing.
                    protectSettingsChannelsEditPref.setChecked((protectFlags.intValue() & 32) == 32);
                    protectSettingsChannelsEditPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            setProtectFlag(ParentalControlsSettingsFragment.this, 32, isChecked);

                            return true;
                        }
                    });
                }

                SwitchPreference protectSettingsChannelsManagePref = (SwitchPreference) findPreference("parental_controls_protect_settings_channels_manage");
                if (protectSettingsChannelsManagePref != null) {
                    // Bit 64: channel management.
                    protectSettingsChannelsManagePref.setChecked((protectFlags.intValue() & 64) == 64);
                    protectSettingsChannelsManagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            setProtectFlag(ParentalControlsSettingsFragment.this, 64, isChecked);

                            return true;
                        }
                    });
                }

                SwitchPreference protectSettingsVODCategoriesEditPref = (SwitchPreference) findPreference("parental_controls_protect_settings_vod_categories_edit");
                if (protectSettingsVODCategoriesEditPref != null) {
                    // Bit 256: VOD category editing.
                    protectSettingsVODCategoriesEditPref.setChecked((protectFlags.intValue() & 256) == 256);
                    protectSettingsVODCategoriesEditPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            setProtectFlag(ParentalControlsSettingsFragment.this, 256, isChecked);

                            return true;
                        }
                    });
                }

                SwitchPreference protectSettingsVODCategoriesManagePref = (SwitchPreference) findPreference("parental_controls_protect_settings_vod_categories_manage");
                if (protectSettingsVODCategoriesManagePref != null) {
                    // Bit 512: VOD category management.
                    protectSettingsVODCategoriesManagePref.setChecked((protectFlags.intValue() & 512) == 512);
                    protectSettingsVODCategoriesManagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            setProtectFlag(ParentalControlsSettingsFragment.this, 512, isChecked);

                            return true;
                        }
                    });
                }

                // A PreferenceScreen whose children are built below, one option per age limit. The
                // summary shows the stored limit.
                final Preference ageLimitPreference = findPreference("parental_controls_age_restriction");
                if (ageLimitPreference != null) {
                    // Labels follow ageRestrictionLabel: -1 custom, 0 none, any other value an
                    // age.
                    ageLimitPreference.setSummary(ageRestrictionLabel(settings_.getParentalControlsAgeRestriction()));
                    ageLimitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Only Integer values that differ from the stored limit are handled.
                            // Anything else returns false, so choosing the current option changes
                            // nothing.
                            if (newValue instanceof Integer && !newValue.equals(settings_.getParentalControlsAgeRestriction())) {
                                Integer ageLimit = (Integer)newValue;

                                SharedPreferences.Editor editor = settings_.preferences.edit();
                                // The limit is written directly under
                                // "parental_controls_age_restriction".
                                editor.putInt("parental_controls_age_restriction", ageLimit);
                                editor.apply();

                                preference.setSummary(ageRestrictionLabel(ageLimit));

                                // Block all ratings above the selected age
                                if (ageLimit >= 0) {
                                    TvRatingManager ratingManager = TvRatingManager.getInstance();

                                    ArrayList<String> disabledRatings = null;
                                    if (ageLimit > 0) {
                                        disabledRatings = new ArrayList<>();

                                        for (RatingSystem system : (ArrayList<RatingSystem>) ratingManager.getRatingSystems()) {
                                            for (Rating rating : system.ratings) {
                                                // Example: a limit of 12 blocks every rating with
                                                // minAge 13, 15 or 18, but neither 12 nor ratings
                                                // that have no minAge at all.
                                                if (rating.minAge != null && rating.minAge > ageLimit)
                                                    disabledRatings.add(TvRatingManager.createRating(system, rating).flattenToString());
                                            }
                                        }
                                    }

                                    // Replaces the whole stored list, so earlier per-rating locks
                                    // are discarded whenever a numeric age is chosen.
                                    settings_.setParentalControlsBlockedRatings(disabledRatings);
                                }

                                return true;
                            }
                            return false;
                        }
                    });

                    // The cast relies on the XML declaring this key as a PreferenceScreen.
                    PreferenceScreen restrictions = (PreferenceScreen)ageLimitPreference;
                    int value = settings_.getParentalControlsAgeRestriction();
                    // Insertion order gives the on-screen order: None, Custom, then ages 4 through
                    // 18, 17 options in all.
                    LinkedHashMap<Integer, CharSequence> values = new LinkedHashMap<>();
                    values.put(0, getString(R.string.settings_parental_controls_age_restriction_none));
                    values.put(-1, getString(R.string.settings_parental_controls_age_restriction_custom));
                    for (int age = 4; age <= 18; age++) {
                        values.put(age, getString(R.string.settings_parental_controls_age_restriction_age, age));
                    }
                    for (final Map.Entry<Integer, CharSequence> entry : values.entrySet()) {
                        // Each option receives its entry and the stored value. Options are not
                        // persisted; the click listener gets the parent screen and the entry.
                        Preference option = new IntOptionPreference(requireActivity(), entry, value);
                        option.setTitle(entry.getValue());
                        option.setPersistent(false);
                        option.setLayoutResource(R.layout.leanback_list_preference_item_single);
                        option.setOnPreferenceClickListener(new SubmenuClickListener(this, restrictions, entry));

                        restrictions.addPreference(option);

                        // Scrolls only when this fragment is showing the age screen itself (its
                        // key is the root), and only to the option equal to the stored limit.
                        if (restrictions.getKey().equals(requireArguments().getString("root", null)) && entry.getKey().equals(value))
                            scrollToPreference(option);
                    }
                }

                // Builds one sub-screen per country under the content rating screen. Each lists
                // the rating systems used there, with a lock icon on ratings in the blocked list.
                final Preference ratingAreas = findPreference("parental_controls_content_rating_systems");
                if (ratingAreas != null) {
                    // Changes to the rating screen go to ToggleSelectionListener, which is given
                    // the age preference and the settings.
                    ratingAreas.setOnPreferenceChangeListener(new ToggleSelectionListener(ageLimitPreference, settings_));

                    PreferenceScreen ratings = (PreferenceScreen) ratingAreas;
                    // Blocked ratings are stored as flattened TvContentRating strings. They may be
                    // null, which the icon loop below handles.
                    List<String> disabledRatings = settings_.getParentalControlsBlockedRatings();

                    new TvSettings(requireActivity());
                    TvRatingManager ratingManager = TvRatingManager.getInstance();
                    // Keyed by the localized country name, so areas appear sorted alphabetically
                    // in the default locale. A system listing several regions appears under each,
                    // and two region codes with the same display name merge into one area.
                    TreeMap<String, List<RatingSystem>> areas = new TreeMap<>();

                    for (RatingSystem system : (ArrayList<RatingSystem>) ratingManager.getRatingSystems()) {
                        // Systems without regions are left out of this screen entirely.
                        if (system.regions == null)
                            continue;

                        for (String area : system.regions) {
                            // A Locale with an empty language and only the region code yields that
                            // country's display name in the default locale.
                            String country = new Locale("", area).getDisplayCountry();

                            if (!areas.containsKey(country))
                                areas.put(country, new ArrayList<RatingSystem>());

                            areas.get(country).add(system);
                        }
                    }

                    for (Map.Entry<String, List<RatingSystem>> area : areas.entrySet()) {
                        PreferenceManager preferenceManager = getPreferenceManager();
                        FragmentActivity activity = requireActivity();
                        PreferenceScreen areaPref = preferenceManager.createPreferenceScreen(activity);
                        // The key is the rating screen key plus "_" plus the display name.
                        // onPreferenceStartScreen can reopen it by that key, but the key changes
                        // with the device language.
                        areaPref.setKey(String.format("%s_%s", "parental_controls_content_rating_systems", area.getKey()));
                        areaPref.setTitle(area.getKey());
                        areaPref.setLayoutResource(R.layout.leanback_preference);
                        // Changes on an area screen are reported through
                        // ChildPreferenceChangeListener together with the parent ratings screen.
                        areaPref.setOnPreferenceChangeListener(new ChildPreferenceChangeListener(this, ratings));

                        for (final RatingSystem system : area.getValue()) {
                            // A category header per rating system groups its ratings inside the
                            // country screen.
                            PreferenceCategory systemTitle = new PreferenceCategory(requireActivity(), null);
                            systemTitle.setTitle(system.name);
                            areaPref.addPreference(systemTitle);

                            for (final Rating rating : system.ratings) {
                                Preference ratingPref = new Preference(requireActivity());
                                ratingPref.setTitle(rating.label);
                                // Icon space is reserved for every rating so locked and unlocked
                                // rows line up.
                                if (!ratingPref.isIconSpaceReserved()) {
                                    ratingPref.setIconSpaceReserved(true);
                                }

                                Drawable icon = null;
                                if (disabledRatings != null) {
                                    // Each blocked string is unflattened and compared with the
                                    // rating built from this system and rating. The cost grows
                                    // with ratings times blocked entries.
                                    for (String disabled : disabledRatings) {
                                        if (TvContentRating.unflattenFromString(disabled).equals(TvRatingManager.createRating(system, rating))) {
                                            icon = getResources().getDrawable(R.drawable.locked);
                                            break;
                                        }
                                    }
                                }
                                // A null icon leaves the reserved space blank, which marks the
                                // rating as not blocked.
                                ratingPref.setIcon(icon);

                                ratingPref.setPersistent(false);
                                ratingPref.setLayoutResource(R.layout.leanback_preference);
                                // Clicking a rating goes to LockedPreferenceClickListener with the
                                // area screen, system and rating.
                                ratingPref.setOnPreferenceClickListener(new LockedPreferenceClickListener(this, areaPref, system, rating));

                                systemTitle.addPreference(ratingPref);
                            }
                        }

                        ratings.addPreference(areaPref);
                    }

                    // Area screens are created in code after BaseSettingsFragment has looked up
                    // the root in the XML alone. So a root naming an area screen is found only
                    // here and applied now.
                    String root = requireArguments().getString("root", null);
                    // The equality check skips setPreferenceScreen when the root screen is already
                    // the one being shown.
                    if (root != null && ratings.findPreference(root) != null && !ratings.findPreference(root).equals(getPreferenceScreen()))
                        setPreferenceScreen((PreferenceScreen)ratings.findPreference(root));
                }

                // Changing the PIN opens PinDialogFragment in mode 2 on the activity's fragment
                // manager, so the dialog is not tied to this fragment's child manager.
                final Preference changePasscodePreference = findPreference("parental_controls_change_pin");
                if (changePasscodePreference != null) {
                    changePasscodePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                            new PinDialogFragment(2, null).show(fragmentManager, null);

                            return true;
                        }
                    });
                }
            }

            /**
             * Maps a stored limit to its label. -1 gives the custom text, 0 gives the none text,
             * and any other value is formatted into the age string. Example: 12 produces the age
             * label with 12 filled in.
             */
            public final String ageRestrictionLabel(int ageLimit) {
                switch (ageLimit) {
                    case -1:
                        return getString(R.string.settings_parental_controls_age_restriction_custom);
                    case 0:
                        return getString(R.string.settings_parental_controls_age_restriction_none);
                    default:
                        return getString(R.string.settings_parental_controls_age_restriction_age, ageLimit);
                }
            }
        }
    }

    /**
     * Host for the main settings tree, built from R.xml.settings. The activity creates it for
     * settings_type 0 or any unknown type.
     */
    public static class MainSettings extends BaseSettingsHostFragment {
        /**
         * Matches the default branch of SettingsActivity.onCreate.
         */
        public static final int SETTINGS_TYPE = 0;

        @Override
        public final PreferenceFragmentCompat createPreferenceFragment() {
            return new MainSettingsFragment();
        }

        @Override
        public final int getPreferenceResource() {
            return R.xml.settings;
        }

        /**
         * Main settings screen covering display, player, EPG, VOD, on-screen menus, remote control
         * keys and about. It also receives update checker callbacks while showing the about
         * screen.
         */
        public static class MainSettingsFragment extends BaseSettingsFragment implements UpdateManager.UpdateListener {
            /**
             * Bitmask of auto frame rate usage, read from settings in onCreatePreferences and
             * changed by setAutoFrameRateFlag. Bit 1 is live TV, 2 is DVR, 4 is VOD.
             */
            public int autoFrameRateFlags;
            /**
             * Bitmask of visible on-screen menus, persisted under
             * "on_screen_display_visible_menus". The switch loop near the end of
             * onCreatePreferences maps each bit to a switch.
             */
            public int visibleMenuFlags;

            /**
             * Opens a sub-settings fragment inside the current host. When parental controls are on
             * and every bit of protectFlag is set in the protect mask, a PIN dialog (mode 1) is
             * shown first, with a FragmentTransitionCallback carrying the target. Otherwise the
             * fragment replaces Leanback's preference container at once.
             */
            public static void openSubPage(MainSettingsFragment fragment, int protectFlag, LeanbackSettingsFragmentCompat settingsFragment) {
                TvSettings settings = new TvSettings(fragment.requireActivity());
                // Example: protect mask 3 with protectFlag 2 gives 3 & 2 = 2, so a PIN is needed.
                // protectFlag 4 gives 0, so the page opens directly.
                if (settings.isParentalControlsEnabled() && (settings.getParentalControlsProtectSettings() & protectFlag) == protectFlag) {
                    FragmentManager fragmentManager = fragment.requireActivity().getSupportFragmentManager();
                    new PinDialogFragment(1, new FragmentTransitionCallback(fragment, settingsFragment)).show(fragmentManager, null);
                    return;
                }

                // The preference fragment's parent manager is the host's child manager. The new
                // entry therefore lands on the stack that onBackPressed and onBackStackChanged
                // watch.
                FragmentManager fragmentManager = fragment.getParentFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Added to the back stack so Back returns to the main tree instead of closing the
                // activity.
                transaction.addToBackStack(null);
                transaction.replace(R.id.settings_preference_fragment_container, settingsFragment,
                        "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT");
                transaction.commit();
            }

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                super.onCreatePreferences(savedInstanceState, rootKey);

                final int syncInterval = requireArguments().getInt("sync_internal", 0);
                final TvSettings settings = new TvSettings(requireActivity());

                // Second half of the theme restart. The top-level fragment clicks "display" to
                // open it, and the display fragment scrolls to "theme" and clears the flag.
                // savedInstanceState must be null so a recreated fragment does not repeat the
                // jump.
                if (SettingsActivity.themeChanged && savedInstanceState == null) {
                    if (!"display".equals(requireArguments().getString("root", null))) {
                        Preference display = findPreference("display");
                        if (display != null)
                            display.performClick();
                    } else {
                        // Runs in the fragment whose root is "display". Clearing the flag here
                        // ends the sequence, so later fragments open normally.
                        scrollToPreference("theme");

                        SettingsActivity.themeChanged = false;
                    }
                }

                // One listener instance serves every player preference that needs an EPG/playback
                // refresh on change.
                EpgRefreshOnChangeListener refreshOnChangeListener = new EpgRefreshOnChangeListener();

                // Upgrade
                if (syncInterval == 0) {
                    if (DeviceUtils.isFreeVersion(requireActivity())) {
                        Preference upgrade = findPreference("buy_plus");

                        if (upgrade != null) {
                            // The price string comes from DeviceUtils.getPlusPrice and is inserted
                            // into the purchase title.
                            upgrade.setTitle(getString(R.string.purchase_plus, DeviceUtils.getPlusPrice(requireActivity(), false)));
                            upgrade.setVisible(true);

                            upgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public final boolean onPreferenceClick(Preference preference) {
                                    requireActivity().finish();

                                    // Returning false leaves any default click handling of the
                                    // preference in place after the activity is asked to finish.
                                    return false;
                                }
                            });
                        }
                    } else {
                        Preference connect = findPreference("connect_plus");
                        if (connect != null) {
                            connect.setVisible(true);

                            connect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public final boolean onPreferenceClick(Preference preference) {
                                    requireActivity().finish();

                                    return false;
                                }
                            });
                        }
                    }
                }

                // Display settings
                Preference themePreference = findPreference("theme");
                if (themePreference != null) {
                    // Publishes the new theme to the live data holder, then restarts the activity
                    // so the theme applies. Returning true still persists the ListPreference value
                    // while the activity is finishing.
                    themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (newValue instanceof String) {
                                TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(requireActivity());
                                // DeviceUtils.parseInt converts the list's string value. themeData
                                // is only set when its value differs, so observers are not
                                // re-triggered for the same theme.
                                int theme = DeviceUtils.parseInt((String)newValue);
                                MutableLiveData themeData = liveData.themeData;
                                if (themeData.getValue() == null || ((Integer)themeData.getValue()).intValue() != theme)
                                    themeData.setValue(theme);
                            }

                            requireActivity().finish();

                            // A copy of the current intent keeps settings_type and sync_internal.
                            // The added "theme_changed" makes the new activity set themeChanged
                            // and reopen the display screen.
                            Intent intent = new Intent(requireActivity().getIntent());
                            intent.putExtra("theme_changed", true);
                            startActivity(intent);

                            return true;
                        }
                    });
                }

                // Sources
                Preference sourcePreference = findPreference("sources");
                if (sourcePreference != null) {
                    sourcePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            // Sources open through openSubPage with protect bit 1, carrying the
                            // same sync interval so SourcesSettings.openRoot can copy it on.
                            Bundle args = new Bundle();
                            args.putInt("sync_internal", requireArguments().getInt("sync_internal", 0));

                            SourcesSettings fragment = new SourcesSettings();
                            fragment.setArguments(args);
                            openSubPage(MainSettingsFragment.this, 1, fragment);

                            return true;
                        }
                    });
                }

                // Player
                Preference videoDecoderPref = findPreference("video_decoder");
                // These player preferences need only a refresh when they change, so they share
                // refreshOnChangeListener.
                if (videoDecoderPref != null)
                    videoDecoderPref.setOnPreferenceChangeListener(refreshOnChangeListener);

                Preference outputBufferPref = findPreference("player_buffer");
                if (outputBufferPref != null)
                    outputBufferPref.setOnPreferenceChangeListener(refreshOnChangeListener);

                Preference tunnelVideoPref = findPreference("use_tunneling");
                if (tunnelVideoPref != null) {
                    // Tunneling is visible only when PlaybackLiveState has reported support as
                    // true. A null or false value hides it.
                    tunnelVideoPref.setVisible(Boolean.TRUE.equals(PlaybackFragment.PlaybackLiveState.getInstance().tunnelingSupported.getValue()));
                    tunnelVideoPref.setOnPreferenceChangeListener(refreshOnChangeListener);
                }

                // Read before the three switches so their checked state matches the stored bits.
                autoFrameRateFlags = settings.getAutoFrameRateUsage();
                SwitchPreference autoFrameRatePrefTv = (SwitchPreference)findPreference("auto_frame_rate_live_tv");
                if (autoFrameRatePrefTv != null) {
                    // Example: stored flags 5 check live TV (5 & 1) and VOD (5 & 4) and leave DVR
                    // unchecked (5 & 2 = 0).
                    autoFrameRatePrefTv.setChecked((autoFrameRateFlags & 1) != 0);

                    // The three auto frame rate switches use three different listener classes.
                    // Each receives this fragment, and live TV also receives the refresh listener.
                    autoFrameRatePrefTv.setOnPreferenceChangeListener(new AutoFrameRateLiveTvListener(this, refreshOnChangeListener));
                }

                SwitchPreference autoFrameRatePrefDvr = (SwitchPreference)findPreference("auto_frame_rate_dvr");
                if (autoFrameRatePrefDvr != null) {
                    autoFrameRatePrefDvr.setChecked((autoFrameRateFlags & 2) != 0);

                    autoFrameRatePrefDvr.setOnPreferenceChangeListener(new PreferenceHandler(this));
                }

                SwitchPreference autoFrameRatePrefVod = (SwitchPreference)findPreference("auto_frame_rate_vod");
                if (autoFrameRatePrefVod != null) {
                    autoFrameRatePrefVod.setChecked((autoFrameRateFlags & 4) != 0);

                    autoFrameRatePrefVod.setOnPreferenceChangeListener(new ActionCallback(0, this));
                }

                Preference tunnelAudioPref = findPreference("use_amlogic_fix");
                if (tunnelAudioPref != null) {
                    String hardware = Build.HARDWARE;
                    // Shown only when Build.HARDWARE contains "amlogic". The match is
                    // case-sensitive, and a null hardware string hides it.
                    tunnelAudioPref.setVisible(hardware != null && hardware.contains("amlogic"));

                    tunnelAudioPref.setOnPreferenceChangeListener(refreshOnChangeListener);
                }

                Preference audioPassPref = findPreference("use_audio_passthrough");
                if (audioPassPref != null)
                    audioPassPref.setOnPreferenceChangeListener(refreshOnChangeListener);

                Preference audioDecoderPref = findPreference("audio_decoder");
                if (audioDecoderPref != null)
                    audioDecoderPref.setOnPreferenceChangeListener(refreshOnChangeListener);

                final Preference audioOffsetPref = findPreference("audio_offset");
                if (audioOffsetPref != null) {
                    // The option map, from -1000 ms to +1000 ms in 50 ms steps, is built once here
                    // and reused for every summary update.
                    final LinkedHashMap<Long, CharSequence> options = audioOffsetOptions();
                    Long offset = settings.getAudioOffset();
                    // With no stored offset the 0 ms label is shown. A stored value off the 50 ms
                    // grid has no entry and yields a null summary.
                    audioOffsetPref.setSummary(offset != null ? options.get(offset) : options.get(0L));
                    audioOffsetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Only Long values are handled, otherwise false is returned. 0 is
                            // stored as an absent key, so "no offset" and "zero offset" read back
                            // the same way.
                            if (newValue instanceof Long) {
                                Long value = (Long)newValue;
                                // Example: choosing -150 stores -150 under "audio_offset", while
                                // choosing 0 removes the key and publishes null.
                                Long offset = (value.longValue() != 0L ? value : null);

                                SharedPreferences.Editor editor = settings.preferences.edit();
                                if (offset != null)
                                    editor.putLong("audio_offset", offset);
                                else
                                    editor.remove("audio_offset");
                                editor.apply();

                                audioOffsetPref.setSummary(options.get(value));

                                MutableLiveData audioOffsetData = TvSettings.SettingsLiveData.getInstance(requireActivity()).audioOffsetData;
                                // postValue hands the new offset to observers asynchronously on
                                // the main thread. It is skipped only when the holder already has
                                // an equal non-null value.
                                if (audioOffsetData.getValue() == null || !Objects.equals(audioOffsetData.getValue(), offset))
                                    audioOffsetData.postValue(offset);

                                return true;
                            }

                            return false;
                        }
                    });

                    // Placeholder child so the screen is shown as a group before it is populated
                    ((PreferenceScreen)audioOffsetPref).addPreference(new Preference(requireActivity()));
                }

                // Audio offset options. Update and select current option
                if ("audio_offset".equals(requireArguments().get("root"))) {
                    if (audioOffsetPref != null)
                        ((PreferenceScreen)audioOffsetPref).removeAll();

                    final PreferenceScreen options = (PreferenceScreen)findPreference("audio_offset");
                    if (options == null) {
                        // If the screen is missing from the XML, the pushed entry is popped so the
                        // user returns instead of seeing an empty page.
                        getParentFragmentManager().popBackStack();
                    } else {
                        Long currentOffset = new TvSettings(requireActivity()).getAudioOffset();

                        for (final Map.Entry<Long, CharSequence> entry : audioOffsetOptions().entrySet()) {
                            Preference pref = new LongOptionPreference(requireActivity(), entry, currentOffset);
                            // Keys look like "item_-150", giving each option a unique key within
                            // the screen.
                            pref.setKey(String.format("item_%d", entry.getKey()));
                            pref.setTitle(entry.getValue());
                            pref.setPersistent(false);
                            pref.setLayoutResource(R.layout.leanback_list_preference_item_single);
                            // Each option gets the screen and its entry through
                            // OptionClickListener.
                            pref.setOnPreferenceClickListener(new OptionClickListener(this, options, entry));
                            pref.setEnabled(true);

                            options.addPreference(pref);

                            // The option matching the stored offset, or 0 ms when none is stored,
                            // is scrolled into view.
                            if (entry.getKey().equals(currentOffset != null ? currentOffset.longValue() : 0L))
                                scrollToPreference(pref);
                        }
                    }
                }

                // Summary and listener of "subtitle_language" are set only while the player screen
                // is shown, because that is where the entry appears.
                if ("player".equals(requireArguments().get("root"))) {
                    PreferenceScreen pref = (PreferenceScreen)findPreference("subtitle_language");
                    if (pref != null) {
                        // The options come from the system locales, keyed by three-letter language
                        // code. They include a null key for "not set".
                        TreeMap<String, String> options = subtitleLanguageOptions();

                        // A stored null code maps to the "not set" label through the null key.
                        pref.setSummary(options.get(settings.getSubtitleLanguage()));
                        pref.setOnPreferenceChangeListener(new SubtitleLanguageListener(settings, pref, options));

                        // Placeholder child so the screen is shown as a group before it is populated
                        pref.addPreference(new Preference(requireActivity()));
                    }
                }

                // Runs when this fragment is the subtitle_language screen. It clears the
                // placeholder and lists every option, scrolling to the stored one.
                if ("subtitle_language".equals(requireArguments().get("root"))) {
                    final PreferenceScreen pref = (PreferenceScreen)findPreference("subtitle_language");
                    if (pref != null)
                        pref.removeAll();

                    String currentLanguage = settings.getSubtitleLanguage();
                    if (pref == null) {
                        getParentFragmentManager().popBackStack();
                    } else {
                        for (final Map.Entry<String, String> entry : subtitleLanguageOptions().entrySet()) {
                            Preference option = new StringOptionPreference(requireActivity(), entry, currentLanguage);
                            // The "not set" option gets the key "item_null", because String.format
                            // prints a null key as "null".
                            option.setKey(String.format("item_%s", entry.getKey()));
                            option.setTitle(entry.getValue());
                            option.setPersistent(false);
                            option.setLayoutResource(R.layout.leanback_list_preference_item_single);
                            option.setOnPreferenceClickListener(new BackToEntryListener(this, pref, entry));
                            option.setEnabled(true);

                            pref.addPreference(option);

                            // Objects.equals also matches a null stored language with the null
                            // "not set" entry.
                            if (Objects.equals(entry.getKey(), currentLanguage))
                                scrollToPreference(option);
                        }
                    }
                }

                SummaryEditPreference username = (SummaryEditPreference)findPreference("subtitle_external_opensubtitles_username");
                if (username != null) {
                    // emptySummary is shown when the stored username is empty, instead of a blank
                    // summary.
                    username.emptySummary = getString(R.string.settings_subtitle_external_opensubtitles_username_description);
                    username.setSummary(settings.getOpenSubtitlesUsername());
                    username.setOnPreferenceChangeListener(new OpenSubtitlesUsernameListener(settings, username));
                }

                SummaryEditPreference password = (SummaryEditPreference)findPreference("subtitle_external_opensubtitles_password");
                if (password != null) {
                    // masked makes SummaryEditPreference hide the stored password in its summary.
                    password.masked = true;
                    password.emptySummary = getString(R.string.settings_subtitle_external_opensubtitles_password_description);
                    password.setSummary(settings.getOpenSubtitlesPassword());
                    password.setOnPreferenceChangeListener(new OpenSubtitlesPasswordListener(settings, password));
                }

                SwitchPreference authentication = (SwitchPreference)findPreference("subtitle_external_opensubtitles_authentication");
                if (authentication != null) {
                    // DualEnableListener receives both edit preferences. callChangeListener runs
                    // it once at setup with the stored state, so username and password start in
                    // the right enabled state without a user change.
                    authentication.setOnPreferenceChangeListener(new DualEnableListener(username, password));
                    authentication.callChangeListener(authentication.isChecked());
                }

                final PreferenceScreen languagePref = (PreferenceScreen)findPreference("subtitle_external_opensubtitles_language");
                if (languagePref != null) {
                    // The language list loads asynchronously for every fragment that contains this
                    // screen. The placeholder keeps it shown as a group until real options arrive.
                    loadSubtitleLanguages(new LanguageSelectionListener(languagePref, settings));

                    // Placeholder child so the screen is shown as a group before it is populated
                    languagePref.addPreference(new Preference(requireActivity()));
                }

                // When the subtitle service language screen itself is shown, its placeholder is
                // cleared and EntryListBuilder fills it from a second language load.
                if ("subtitle_external_opensubtitles_language".equals(requireArguments().get("root"))) {
                    if (languagePref != null)
                        languagePref.removeAll();

                    String currentLanguage = settings.getOpenSubtitlesLanguage();
                    if (languagePref == null) {
                        // Without the screen in the XML, the pushed entry is popped so the user
                        // returns to the previous page.
                        getParentFragmentManager().popBackStack();
                    } else {
                        loadSubtitleLanguages(new EntryListBuilder(this, currentLanguage, languagePref));
                    }
                }

                Preference timeShiftPref = findPreference("timeshift");
                if (timeShiftPref != null) {
                    timeShiftPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            TimeshiftSettingsActivity.TimeshiftSettingsFragment fragment = new TimeshiftSettingsActivity.TimeshiftSettingsFragment();
                            // Timeshift settings open through openSubPage with protect bit 4.
                            openSubPage(MainSettingsFragment.this, 4, fragment);

                            return true;
                        }
                    });
                }

                Preference trackTimeoutPref = findPreference("player_track_timeout");
                if (trackTimeoutPref != null) {
                    trackTimeoutPref.setOnPreferenceChangeListener(refreshOnChangeListener);

                    // A ListPreference that has never been set defaults to "3000". setValueIndex
                    // stores it as if chosen, provided "3000" is among the entry values.
                    ListPreference listPref = (ListPreference)trackTimeoutPref;
                    if (listPref.getValue() == null) {
                        int valueIndex = listPref.findIndexOfValue(String.valueOf(3000));
                        // findIndexOfValue returns -1 when "3000" is not an entry, and then
                        // nothing is set.
                        if (valueIndex != -1)
                            listPref.setValueIndex(valueIndex);
                    }
                }

                Preference allowInsecureConnectionsPref = findPreference("player_allow_insecure_streams");
                if (allowInsecureConnectionsPref != null)
                    allowInsecureConnectionsPref.setOnPreferenceChangeListener(refreshOnChangeListener);

                Preference modePref = findPreference("mode");
                if (modePref != null) {
                    modePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (newValue instanceof String) {
                                TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(requireActivity());
                                // The display mode is published only when it differs from the
                                // current live data value.
                                Integer mode = DeviceUtils.parseInt((String)newValue);
                                MutableLiveData displayModeData = liveData.displayModeData;
                                if (displayModeData.getValue() == null || !Objects.equals(displayModeData.getValue(), mode))
                                    displayModeData.setValue(mode);
                            }
                            return true;
                        }
                    });
                }

                // Display settings
                Preference textSizePref = findPreference("text_size");
                if (textSizePref != null) {
                    textSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (newValue instanceof String) {
                                SettingsStore.SettingsLiveDataHolder dataHolder = TvSettings.SettingsLiveData.getInstance(requireActivity());
                                int textSize = DeviceUtils.parseInt((String)newValue);
                                MutableLiveData textSizeData = dataHolder.textSizeData;
                                // setValue delivers synchronously on the main thread, where
                                // preference listeners run.
                                if (textSizeData.getValue() == null || ((Integer)textSizeData.getValue()).intValue() != textSize)
                                    textSizeData.setValue(textSize);
                            }
                            return true;
                        }
                    });
                }

                // One listener is shared by the three clock preferences. It sends a clock-changed
                // signal through the live data holder without inspecting the value.
                Preference.OnPreferenceChangeListener clockListener = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object newValue) {
                        TvSettings.SettingsLiveData.getInstance(requireActivity()).notifyClockChanged();

                        return true;
                    }
                };

                Preference showClockPref = findPreference("clock_visibility");
                if (showClockPref != null)
                    showClockPref.setOnPreferenceChangeListener(clockListener);

                Preference clockPosition = findPreference("clock_position");
                if (clockPosition != null)
                    clockPosition.setOnPreferenceChangeListener(clockListener);

                Preference clockTransparency = findPreference("clock_transparency");
                if (clockTransparency != null)
                    clockTransparency.setOnPreferenceChangeListener(clockListener);

                Preference showGenresPreference = findPreference("show_genres_filter");
                if (showGenresPreference != null) {
                    showGenresPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(requireActivity());
                            boolean show = Boolean.TRUE.equals(newValue);
                            MutableLiveData showGenresFilterData = liveData.showGenresFilterData;
                            // Other filter switches publish the same way: a Boolean posted only
                            // when it differs from the held value or when nothing is held yet.
                            if (showGenresFilterData.getValue() == null || ((Boolean)showGenresFilterData.getValue()).booleanValue() != show)
                                showGenresFilterData.postValue(show);
                            return true;
                        }
                    });
                }

                // Builds one sub-screen per genre, each listing ten color choices: "not set" plus
                // colors 1 to 9. A reset entry follows the genre list.
                PreferenceGroup colorPreference = (PreferenceScreen)findPreference("configure_genre_colors");
                if (colorPreference != null) {
                    TvSettings settings_ = new TvSettings(requireActivity());

                    // Insertion order 0 to 9 is the on-screen order of the color options. 0 means
                    // no color.
                    IntStringLinkedMap colors = new IntStringLinkedMap();
                    colors.put(0, getString(R.string.settings_configure_color_not_set));
                    colors.put(1, SettingsStore.getColorName(requireActivity(), 1));
                    colors.put(2, SettingsStore.getColorName(requireActivity(), 2));
                    colors.put(3, SettingsStore.getColorName(requireActivity(), 3));
                    colors.put(4, SettingsStore.getColorName(requireActivity(), 4));
                    colors.put(5, SettingsStore.getColorName(requireActivity(), 5));
                    colors.put(6, SettingsStore.getColorName(requireActivity(), 6));
                    colors.put(7, SettingsStore.getColorName(requireActivity(), 7));
                    colors.put(8, SettingsStore.getColorName(requireActivity(), 8));
                    colors.put(9, SettingsStore.getColorName(requireActivity(), 9));

                    // The keys are genre identifiers passed to getGenreColor and to the change
                    // listener. Insertion order gives the order of the 17 genre entries.
                    final LinkedHashMap<String, String> genres = new LinkedHashMap<>();
                    genres.put("FAMILY_KIDS", getString(R.string.recording_browse_genre_family_kids));
                    genres.put("SPORTS", getString(R.string.recording_browse_genre_sports));
                    genres.put("SHOPPING", getString(R.string.recording_browse_genre_shopping));
                    genres.put("MOVIES", getString(R.string.recording_browse_genre_movies));
                    genres.put("COMEDY", getString(R.string.recording_browse_genre_comedy));
                    genres.put("TRAVEL", getString(R.string.recording_browse_genre_travel));
                    genres.put("DRAMA", getString(R.string.recording_browse_genre_drama));
                    genres.put("EDUCATION", getString(R.string.recording_browse_genre_education));
                    genres.put("ANIMAL_WILDLIFE", getString(R.string.recording_browse_genre_animal_wildlife));
                    genres.put("NEWS", getString(R.string.recording_browse_genre_news));
                    genres.put("GAMING", getString(R.string.recording_browse_genre_gaming));
                    genres.put("ARTS", getString(R.string.recording_browse_genre_arts));
                    genres.put("ENTERTAINMENT", getString(R.string.recording_browse_genre_entertainment));
                    genres.put("LIFE_STYLE", getString(R.string.recording_browse_genre_life_style));
                    genres.put("MUSIC", getString(R.string.recording_browse_genre_music));
                    genres.put("PREMIER", getString(R.string.recording_browse_genre_premier));
                    genres.put("TECH_SCIENCE", getString(R.string.recording_browse_genre_tech_science));

                    for (Map.Entry<String, String> entry : genres.entrySet()) {
                        Integer value = settings_.getGenreColor(entry.getKey());

                        PreferenceManager preferenceManager = getPreferenceManager();
                        FragmentActivity activity = requireActivity();
                        PreferenceScreen item = preferenceManager.createPreferenceScreen(activity);
                        // Example key: "configure_genre_colors_key_SPORTS", which
                        // onPreferenceStartScreen uses to reopen this genre as root.
                        item.setKey(String.format("%s_key_%s", "configure_genre_colors", entry.getKey()));
                        item.setTitle(entry.getValue());
                        item.setLayoutResource(R.layout.leanback_preference);
                        // A stored color missing from the map, or no color stored, shows the "not
                        // set" label.
                        item.setSummary(value != null && colors.containsKey(value) ? colors.get(value) : colors.get(0));
                        // ValueChangeListener gets the settings, the genre entry and the color
                        // labels for writing the choice and updating the summary.
                        item.setOnPreferenceChangeListener(new ValueChangeListener(settings_, entry, colors));

                        String categoryKey = requireArguments().getString("root", null);

                        for (Map.Entry<Integer, String> option : colors.entrySet()) {
                            Preference pref = new IntegerChoicePreference(requireActivity(), option, value);
                            pref.setTitle(option.getValue());
                            pref.setPersistent(false);
                            pref.setLayoutResource(R.layout.leanback_list_preference_item_single);
                            // Clicking a color goes to NavigateToEntryListener with the genre
                            // screen and the color entry.
                            pref.setOnPreferenceClickListener(new NavigateToEntryListener(this, item, option));
                            pref.setEnabled(true);

                            item.addPreference(pref);

                            // Scrolls only inside the genre screen being shown, to the stored
                            // color. A genre with no stored color matches no option.
                            if (item.getKey().equals(categoryKey) && option.getKey().equals(value))
                                scrollToPreference(pref);
                        }

                        colorPreference.addPreference(item);
                    }

                    // Navigate to category
                    String category = requireArguments().getString("root", null);
                    if (category != null && colorPreference.findPreference(category) != null && !colorPreference.findPreference(category).equals(getPreferenceScreen()))
                        setPreferenceScreen((PreferenceScreen)colorPreference.findPreference(category));

                    Preference reset = new Preference(requireActivity());
                    reset.setTitle(R.string.settings_configure_colors_reset);
                    reset.setLayoutResource(R.layout.leanback_preference);
                    // The reset entry is added last, below all genres. ClearAllListener is given
                    // the genre keys so it can clear each stored color.
                    reset.setOnPreferenceClickListener(new ClearAllListener(this, genres, settings_));
                    colorPreference.addPreference(reset);
                }

                // Shared by every EPG layout preference. It sends an EPG-changed signal through
                // the live data holder and accepts the value.
                Preference.OnPreferenceChangeListener epgRefreshListener = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object newValue) {
                        TvSettings.SettingsLiveData.getInstance(requireActivity()).notifyEpgChanged();

                        return true;
                    }
                };

                Preference epgShowChannelNumberPref = findPreference("epg_show_channel_number");
                if (epgShowChannelNumberPref != null)
                    epgShowChannelNumberPref.setOnPreferenceChangeListener(epgRefreshListener);

                Preference epgShowChannelLogotypePref = findPreference("epg_show_channel_logotype");
                if (epgShowChannelLogotypePref != null)
                    epgShowChannelLogotypePref.setOnPreferenceChangeListener(epgRefreshListener);

                Preference epgShowChannelNamePref = findPreference("epg_show_channel_name");
                if (epgShowChannelNamePref != null)
                    epgShowChannelNamePref.setOnPreferenceChangeListener(epgRefreshListener);

                Preference epgPreviewChannelPreference = findPreference("epg_preview_channel");
                if (epgPreviewChannelPreference != null) {
                    // Besides publishing the preview flag, this enables or disables the two
                    // dependent preview preferences to match the new state.
                    epgPreviewChannelPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Notify global setting
                            TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(requireActivity());
                            boolean preview = Boolean.TRUE.equals(newValue);
                            MutableLiveData previewChannelData = liveData.previewChannelData;
                            if (previewChannelData.getValue() == null || ((Boolean)previewChannelData.getValue()).booleanValue() != preview)
                                previewChannelData.postValue(preview);

                            boolean isChecked = Boolean.TRUE.equals(newValue);

                            Preference preference_ = findPreference("epg_preview_channel_auto");
                            if (preference_ != null)
                                preference_.setEnabled(isChecked);

                            preference_ = findPreference("epg_preview_channel_one_click_close");
                            if (preference_ != null)
                                preference_.setEnabled(isChecked);

                            return true;
                        }
                    });

                    // Sets the initial enabled state of the dependents from the stored switch,
                    // since the listener above runs only on later changes.
                    boolean isChecked = ((SwitchPreference)epgPreviewChannelPreference).isChecked();

                    Preference preference = findPreference("epg_preview_channel_auto");
                    if (preference != null)
                        preference.setEnabled(isChecked);

                    preference = findPreference("epg_preview_channel_one_click_close");
                    if (preference != null)
                        preference.setEnabled(isChecked);
                }

                Preference show_channel_name_preference = findPreference("show_sources_filter");
                if (show_channel_name_preference != null) {
                    show_channel_name_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(requireActivity());
                            boolean show = Boolean.TRUE.equals(newValue);
                            MutableLiveData showSourcesFilterData = liveData.showSourcesFilterData;
                            if (showSourcesFilterData.getValue() == null || ((Boolean)showSourcesFilterData.getValue()).booleanValue() != show)
                                showSourcesFilterData.postValue(show);

                            return true;
                        }
                    });
                }

                Preference epgSorting = findPreference("epg_sorting");
                if (epgSorting != null)
                    epgSorting.setOnPreferenceChangeListener(new EpgSyncTriggerListener());

                Preference epgSortingReset = findPreference("epg_sorting_reset");
                if (epgSortingReset != null) {
                    // Removes every custom channel order. Each source's registry is cleared and
                    // saved if anything changed, then sort_order is nulled in the channels table,
                    // an EPG sync is requested when sort mode is 0, and a notification confirms.
                    // Any exception is logged and shown as an error notification instead.
                    epgSortingReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            try {
                                SettingsStore settings = new TvSettings(requireActivity());

                                // getSourceIds(true) supplies the sources to reset. Each is loaded
                                // as an EpgSource to reach its channel registry.
                                for (Integer sourceId : (ArrayList<Integer>) settings.getSourceIds(true)) {
                                    // Clear the custom channel order of the source
                                    EpgSource source = ChannelKind.createRecord(requireActivity(), settings, null, sourceId);
                                    ChannelRegistry channelRegistry = source.getChannelDetails();
                                    boolean changed = false;

                                    for (Map.Entry<String, Channel> entry : channelRegistry.getChannels().entrySet()) {
                                        // Only channels with a sort order are rebuilt with a null
                                        // order. changed records whether saving is needed.
                                        if (entry.getValue().getSortOrder() != null) {
                                            Map<String, Channel> channels = channelRegistry.getChannels();
                                            Channel.Builder builder = Channel.toBuilder(entry.getValue());
                                            builder.sortOrder = null;
                                            channels.put(entry.getKey(), builder.build());
                                            changed = true;
                                        }
                                    }

                                    // Saving is skipped for sources where no channel had a custom
                                    // order.
                                    if (changed)
                                        source.saveChannelDetails();
                                }

                                ContentResolver contentResolver = requireActivity().getContentResolver();
                                // The channels URI is built with no filters, and the update passes
                                // no selection, so the null sort_order is applied without
                                // restriction.
                                Uri query = UriHelper.buildChannelsUri(null, null, null, false, null, null);
                                ContentValues values = new ContentValues();
                                values.put("sort_order", (Integer) null);
                                contentResolver.update(query, values, null, null);

                                // Sort mode 0 is the only case that asks the EPG sync monitor to
                                // update its sync time.
                                if (new TvSettings(requireActivity()).getEpgSorting() == 0) {
                                    EpgSyncService.EpgSyncMonitor.getInstance().updateSyncTime();
                                }

                                DeviceUtils.showNotification(requireActivity(), requireActivity().getString(R.string.notification_sorting_reset), null);
                            } catch (Exception e) {
                                // The log tag is the fixed string shared by this class's other
                                // error logs.
                                Log.e("se.quanotec.sparkle.SettingsActivity$d", "Error while epg sorting was reset", e);
                                DeviceUtils.showNotification(requireActivity(), requireActivity().getString(R.string.notification_error), null);
                            }

                            // Returns true after an error too, so the click counts as handled
                            // either way.
                            return true;
                        }
                    });
                }

                Preference showCategoriesPreference = findPreference("show_categories_filter");
                if (showCategoriesPreference != null) {
                    showCategoriesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(requireActivity());
                            boolean show = Boolean.TRUE.equals(newValue);
                            MutableLiveData showCategoriesFilterData = liveData.showCategoriesFilterData;
                            if (showCategoriesFilterData.getValue() == null || ((Boolean)showCategoriesFilterData.getValue()).booleanValue() != show)
                                showCategoriesFilterData.postValue(show);

                            return true;
                        }
                    });
                }

                Preference epgCategorySorting = findPreference("epg_category_sorting");
                // Changing the category sort mode goes to EpgSyncStartListener.
                if (epgCategorySorting != null)
                    epgCategorySorting.setOnPreferenceChangeListener(new EpgSyncStartListener());

                Preference epgCategorySortingReset = findPreference("epg_category_sorting_reset");
                if (epgCategorySortingReset != null) {
                    epgCategorySortingReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            try {
                                TvSettings settings = new TvSettings(requireActivity());

                                ArrayList<Integer> sourceIds = new ArrayList<>();
                                // A null id is placed before the real source ids, so the tag
                                // registry stored under null is reset as well.
                                sourceIds.add(null);
                                sourceIds.addAll(settings.getSourceIds(true));

                                for (Integer sourceId : sourceIds) {
                                    TagRegistry tagRegistry = settings.getTagRegistry(sourceId);
                                    // Sources with no tag registry are skipped.
                                    if (tagRegistry == null)
                                        continue;

                                    boolean changed = false;
                                    for (Map.Entry<String, Tag> entry : tagRegistry.getTags().entrySet()) {
                                        if (entry.getValue().getSortOrder() != null) {
                                            Map<String, Tag> tags = tagRegistry.getTags();
                                            Tag.Builder builder = Tag.toBuilder(entry.getValue());
                                            builder.sortOrder = null;
                                            tags.put(entry.getKey(), builder.build());
                                            changed = true;
                                        }
                                    }

                                    // A registry is written back only when at least one tag lost
                                    // its sort order.
                                    if (changed)
                                        settings.setTagRegistry(sourceId, tagRegistry);
                                }

                                ContentResolver contentResolver = requireActivity().getContentResolver();
                                // The categories table gets sort_order set to null for every row,
                                // matching the registries just cleared.
                                Uri query = UriHelper.CATEGORIES_URI;
                                ContentValues values = new ContentValues();
                                values.put("sort_order", (Integer) null);
                                contentResolver.update(query, values, null, null);

                                // The EPG sync time is updated only when category sorting is in
                                // mode 0.
                                if (settings.getEpgCategorySorting() == 0) {
                                    EpgSyncService.EpgSyncMonitor.getInstance().updateSyncTime();
                                }

                                DeviceUtils.showNotification(requireActivity(), requireActivity().getString(R.string.notification_sorting_reset), null);
                            } catch (Exception e) {
                                Log.e("se.quanotec.sparkle.SettingsActivity$d", "Error while epg category sorting was reset", e);
                                DeviceUtils.showNotification(requireActivity(), requireActivity().getString(R.string.notification_error), null);
                            }

                            return true;
                        }
                    });
                }

                Preference epgGroupSourcePreference = findPreference("epg_group_sources");
                if (epgGroupSourcePreference != null) {
                    // Toggling source grouping goes to EpgSyncOnToggleListener.
                    epgGroupSourcePreference.setOnPreferenceChangeListener(new EpgSyncOnToggleListener());
                }

                Preference epgLayoutPref = findPreference("epg_layout");
                if (epgLayoutPref != null)
                    epgLayoutPref.setOnPreferenceChangeListener(epgRefreshListener);

                Preference epgImageSizePref = findPreference("epg_program_image_size");
                if (epgImageSizePref != null)
                    epgImageSizePref.setOnPreferenceChangeListener(epgRefreshListener);

                Preference epgImageLayoutPref = findPreference("epg_program_image_layout");
                if (epgImageLayoutPref != null)
                    epgImageLayoutPref.setOnPreferenceChangeListener(epgRefreshListener);

                Preference epgTransparencyPref = findPreference("epg_transparency");
                if (epgTransparencyPref != null) {
                    epgTransparencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (newValue instanceof String) {
                                TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(requireActivity());
                                // Transparency is parsed from the list string and posted only when
                                // it differs from the held value.
                                int transparency = DeviceUtils.parseInt((String)newValue);
                                MutableLiveData epgTransparencyData = liveData.epgTransparencyData;
                                if (epgTransparencyData.getValue() == null || ((Integer)epgTransparencyData.getValue()).intValue() != transparency)
                                    epgTransparencyData.postValue(transparency);
                            }
                            return true;
                        }
                    });
                }

                Preference shimmerPref = findPreference("show_program_guide_shimmer");
                if (shimmerPref != null)
                    shimmerPref.setOnPreferenceChangeListener(epgRefreshListener);

                // VOD
                Preference vodSourceFilterPref = findPreference("vod_source_filter");
                if (vodSourceFilterPref != null) {
                    vodSourceFilterPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            SettingsStore.SettingsLiveDataHolder dataHolder = TvSettings.SettingsLiveData.getInstance(requireActivity());
                            boolean show = Boolean.TRUE.equals(newValue);
                            MutableLiveData vodSourceFilterData = dataHolder.vodSourceFilterData;
                            if (vodSourceFilterData.getValue() == null || ((Boolean)vodSourceFilterData.getValue()).booleanValue() != show)
                                vodSourceFilterData.postValue(show);

                            return true;
                        }
                    });
                }

                Preference vodCategoryFilterPref = findPreference("vod_category_filter");
                if (vodCategoryFilterPref != null) {
                    vodCategoryFilterPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            SettingsStore.SettingsLiveDataHolder dataHolder = TvSettings.SettingsLiveData.getInstance(requireActivity());
                            boolean show = Boolean.TRUE.equals(newValue);
                            MutableLiveData vodCategoryFilterData = dataHolder.vodCategoryFilterData;
                            if (vodCategoryFilterData.getValue() == null || ((Boolean)vodCategoryFilterData.getValue()).booleanValue() != show)
                                vodCategoryFilterData.postValue(show);

                            return true;
                        }
                    });
                }

                Preference vodSortingPref = findPreference("vod_category_sorting");
                if (vodSortingPref != null)
                    vodSortingPref.setOnPreferenceChangeListener(new MediaSyncTriggerListener());

                Preference vodCategorySortingReset = findPreference("vod_category_sorting_reset");
                if (vodCategorySortingReset != null) {
                    vodCategorySortingReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            // Same reset as for EPG categories, applied to both movie and series
                            // category stores for the null id and each source. Both provider
                            // tables are then cleared, and both sync monitors are asked to update
                            // when VOD sorting is mode 0.
                            try {
                                SettingsStore settings = new TvSettings(requireActivity());

                                ArrayList<Integer> sourceIds = new ArrayList<>();
                                sourceIds.add(null);
                                sourceIds.addAll(settings.getSourceIds(true));

                                for (Integer sourceId : sourceIds) {
                                    MovieCategoryStore store = settings.getMovieCategoryStore(sourceId);
                                    // Movie and series stores are checked separately, so a source
                                    // with only one of them is still reset for that one.
                                    if (store != null) {
                                        boolean changed = false;
                                        for (Map.Entry<String, MovieCategory> entry : store.getMovieCategories().entrySet()) {
                                            if (entry.getValue().getSortOrder() != null) {
                                                Map<String, MovieCategory> categories = store.getMovieCategories();
                                                MovieCategory.MovieCategoryBuilder builder = MovieCategory.toBuilder(entry.getValue());
                                                builder.sortOrder = null;
                                                categories.put(entry.getKey(), builder.build());
                                                changed = true;
                                            }
                                        }

                                        if (changed)
                                            settings.setMovieCategoryStore(sourceId, store);
                                    }

                                    SeriesCategoryStore seriesCategoryStore = settings.getSeriesCategoryStore(sourceId);
                                    if (seriesCategoryStore != null) {
                                        boolean changed = false;

                                        for (Map.Entry<String, SeriesCategory> entry : seriesCategoryStore.getSeriesCategories().entrySet()) {
                                            if (entry.getValue().getSortOrder() != null) {
                                                Map<String, SeriesCategory> categories = seriesCategoryStore.getSeriesCategories();
                                                SeriesCategory.SeriesCategoryBuilder builder = SeriesCategory.toBuilder(entry.getValue());
                                                builder.sortOrder = null;
                                                categories.put(entry.getKey(), builder.build());
                                                changed = true;
                                            }
                                        }

                                        if (changed)
                                            settings.setSeriesCategoryStore(sourceId, seriesCategoryStore);
                                    }
                                }

                                ContentResolver contentResolver = requireActivity().getContentResolver();
                                Uri query = MovieCategoryContract.movieCategoryUri;
                                ContentValues values = new ContentValues();
                                values.put("sort_order", (Integer) null);
                                // The movie categories table is updated with no selection, so
                                // every row's sort_order becomes null.
                                contentResolver.update(query, values, null, null);

                                contentResolver = requireActivity().getContentResolver();
                                query = SeriesCategoryContract.seriesCategoryUri;
                                values = new ContentValues();
                                values.put("sort_order", (Integer) null);
                                // The series categories table gets the same update with fresh
                                // ContentValues.
                                contentResolver.update(query, values, null, null);

                                if (settings.getVodCategorySorting() == 0) {
                                    MovieSyncService.MovieSyncMonitor.getInstance().updateSyncTime();
                                    SeriesSyncService.SeriesSyncMonitor.getInstance().updateSyncTime();
                                }

                                DeviceUtils.showNotification(requireActivity(), requireActivity().getString(R.string.notification_sorting_reset), null);
                            } catch (Exception e) {
                                Log.e("se.quanotec.sparkle.SettingsActivity$d", "Error while vod category sorting was reset", e);
                                DeviceUtils.showNotification(requireActivity(), requireActivity().getString(R.string.notification_error), null);
                            }

                            return true;
                        }
                    });
                }

                // On screen display
                ListPreference rowsPreference = (ListPreference)findPreference("on_screen_display_start_row");
                // In interface mode 1 only the first two start-row entries and values are kept. A
                // stored value beyond those no longer matches any entry.
                if (rowsPreference != null && settings.getInterfaceMode() == 1) {
                    rowsPreference.setEntries(Arrays.copyOf(rowsPreference.getEntries(), 2));
                    rowsPreference.setEntryValues(Arrays.copyOf(rowsPreference.getEntryValues(), 2));
                }

                Preference recentItemsPref = findPreference("recent_channels_items");
                if (recentItemsPref != null) {
                    recentItemsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (newValue instanceof String) {
                                TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(requireActivity());
                                int items = DeviceUtils.parseInt((String)newValue);
                                MutableLiveData recentChannelsItemsData = liveData.recentChannelsItemsData;
                                // Item counts are parsed from the list string and posted only on
                                // change.
                                if (recentChannelsItemsData.getValue() == null || ((Integer)recentChannelsItemsData.getValue()).intValue() != items)
                                    recentChannelsItemsData.postValue(items);
                            }
                            return true;
                        }
                    });
                }

                Preference clearRecentChannelsPref = findPreference("recent_channels_clear");
                if (clearRecentChannelsPref != null) {
                    clearRecentChannelsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            // With active observers, the current time is set so each clear request
                            // is a new value even if pressed twice. Without observers, a leftover
                            // value is reset to null, since LiveData would otherwise replay the
                            // old request to the next observer.
                            MutableLiveData notifier = TvSettings.SettingsLiveData.getInstance(requireActivity()).recentChannelsClearData;
                            if (notifier.hasActiveObservers())
                                notifier.setValue(System.currentTimeMillis());
                            else if (notifier.getValue() != null)
                                notifier.setValue(null);

                            return true;
                        }
                    });
                }

                // Read once here. The change listeners below update this field and write the whole
                // mask back on every toggle.
                visibleMenuFlags = settings.getVisibleMenus();

                // Maps each menu switch key to its bit and whether the switch can be used. Movies
                // (8) and series (16) are enabled only when VOD is enabled.
                SectionMap visibleMenusMap = new SectionMap();
                visibleMenusMap.put("on_screen_display_show_program_guide", new VisibleMenuFlag(64, true));
                visibleMenusMap.put("on_screen_display_show_channel_guide", new VisibleMenuFlag(32, true));
                visibleMenusMap.put("on_screen_display_show_recent_channels", new VisibleMenuFlag(128, true));
                visibleMenusMap.put("on_screen_display_show_dvr", new VisibleMenuFlag(1, true));
                visibleMenusMap.put("on_screen_display_show_dvr_recent_recordings", new VisibleMenuFlag(256, true));
                visibleMenusMap.put("on_screen_display_show_search", new VisibleMenuFlag(2, true));
                visibleMenusMap.put("on_screen_display_show_movies", new VisibleMenuFlag(8, DeviceUtils.isVodEnabled(requireActivity())));
                visibleMenusMap.put("on_screen_display_show_series", new VisibleMenuFlag(16, DeviceUtils.isVodEnabled(requireActivity())));
                visibleMenusMap.put("on_screen_display_show_multiview", new VisibleMenuFlag(4, true));
                for (final Map.Entry<String, VisibleMenuFlag> entry : visibleMenusMap.entrySet()) {
                    SwitchPreference pref = (SwitchPreference)findPreference(entry.getKey());
                    if (pref != null) {
                        // A switch is checked when its whole bit is set. Example: mask 65 checks
                        // program guide (64) and DVR (1) and leaves the others unchecked.
                        pref.setChecked((visibleMenuFlags & entry.getValue().flag) == entry.getValue().flag);
                        // Unavailable menus keep their stored state but cannot be toggled.
                        pref.setEnabled(entry.getValue().available);
                        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                                int flag = entry.getValue().flag;

                                // Turning on ORs the bit in. Turning off XORs it out, which clears
                                // it because the switch was only checked when the bit was set.
                                if (Boolean.TRUE.equals(newValue))
                                    visibleMenuFlags |= flag;
                                else
                                    visibleMenuFlags ^= flag;

                                SettingsStore settings = new TvSettings(requireActivity());
                                SharedPreferences.Editor editor = settings.preferences.edit();
                                // The whole mask is written on every toggle, including 0, unlike
                                // the auto frame rate mask which removes its key at 0.
                                editor.putInt("on_screen_display_visible_menus", visibleMenuFlags);
                                editor.apply();

                                TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(requireActivity());
                                MutableLiveData visibleMenusData = liveData.visibleMenusData;
                                // setValue publishes synchronously so menu visibility follows the
                                // switch immediately.
                                if (visibleMenusData.getValue() == null || ((Integer)visibleMenusData.getValue()).intValue() != visibleMenuFlags)
                                    visibleMenusData.setValue(visibleMenuFlags);

                                return true;
                            }
                        });
                    }
                }

                // Builds the remote control key screens. They must exist before a root naming one
                // of them can be resolved, which happens inside that method.
                setupRemoteControlPreferences();

                // DVR
                Preference dvrPref = findPreference("dvr");
                if (dvrPref != null) {
                    dvrPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            DvrSettingsActivity.DvrSettingsFragment fragment = new DvrSettingsActivity.DvrSettingsFragment();
                            // DVR settings open through openSubPage with protect bit 2.
                            openSubPage(MainSettingsFragment.this, 2, fragment);

                            return true;
                        }
                    });
                }

                Preference parentalControlsGroup = findPreference("parental_controls_group");
                if (parentalControlsGroup != null) {
                    // Parental controls always require the PIN, whatever the protect mask. Mode 1
                    // and a FragmentTransitionCallback open the host after entry.
                    parentalControlsGroup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            Bundle args = new Bundle();
                            args.putInt("sync_internal", requireArguments().getInt("sync_internal", 0));

                            ParentalControlsSettings fragment = new ParentalControlsSettings();
                            fragment.setArguments(args);

                            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                            new PinDialogFragment(1, new FragmentTransitionCallback(MainSettingsFragment.this, fragment)).show(fragmentManager, null);

                            return true;
                        }
                    });
                }

                // About
                if ("about".equals(requireArguments().get("root")) && syncInterval > 0) {
                    final BillingManager billingManager = new BillingManager();
                    final FragmentActivity activity = requireActivity();
                    billingManager.listener = new BillingManager.BillingListener() {
                        @Override
                        public final void onProductsLoaded(int status, ArrayList params) {
                            // The connection is closed first, so the preference updates below do
                            // not keep it open.
                            billingManager.endConnection();

                            if (activity == null || activity.isDestroyed())
                                return;

                            Preference title = findPreference("title");
                            if (title != null) {
                                ArrayList prices = billingManager.getProductPrices();
                                // The product prices are joined with "/" and appended in brackets.
                                // Example: prices "1.99" and "2.99" turn "Title" into "Title
                                // (1.99/2.99)"; an empty price list gives "Title (?)".
                                title.setTitle(String.format("%s (%s)", title.getTitle(), prices.size() > 0 ? TextUtils.join("/", prices) : "?"));
                            }

                            Preference sharePlus = findPreference("share_plus");
                            // The share entry needs at least one loaded product and no purchase.
                            // The contribute entry only needs no purchase.
                            if (sharePlus != null)
                                sharePlus.setVisible(params.size() > 0 && !billingManager.isPurchased());

                            Preference contribute = findPreference("contribute");
                            if (contribute != null)
                                contribute.setVisible(!billingManager.isPurchased());
                        }

                        @Override
                        public final void onBillingFailed(int status) {
                            billingManager.endConnection();
                        }
                    };

                    billingManager.startConnection(requireActivity());
                }

                Preference versionPref = findPreference("version");
                if (versionPref != null)
                    versionPref.setSummary("2.4.0");

                Preference connectFamilyPref = findPreference("connect_family_plus");
                if (connectFamilyPref != null) {
                    // Visible only for free versions with a sync interval of 0. Clicking it closes
                    // the activity.
                    connectFamilyPref.setVisible(syncInterval == 0 && DeviceUtils.isFreeVersion(requireActivity()));

                    connectFamilyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            requireActivity().finish();

                            return false;
                        }
                    });
                }

                Preference startOnBootPref = findPreference("start_on_boot");
                if (startOnBootPref != null) {
                    // Enabling start-on-boot inside a BaseActivity first checks permission 2. If
                    // the check fails the change is rejected and the switch stays off. Otherwise
                    // TaskReceiver is told the new state and the switch keeps it.
                    startOnBootPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public final boolean onPreferenceChange(Preference preference, Object newValue) {
                            Boolean startOnBoot = (Boolean)newValue;

                            if (startOnBoot && requireActivity() instanceof BaseActivity && !((BaseActivity)requireActivity()).checkPermission(2))
                                return false;

                            TaskReceiver.setStartOnBoot(requireActivity(), startOnBoot);

                            return true;
                        }
                    });
                }

                if (findPreference("check_updates") != null) {
                    DeviceUtils.isFreeVersion(requireActivity());
                    // A click runs UpdateManager.check with this fragment, and its result decides
                    // whether the click counts as handled. Status and errors come back through
                    // onStatus and onError, and those callbacks are registered only on the about
                    // screen.
                    findPreference("check_updates").setOnPreferenceClickListener(preference -> UpdateManager.check(this));
                }

                Preference diagnosticsMode = findPreference("diagnostics");
                if (diagnosticsMode != null) {
                    // The diagnostics summary is shown at setup only when the switch is on. Later
                    // changes go through BooleanSummaryListener.
                    if (((SwitchPreference)diagnosticsMode).isChecked())
                        diagnosticsMode.setSummary(settings.getDiagnosticsSummary());
                    diagnosticsMode.setOnPreferenceChangeListener(new BooleanSummaryListener(diagnosticsMode, settings));
                }
            }

            /**
             * Builds the remote control screen. Each listed key press or long press gets a
             * sub-screen of actions grouped as "not set", player and navigation, with its summary
             * showing the stored action, and a reset entry follows. It returns at once when this
             * fragment's hierarchy has no "remote_control" screen.
             */
            public final void setupRemoteControlPreferences() {
                final PreferenceGroup remoteControlConfig = (PreferenceScreen)findPreference("remote_control");
                if (remoteControlConfig == null)
                    return;

                final TvSettings settings = new TvSettings(requireActivity());

                // Action ids as stored by settings. Ids below 100 are player actions, 100 and
                // above are navigation targets, and 0 means not set. Insertion order, not numeric
                // order, gives the on-screen order of options.
                KeyLabelMap keyLabels = new KeyLabelMap();
                keyLabels.put(0, getString(R.string.settings_remote_control_action_not_set));
                keyLabels.put(1, getString(R.string.settings_remote_control_action_play_pause));
                keyLabels.put(2, getString(R.string.settings_remote_control_action_seek_back));
                keyLabels.put(3, getString(R.string.settings_remote_control_action_seek_forward));
                keyLabels.put(4, getString(R.string.settings_remote_control_action_rewind));
                keyLabels.put(5, getString(R.string.settings_remote_control_action_fast_forward));
                keyLabels.put(6, getString(R.string.settings_remote_control_action_skip_previous));
                keyLabels.put(7, getString(R.string.settings_remote_control_action_skip_next));
                keyLabels.put(8, getString(R.string.settings_remote_control_action_record));
                keyLabels.put(9, getString(R.string.settings_remote_control_action_channel_up));
                keyLabels.put(10, getString(R.string.settings_remote_control_action_channel_down));
                keyLabels.put(17, getString(R.string.settings_remote_control_action_channel_previous));
                keyLabels.put(12, getString(R.string.settings_remote_control_action_program_info));
                keyLabels.put(13, getString(R.string.settings_remote_control_action_program_guide));
                keyLabels.put(24, getString(R.string.settings_remote_control_action_channel_guide));
                keyLabels.put(25, getString(R.string.settings_remote_control_action_video_tracks));
                keyLabels.put(26, getString(R.string.settings_remote_control_action_toggle_video_track));
                keyLabels.put(14, getString(R.string.settings_remote_control_action_audio_tracks));
                keyLabels.put(19, getString(R.string.settings_remote_control_action_toggle_audio_track));
                keyLabels.put(22, getString(R.string.settings_remote_control_action_audio_offset));
                keyLabels.put(15, getString(R.string.settings_remote_control_action_subtitle_tracks));
                keyLabels.put(20, getString(R.string.settings_remote_control_action_toggle_subtitle_track));
                keyLabels.put(16, getString(R.string.settings_remote_control_action_toggle_favorite));
                keyLabels.put(18, getString(R.string.settings_remote_control_action_picture_in_picture));
                keyLabels.put(29, getString(R.string.settings_remote_control_action_toggle_video_decoder));
                keyLabels.put(21, getString(R.string.settings_remote_control_action_toggle_audio_decoder));
                keyLabels.put(27, getString(R.string.settings_remote_control_action_toggle_display_mode));
                keyLabels.put(23, getString(R.string.settings_remote_control_action_toggle_multiview_layout));
                keyLabels.put(30, getString(R.string.settings_remote_control_action_toggle_multiview_lock_audio));
                keyLabels.put(28, getString(R.string.settings_remote_control_action_toggle_debug_view));
                keyLabels.put(50, getString(R.string.settings_remote_control_action_close));
                keyLabels.put(100, getString(R.string.settings_remote_control_action_live_tv));
                keyLabels.put(101, getString(R.string.settings_remote_control_action_dvr));
                keyLabels.put(106, getString(R.string.settings_remote_control_action_search));
                keyLabels.put(102, getString(R.string.settings_remote_control_action_multiview));
                keyLabels.put(103, getString(R.string.settings_remote_control_action_movies));
                keyLabels.put(104, getString(R.string.settings_remote_control_action_series));
                keyLabels.put(105, getString(R.string.settings_remote_control_action_settings));

                // Insertion order gives the order of key entries. Each key has a short and a
                // long-press variant, except OK (long press only), Back and the four color keys
                // (short press only).
                final Map<KeyEvent, String> keyNames = new LinkedHashMap<>();
                keyNames.put(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), KeyEvent.FLAG_LONG_PRESS), getString(R.string.settings_remote_control_ok));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT), getString(R.string.settings_remote_control_left));
                keyNames.put(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT), KeyEvent.FLAG_LONG_PRESS), getString(R.string.settings_remote_control_left));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT), getString(R.string.settings_remote_control_right));
                keyNames.put(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT), KeyEvent.FLAG_LONG_PRESS), getString(R.string.settings_remote_control_right));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP), getString(R.string.settings_remote_control_up));
                keyNames.put(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP), KeyEvent.FLAG_LONG_PRESS), getString(R.string.settings_remote_control_up));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN), getString(R.string.settings_remote_control_down));
                keyNames.put(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN), KeyEvent.FLAG_LONG_PRESS), getString(R.string.settings_remote_control_down));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO), getString(R.string.settings_remote_control_info));
                keyNames.put(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO), KeyEvent.FLAG_LONG_PRESS), getString(R.string.settings_remote_control_info));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU), getString(R.string.settings_remote_control_menu));
                keyNames.put(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU), KeyEvent.FLAG_LONG_PRESS), getString(R.string.settings_remote_control_menu));
                // Back is offered only in interface mode 0.
                if (settings.getInterfaceMode() == 0)
                    keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), getString(R.string.settings_remote_control_back));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BOOKMARK), getString(R.string.settings_remote_control_bookmark));
                keyNames.put(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BOOKMARK), KeyEvent.FLAG_LONG_PRESS), getString(R.string.settings_remote_control_bookmark));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED), getString(R.string.settings_remote_control_red));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN), getString(R.string.settings_remote_control_green));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_YELLOW), getString(R.string.settings_remote_control_yellow));
                keyNames.put(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE), getString(R.string.settings_remote_control_blue));

                // Category ids used only inside this method to group action options. 0 is the
                // header-less "not set" group.
                final int PLAYER_ACTIONS = 1;
                final int NAVIGATION_ACTIONS = 2;

                for (final Map.Entry<KeyEvent, String> entry : keyNames.entrySet()) {
                    Integer value = settings.getRemoteControlAction(entry.getKey());

                    // For short presses with no action stored under ACTION_DOWN, the ACTION_UP
                    // variant of the same key is tried, so a binding stored under either action is
                    // shown. Long presses look up ACTION_DOWN only.
                    if (value == null && !entry.getKey().isLongPress())
                        value = settings.getRemoteControlAction(KeyEvent.changeAction(entry.getKey(), KeyEvent.ACTION_UP));

                    PreferenceManager preferenceManager = getPreferenceManager();
                    FragmentActivity activity = requireActivity();
                    PreferenceScreen item = preferenceManager.createPreferenceScreen(activity);
                    // Example: a long press of DPAD_LEFT (key code 21) gets the key
                    // "remote_control_key_21_long", and a short press gets
                    // "remote_control_key_21".
                    item.setKey(String.format("%s_key_%d%s", "remote_control", entry.getKey().getKeyCode(), entry.getKey().isLongPress() ? "_long" : ""));
                    // Long-press titles add the lower-cased long-press text in brackets after the
                    // key name.
                    item.setTitle(entry.getKey().isLongPress() ? String.format("%s (%s)", entry.getValue(), getString(R.string.settings_remote_control_long_press).toLowerCase()) : entry.getValue());
                    item.setLayoutResource(R.layout.leanback_preference);
                    // A missing or unknown stored action shows the "not set" label.
                    item.setSummary(value != null && keyLabels.containsKey(value) ? keyLabels.get(value) : keyLabels.get(0));
                    // KeyBindingListener gets the settings, the key entry and the labels, for
                    // writing the binding and updating this summary.
                    item.setOnPreferenceChangeListener(new KeyBindingListener(settings, entry, keyLabels));

                    KeyEvent key = entry.getKey();
                    String categoryKey = requireArguments().getString("root", null);

                    // Categorize
                    HashMap<Integer, String> categories = new HashMap<>();
                    categories.put(0, null);
                    categories.put(PLAYER_ACTIONS, getString(R.string.settings_remote_control_category_player_actions));
                    categories.put(NAVIGATION_ACTIONS, getString(R.string.settings_remote_control_category_navigation));

                    Map<Integer, String> playerActions = new LinkedHashMap<>();
                    for (Map.Entry<Integer, String> key_entry : keyLabels.entrySet()) {
                        // Player actions are ids 1 to 99 and navigation actions are ids 100 and
                        // up. Id 0 goes only into the separate "not set" group.
                        if (key_entry.getKey() > 0 && key_entry.getKey() < 100)
                            playerActions.put(key_entry.getKey(), key_entry.getValue());
                    }

                    Map<Integer, String> navigationActions = new LinkedHashMap<>();
                    for (Map.Entry<Integer, String> key_entry : keyLabels.entrySet()) {
                        if (key_entry.getKey() >= 100)
                            navigationActions.put(key_entry.getKey(), key_entry.getValue());
                    }

                    HashMap<Integer, Map<Integer, String>> categoryOptions = new HashMap<>();
                    AbstractMap<Integer, String> value_none = new IntStringHashMap();
                    value_none.put(0, keyLabels.get(0));
                    categoryOptions.put(0, value_none);
                    categoryOptions.put(PLAYER_ACTIONS, playerActions);
                    categoryOptions.put(NAVIGATION_ACTIONS, navigationActions);

                    for (Map.Entry<Integer, String> category_entry : categories.entrySet()) {
                        Map<Integer, String> options = categoryOptions.get(category_entry.getKey());
                        // Skips any category id without options. All three ids defined here have
                        // options.
                        if (options == null)
                            continue;

                        // The "not set" group has a null title, so its option goes straight onto
                        // the key screen without a category header.
                        PreferenceGroup optionsContainer = item;

                        if (category_entry.getValue() != null) {
                            PreferenceCategory category = new PreferenceCategory(requireActivity(), null);
                            category.setTitle(category_entry.getValue());

                            item.addPreference(category);
                            optionsContainer = category;
                        }

                        for (final Map.Entry<Integer, String> option : options.entrySet()) {
                            Preference pref = new IntegerOptionPreference(requireActivity(), option, value);
                            pref.setTitle(option.getValue());
                            pref.setPersistent(false);
                            pref.setLayoutResource(R.layout.leanback_list_preference_item_single);
                            pref.setOnPreferenceClickListener(new OpenEntryListener(this, item, option));
                            // Navigation targets (id 100+) are disabled for short presses of the
                            // four D-pad arrows. Long presses and other keys allow every action.
                            // Example: a short DPAD_UP cannot pick the live TV target, a long
                            // DPAD_UP can, and player actions are always enabled.
                            pref.setEnabled(option.getKey() < 100 || key.isLongPress() || (key.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT && key.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT && key.getKeyCode() != KeyEvent.KEYCODE_DPAD_UP && key.getKeyCode() != KeyEvent.KEYCODE_DPAD_DOWN));

                            optionsContainer.addPreference(pref);

                            // Scrolls only inside the key screen being shown, to the option equal
                            // to the stored action.
                            if (item.getKey().equals(categoryKey) && option.getKey().equals(value))
                                scrollToPreference(pref);
                        }
                    }

                    remoteControlConfig.addPreference(item);
                }

                // Navigate to category
                String category = requireArguments().getString("root", null);
                if (category != null && remoteControlConfig.findPreference(category) != null && !remoteControlConfig.findPreference(category).equals(getPreferenceScreen()))
                    setPreferenceScreen((PreferenceScreen)remoteControlConfig.findPreference(category));

                Preference resetPref = new Preference(requireActivity());
                resetPref.setTitle(R.string.settings_remote_control_reset);
                resetPref.setLayoutResource(R.layout.leanback_preference);
                resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference preference) {
                        // Clears the binding of every listed key event as stored for ACTION_DOWN,
                        // then pops the back stack to leave the screen.
                        for (Map.Entry<KeyEvent, String> entry : keyNames.entrySet()) {
                            settings.setRemoteControlAction(entry.getKey(), null);
                        }

                        getParentFragmentManager().popBackStack();
                        return true;
                    }
                });

                remoteControlConfig.addPreference(resetPref);
            }

            /**
             * Returns the audio offset choices in milliseconds, from -1000 to +1000 in 50 ms
             * steps: 41 entries in ascending order. Each label comes from
             * OffsetDialogFragment.formatOffset.
             */
            public final LinkedHashMap<Long, CharSequence> audioOffsetOptions() {
                long audioOffsetMs = TimeUnit.SECONDS.toMillis(-1);

                LinkedHashMap<Long, CharSequence> result = new LinkedHashMap<>();

                // Options from -1.0s to 1.0s in steps of 50 ms
                while (audioOffsetMs <= TimeUnit.SECONDS.toMillis(1)) {
                    result.put(audioOffsetMs, OffsetDialogFragment.formatOffset(requireActivity(), audioOffsetMs));
                    audioOffsetMs += TimeUnit.MILLISECONDS.toMillis(50);
                }

                return result;
            }

            /**
             * Loads the subtitle service's language list and passes it to callback as a
             * LinkedHashMap. The null key holds "not set", followed by code → name pairs in
             * response order. A cached file for the request URL is used when present; otherwise
             * the request is enqueued with the cache file handed to SubtitleDownloadCallback.
             */
            public final void loadSubtitleLanguages(final LanguagesCallback callback) {
                SettingsStore settings = new TvSettings(requireActivity());
                // The client is built with the stored username, password and language, and
                // supplies the headers, cache directory, handler and HTTP client used below.
                SubtitleClient subtitleClient = new SubtitleClient(requireActivity(), settings.getOpenSubtitlesUsername(), settings.getOpenSubtitlesPassword(), settings.getOpenSubtitlesLanguage());

                final SubtitleClient.LanguagesCallback delegate = new SubtitleClient.LanguagesCallback() {
                    @Override
                    public void onLanguagesLoaded(ArrayList result) {
                        FragmentActivity activity = getActivity();
                        // Results arriving after the fragment is detached or its activity
                        // destroyed are dropped, and callback is not called.
                        if (activity == null || activity.isDestroyed())
                            return;

                        LinkedHashMap<String, String> options = new LinkedHashMap<>();
                        // LinkedHashMap accepts a null key. Placing it first makes "not set" the
                        // first option.
                        options.put(null, activity.getString(R.string.settings_subtitle_language_not_set));

                        if (result != null) {
                            for (SubtitleClient.LanguageEntry option : (ArrayList<SubtitleClient.LanguageEntry>) result) {
                                // Codes seen twice keep their first position and take the later
                                // name.
                                options.put(option.code, option.name);
                            }
                        }

                        callback.onLanguagesLoaded(options);
                    }
                };

                okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                requestBuilder.url(Uri.parse("https://api.opensubtitles.com/api/v1/").buildUpon().appendEncodedPath("infos/languages")
                        .build().toString());
                requestBuilder.headers(subtitleClient.headers);
                okhttp3.Request request = requestBuilder.build();
                String url = request.url().toString();

                // Serve the language list from the cache when available
                File file = new File(subtitleClient.cacheDir, DeviceUtils.getCacheFileName(url));
                // An existing cache file is used without any age check, so the list comes from the
                // network only while no cache file exists.
                if (file.exists()) {
                    final ArrayList languages = SubtitleClient.readLanguages(file);
                    // Even cached results are posted through the client's handler instead of being
                    // delivered during this call, so callers see the same asynchronous order on
                    // both paths.
                    subtitleClient.handler.post(() -> delegate.onLanguagesLoaded(languages));
                    return;
                }

                okhttp3.OkHttpClient client = subtitleClient.client;
                client.newCall(request).enqueue(new SubtitleDownloadCallback(subtitleClient, delegate, file));
            }

            /**
             * Lists languages from the system asset locales, keyed by ISO 639-2 three-letter code
             * and labelled in the language itself with the first letter upper-cased. A null key
             * holds "not set", and the map is ordered by ValueComparator over these values.
             * Example: "de-DE" becomes "deu" → "Deutsch".
             */
            public final TreeMap<String, String> subtitleLanguageOptions() {
                HashMap<String, String> result = new HashMap<>();
                result.put(null, requireActivity().getString(R.string.settings_subtitle_language_not_set));

                for (String locale : Resources.getSystem().getAssets().getLocales()) {
                    // Empty locale strings in the asset list are skipped.
                    if (TextUtils.isEmpty(locale))
                        continue;

                    Locale locale_ = Locale.forLanguageTag(locale);
                    String language = locale_.getDisplayLanguage(locale_);

                    // Names shorter than two characters are skipped, which also covers an empty
                    // display name.
                    if (language.length() < 2)
                        continue;

                    language = language.substring(0, 1).toUpperCase(locale_) + language.substring(1);

                    try {
                        // Locales sharing a three-letter code, such as two regional variants of
                        // one language, collapse into one entry. getISO3Language throws
                        // MissingResourceException when no three-letter code exists; that locale
                        // is logged and skipped.
                        result.put(locale_.getISO3Language(), language);
                    } catch (MissingResourceException e) {
                        Log.e("se.quanotec.sparkle.SettingsActivity$d", "Unable to add locale", e);
                    }
                }

                // The comparator reads the labels from result, so the map must be filled from that
                // same map.
                TreeMap<String, String> treeMap = new TreeMap<>(new ValueComparator(result));
                treeMap.putAll(result);

                return treeMap;
            }

            /**
             * Updates the auto frame rate mask and persists it. Enabling ORs the bit in, disabling
             * XORs it out. A mask of 0 removes the key, so no stored value means no auto frame
             * rate use. Example: flags 3 with live TV (1) disabled gives 2, stored as 2.
             */
            public final void setAutoFrameRateFlag(int flag, boolean enabled) {
                if (enabled)
                    autoFrameRateFlags |= flag;
                else
                    autoFrameRateFlags ^= flag;

                SettingsStore settings_ = new TvSettings(requireActivity());
                int flags = autoFrameRateFlags;
                SharedPreferences.Editor editor = settings_.preferences.edit();
                if (flags > 0)
                    editor.putInt("auto_frame_rate_usage", flags);
                else
                    editor.remove("auto_frame_rate_usage");
                editor.apply();
            }

            /**
             * Shows each status text from the update checker as the "check_updates" summary, when
             * that preference is on the current screen.
             */
            @Override
            public final void onStatus(String status) {
                Preference preference = findPreference("check_updates");
                if (preference != null)
                    preference.setSummary(status);
            }

            /**
             * Results other than RESULT_OK (-1), or without data, are ignored. Request 0 comes
             * from the update dialog: on "update_ok" with update info, a download starts. Request
             * 1 comes from the permission dialog: on "dialog_permissions_ok", the system overlay
             * permission screen opens.
             */
            @Override
            public final void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode != -1 || data == null)
                    return;

                if (requestCode != 0) {
                    if (requestCode == 1 && "dialog_permissions_ok".equals(data.getAction())) {
                        try {
                            startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"));
                        } catch (ActivityNotFoundException e) {
                            Log.e("se.quanotec.sparkle.SettingsActivity$d", "Error while trying to configure overlay permissions");
                            DeviceUtils.showNotification(requireActivity(), getString(R.string.notification_error_device_unsupported), null);
                        }
                    }
                } else if ("update_ok".equals(data.getAction())) {
                    UpdateManager.UpdateInfo content = (UpdateManager.UpdateInfo)data.getParcelableExtra("dialog_content");

                    if (content != null) {
                        FragmentActivity activity = requireActivity();
                        // The check and the change of UpdateManager.status happen under the class
                        // lock. Status 0 is the only state that starts a download, and it is moved
                        // to 2 before the task starts, so concurrent confirmations start at most
                        // one download.
                        synchronized (UpdateManager.class) {
                            if (UpdateManager.status == 0) {
                                UpdateManager.status = 2;
                                new UpdateDownloadTask(activity, content).execute(new Void[0]);
                            }
                        }
                    }
                }
            }

            /**
             * Registers this fragment as an update listener only when it shows the about screen,
             * where the update entry lives.
             */
            @Override
            public final void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                if (!"about".equals(requireArguments().getString("root", null)))
                    return;

                UpdateManager.listeners.add(this);
            }

            /**
             * Uses the same root test as onCreate, so every registration is removed when the
             * fragment is destroyed.
             */
            @Override
            public final void onDestroy() {
                super.onDestroy();

                if (!"about".equals(requireArguments().getString("root", null)))
                    return;

                UpdateManager.listeners.remove(this);
            }

            /**
             * Shows the error notification text followed by the numeric code. Example: code 404
             * produces "<error text>: 404".
             */
            @Override
            public final void onError(int error) {
                String message = String.format("%s: %d", getString(R.string.notification_error), Integer.valueOf(error));
                DeviceUtils.showNotification(requireActivity(), message, null);
            }

            /**
             * Receives the language map built by loadSubtitleLanguages, with a null key for "not
             * set" followed by code → name pairs.
             */
            public interface LanguagesCallback {
                void onLanguagesLoaded(LinkedHashMap languages);
            }

            /**
             * Pairs a visible-menu bit with whether its switch may be toggled. The switch loop
             * reads both when building each on-screen menu switch.
             */
            public static final class VisibleMenuFlag {
                public final int flag;
                public final boolean available;

                public VisibleMenuFlag(int flag, boolean available) {
                    this.flag = flag;
                    this.available = available;
                }
            }
        }
    }
}
