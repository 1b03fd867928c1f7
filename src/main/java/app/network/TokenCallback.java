/*
 * Reduces a status to a boolean for the BillingResultHandler: true whenever a body arrived,
 * whatever the code.
 */
package app.network;

import app.epg2.EpgSource;
import app.wiring.BillingResultHandler;

public final class TokenCallback implements EpgSource.StatusListener {
    public final BillingResultHandler listener;

    public TokenCallback(BillingResultHandler listener) {
        this.listener = listener;
    }

    @Override
    public final void onStatus(int code, String body) {
        listener.onResult(body != null);
    }
}
