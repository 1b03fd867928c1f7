/*
 * Handles the Boolean result of an async timer request for the timers fragment. While the activity
 * lives and the fragment is attached, it re-enables the view, drops the tagged fragment, and saves
 * a copy of the timer request marked inactive through the host's schedule manager.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import app.epg2.ResultCallback;
import app.catalog.provider.RecordingTimer;
import app.ui.BackStackTag;

public final class ScheduleTimersToggleCallback implements ResultCallback<Boolean> {
    public final ScheduleTimersActivity.ScheduleTimersFragment host;
    public final FragmentActivity activity;
    public final View view;
    public final FragmentManager fragmentManager;
    public final BackStackTag backStackTag;
    public final RecordingTimer timerRequest;

    public ScheduleTimersToggleCallback(ScheduleTimersActivity.ScheduleTimersFragment host, FragmentActivity activity, View view, FragmentManager fragmentManager,
                                        BackStackTag backStackTag, RecordingTimer timerRequest) {
        this.host = host;
        this.activity = activity;
        this.view = view;
        this.fragmentManager = fragmentManager;
        this.backStackTag = backStackTag;
        this.timerRequest = timerRequest;
    }

    @Override
    public final void onResult(Boolean result) {
        // A destroyed activity or detached fragment ends the callback with only a log line, so no
        // view, fragment or timer is changed.
        if (activity.isDestroyed() || !host.isAdded()) {
            Log.w("se.elvinix.tvlibrary.core.ui.dvr.ScheduleTimersActivity",
                    "Activity was destroyed before async task was finished");
        } else {
            view.setClickable(true);
            androidx.fragment.app.FragmentTransaction bt = fragmentManager.beginTransaction();
            bt.remove(backStackTag);
            // commitAllowingStateLoss keeps the removal from throwing if the activity has already
            // saved its state.
            bt.commitAllowingStateLoss();
            // The result value is not read here: TRUE, FALSE and null all store the timer with
            // isActive set to 0.
            RecordingTimer.RecordingTimerBuilder builder = RecordingTimer.toBuilder(timerRequest);
            builder.isActive = 0;
            host.mScheduleManager.updateTimer(builder.build());
        }
    }
}
