package app.enigma2.timers;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.epg2.EpgSource;

/**
 * Forwards an HTTP reply of Enigma2Source.fetchAsync to a StatusListener: 0 with the body when one
 * was read, otherwise the HTTP code (or the source's code for a failed call) with a null body.
 */
public final class PresenterRef implements Callback {
    public final Enigma2Source source;
    public final EpgSource.StatusListener listener;

    public PresenterRef(Enigma2Source source, EpgSource.StatusListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public final void onResponse(Call call, Response response) {
        String body = null;
        try {
            if (response.isSuccessful()) {
                body = response.body().string();
            }
            response.close();
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when handling response", e);
        }
        listener.onStatus(body != null ? 0 : response.code(), body);
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        listener.onStatus(source.getErrorCode(e), null);
    }
}
