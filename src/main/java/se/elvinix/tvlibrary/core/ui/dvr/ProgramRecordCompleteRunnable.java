/*
 * Applies a successful record action to the program details fragment's timer; it is posted to the
 * main looper by ProgramRecordTaskCallback.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import app.catalog.provider.RecordingTimer;

public final class ProgramRecordCompleteRunnable implements Runnable
{
    public final ProgramRecordTaskCallback task;

    public ProgramRecordCompleteRunnable(ProgramRecordTaskCallback task)
    {
        this.task = task;
    }

    @Override
    public final void run()
    {
        ProgramActivity.ProgramDetailsFragment activity = task.programActivity;

        // Needs a non-null timer. Example: with replaceExisting false and isRepeat 1, the timer is
        // kept and deactivated; with either replaceExisting true or isRepeat 0, it is deleted and
        // the fragment's reference is cleared.
        if (task.replaceExisting || activity.timer.isRepeat == 0)
        {
            activity.repository.deleteTimer(activity.timer.id);
            activity.timer = null;
        }
        else
        {
            RecordingTimer.RecordingTimerBuilder builder = RecordingTimer.toBuilder(activity.timer);
            builder.isActive = 0; // Deactivate the timer
            activity.timer = builder.build();
            activity.repository.updateTimer(activity.timer);
        }
    }
}
