/*
 * Registers the schedule details fragment as a program listener on its schedule manager, then
 * starts the manager's observers, so the listener is ready before events arrive.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

public final class ScheduleRefreshRunnable implements Runnable
{
    public final ScheduleActivity.ScheduleDetailsFragment activity;

    public ScheduleRefreshRunnable(ScheduleActivity.ScheduleDetailsFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.mScheduleManager.addProgramListener(activity);
        activity.mScheduleManager.registerObservers();
    }
}
