/*
 * Reports true to a ResultCallback once a single timer delete is answered, whatever the status
 * code or message; a null callback is skipped.
 */
package app.network;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;

public final class DeleteTimerCallback implements EpgSource.StatusListener {
    public final ResultCallback callback;

    public DeleteTimerCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onStatus(int code, String message) {
        if (callback != null) {
            callback.onResult(true);
        }
    }
}
