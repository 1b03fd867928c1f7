/*
 * Turns the reply to an add-recording request into a recording entry. When the reply has success 1
 * and an id, the id is looked up through the backend, with retries while the entry has not
 * appeared yet. The result, or null in every other case, goes to the result callback.
 */
package app.ixvevik;

import app.epg2.ResultCallback;
import app.iptv.model.RecordingEntry;

public final class EntryLookupCallback implements HtspClient.ResponseCallback {
    public final HtspBackend connection;
    public final ResultCallback callback;

    public EntryLookupCallback(HtspBackend htspBackend, ResultCallback resultCallback) {
        connection = htspBackend;
        callback = resultCallback;
    }

    @Override
    public final void onResponse(HtspMessage message) {
        HtspBackend conn = connection;
        ResultCallback callback = this.callback;
        // With no callback, nothing is looked up at all.
        if (callback != null) {
            RecordingEntry entry = null;
            if (message != null) {
                Long success = message.getLong("success");
                if (success != null && success == 1) {
                    String id = message.getString("id");
                    if (id != null) {
                        // An exception from a lookup or from an interrupted sleep ends the loop
                        // with entry still null, because a non-null entry breaks out first.
                        try {
                            // one lookup plus up to three retries, one second apart
                            for (int attempt = 3; ; attempt--) {
                                entry = conn.findRecordingById(message.getString("id"));
                                if (entry != null || attempt <= 0) {
                                    break;
                                }
                                // There are at most three sleeps, so the calling thread can block
                                // for about three seconds when the entry never shows up.
                                Thread.sleep(1000L);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            callback.onResult(entry);
        }
    }
}
