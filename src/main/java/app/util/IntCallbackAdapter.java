/*
 * Forwards an EventListener event to the wrapped SyncResultCallback as an int: 0 when the event's
 * object is non-null, and otherwise the error code given.
 */
package app.util;

import app.epg2.EventListener;

import app.iptv.model.RequestParams;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

public final class IntCallbackAdapter implements EventListener {
    public Object callback;

    public IntCallbackAdapter(Object callback) {
        this.callback = callback;
    }

    @Override
    public void onEvent(int error, Object channels) {
        int code = ((RequestParams) channels != null) ? 0 : error;
        ((SyncResultCallback) callback).onResult(code);
    }

    public IntCallbackAdapter() {}
}
