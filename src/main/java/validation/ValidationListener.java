package validation;

import app.epg2.EventListener;
import app.iptv.model.RequestParams;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

/**
 * Reports a Stalker setup check to a SyncResultCallback: 0 when server details arrived, otherwise
 * the event's code.
 */
public final class ValidationListener implements EventListener<RequestParams> {
    public final SyncResultCallback callback;

    public ValidationListener(SyncResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onEvent(int code, Object result) {
        callback.onResult(((RequestParams) result) != null ? 0 : code);
    }
}
