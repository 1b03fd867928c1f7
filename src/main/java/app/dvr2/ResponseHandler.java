package app.dvr2;

import android.util.Log;

import java.io.IOException;

import lf.d0_2;

import app.epg2.EpgSource;

/**
 * Forwards an HTTP reply to a StatusListener: 0 with the body when one was read, otherwise v with
 * a null body.
 */
public final class ResponseHandler implements lf.f_2 {
    public final TvheadendProvider service;
    public final EpgSource.StatusListener callback;

    public ResponseHandler(TvheadendProvider svc, EpgSource.StatusListener callback) {
        service = svc;
        this.callback = callback;
    }

    @Override
    public final void a(lf.e_2 httpCall, d0_2 httpResponse) {
        String str = null;
        try {
            if (httpResponse.H) {
                str = httpResponse.y.l();
            }
            // The body is closed whether or not it was read.
            httpResponse.y.close();
        } catch (Exception ex) {
            int i = TvheadendProvider.zero;
            Log.e("ti.f", "Unhandled exception when handling response", ex);
        }
        callback.onStatus(str != null ? 0 : httpResponse.v, str);
    }

    @Override
    public final void b(lf.e_2 httpCall, IOException iOException) {
        // A failed call reports the code from classifyError and no body.
        callback.onStatus(service.classifyError(iOException), null);
    }
}
