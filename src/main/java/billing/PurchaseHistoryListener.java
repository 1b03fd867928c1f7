/*
 * Passes a product-details query result to the BillingManager's billingCallback. Response code 0
 * (OK) sends the list to onResults, and any other code sends the debug message to onError.
 */
package billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

public final class PurchaseHistoryListener implements ProductDetailsResponseListener {

    public final BillingManager engine;

    public PurchaseHistoryListener(BillingManager engine) {
        this.engine = engine;
    }

    @Override
    public final void onProductDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<ProductDetails> purchases) {
        BillingManager engine = this.engine;
        // With no billingCallback set, both outcomes are dropped without any report.
        if (billingResult.getResponseCode() == 0) {
            BillingManager.BillingCallback callback = engine.billingCallback;
            if (callback != null) {
                callback.onResults(purchases);
            }
        } else {
            BillingManager.BillingCallback callback = engine.billingCallback;
            if (callback != null) {
                callback.onError(billingResult.getDebugMessage());
            }
        }
    }
}
