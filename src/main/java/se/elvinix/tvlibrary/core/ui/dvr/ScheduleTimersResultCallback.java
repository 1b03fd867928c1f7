/*
 * Handles the ProgramEntry returned by an async schedule-timer request for the timers fragment. If
 * the activity is alive and the fragment attached, it re-enables the view, removes the tagged
 * fragment from the manager, and, for a non-null result, stores a copy of the original timer
 * request that carries the returned schedule id and enabled state through the host's schedule
 * manager. Otherwise it only logs a warning.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import app.epg2.ResultCallback;
import app.iptv.model.ProgramEntry;
import app.catalog.provider.RecordingTimer;
import app.ui.BackStackTag;

public final class ScheduleTimersResultCallback implements ResultCallback<ProgramEntry> {
    public final ScheduleTimersActivity.ScheduleTimersFragment host;
    public final FragmentActivity activity;
    public final View view;
    public final FragmentManager fragmentManager;
    public final BackStackTag backStackTag;
    public final RecordingTimer timerRequest;

    public ScheduleTimersResultCallback(ScheduleTimersActivity.ScheduleTimersFragment host, FragmentActivity activity, View view, FragmentManager fragmentManager,
                                        BackStackTag backStackTag, RecordingTimer timerRequest) {
        this.host = host;
        this.activity = activity;
        this.view = view;
        this.fragmentManager = fragmentManager;
        this.backStackTag = backStackTag;
        this.timerRequest = timerRequest;
    }

    @Override
    public final void onResult(ProgramEntry result) {
        // When the activity is destroyed or the fragment detached, all view, fragment and timer
        // updates are skipped, so nothing touches a screen that is gone.
        if (activity.isDestroyed() || !host.isAdded()) {
            Log.w("se.elvinix.tvlibrary.core.ui.dvr.ScheduleTimersActivity",
                    "Activity was destroyed before async task was finished");
        } else {
            view.setClickable(true);
            androidx.fragment.app.FragmentTransaction bt = fragmentManager.beginTransaction();
            bt.remove(backStackTag);
            // commitAllowingStateLoss lets the removal go through even after the activity saved
            // its state, where commit would throw.
            bt.commitAllowingStateLoss();

            // A null result leaves the stored timer unchanged; only the view and the tagged
            // fragment are reset.
            if (result != null) {
                RecordingTimer.RecordingTimerBuilder builder = RecordingTimer.toBuilder(timerRequest);
                builder.scheduleId = result.id;
                // isActive is an int flag: enabled TRUE gives 1, while FALSE or null gives 0.
                builder.isActive = Boolean.TRUE.equals(result.enabled) ? 1 : 0;
                RecordingTimer timer = builder.build();
                host.mScheduleManager.updateTimer(timer);
            }
        }
    }
}
