/*
 * Turns stream progress reports into a billing result: the closeable is ignored, and the handler
 * receives true when diskBytes is zero and false otherwise.
 */
package app.plex;

import app.wiring.BillingResultHandler;

import java.io.Closeable;

import app.epg2.EpgSource;

public final class PinCallback implements EpgSource.StreamProgressListener {
    public final BillingResultHandler target;

    public PinCallback(BillingResultHandler billingResultHandler) {
        this.target = billingResultHandler;
    }

    @Override
    public final void onStreamProgress(Closeable closeable, int diskBytes) {
        Boolean status = 0 == diskBytes;
        target.onResult(status);
    }
}
