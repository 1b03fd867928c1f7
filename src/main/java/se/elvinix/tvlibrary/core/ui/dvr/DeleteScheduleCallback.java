/*
 * Completes a schedule deletion once the asynchronous delete reports back. It removes the overlay
 * fragment that DeleteScheduleClickListener added, broadcasts a DVR sync request to TaskReceiver
 * and then closes the hosting activity. The four fields carry what the click listener had in hand
 * when it started the delete.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import app.epg2.ResultCallback;
import app.ui.BackStackTag;

import se.elvinix.tvlibrary.core.data.TaskReceiver;

public final class DeleteScheduleCallback implements ResultCallback {
    public final DeleteScheduleClickListener clickListener;
    public final FragmentActivity activity;
    public final FragmentManager fragmentManager;
    public final BackStackTag backStackTag;

    public DeleteScheduleCallback(DeleteScheduleClickListener clickListener, FragmentActivity activity, FragmentManager fragmentManager, BackStackTag backStackTag) {
        this.clickListener = clickListener;
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.backStackTag = backStackTag;
    }

    @Override
    public final void onResult(Object result) {
        ScheduleActionPresenter actionPresenter = clickListener.presenter;
        // If the activity is gone or the details fragment is detached, nothing else runs, so the
        // overlay is not removed and no sync is sent.
        if(activity.isDestroyed() || !actionPresenter.fragment.isAdded()) {
            Log.w("se.elvinix.tvlibrary.core.ui.dvr.ScheduleActivity$a", "Activity was destroyed before async task was finished");
            return;
        }

        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(backStackTag);
        // State loss is allowed because the result can arrive after the activity has saved its
        // state, where a plain commit would throw.
        transaction.commitAllowingStateLoss();

        Intent intentAction = new Intent(activity, TaskReceiver.class);
        intentAction.putExtra("sync_internal", actionPresenter.fragment.mSyncInternal);
        intentAction.putExtra("sync_override_start", 0);
        intentAction.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
        activity.sendBroadcast(intentAction);

        activity.finish();
    }
}
