/*
 * Subscribes the recording details fragment to both program and timer changes on its repository,
 * then starts the observers so events reach listeners already in place.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

public final class RecordingRefreshRunnable implements Runnable
{
    public final RecordingActivity.RecordingDetailsFragment activity;

    public RecordingRefreshRunnable(RecordingActivity.RecordingDetailsFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.repository.addProgramListener(activity);
        activity.repository.addTimerListener(activity);
        activity.repository.registerObservers();
    }
}
