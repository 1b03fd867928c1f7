/*
 * Turns a capabilities reply into BackendCapabilities and hands it to the wrapped ResultCallback.
 * Seek support is true only when the servercapability list contains timeshift, and a null reply
 * yields null.
 */
package app.ixvevik;

import app.epg2.ResultCallback;
import app.iptv.model.BackendCapabilities;

public final class CapabilitiesCallback implements HtspClient.ResponseCallback {
    public final ResultCallback callback;

    public CapabilitiesCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(HtspMessage msg) {
        BackendCapabilities capabilities = null;
        if (msg != null) {
            boolean seek = false;

            if (
                msg.getList("servercapability") != null &&
                msg.getList("servercapability").contains("timeshift")
            ) seek = true;

            capabilities = new BackendCapabilities(true, true, seek, false, false, false, 10);
        }

        // This also runs for a null reply, so the callback must accept a null result.
        callback.onResult(capabilities);
    }
}
