/*
 * Worker that, for each configured source whose record is a ScheduleBackend, loads that backend's
 * timers, keeps only those whose ids the local TvRepository also holds for the same source, and
 * passes them to TimerScheduler.rescheduleAll.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.settings2.SettingsStore;
import app.settings.TvSettings;
import app.epg2.EpgSource;
import app.epg2.ScheduleBackend;
import app.recording.Timer;
import app.recording.TimerRepository;
import app.recording.TimerScheduler;
import app.sourcefactory.ChannelKind;

public class RescheduleTimersService extends Worker {

    public RescheduleTimersService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final ListenableWorker.Result.Success doWork() {
        ArrayList<Timer> timers = new ArrayList<>();
        Context context = getApplicationContext();
        SettingsStore settings = new TvSettings(context);
        TvRepository repository = new TvRepository(context);
        for (Integer sourceId : (ArrayList<Integer>) settings.getSourceIds(true)) {
            EpgSource source = ChannelKind.createRecord(context, settings, null, sourceId);
            if (source instanceof ScheduleBackend) {
                TimerRepository timerRepository = new TimerRepository(context, source);
                try {
                    // Reset per source so one source's timers are never rescheduled under another
                    // id.
                    timers = new ArrayList<>();
                    ArrayList recordingTimerIds = new ArrayList<>();
                    for (RecordingTimer recordingTimer : repository.getAllTimers()) {
                        // Local timers count only when their sourceId equals this source id as a
                        // Long.
                        if (Objects.equals(recordingTimer.sourceId, Long.valueOf(sourceId)))
                            recordingTimerIds.add(recordingTimer.timerId);
                    }
                    // Example: local ids 5 and 9 for this source and backend timers 5, 7 and 9
                    // give a list of 5 and 9; an empty list is still passed to rescheduleAll.
                    for (Timer timer : timerRepository.loadTimers())
                        if (recordingTimerIds.contains(timer.getTimerId()))
                            timers.add(timer);
                    int requestCode = TimerScheduler.defaultFlag;
                    TimerScheduler.SchedulerHolder.INSTANCE.rescheduleAll(context, sourceId, timers);
                } catch (IOException e) {
                    Log.e(RescheduleTimersService.class.getName(), "Error while scheduling timers for source " + sourceId, e);
                }
            }
        }
        return new ListenableWorker.Result.Success();
    }
}
