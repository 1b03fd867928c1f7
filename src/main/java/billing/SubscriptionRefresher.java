package billing;

import billingcore.PlayBillingClient;
import billingcore.PurchasesListener;
import billingcore.PurchasesQuery;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.a0_2;
import com.google.android.gms.internal.play_billing.g1_2;
import com.google.android.gms.internal.play_billing.h0_2;
import com.google.android.gms.internal.play_billing.y_2;

import java.util.ArrayList;
import java.util.List;

public final class SubscriptionRefresher implements PurchasesListener {

    public final BillingManager manager;
    public final ArrayList<Purchase> purchases;
    public final boolean forceRefresh;

    public SubscriptionRefresher(BillingManager manager, ArrayList<Purchase> purchases, boolean forceRefresh) {
        this.manager = manager;
        this.purchases = purchases;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void onPurchasesUpdated(com.android.billingclient.api.a_2 billingResult, List<Purchase> list) {
        if (billingResult.a == 0) {
            this.purchases.addAll(list);
        }

        BillingManager bm = this.manager;
        PlayBillingClient client = bm.client;

        if (client != null && client.checkReady().a == 0) {
            PlayBillingClient c = bm.client;
            PurchasesListener callback = new SubscriptionRefreshCallback(this);
            String purchaseType = "subs";
            PurchasesQuery m = new PurchasesQuery(c, callback, purchaseType);
            long queryTimeoutMs = 30000L;
            g1_2 g1 = new g1_2(c, 2, callback);
            // Falls back to a failure result when the query could not be scheduled
            if (PlayBillingClient.runWithTimeout(m, queryTimeoutMs, g1, c.getHandler(), c.getExecutor()) == null) {
                com.android.billingclient.api.a_2 billingResult1 = c.getFailureResult();
                c.logBillingEvent(25, 9, billingResult1);
                y_2 listSentinel = a0_2.t;
                h0_2 emptyPurchases = h0_2.w;
                callback.onPurchasesUpdated(billingResult1, emptyPurchases);
                return;
            }
            return;
        }

        BillingManager.handlePurchases(bm, this.purchases, this.forceRefresh);
    }
}
