/*
 * Ahead of SourceSettingsCallback in DVR setup validation, a result of 0 starts loadSchedules, and
 * any other value is shown as that validation error code. The result must be a non-null Integer,
 * since the comparison unboxes it.
 */
package se.elvinix.tvlibrary.core.ui;

import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;

public final class SyncResultCallback implements ResultCallback {
    public final SetupActivity.DvrSettingsFragment activity;
    public final SetupCancellationCheck cancellationCheck;
    public final EpgSource manager;
    public final SourceSettingsCallback callback;

    public SyncResultCallback(SetupActivity.DvrSettingsFragment activity, SetupCancellationCheck cancellationCheck, EpgSource manager, SourceSettingsCallback callback) {
        this.activity = activity;
        this.cancellationCheck = cancellationCheck;
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResult(Object result) {
        Integer order = (Integer) result;
        if (cancellationCheck.isAvailable()) {
            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
            return;
        }

        if (order == 0) {
            if (!manager.loadSchedules(callback)) {
                // Sent as order 11, so SourceSettingsCallback takes its error branch and shows
                // code 11.
                callback.onEvent(11, null);
            }
        } else {
            SetupActivity.DvrSettingsFragment.showValidationError(activity, order);
        }
    }
}
