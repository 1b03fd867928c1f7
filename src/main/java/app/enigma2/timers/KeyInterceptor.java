package app.enigma2.timers;

import app.epg2.EventListener;
import app.iptv.model.RequestParams;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

/**
 * EventListener that forwards a mapped int to a SyncResultCallback.
 *
 * - type     : mode selector; every mode behaves the same
 * - callback : SyncResultCallback that receives 0 when the event carries a
 *              RequestParams payload, otherwise the event's int value
 */
public final class KeyInterceptor implements EventListener {


    private final int type;
    private final SyncResultCallback callback;

    /**
     * Argument order is callback, then type. type is stored, but every value takes the default
     * branch.
     */
    public KeyInterceptor(
            SyncResultCallback callback,
            int type) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onEvent(int eventType, Object eventValue) {

        switch (type) {

            default: {
                // Report 0 for a non-null payload, otherwise the original event value
                final SyncResultCallback observer = callback;
                // eventValue must be a RequestParams or null, or the cast throws. For example, (5,
                // null) reports 5, and any payload reports 0.
                final RequestParams params = (RequestParams) eventValue;
                int eventResult = (params != null ? 0 : eventType);
                observer.onResult(eventResult);
                break;
            }
        }
    }
}
