package app.epg;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.y_2;

import com.google.android.gms.internal.measurement.c_2;

import app.catalog.provider.RecordingTimer;
import app.settings2.DeviceUtils;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.quanotec.sparkle.R;

public final class TimerRemoveTask implements Runnable {
    public final c_2 task;

    public TimerRemoveTask(final c_2 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // The task must hold a y_2, a RecordingTimer and an EpgPlaybackFragment, or these casts
        // fail.
        final y_2 activity = (y_2) task.t;
        final Context context = activity;
        final EpgPlaybackFragment fragment = (EpgPlaybackFragment) task.v;
        final RecordingTimer timer = (RecordingTimer) task.u;

        // A one-off timer is deleted and a DVR sync is broadcast. A repeating timer is kept but
        // set inactive.
        if (timer.isRepeat.intValue() == 0) {
            // Remove timer
            fragment.dataManager.timerStore.removeTimer(timer.id);

            // Start DVR sync
            final Intent intent = new Intent(context, TaskReceiver.class);
            intent.putExtra("sync_internal", fragment.syncInterval);
            // 0 is passed as the start override.
            intent.putExtra("sync_override_start", 0);
            intent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
            context.sendBroadcast(intent);
        } else {
            // Update timer
            final RecordingTimer.RecordingTimerBuilder builder = RecordingTimer.toBuilder(timer);
            builder.active = 0;
            fragment.dataManager.timerStore.updateTimer(builder.build());
        }

        // The same message is shown in both branches.
        DeviceUtils.showMessage(fragment.M0(), fragment.S0(R.string.notification_timer_removed), timer.title);
    }
}
