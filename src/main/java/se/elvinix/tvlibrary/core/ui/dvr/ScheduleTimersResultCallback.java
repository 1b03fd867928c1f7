package se.elvinix.tvlibrary.core.ui.dvr;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.k0_2;
import androidx.fragment.app.y_2;

import app.epg2.ResultCallback;
import app.iptv.model.ProgramEntry;
import app.catalog.provider.RecordingTimer;
import app.ui.BackStackTag;

/**
 * Completion callback that links timerRequest to the ProgramEntry returned by the async task.
 */
public final class ScheduleTimersResultCallback implements ResultCallback<ProgramEntry> {
    public final ScheduleTimersActivity.ScheduleTimersFragment host;
    public final y_2 activity;
    public final View view;
    public final k0_2 fragmentManager;
    public final BackStackTag backStackTag;
    public final RecordingTimer timerRequest;

    public ScheduleTimersResultCallback(ScheduleTimersActivity.ScheduleTimersFragment host, y_2 activity, View view, k0_2 fragmentManager,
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
        if (activity.isDestroyed() || !host.X0()) {
            Log.w("se.elvinix.tvlibrary.core.ui.dvr.ScheduleTimersActivity",
                    "Activity was destroyed before async task was finished");
        } else {
            view.setClickable(true);
            androidx.fragment.app.a_2 bt = androidx.fragment.app.o_2.e(fragmentManager, fragmentManager);
            bt.i(backStackTag);
            bt.g(true);

            // A null entry still re-enables the view and runs the back-stack step, but no timer is
            // updated.
            if (result != null) {
                RecordingTimer.Builder builder = RecordingTimer.toBuilder(timerRequest);
                builder.scheduleId = result.id;
                // Only Boolean.TRUE maps to 1; both false and null map to 0.
                builder.active = Boolean.TRUE.equals(result.active) ? 1 : 0;
                RecordingTimer timer = builder.build();
                host.scheduleManager.updateTimer(timer);
            }
        }
    }
}
