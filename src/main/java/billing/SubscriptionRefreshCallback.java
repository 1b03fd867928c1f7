/*
 * Second step of a purchase refresh: it appends the subscription results to the list
 * SubscriptionRefresher already gathered, then passes that list to BillingManager.handlePurchases.
 */
package billing;

import com.android.billingclient.api.PurchasesResponseListener;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class SubscriptionRefreshCallback implements PurchasesResponseListener {

    public final SubscriptionRefresher refresher;

    public SubscriptionRefreshCallback(SubscriptionRefresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public final void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
        SubscriptionRefresher refresher = this.refresher;
        ArrayList<Purchase> all = refresher.purchases;
        // On a failed query the purchases gathered earlier are still handled, only without
        // subscriptions.
        if (result.getResponseCode() == 0) {
            all.addAll(purchases);
        }
        BillingManager.handlePurchases(refresher.manager, all, refresher.forceRefresh);
    }
}
