package app.playlist;

import android.util.Log;

import app.epg2.EpgSource;

import java.io.IOException;
import java.util.regex.Pattern;

import lf.d0_2;
import lf.e0_2;
import lf.e_2;
import lf.f_2;

public final class ResponseCallback implements f_2 {
    public final PlaylistProvider provider;
    public final EpgSource.StatusListener listener;

    public ResponseCallback(PlaylistProvider provider, EpgSource.StatusListener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public final void a(e_2 call, d0_2 response) {
        String streamUrl = null;
        try {
            boolean successful = response.H;
            e0_2 body = response.y;
            if (successful) {
                d0_2 prior;
                do {
                    prior = response.C;
                } while (prior != null && !prior.I);
                // A response with a prior response reports the request's URL, otherwise the body's value
                if (prior != null) {
                    streamUrl = response.s.a.h;
                } else {
                    streamUrl = body.c().a;
                }
            }
            body.close();
        } catch (Exception ex) {
            Pattern p = PlaylistProvider.streamUrlPattern;
            Log.e("mi.c", "Unhandled exception when handling response", ex);
        }

        // Status 0 is sent only when a URL was extracted; otherwise the HTTP code is passed on,
        // including when an exception cut handling short.
        int status = (streamUrl != null) ? 0 : response.v;
        listener.onStatus(status, streamUrl);
    }

    @Override
    public final void b(e_2 call, IOException e) {
        // Transport failures are mapped to a provider error code and reported without a URL.
        int status = provider.getErrorCode(e);
        listener.onStatus(status, null);
    }
}
