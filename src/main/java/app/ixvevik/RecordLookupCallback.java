/*
 * After a request about one recording, fetches that recording by the id given at construction and
 * reports it to the observer. The lookup runs only for a reply with no error field and success 1.
 * A null reply, an error, any other success value or a failing lookup all report null. The
 * observer is called exactly once per reply.
 */
package app.ixvevik;

import app.iptv.model.RecordingEntry;
import app.ui.SetupObserver;

public final class RecordLookupCallback implements HtspClient.ResponseCallback {
    public final HtspBackend connection;
    public final SetupObserver callback;
    public final String entryId;

    public RecordLookupCallback(HtspBackend htspBackend, SetupObserver setupObserver, String id) {
        connection = htspBackend;
        callback = setupObserver;
        entryId = id;
    }

    @Override
    public final void onResponse(HtspMessage message) {
        RecordingEntry recording;
        HtspBackend conn = connection;
        String entryId = this.entryId;
        if (message != null && message.getString("error") == null) {
            Long success = message.getLong("success");
            if (success != null && success == 1) {
                try {
                    // The id fixed at construction is used here; the reply's own fields are not
                    // read for it.
                    recording = conn.findRecordingById(entryId);
                }
                catch (Exception unused) {
                    recording = null;
                }
            }
            else {
                recording = null;
            }
        }
        else {
            recording = null;
        }
        callback.onResult(recording);
    }
}
