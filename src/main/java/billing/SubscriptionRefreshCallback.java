package billing;

import billingcore.PurchasesListener;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class SubscriptionRefreshCallback implements PurchasesListener {

    public final SubscriptionRefresher refresher;

    public SubscriptionRefreshCallback(SubscriptionRefresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public final void onPurchasesUpdated(com.android.billingclient.api.a_2 result, List<Purchase> purchases) {
        SubscriptionRefresher refresher = this.refresher;
        ArrayList<Purchase> all = refresher.purchases;
        if (result.a == 0) {
            all.addAll(purchases);
        }
        BillingManager.handlePurchases(refresher.manager, all, refresher.forceRefresh);
    }
}
