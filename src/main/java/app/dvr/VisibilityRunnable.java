/*
 * Sets the schedule fragment's empty view to the visibility fixed at construction, as a Runnable
 * so the change can be posted and run later; the empty view must be non-null by then.
 */
package app.dvr;

import android.view.View;

import se.elvinix.tvlibrary.core.ui.dvr.ScheduleTimersActivity;

public final class VisibilityRunnable implements Runnable {

    public final ScheduleTimersActivity.ScheduleTimersFragment activity;
    public final int visibility;

    public VisibilityRunnable(ScheduleTimersActivity.ScheduleTimersFragment activity, int visibility) {
        super();
        this.activity = activity;
        this.visibility = visibility;
    }

    @Override
    public final void run() {
        View parent = activity.mEmptyView;
        int value = visibility;
        parent.setVisibility(value);
    }
}
