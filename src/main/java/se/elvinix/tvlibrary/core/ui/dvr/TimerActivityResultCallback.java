/*
 * Reacts to the Boolean outcome of an async timer request from the timer details fragment. The
 * liveness check on the activity and fragment comes first, then the tagged fragment is removed for
 * every result, and only after that does the result decide whether the local timer record is
 * deleted, a sync is broadcast and the screen closed.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import app.epg2.ResultCallback;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.ui.BackStackTag;

import se.elvinix.tvlibrary.core.data.TaskReceiver;

/**
 * On the live path this deletes the timer, optionally broadcasts a DVR sync request, then finishes
 * the activity, only for a true result.
 */
public final class TimerActivityResultCallback implements ResultCallback<Boolean> {
    public final TimerActivity.TimerDetailsFragment host;
    public final FragmentActivity activity;
    public final FragmentManager fragmentManager;
    public final BackStackTag backStackTag;
    public final RecordingTimer timerRequest;
    /**
     * Chosen by the caller; when true, the sync broadcast follows the local delete.
     */
    public final boolean syncRequested;

    public TimerActivityResultCallback(TimerActivity.TimerDetailsFragment host, FragmentActivity activity, FragmentManager fragmentManager,
                                       BackStackTag backStackTag, RecordingTimer timerRequest, boolean syncRequested) {
        this.host = host;
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.backStackTag = backStackTag;
        this.timerRequest = timerRequest;
        this.syncRequested = syncRequested;
    }

    @Override
    public final void onResult(Boolean result) {
        FragmentActivity activity = this.activity;
        if (activity.isDestroyed() || !host.isAdded()) {
            Log.w("se.elvinix.tvlibrary.core.ui.dvr.TimerActivity$a",
                    "Activity was destroyed before async task was finished");
        } else {
            androidx.fragment.app.FragmentTransaction bt = fragmentManager.beginTransaction();
            bt.remove(backStackTag);
            bt.commitAllowingStateLoss();
            // FALSE or null stop here, leaving the stored timer in place and the activity open.
            if (!Boolean.TRUE.equals(result)) {
                return;
            }
            // isAdded passed above, so requireActivity has an activity to return when the
            // repository is built.
            TvRepository scheduleManager = new TvRepository(host.requireActivity());
            scheduleManager.deleteTimer(timerRequest.id);
            if (syncRequested) {
                // The explicit intent goes to TaskReceiver with the host's sync_internal value and
                // a start override of 0.
                Intent intent = new Intent(activity, TaskReceiver.class);
                intent.putExtra("sync_internal", host.syncInternal);
                intent.putExtra("sync_override_start", 0);
                intent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
                activity.sendBroadcast(intent);
            }
            // The activity closes after a successful delete whether or not a sync broadcast was
            // sent.
            activity.finish();
        }
    }
}
