/*
 * First step of the server-info query. A reply without htspversion reports event 0 with no info.
 * Otherwise the task asks for the server time and lets TimeInfoCallback combine both replies.
 */
package app.ixvevik;

import app.epg2.EventListener;

public final class ServerVersionCallback implements HtspClient.ResponseCallback {
    public final HtspBackend connection;
    public final EventListener callback;

    public ServerVersionCallback(HtspBackend htspBackend, EventListener eventListener) {
        connection = htspBackend;
        callback = eventListener;
    }

    @Override
    public final void onResponse(HtspMessage message) {
        EventListener callback = this.callback;
        if (message == null || (message.getLong("htspversion") == null)) {
            // Event 0 is also the code used for a successful result; only the null payload marks
            // the failure.
            callback.onEvent(0, null);
            return;
        }
        HtspMessage request = new HtspMessage("getSysTime");
        ((HtspConnection) connection.httpDownloader).transport.sendAsync(request, new TimeInfoCallback(message, callback));
    }
}
