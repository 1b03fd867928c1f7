package se.elvinix.tvlibrary.core.ui.mobile;

import androidx.preference.Preference;

import q5.e_2;

/**
 * Starts the billing purchase flow for one product through the fragment's activity, and always
 * returns true.
 */
public final class PurchaseClickListener implements Preference.d_2 {

    public final e_2 productDetails;
    public final PurchaseActivity.PurchaseFragment fragment;

    public PurchaseClickListener(PurchaseActivity.PurchaseFragment fragment, e_2 productDetails) {
        this.fragment = fragment;
        this.productDetails = productDetails;
    }

    @Override
    public boolean a(Preference preference) {
        this.fragment.billing.launchPurchase(this.fragment.M0(), this.productDetails);
        return true;
    }
}
