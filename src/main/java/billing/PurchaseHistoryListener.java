package billing;

import billingcore.QueryResultListener;

import com.google.android.gms.internal.measurement.g0_2;

import java.util.List;

public final class PurchaseHistoryListener implements QueryResultListener {

    public final BillingManager engine;

    public PurchaseHistoryListener(BillingManager engine) {
        this.engine = engine;
    }

    @Override
    public final void onQueryResult(com.android.billingclient.api.a_2 billingResult, g0_2 purchases) {
        BillingManager engine = this.engine;
        if (billingResult.a == 0) {
            BillingManager.BillingCallback callback = engine.billingCallback;
            if (callback != null) {
                callback.onResults((List) purchases.s);
            }
        } else {
            BillingManager.BillingCallback callback = engine.billingCallback;
            if (callback != null) {
                callback.onError(billingResult.c);
            }
        }
    }
}
