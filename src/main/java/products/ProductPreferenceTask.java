package products;

import androidx.preference.Preference;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

import se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity;
import se.elvinix.tvlibrary.core.ui.mobile.PurchaseClickListener;

/**
 * Posted to the main thread for a product on sale that is not owned: shows its price as the
 * preference's summary, makes the preference buy it, and enables it.
 */
public final class ProductPreferenceTask implements Runnable {
    public final PurchaseActivity.PurchaseFragment fragment;
    public final ProductDetails productDetails;
    public final Preference preference;
    public final int type;

    public ProductPreferenceTask(PurchaseActivity.PurchaseFragment fragment, ProductDetails productDetails, Preference preference, int type) {
        this.fragment = fragment;
        this.productDetails = productDetails;
        this.preference = preference;
        this.type = type;
    }

    @Override
    public final void run() {
        String price = null;
        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
            price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty() && !offers.get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
                price = offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            }
        }
        if (price != null) {
            preference.setSummary(price);
        }
        preference.setOnPreferenceClickListener(new PurchaseClickListener(fragment, productDetails));
        preference.setEnabled(true);
    }
}
