/*
 * Reads the server version from a system-info answer and passes it, as the first value of a
 * RequestParams, to an EventListener together with the status code. A missing body or a parse
 * error leaves the params null, but the listener is still called and receives that null.
 */
package app.network;

import android.util.Log;

import app.api.model.ServerVersion;
import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.iptv.model.RequestParams;

import com.google.gson.Gson;

public final class ServerInfoCallback implements EpgSource.StatusListener {
    public final EventListener listener;

    public ServerInfoCallback(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onStatus(int code, String message) {
        RequestParams requestParams = null;
        if (message != null) {
            try {
                ServerVersion serverVersion = new Gson().fromJson(message, ServerVersion.class);
                if (serverVersion != null) {
                    requestParams = new RequestParams(serverVersion.getVersion(), null, null, null);
                }
            } catch (Exception e) {
                Log.e("gi.a", "Unhandled exception when getting server details", e);
            }
        }
        this.listener.onEvent(code, requestParams);
    }
}
