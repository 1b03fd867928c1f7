/*
 * Hands a ready URL to a ResultCallback as a Programme with null as its first value, without any
 * request; with a null callback the run does nothing.
 */
package app.network;

import app.epg2.ResultCallback;
import app.iptv.model.Programme;

public final class RecordingStreamInfoRunnable implements Runnable {
    public final ResultCallback callback;
    public final String url;

    public RecordingStreamInfoRunnable(String url, ResultCallback callback) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public final void run() {
        if (this.callback != null) {
            this.callback.onResult(new Programme((String) null, this.url));
        }
    }
}
