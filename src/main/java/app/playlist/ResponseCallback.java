/*
 * Adapts an OkHttp call to an EpgSource.StatusListener. A successful response is reported as
 * status 0 with a string: the final URL if a redirect was followed, otherwise the body's content
 * type. Any other response reports its HTTP code. A transport failure reports the code that
 * provider.getErrorCode derives from the exception, with a null string.
 */
package app.playlist;

import android.util.Log;

import app.epg2.EpgSource;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ResponseCallback implements Callback {
    public final PlaylistProvider provider;
    public final EpgSource.StatusListener listener;

    public ResponseCallback(PlaylistProvider provider, EpgSource.StatusListener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public final void onResponse(Call call, Response response) {
        String streamUrl = null;
        try {
            boolean successful = response.isSuccessful();
            ResponseBody body = response.body();
            if (successful) {
                Response prior = null;
                do {
                    // Walks back through the prior responses from newest to oldest and stops at
                    // the first redirect or at the end of the chain.
                    prior = prior == null ? response.priorResponse() : prior.priorResponse();
                } while (prior != null && !prior.isRedirect());
                // After a redirect the final request's URL is reported, otherwise the body's content type
                if (prior != null) {
                    streamUrl = response.request().url().toString();
                } else {
                    streamUrl = body.contentType().toString();
                }
            }
            body.close();
        } catch (Exception ex) {
            Pattern p = PlaylistProvider.streamUrlPattern;
            Log.e("mi.c", "Unhandled exception when handling response", ex);
        } finally {
            response.close();
        }

        // If the try block threw before streamUrl was set, for instance on a body without a
        // content type, the HTTP code is reported even when it is 2xx.
        int status = (streamUrl != null) ? 0 : response.code();
        listener.onStatus(status, streamUrl);
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        int status = provider.getErrorCode(e);
        listener.onStatus(status, null);
    }
}
