/*
 * Registers the program details fragment as a timer listener on its repository, then starts the
 * repository's observers, so the listener is in place before events flow.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

public final class ProgramRefreshRunnable implements Runnable
{
    public final ProgramActivity.ProgramDetailsFragment activity;

    public ProgramRefreshRunnable(ProgramActivity.ProgramDetailsFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.repository.addTimerListener(activity);
        activity.repository.registerObservers();
    }
}
