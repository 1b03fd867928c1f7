/*
 * Removes a recording timer from the playback screen. A one-off timer is deleted and a DVR sync
 * broadcast is sent; a repeating timer is kept but marked inactive. In both cases a timer-removed
 * message with the timer's title is shown.
 */
package app.epg;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import app.catalog.provider.RecordingTimer;
import app.settings2.DeviceUtils;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.quanotec.sparkle.R;

public final class TimerRemoveTask implements Runnable {
    public final Object[] task;

    public TimerRemoveTask(final Object... task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // The task must hold a FragmentActivity, a RecordingTimer and an EpgPlaybackFragment, or these casts
        // fail.
        final FragmentActivity activity = (FragmentActivity) task[0];
        final Context context = activity;
        final EpgPlaybackFragment fragment = (EpgPlaybackFragment) task[2];
        final RecordingTimer timer = (RecordingTimer) task[1];

        // An isRepeat of 0 marks a one-off timer; any other value takes the update branch.
        if (timer.isRepeat.intValue() == 0) {
            // Remove timer
            fragment.dataManager.repository.deleteTimer(timer.id);

            // Start DVR sync
            final Intent intent = new Intent(context, TaskReceiver.class);
            intent.putExtra("sync_internal", fragment.syncInterval);
            intent.putExtra("sync_override_start", 0);
            // The intent names TaskReceiver by class, and the action selects the DVR sync task,
            // with sync_override_start set to 0.
            intent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
            context.sendBroadcast(intent);
        } else {
            // Update timer
            final RecordingTimer.RecordingTimerBuilder builder = RecordingTimer.toBuilder(timer);
            builder.isActive = 0;
            fragment.dataManager.repository.updateTimer(builder.build());
        }

        // Shown after either branch has issued its repository call, using the fragment's activity
        // for the message.
        DeviceUtils.showMessage(fragment.getActivity(), fragment.getString(R.string.notification_timer_removed), timer.title);
    }
}
