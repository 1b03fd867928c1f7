package app.ui;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.measurement.f8_2;

import java.util.List;
import java.util.Map;

import app.epg2.ResultCallback;
import catalog.RecordingTimer;
import app.iptv.model.RecordingEntry;
import se.elvinix.tvlibrary.core.ui.ActionUpdateRunnable;
import se.elvinix.tvlibrary.core.ui.SetupActivity;
import se.elvinix.tvlibrary.core.ui.SetupActivity$CompletionFragment$SetupCloseRunnable;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleRecordingActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleRecordingActivity$ScheduleEditFragment$SaveCallback;
import se.quanotec.sparkle.R;
import work.WorkStatus;

/**
 * Serves two different callbacks. The meaning of target, data and extra depends on which one is
 * called, and each method casts them to its own types.
 */
public final class SetupObserver implements androidx.lifecycle.r_2, ResultCallback {
    public final androidx.leanback.app.g_2 target;
    public final Object data;
    public final Object extra;

    public SetupObserver(androidx.leanback.app.g_2 target, Object data, Object extra) {
        this.target = target;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public void g(Object msg) {
        SetupActivity.CompletionFragment fragment = (SetupActivity.CompletionFragment) target;
        androidx.fragment.app.k0_2 fm = (androidx.fragment.app.k0_2) data;
        LoadingFragment entry = (LoadingFragment) extra;
        List<WorkStatus> sources = (List<WorkStatus>) msg;
        // A null list is ignored. An empty list changes nothing.
        if (sources != null) {
            boolean needPlaylistSettings = false;
            for (WorkStatus source : sources) {
                for (Map.Entry<SetupActivity.SourceSettings, SetupActivity.CompletionFragment.SyncCounts> entry2 : fragment.sourceCounts.entrySet()) {
                    // This local data, the work data, shadows the field of the same name. Finished
                    // work is read from its output, running work from its progress.
                    androidx.work.c_2 data = source.state.isFinished() ? source.outputData : source.progress;
                    // Each count is read under a key built from a prefix and the source id, with
                    // the currently shown count passed alongside.
                    int channelCount = data.b(entry2.getValue().channelCount, f8_2.c(entry2.getKey().id, "channels_"));
                    int logoCount = data.b(entry2.getValue().logoCount, f8_2.c(entry2.getKey().id, "logotypes_"));
                    int programCount = data.b(entry2.getValue().programCount, f8_2.c(entry2.getKey().id, "programs_"));
                    int movieCount = data.b(entry2.getValue().movieCount, f8_2.c(entry2.getKey().id, "movies_"));
                    int seriesCount = data.b(entry2.getValue().seriesCount, f8_2.c(entry2.getKey().id, "series_"));
                    // The action text is rebuilt and a UI update posted only when at least one of
                    // the five counts changed, so repeated identical reports post nothing.
                    if (channelCount != entry2.getValue().channelCount || logoCount != entry2.getValue().logoCount || programCount != entry2.getValue().programCount || movieCount != entry2.getValue().movieCount || seriesCount != entry2.getValue().seriesCount) {
                        entry2.getValue().channelCount = channelCount;
                        entry2.getValue().logoCount = logoCount;
                        entry2.getValue().programCount = programCount;
                        entry2.getValue().movieCount = movieCount;
                        entry2.getValue().seriesCount = seriesCount;
                        SetupActivity.SourceSettings key = entry2.getKey();
                        SetupActivity.CompletionFragment.SyncCounts value = entry2.getValue();
                        androidx.leanback.widget.a_2 action = fragment.findSourceAction(key.id);
                        if (action != null) {
                            // Sources with VOD show five counts: channels, logos, programs, movies
                            // and series. Other sources show only the first three.
                            action.d = key.vodEnabled.booleanValue()
                                    ? String.format(fragment.vodCountsFormat, Integer.valueOf(value.channelCount),
                                    Integer.valueOf(value.logoCount), Integer.valueOf(value.programCount),
                                    Integer.valueOf(value.movieCount), Integer.valueOf(value.seriesCount))
                                    : String.format(fragment.countsFormat, Integer.valueOf(value.channelCount),
                                    Integer.valueOf(value.logoCount), Integer.valueOf(value.programCount));
                        }
                        new Handler(Looper.getMainLooper()).post(new ActionUpdateRunnable(fragment, key));
                    }
                }
                if (source.state.isFinished()) {
                    needPlaylistSettings = true;
                }
            }
            // Runs once per call, and only after at least one work item has finished, however many
            // sources there are.
            if (needPlaylistSettings) {
                androidx.fragment.app.a_2 tx = new androidx.fragment.app.a_2(fm);
                tx.i(entry);
                tx.g(true);
                androidx.leanback.widget.s_2 settingsAction = fragment.H1(103L);
                // The close runnable is posted only when the action for id 103 exists.
                if (settingsAction != null) {
                    settingsAction.h(true);
                    new Handler(Looper.getMainLooper()).post(new SetupActivity$CompletionFragment$SetupCloseRunnable(fragment));
                }
            }
        }
    }

    @Override
    public void onResult(Object object) {
        ScheduleRecordingActivity.ScheduleEditFragment fragment = (ScheduleRecordingActivity.ScheduleEditFragment) target;
        ScheduleRecordingActivity$ScheduleEditFragment$SaveCallback callback = (ScheduleRecordingActivity$ScheduleEditFragment$SaveCallback) data;
        RecordingTimer schedule = (RecordingTimer) extra;
        RecordingEntry entry = (RecordingEntry) object;
        // A non-null entry means the save succeeded. A null one reports an error naming the
        // schedule's title.
        if (entry != null) {
            callback.onSaved(null, null);
            return;
        }
        String title = fragment.S0(R.string.notification_timer_error);
        String message = fragment.T0(R.string.notification_timer_error_update, schedule.title);
        callback.onError(title, message);
    }
}
