package app.dvr2;

import android.util.Log;

import java.io.IOException;

import okhttp3.Response;

import app.epg2.EpgSource;

/**
 * Forwards an HTTP reply to a StatusListener: 0 with the body when one was read, otherwise the HTTP code with
 * a null body.
 */
public final class ResponseHandler implements okhttp3.Callback {
    public final TvheadendProvider service;
    public final EpgSource.StatusListener callback;

    public ResponseHandler(TvheadendProvider svc, EpgSource.StatusListener callback) {
        service = svc;
        this.callback = callback;
    }

    @Override
    public final void onResponse(okhttp3.Call httpCall, Response httpResponse) {
        String str = null;
        try {
            if (httpResponse.isSuccessful()) {
                str = httpResponse.body().string();
            }
            // The body is closed whether or not it was read.
            httpResponse.body().close();
        } catch (Exception ex) {
            Log.e("ti.f", "Unhandled exception when handling response", ex);
        }
        callback.onStatus(str != null ? 0 : httpResponse.code(), str);
    }

    @Override
    public final void onFailure(okhttp3.Call httpCall, IOException iOException) {
        // A failed call reports the code from getErrorCode and no body.
        callback.onStatus(service.getErrorCode(iOException), null);
    }
}
