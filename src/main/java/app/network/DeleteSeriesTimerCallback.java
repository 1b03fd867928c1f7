/*
 * Reports true to a ResultCallback for any answer to a series timer delete, whatever the status
 * code or message; a null callback is skipped.
 */
package app.network;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;

public final class DeleteSeriesTimerCallback implements EpgSource.StatusListener {
    public final ResultCallback callback;

    public DeleteSeriesTimerCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onStatus(int code, String message) {
        if (callback != null) {
            callback.onResult(true);
        }
    }
}
