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
public class DvrQuickRecordFragment extends e1.f_2 {
    /**
     * Opens the top of R.xml.dvr_quick_record. The null root sends F1 down the C1 branch.
     */
    @Override
    public final void C1() {
        DvrQuickRecordContentFragment fragment = new DvrQuickRecordContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", R.xml.dvr_quick_record);
        bundle.putString("root", null);
        fragment.y1(bundle);
        D1(fragment);
    }

    /**
     * Opens a nested screen of the same resource. pref.D becomes the root, so F1 takes the J1
     * branch.
     */
    @Override
    public final void m0(androidx.preference.b_2 caller, PreferenceScreen pref) {
        DvrQuickRecordContentFragment fragment = new DvrQuickRecordContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", R.xml.dvr_quick_record);
        bundle.putString("root", pref.D);
        fragment.y1(bundle);
        D1(fragment);
    }

    /**
     * Record options for the program given by sync_program_id. NONE is compared with the timers'
     * isActive and isRepeat values.
     */
    public static class DvrQuickRecordContentFragment extends e1.e_2
            implements TvRepository.TimerListener {
        public final static int NONE = 0;

        public FragmentActivity activity;
        public TvRepository repository;

        public int syncInternal;
        public long programId;
        public String channelId;
        /**
         * Stays null until a matching timer callback arrives, so until then startRecording treats
         * the program as having no timer.
         */
        public RecordingTimer recordingTimer;

        /**
         * type true means series. Two cases delete the stored timer and schedule nothing: type
         * true with any stored timer, and type false with an active stored timer. With type true
         * and no timer, a series is scheduled. Otherwise the program is searched for with a rule
         * callback. A null categoryId throws inside the try.
         */
        public static void startRecording(DvrQuickRecordContentFragment fragment, ContentItem program,
                                          boolean type, Preference button) {
            try {
                // Create record source
                EpgSource recordSource = ChannelKind.createRecord(fragment.M0(),
                        new TvSettings(fragment.M0()), null, program.categoryId.intValue());
                if (recordSource != null) {
                    if (type || (fragment.recordingTimer != null &&
                            fragment.recordingTimer.isActive != NONE)) {
                        // Delete the timer that is already set
                        if (!type || fragment.recordingTimer != null) {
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
                Log.e("se.elvinix.tvlibrary.core.ui.dvr.DvrQuickRecordFragment$a",
                        "Unknown error while clicking recording button",
                        e);
                // Reverts the E(false) that the click handlers apply before calling in.
                button.E(true);
            }
        }

        @Override
        public final void F1(Bundle s, String key) {
            activity = M0();
            ContentItem program;
            Channel channel;

            syncInternal = M0().getIntent().getIntExtra("sync_internal", 0);
            // Defaults to -1 when the extra is absent. In that case only the resource is loaded
            // and no timer listener is added.
            programId = M0().getIntent().getLongExtra("sync_program_id", -1);

            // Add preferences from resource
            String preferenceRoot = x.getString("root", null);
            int preferenceResId = x.getInt("preferenceResource");
            if (preferenceRoot == null) {
                C1(preferenceResId);
            } else {
                J1(preferenceResId, preferenceRoot);
            }

            if (programId != -1) {
                if (repository == null) {
                    repository = new TvRepository(M0());
                }

                program = repository.getRecording(ContentUris.withAppendedId(
                        ProgramContract.PROGRAMS_URI, programId));
                // An unknown program id closes the activity with RESULT_OK instead of showing
                // empty options.
                if (program == null) {
                    M0().setResult(FragmentActivity.RESULT_OK);
                    M0().finish();
                    return;
                }

                Long categoryId = program.categoryId;
                Long startTime = program.sortKey;

                // channelId holds the program's contentId, and updateRecordingButtons matches
                // timer.programId against it.
                channelId = program.contentId;

                // Update title
                PreferenceScreen header = (PreferenceScreen) x("header");
                if (header != null) {
                    header.O(program.title);
                }

                // Update program info
                Preference programInfo = x("program");
                if (programInfo != null) {
                    programInfo.O(DeviceUtils.formatDayMonth(startTime) + ", " +
                            DeviceUtils.formatTime(activity, startTime) + " - " +
                            DeviceUtils.formatTime(activity, program.durationMillis));

                    programInfo.M(program.posterArtUri);
                }

                // Retrieve the channel
                channel = repository.getChannelInfoById(program.channelId);

                // Get the settings interface
                SettingsStore settings = new TvSettings(M0());

                // Enable record buttons based on settings
                Preference singleRecording = x("record");
                if (singleRecording != null) {
                    // True only when custom DVR is on, recording is enabled for the category, and
                    // there is no channel or an inactive one. categoryId must be non-null here.
                    singleRecording.P(settings.isCustomDvrEnabled() &&
                            settings.isRecordingEnabled(categoryId.intValue()) &&
                            (channel == null || !channel.isActive()));
                    singleRecording.x = new Preference.d_2() {
                        @Override
                        public boolean a(Preference pref) {
                            // Without a valid purchase, the handler returns false and nothing is
                            // recorded.
                            if (DeviceUtils.checkPurchase(M0(), syncInternal,
                                    LibUtils.getInstance().getLicenseKey(), null)) {
                                // E(false) comes before the request. The entry is handed on to the
                                // callback and to the error path in startRecording.
                                pref.E(false);
                                startRecording(DvrQuickRecordContentFragment.this, program, false, pref);
                                return true;
                            }
                            return false;
                        }
                    };
                }
                Preference recurringRecording = x("record_all");
                if (recurringRecording != null) {
                    recurringRecording.P(settings.isCustomDvrEnabled() &&
                            settings.isRepeatedRecording(categoryId.intValue()) &&
                            (channel == null || !channel.isActive()));
                    recurringRecording.x = new Preference.d_2() {
                        @Override
                        public boolean a(Preference pref) {
                            if (DeviceUtils.checkPurchase(M0(),
                                    syncInternal, LibUtils.getInstance().getLicenseKey(), null)) {
                                pref.E(false);
                                startRecording(DvrQuickRecordContentFragment.this, program, true, pref);
                                return true;
                            }
                            return false;
                        }
                    };
                }

                // Start observing database
                repository.addTimerListener(this);
                repository.registerObservers();
            }
        }

        /**
         * Matches timers to this program through channelId. The record branch runs after
         * record_all. So a non-removed timer with isRepeat NONE and a non-NONE isActive ends up
         * stored in recordingTimer.
         */
        public final void updateRecordingButtons(RecordingTimer[] timers, boolean removed) {
            Preference button;
            for (RecordingTimer timer : timers) {
                // Only handle updates for this program
                if (timer.programId != null) {
                    if (timer.programId.equals(channelId)) {
                        button = x("record_all");
                        if (button != null) {
                            if (removed || timer.isRepeat == NONE) {
                                recordingTimer = null;
                                button.N(R.string.timer_details_add_series);
                            } else {
                                recordingTimer = timer;
                                button.N(R.string.timer_details_delete_series);
                            }
                        }
                        button = x("record");
                        if (button != null) {
                            if (removed || timer.isActive == NONE) {
                                // A non-removed inactive timer leaves recordingTimer as the
                                // record_all branch set it.
                                if (removed) recordingTimer = null;
                                button.N(R.string.timer_details_add);
                            } else {
                                recordingTimer = timer;
                                button.N(R.string.timer_details_delete);
                            }
                        }
                    }
                }
            }
        }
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
        public final void f1() {
            super.f1();
            // Nulling repository makes a second f1 call a no-op.
            if (repository != null) {
                // Remove listeners (release memory)
                repository.removeTimerListener(this);
                repository.unregisterObservers();
                repository = null;
            }
        }
    }
}
