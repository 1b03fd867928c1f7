/*
 * Starts the billing purchase flow for one product when its preference is clicked. It uses the
 * purchase fragment's billing manager and the activity of that fragment.
 */
package se.elvinix.tvlibrary.core.ui.mobile;

import androidx.preference.Preference;

import com.android.billingclient.api.ProductDetails;

public final class PurchaseClickListener implements Preference.OnPreferenceClickListener {

    public final ProductDetails productDetails;
    public final PurchaseActivity.PurchaseFragment fragment;

    public PurchaseClickListener(PurchaseActivity.PurchaseFragment fragment, ProductDetails productDetails) {
        this.fragment = fragment;
        this.productDetails = productDetails;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // requireActivity throws if the fragment is no longer attached to an activity. Returning
        // true marks the click as handled.
        this.fragment.billing.launchPurchase(this.fragment.requireActivity(), this.productDetails);
        return true;
    }
}
