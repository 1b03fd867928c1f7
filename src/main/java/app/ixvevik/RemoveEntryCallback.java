/*
 * Finishes a recording removal. Whatever the server replies, even null, the id is dropped from the
 * connection's pending deletions and the handler receives TRUE.
 */
package app.ixvevik;

import app.wiring.BillingResultHandler;

public final class RemoveEntryCallback implements HtspClient.ResponseCallback {
    public final HtspBackend connection;
    public final String entryId;
    public final BillingResultHandler callback;

    public RemoveEntryCallback(HtspBackend htspBackend, String id, BillingResultHandler billingResultHandler) {
        connection = htspBackend;
        entryId = id;
        callback = billingResultHandler;
    }

    @Override
    public final void onResponse(HtspMessage ignored) {
        HtspConnection client = (HtspConnection) connection.httpDownloader;
        // entryId has to be decimal; a NumberFormatException propagates before the handler is
        // called.
        long id = Long.parseLong(entryId);
        client.pendingDeletions.remove(Long.valueOf(id));
        callback.onResult(Boolean.TRUE);
    }
}
