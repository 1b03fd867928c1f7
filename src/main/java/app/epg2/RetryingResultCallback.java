/*
 * Wraps a result callback. An entry passes through once the loader's isValid accepts it. Otherwise
 * a failed attempt is counted on the shared loader and an ActionRunnable2 holding this callback is
 * posted to the main looper. After three attempts, null is reported instead.
 */
package app.epg2;

import android.os.Handler;
import android.os.Looper;

import app.ui.ActionRunnable2;

public final class RetryingResultCallback implements ResultCallback<Object> {
    public final EpgSource.AsyncLoader validator;
    public final ResultCallback callback;

    public RetryingResultCallback(EpgSource.AsyncLoader validator, ResultCallback callback) {
        this.validator = validator;
        this.callback = callback;
    }

    @Override
    public final void onResult(Object entry) {
        if (validator.isValid(entry)) {
            callback.onResult(entry);
            return;
        }
        validator.attempt++;
        // Counting after the increment, attempts 1 to 3 post with delays of 0, 1 and 2
        // RETRY_DELAY, and the fourth failure delivers null.
        if (validator.attempt > 3) {
            callback.onResult(null);
        } else {
            // Retry later, waiting longer after each attempt
            new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable2(2, this), (validator.attempt - 1) * EpgSource.AsyncLoader.RETRY_DELAY);
        }
    }
}
