/*
 * First step of a purchase refresh: it adds the purchases from one query to the shared list. If
 * the billing client is ready, it then queries subscriptions through SubscriptionRefreshCallback,
 * which appends those and calls handlePurchases. If the client is null or not ready,
 * handlePurchases runs at once with what has been gathered.
 */
package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public final class SubscriptionRefresher implements PurchasesResponseListener {

    public final BillingManager manager;
    public final ArrayList<Purchase> purchases;
    public final boolean forceRefresh;

    public SubscriptionRefresher(BillingManager manager, ArrayList<Purchase> purchases, boolean forceRefresh) {
        this.manager = manager;
        this.purchases = purchases;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> list) {
        // A non-zero response code is not reported here, so the list just keeps its earlier
        // entries.
        if (billingResult.getResponseCode() == 0) {
            this.purchases.addAll(list);
        }

        BillingManager bm = this.manager;
        BillingClient client = bm.client;

        if (client != null && client.isReady()) {
            BillingClient c = bm.client;
            // The callback receives this refresher and appends to the same purchases list
            // instance.
            PurchasesResponseListener callback = new SubscriptionRefreshCallback(this);
            String purchaseType = "subs";
            c.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(purchaseType).build(), callback);
            return;
        }

        BillingManager.handlePurchases(bm, this.purchases, this.forceRefresh);
    }
}
