/*
 * Shows a leanback menu for one program, given by the sync_program_id intent extra, with buttons
 * to record it once or as a series. The content fragment loads the program and its channel, sets
 * button visibility from settings and the channel's recording prohibition, and registers as a
 * timer listener. Timer callbacks keep recordingTimer and the button titles in step with stored
 * timers. startRecording reads recordingTimer to decide whether a click deletes the existing timer
 * or requests a new one from the record source.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.ContentUris;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.db.ProgramContract;
import app.dvr.DvrQuickRecordRuleCallback;
import app.dvr.DvrQuickRecordSyncCallback;
import app.epg2.EpgSource;
import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

/**
 * Shows the record options for a program: record it once, record the series, or cancel the recording
 */
public class DvrQuickRecordFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {
    @Override
    public final void onPreferenceStartInitialScreen() {
        DvrQuickRecordContentFragment fragment = new DvrQuickRecordContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", R.xml.dvr_quick_record);
        // A null root makes the content fragment load the whole dvr_quick_record resource.
        bundle.putString("root", null);
        fragment.setArguments(bundle);
        startPreferenceFragment(fragment);
    }

    /**
     * Opens a nested screen of the same resource. pref.getKey() becomes the root, so the
     * content fragment's onCreatePreferences takes the setPreferencesFromResource
     * branch.
     */
    @Override
    public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat caller, PreferenceScreen pref) {
        DvrQuickRecordContentFragment fragment = new DvrQuickRecordContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", R.xml.dvr_quick_record);
        bundle.putString("root", pref.getKey());
        fragment.setArguments(bundle);
        startPreferenceFragment(fragment);
        return true;
    }

    public static class DvrQuickRecordContentFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat
            implements TvRepository.TimerListener {
        /**
         * Value of isActive and isRepeat meaning not active or not repeating, compared with the
         * unboxed Integer fields of RecordingTimer.
         */
        public final static int NONE = 0;

        public FragmentActivity activity;
        public TvRepository repository;

        public int syncInternal;
        /**
         * Comes from sync_program_id and is -1 when absent; in that case the screen shows the
         * plain resource with no handlers and no repository.
         */
        public long programId;
        /**
         * Holds the program's contentId, not a channel id. updateRecordingButtons matches timers
         * by comparing their programId with it.
         */
        public String channelId;
        /**
         * The latest timer seen for this program, or null. It is set by updateRecordingButtons and
         * read by startRecording.
         */
        public RecordingTimer recordingTimer;

        /**
         * type true means the series button and false the single button. With type true and no
         * timer, a series is scheduled, and with any timer it is deleted as a series. With type
         * false, an active timer is deleted, and no timer or an inactive one leads to
         * searchPrograms with a rule callback. Callers disable button first, and it is re-enabled
         * here only when an exception is thrown.
         */
        public static void startRecording(DvrQuickRecordContentFragment fragment, ContentItem program,
                                          boolean type, Preference button) {
            try {
                // Create record source
                EpgSource recordSource = ChannelKind.createRecord(fragment.requireActivity(),
                        new TvSettings(fragment.requireActivity()), null, program.categoryId.intValue());
                if (recordSource != null) {
                    if (type || (fragment.recordingTimer != null &&
                            fragment.recordingTimer.isActive != NONE)) {
                        // Delete the timer that is already set
                        if (!type || fragment.recordingTimer != null) {
                            // Deletion ends the click, and the result callback receives the same
                            // type and button.
                            recordSource.deleteRecording(
                                    fragment.recordingTimer.timerId, fragment.recordingTimer.scheduleId,
                                    type,
                                    new DvrRecordResultCallback(fragment, type, button));
                            return;
                        }
                    }
                    if (type) {
                        recordSource.scheduleRecording(
                                program.movieId, program.contentId,
                                program.title, program.posterArtUri,
                                program.sortKey, program.durationMillis,
                                null, null, null,
                                program.genres,
                                program.previewVideoUri,
                                program.trailerUri,
                                program.startTime,
                                program.endTime,
                                new DvrQuickRecordSyncCallback(fragment, type, button));
                    } else {
                        // Single program
                        recordSource.searchPrograms(
                                program.movieId, program.contentId,
                                program.title, program.posterArtUri,
                                program.sortKey, program.durationMillis,
                                program.genres,
                                program.previewVideoUri,
                                program.trailerUri,
                                program.description,
                                program.startTime,
                                program.endTime,
                                new DvrQuickRecordRuleCallback(fragment, program, button));
                    }
                }
            } catch (Exception e) {
                // Any exception from creating or calling the record source is logged, and the
                // button is enabled again so the click can be repeated.
                Log.e("se.elvinix.tvlibrary.core.ui.dvr.DvrQuickRecordFragment$a",
                        "Unknown error while clicking recording button",
                        e);
                button.setEnabled(true);
            }
        }

        @Override
        public final void onCreatePreferences(Bundle s, String key) {
            activity = requireActivity();
            ContentItem program;
            Channel channel;

            syncInternal = requireActivity().getIntent().getIntExtra("sync_internal", 0);
            programId = requireActivity().getIntent().getLongExtra("sync_program_id", -1);

            // Add preferences from resource
            String preferenceRoot = requireArguments().getString("root", null);
            int preferenceResId = requireArguments().getInt("preferenceResource");
            if (preferenceRoot == null) {
                addPreferencesFromResource(preferenceResId);
            } else {
                setPreferencesFromResource(preferenceResId, preferenceRoot);
            }

            // Without a program id, nothing is loaded and no listener is registered, so repository
            // stays null, which onDestroy allows for.
            if (programId != -1) {
                if (repository == null) {
                    repository = new TvRepository(requireActivity());
                }

                program = repository.getRecording(ContentUris.withAppendedId(
                        ProgramContract.CONTENT_URI, programId));
                // A program that can no longer be found closes the menu with RESULT_OK.
                if (program == null) {
                    requireActivity().setResult(FragmentActivity.RESULT_OK);
                    requireActivity().finish();
                    return;
                }

                Long categoryId = program.categoryId;
                Long startTime = program.sortKey;

                channelId = program.contentId;

                // Update title
                PreferenceScreen header = (PreferenceScreen) findPreference("header");
                if (header != null) {
                    header.setTitle(program.title);
                }

                // Update program info
                Preference programInfo = findPreference("program");
                if (programInfo != null) {
                    // durationMillis is formatted as a clock time, so the line reads day and
                    // month, start time, then end time.
                    programInfo.setTitle(DeviceUtils.formatDayMonth(startTime) + ", " +
                            DeviceUtils.formatTime(activity, startTime) + " - " +
                            DeviceUtils.formatTime(activity, program.durationMillis));

                    programInfo.setSummary(program.posterArtUri);
                }

                // Retrieve the channel
                channel = repository.getChannelInfoById(program.channelId);

                // Get the settings interface
                SettingsStore settings = new TvSettings(requireActivity());

                // Enable record buttons based on settings
                Preference singleRecording = findPreference("record");
                if (singleRecording != null) {
                    // The single button needs custom DVR on, recording enabled for the program's
                    // category, and a channel that is unknown or not recording-prohibited.
                    singleRecording.setVisible(settings.isCustomDvrEnabled() &&
                            settings.isRecordingEnabled(categoryId.intValue()) &&
                            (channel == null || !channel.isRecordingProhibited()));
                    singleRecording.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference pref) {
                            // The click is consumed only after the purchase check passes.
                            // Disabling the button first blocks further clicks on it while the
                            // request runs.
                            if (DeviceUtils.checkPurchase(requireActivity(), syncInternal,
                                    LibUtils.getInstance().getLicenseKey(), null)) {
                                pref.setEnabled(false);
                                startRecording(DvrQuickRecordContentFragment.this, program, false, pref);
                                return true;
                            }
                            return false;
                        }
                    });
                }
                Preference recurringRecording = findPreference("record_all");
                if (recurringRecording != null) {
                    // The series button uses the same rule, but checks repeated recording for the
                    // category instead of single recording.
                    recurringRecording.setVisible(settings.isCustomDvrEnabled() &&
                            settings.isRepeatedRecording(categoryId.intValue()) &&
                            (channel == null || !channel.isRecordingProhibited()));
                    recurringRecording.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference pref) {
                            if (DeviceUtils.checkPurchase(requireActivity(),
                                    syncInternal, LibUtils.getInstance().getLicenseKey(), null)) {
                                pref.setEnabled(false);
                                startRecording(DvrQuickRecordContentFragment.this, program, true, pref);
                                return true;
                            }
                            return false;
                        }
                    });
                }

                // Start observing database
                repository.addTimerListener(this);
                repository.registerObservers();
            }
        }

        /**
         * Handles timers whose programId equals this program's contentId. The record_all block
         * runs first and may clear recordingTimer, and the record block then sets it again for an
         * active timer. Example: a timer with isRepeat 0 and isActive 1 leaves recordingTimer set,
         * with the series button on add series and the single button on delete. An inactive,
         * non-repeating timer leaves recordingTimer null, and both buttons show their add titles.
         */
        public final void updateRecordingButtons(RecordingTimer[] timers, boolean removed) {
            Preference button;
            for (RecordingTimer timer : timers) {
                // Only handle updates for this program
                if (timer.programId != null) {
                    if (timer.programId.equals(channelId)) {
                        button = findPreference("record_all");
                        if (button != null) {
                            if (removed || timer.isRepeat == NONE) {
                                recordingTimer = null;
                                button.setTitle(R.string.timer_details_add_series);
                            } else {
                                recordingTimer = timer;
                                button.setTitle(R.string.timer_details_delete_series);
                            }
                        }
                        button = findPreference("record");
                        if (button != null) {
                            if (removed || timer.isActive == NONE) {
                                // If the timer was not removed, an inactive timer leaves
                                // recordingTimer as the series block set it.
                                if (removed) recordingTimer = null;
                                button.setTitle(R.string.timer_details_add);
                            } else {
                                recordingTimer = timer;
                                button.setTitle(R.string.timer_details_delete);
                            }
                        }
                    }
                }
            }
        }
        /**
         * Added and updated timers share one path; only removal forces the add titles and clears
         * recordingTimer.
         */
        @Override
        public final void onTimersUpdated(RecordingTimer... timers) {
            updateRecordingButtons(timers,false);
        }
        @Override
        public final void onTimersAdded(RecordingTimer... timers) {
            updateRecordingButtons(timers,false);
        }
        @Override
        public final void onTimersRemoved(RecordingTimer... timers) {
            updateRecordingButtons(timers,true);
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();
            // repository is null when no program id was given, because onCreatePreferences creates
            // it only in that branch.
            if (repository != null) {
                // Remove listeners (release memory)
                repository.removeTimerListener(this);
                repository.unregisterObservers();
                repository = null;
            }
        }
    }
}
