/*
 * Runs a movie sync task for a screen and, when the task reports idle, schedules postAction unless
 * the activity held here has been destroyed by then; the context argument goes only to the
 * superclass.
 */
package app.calrarex;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import se.elvinix.tvlibrary.core.data.MovieSyncTask;

public final class ActivityAwareTask extends MovieSyncTask
{
    public final FragmentActivity activity;
    public final Runnable postAction;

    public ActivityAwareTask(
            FragmentActivity context,
            FragmentActivity activity,
            Runnable postAction
    )
    {
        // The superclass always gets the same fixed arguments; only the context differs between
        // instances.
        super(
                context,
                2,
                false,
                null,
                null,
                null,
                null,
                null);
        this.activity = activity;
        this.postAction = postAction;
    }

    @Override
    public final void onIdle(HashMap syncProgress)
    {
        if (activity.isDestroyed())
        {
            Log.w("se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesEditActivity",
                    "Activity was destroyed before async task was finished");
        }
        else
        {
            // Posting through a main-looper Handler runs postAction on the main thread, whatever
            // thread calls onIdle.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(postAction);
        }
    }
}
