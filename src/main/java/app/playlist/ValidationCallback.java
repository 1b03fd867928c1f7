package app.playlist;

import app.epg2.ResultCallback;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

/**
 * Hands the validation code to the setup step on the main thread.
 */
public final class ValidationCallback implements ResultCallback<Integer> {
    public final PlaylistProvider provider;
    public final SyncResultCallback callback;

    public ValidationCallback(PlaylistProvider provider, SyncResultCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public void onResult(final Integer code) {
        provider.mainHandler.post(new ProgramRunnable(callback, code));
    }
}
