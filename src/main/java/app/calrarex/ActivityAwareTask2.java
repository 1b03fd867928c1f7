/*
 * Sync callback that, when the series sync it starts reports its end, runs the given completion
 * action on the main thread, unless the activity passed in has been destroyed by then; in that
 * case it only logs a warning. The sync result map is not used.
 */
package app.calrarex;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import se.elvinix.tvlibrary.core.data.SeriesSyncer;

public final class ActivityAwareTask2 extends SeriesSyncer {

    public final FragmentActivity activity;
    public final Runnable onFinished;

    public ActivityAwareTask2(FragmentActivity context, FragmentActivity activity, Runnable onFinished) {
        super(context, 2, false, null, null, null, null, null);
        this.activity = activity;
        this.onFinished = onFinished;
    }

    @Override
    public final void onSyncEnd(HashMap hashMap) {
        if (this.activity.isDestroyed()) {
            Log.w("se.elvinix.tvlibrary.core.ui.vod.SeriesCategoriesEditActivity",
                    "Activity was destroyed before async task was finished");
            return;
        }
        // Posting through a main-looper Handler lets onSyncEnd be called from any thread while
        // onFinished still runs on the UI thread.
        new Handler(Looper.getMainLooper()).post(this.onFinished);
    }
}
