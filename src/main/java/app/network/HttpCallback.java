/*
 * Adapts an OkHttp Callback to EpgSource.StatusListener, making one onStatus call per outcome:
 * status 0 with the body text when the body was read, otherwise an error code with a null body.
 */
package app.network;

import android.util.Log;

import java.io.IOException;

import app.epg2.EpgSource;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpCallback implements Callback {
    public final JellyfinLiveTvService owner;
    public final EpgSource.StatusListener listener;

    public HttpCallback(JellyfinLiveTvService owner, EpgSource.StatusListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // A transport failure has no HTTP code, so owner.getErrorCode maps the exception to a
        // status.
        int status = owner.getErrorCode(e);
        listener.onStatus(status, null);
    }

    @Override
    public final void onResponse(Call call, Response response) {
        String body = null;
        try {
            ResponseBody responseBody = response.body();
            if (response.isSuccessful()) {
                // The body is read only for 2xx responses, so a 500 response reports status 500
                // with a null body.
                body = responseBody.string();
            }
            // Closing releases the connection in both branches; if string() throws, the exception
            // is logged and the close is skipped.
            responseBody.close();
        } catch (Exception e) {
            Log.e("gi.a", "Unhandled exception when handling response", e);
        }
        int status = (body != null) ? 0 : response.code();
        listener.onStatus(status, body);
    }
}
