/*
 * Holds a manager, a purchase list and a forceRefresh flag so that the call to
 * BillingManager.handlePurchases can be deferred to whoever runs this Runnable. The list is held
 * by reference, so changes made to it before run() are seen.
 */
package billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

public final class PurchaseRefreshTask implements Runnable {

    public final BillingManager manager;
    public final ArrayList<Purchase> purchases;
    public final boolean forceRefresh;

    public PurchaseRefreshTask(BillingManager manager, ArrayList<Purchase> purchases, boolean forceRefresh) {
        this.manager = manager;
        this.purchases = purchases;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run() {
        BillingManager.handlePurchases(this.manager, this.purchases, this.forceRefresh);
    }
}
