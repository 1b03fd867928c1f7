package app.playlist;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

/**
 * Setup check of a playlist: downloads and parses it, then reports 0 when it holds any channel,
 * movie or series, 14 when it holds none or cannot be parsed, or the error code of a failed
 * download.
 */
public final class ValidationTask implements Runnable {
    public final PlaylistProvider provider;
    public final ValidationCallback callback;

    public ValidationTask(PlaylistProvider provider, ValidationCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public void run() {
        int code = 14;
        try {
            provider.refreshCache();
            if (!isEmpty(provider.getChannelMap()) || !isEmpty(provider.getMovieMap()) || !isEmpty(provider.getSeriesMap())) {
                code = 0;
            }
        } catch (Exception e) {
            Log.e("mi.c", "Unhandled exception when validating playlist", e);
            if (e instanceof IOException) {
                code = provider.getErrorCode((IOException) e);
            }
        }
        callback.onResult(code);
    }

    private static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }
}
