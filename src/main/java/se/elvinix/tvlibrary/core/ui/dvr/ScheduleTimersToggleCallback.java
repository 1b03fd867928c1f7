package se.elvinix.tvlibrary.core.ui.dvr;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.k0_2;
import androidx.fragment.app.y_2;

import app.epg2.ResultCallback;
import app.catalog.provider.RecordingTimer;
import app.ui.BackStackTag;

/**
 * Completion callback on the timers screen: on the live path it writes timerRequest back with
 * active set to 0, whatever the Boolean result is.
 */
public final class ScheduleTimersToggleCallback implements ResultCallback<Boolean> {
    public final ScheduleTimersActivity.ScheduleTimersFragment host;
    public final y_2 activity;
    public final View view;
    public final k0_2 fragmentManager;
    public final BackStackTag backStackTag;
    public final RecordingTimer timerRequest;

    public ScheduleTimersToggleCallback(ScheduleTimersActivity.ScheduleTimersFragment host, y_2 activity, View view, k0_2 fragmentManager,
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
        // If the activity is destroyed or host.X0() is false, the result is only logged; the view,
        // back stack and timer are left untouched.
        if (activity.isDestroyed() || !host.X0()) {
            Log.w("se.elvinix.tvlibrary.core.ui.dvr.ScheduleTimersActivity",
                    "Activity was destroyed before async task was finished");
        } else {
            // The view becomes clickable again only on the live path.
            view.setClickable(true);
            androidx.fragment.app.a_2 bt = androidx.fragment.app.o_2.e(fragmentManager, fragmentManager);
            bt.i(backStackTag);
            bt.g(true);
            RecordingTimer.Builder builder = RecordingTimer.toBuilder(timerRequest);
            // Only the active flag differs from timerRequest; every other field is carried over by
            // the builder.
            builder.active = 0;
            host.scheduleManager.updateTimer(builder.build());
        }
    }
}
