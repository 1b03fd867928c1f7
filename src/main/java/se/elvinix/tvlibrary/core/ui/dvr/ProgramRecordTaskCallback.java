/*
 * Handles the result of an asynchronous record task started from the program details screen. If
 * the host activity is destroyed or the fragment is no longer added, the result is dropped.
 * Otherwise it removes the BackStackTag fragment that stood on the back stack while the task ran.
 * A true result then posts ProgramRecordCompleteRunnable to the main looper, while false or null
 * only logs a warning.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import app.epg2.ResultCallback;
import app.ui.BackStackTag;

public final class ProgramRecordTaskCallback implements ResultCallback
{
    public final ProgramActivity.ProgramDetailsFragment programActivity;
    public final FragmentActivity hostActivity;
    public final FragmentManager fragmentManager;
    public final BackStackTag fragment;
    public final boolean replaceExisting;

    public ProgramRecordTaskCallback(ProgramActivity.ProgramDetailsFragment programActivity, FragmentActivity hostActivity, FragmentManager fragmentManager, BackStackTag fragment, boolean replaceExisting)
    {
        this.programActivity = programActivity;
        this.hostActivity = hostActivity;
        this.fragmentManager = fragmentManager;
        this.fragment = fragment;
        this.replaceExisting = replaceExisting;
    }

    @Override
    public final void onResult(Object object)
    {
        Boolean success = (Boolean)object;
        // The lifecycle check comes first, so nothing touches the fragment manager of a finished
        // screen.
        if (hostActivity.isDestroyed() || !programActivity.isAdded())
        {
            Log.w("se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity$a", "Activity was destroyed before async task was finished");
            return;
        }

        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        // commitAllowingStateLoss lets the removal go through after the activity has saved its
        // state, where commit would throw.
        fragmentTransaction.commitAllowingStateLoss();

        // null is tested before !success, so the unboxing never meets a null.
        if (success == null || !success)
        {
            Log.w("se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity$a", "Record task did not succeed");
            return;
        }

        // Posting puts the timer change on the UI thread whatever thread delivered onResult.
        new Handler(Looper.getMainLooper()).post(new ProgramRecordCompleteRunnable(this));
    }
}
