package app.network;

import app.epg2.EventListener;
import app.iptv.model.RequestParams;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

/**
 * The setup check reporter, the SyncResultCallback constructor of the merged
 * app.network.BinaryWriter (whose stream and connection-pool constructors are library code): reports
 * a setup check's outcome to a SyncResultCallback.
 */
public final class SetupResultReporter implements EventListener {
    // the SyncResultCallback
    public final Object delegate;

    /**
     * A non-null result reports 0; a null result reports the given code.
     */
    @Override
    public void onEvent(int code, Object result) {
        ((SyncResultCallback) delegate).onResult(((RequestParams) result) != null ? 0 : code);
    }

    public SetupResultReporter(SyncResultCallback callback) {
        this.delegate = callback;
    }
}
