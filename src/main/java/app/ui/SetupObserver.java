/*
 * Serves two unrelated callbacks, and what target, data and extra hold depends on which one fires.
 * As a LiveData observer of WorkManager work, it copies per-source counts into a setup finished
 * fragment's stats and action descriptions. Once any work item has finished, it also removes the
 * fragment held in extra and enables the settings button. As a result callback, it tells a
 * schedule edit fragment's notifier whether updating a recording schedule returned an entry. Each
 * instance must be built with the argument types of the callback it will receive, or the casts
 * fail.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;


import java.util.List;
import java.util.Map;

import app.epg2.ResultCallback;
import app.catalog.provider.RecordingSchedule;
import app.iptv.model.RecordingEntry;
import se.elvinix.tvlibrary.core.ui.SettingsRowUpdater;
import se.elvinix.tvlibrary.core.ui.SetupActivity;
import se.elvinix.tvlibrary.core.ui.SetupCloseRunnable;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleRecordingActivity;
import se.quanotec.sparkle.R;
import androidx.work.WorkInfo;

public final class SetupObserver implements androidx.lifecycle.Observer, ResultCallback {
    public final androidx.leanback.app.GuidedStepSupportFragment target;
    public final Object data;
    public final Object extra;

    public SetupObserver(androidx.leanback.app.GuidedStepSupportFragment target, Object data, Object extra) {
        this.target = target;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public void onChanged(Object msg) {
        SetupActivity.SetupFinishedFragment fragment = (SetupActivity.SetupFinishedFragment) target;
        androidx.fragment.app.FragmentManager fm = (androidx.fragment.app.FragmentManager) data;
        BackStackTag entry = (BackStackTag) extra;
        List<WorkInfo> sources = (List<WorkInfo>) msg;
        // A null list is ignored.
        if (sources != null) {
            boolean needPlaylistSettings = false;
            // Every work item is compared against every source's stats, so two work items and
            // three sources give six comparisons.
            for (WorkInfo source : sources) {
                for (Map.Entry<SetupActivity.SourceSettings, SetupActivity.SetupFinishedFragment.SyncStats> entry2 : fragment.syncStats.entrySet()) {
                    // Finished work is read from its output data; running work is read from its
                    // progress.
                    androidx.work.Data data = source.getState().isFinished() ? source.getOutputData() : source.getProgress();
                    // Keys are the stat name plus the source id, and each one defaults to the
                    // stored count, so a missing key counts as unchanged. Example: source 7 reads
                    // channels_7.
                    int channelCount = data.getInt("channels_" + entry2.getKey().id, entry2.getValue().channels);
                    int logoCount = data.getInt("logotypes_" + entry2.getKey().id, entry2.getValue().logotypes);
                    int programCount = data.getInt("programs_" + entry2.getKey().id, entry2.getValue().programs);
                    int movieCount = data.getInt("movies_" + entry2.getKey().id, entry2.getValue().movies);
                    int seriesCount = data.getInt("series_" + entry2.getKey().id, entry2.getValue().series);
                    // The description and settings row are refreshed only when at least one of the
                    // five counts changed.
                    if (channelCount != entry2.getValue().channels || logoCount != entry2.getValue().logotypes || programCount != entry2.getValue().programs || movieCount != entry2.getValue().movies || seriesCount != entry2.getValue().series) {
                        entry2.getValue().channels = channelCount;
                        entry2.getValue().logotypes = logoCount;
                        entry2.getValue().programs = programCount;
                        entry2.getValue().movies = movieCount;
                        entry2.getValue().series = seriesCount;
                        SetupActivity.SourceSettings key = entry2.getKey();
                        SetupActivity.SetupFinishedFragment.SyncStats value = entry2.getValue();
                        androidx.leanback.widget.GuidedAction action = fragment.findActionById(key.id);
                        if (action != null) {
                            // A source whose multiRoom is TRUE shows all five counts; null or
                            // false shows only channels, logotypes and programs.
                            action.setDescription(Boolean.TRUE.equals(key.multiRoom)
                                    ? String.format(fragment.fullStatsFormat, Integer.valueOf(value.channels),
                                    Integer.valueOf(value.logotypes), Integer.valueOf(value.programs),
                                    Integer.valueOf(value.movies), Integer.valueOf(value.series))
                                    : String.format(fragment.shortStatsFormat, Integer.valueOf(value.channels),
                                    Integer.valueOf(value.logotypes), Integer.valueOf(value.programs)));
                        }
                        // The settings row update is posted to the main looper, so it runs after
                        // this callback returns.
                        new Handler(Looper.getMainLooper()).post(new SettingsRowUpdater(fragment, key));
                    }
                }
                // One finished work item is enough to finish setup, even if other items are still
                // running.
                if (source.getState().isFinished()) {
                    needPlaylistSettings = true;
                }
            }
            if (needPlaylistSettings) {
                androidx.fragment.app.FragmentTransaction tx = fm.beginTransaction();
                tx.remove(entry);
                // commitAllowingStateLoss lets the removal go through even after the activity's
                // state has been saved.
                tx.commitAllowingStateLoss();
                androidx.leanback.widget.GuidedAction settingsAction = fragment.findButtonActionById(103L);
                // When no button has id 103, the fragment is still removed, but nothing is enabled
                // and no close runnable is posted.
                if (settingsAction != null) {
                    settingsAction.setEnabled(true);
                    new Handler(Looper.getMainLooper()).post(new SetupCloseRunnable(fragment));
                }
            }
        }
    }

    @Override
    public void onResult(Object object) {
        ScheduleRecordingActivity.ScheduleEditFragment fragment = (ScheduleRecordingActivity.ScheduleEditFragment) target;
        ScheduleRecordingActivity.ScheduleEditFragment.Notifier callback = (ScheduleRecordingActivity.ScheduleEditFragment.Notifier) data;
        RecordingSchedule schedule = (RecordingSchedule) extra;
        RecordingEntry entry = (RecordingEntry) object;
        // Any non-null entry counts as success, and the notifier gets onSuccess with two nulls. A
        // null entry produces an error message that includes the schedule's title.
        if (entry != null) {
            callback.onSuccess(null, null);
            return;
        }
        String title = fragment.getString(R.string.notification_timer_error);
        String message = fragment.getString(R.string.notification_timer_error_update, schedule.title);
        callback.showMessage(title, message);
    }
}
