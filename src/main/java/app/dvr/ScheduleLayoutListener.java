/*
 * A one-shot global layout listener that finishes ScheduleActivity setup after the first layout.
 * It refreshes the detail fragments, then registers the activity with its schedule manager as a
 * schedule listener and a timer listener, and only then registers the observers.
 */
package app.dvr;

import android.view.View;
import android.view.ViewTreeObserver;

import se.elvinix.tvlibrary.core.ui.dvr.ScheduleActivity;

public final class ScheduleLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ScheduleActivity activity;
    public final View view;

    public ScheduleLayoutListener(ScheduleActivity scheduleActivity, View view) {
        this.activity = scheduleActivity;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        // Removes itself first, because a global layout event fires on every layout pass and the
        // registrations below must happen only once.
        this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int defaultValue = ScheduleActivity.DEFAULT_VALUE;
        ScheduleActivity scheduleActivity = this.activity;
        scheduleActivity.refreshDetailFragments();
        scheduleActivity.mScheduleManager.scheduleListeners.add(scheduleActivity);
        scheduleActivity.mScheduleManager.addTimerListener(scheduleActivity);
        scheduleActivity.mScheduleManager.registerObservers();
    }
}
