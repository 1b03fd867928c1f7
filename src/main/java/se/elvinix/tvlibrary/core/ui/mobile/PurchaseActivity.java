package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.l0_2;
import androidx.preference.Preference;

import app.ui.DeferredAction2;
import app.ui.RefreshTask;

import billing.BillingManager;

import com.android.billingclient.api.Purchase;

import products.ProductPreferenceTask;

import java.util.ArrayList;
import java.util.List;

import app.diagnostics.CrashlyticsSupport;
import app.settings2.DeviceUtils;

import q5.e_2;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

/**
 * Purchase screen. The XML and the toolbar title depend on the static purchaseType: 1 means
 * contribute, any other value means plus.
 */
public class PurchaseActivity extends f.c_2 {

    /**
     * Shared by all instances. PurchaseEntryFragment.F1 writes it from the intent, and onCreate
     * reads it.
     */
    public static int purchaseType = 0;

    /**
     * Shows every product entry disabled first, then posts one task per product whose details
     * arrive and that is not already owned.
     */
    public static abstract class PurchaseFragment extends androidx.preference.b_2
            implements BillingManager.BillingCallback, BillingManager.ProductsListener {

        public static final int defaultType = 0;
        /**
         * Product IDs from the latest purchase update. IDs in this list get no product task.
         */
        public final ArrayList<String> purchasedSkus = new ArrayList<>();

        public final BillingManager billing;

        public PurchaseFragment() {
            this.billing = new BillingManager();
        }

        @Override
        public void F1(Bundle savedInstanceState, String rootKey) {
            Preference buy_plus_header = this.x("buy_plus_header");
            if (buy_plus_header != null) {
                buy_plus_header.O(T0(R.string.purchase_plus, DeviceUtils.getAppName(this.M0(), false)));
            }
            Preference buy_plus_description = this.x("buy_plus_description");
            if (buy_plus_description != null) {
                buy_plus_description.O(T0(R.string.purchase_plus_description, DeviceUtils.getAppDescription(this.M0())));
                try  {
                    // Any exception while setting the description data leads to K(false) instead
                    // of aborting F1.
                    buy_plus_description.E.setData(Uri.parse(DeviceUtils.getAppDescription(this.M0())));
                } catch (Exception ex) {
                    buy_plus_description.K(false);
                }
            }
            // Runs before billing is wired, so no product entry starts out usable.
            this.disableProductPreferences();

            this.billing.listener = new BillingManager.BillingListener() {
                @Override
                public void onPurchasesUpdated(int response, ArrayList purchases) {
                    // Rebuilt from scratch on each update. One purchase can add several product
                    // IDs, and a null list would throw.
                    ArrayList<String> purchases_ = PurchaseFragment.this.purchasedSkus;
                    purchases_.clear();
                    for (Purchase purchase : (ArrayList<Purchase>) purchases) {
                        purchases_.addAll(purchase.a());
                    }
                }

                @Override
                public void onBillingError(int response) {
                    PurchaseFragment.this.billing.disconnect();
                    if (PurchaseFragment.this.M0() != null && !PurchaseFragment.this.M0().isDestroyed()) {
                        // The refresh is posted to the main looper rather than run inside the
                        // callback.
                        new Handler(Looper.getMainLooper()).post(new RefreshTask(1, this));
                    } else {
                        Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Activity was destroyed before async task was finished");
                    }
                }
            };
            this.billing.callback = this;
            this.billing.productsListener = this;
        }

        public final void disableProductPreferences() {
            Preference onetime = this.x("buy_plus_onetime");
            if (onetime != null) {
                onetime.E(false);
            }
            Preference subscription_month = this.x("buy_plus_subscription_month");
            if (subscription_month != null) {
                subscription_month.E(false);
            }
            Preference subscription_year = this.x("buy_plus_subscription_year");
            if (subscription_year != null) {
                subscription_year.E(false);
            }
            Preference support_1 = this.x("contribute_support_1");
            if (support_1 != null) {
                support_1.E(false);
            }

            Preference support_2 = this.x("contribute_support_2");
            if (support_2 != null) {
                support_2.E(false);
            }
            Preference support_3 = this.x("contribute_support_3");
            if (support_3 != null) {
                support_3.E(false);
            }
        }

        /**
         * Disconnects in f1, which pairs with the connect in m1.
         */
        @Override
        public void f1() {
            this.U = true;
            this.billing.disconnect();
        }

        @Override
        public void onPurchaseCancel() {
            this.billing.disconnect();
            Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "User cancelled purchase");
            if (this.M0() != null && !this.M0().isDestroyed()) {
                DeviceUtils.showMessage(this.M0(), this.S0(R.string.purchase_cancelled), null);
            } else {
                Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Activity was destroyed before async task was finished");
            }
        }

        @Override
        public void onProductsError(String msg) {
            this.billing.disconnect();
            // Posted even when the activity is gone, unlike the other callbacks. A null msg drops
            // the suffix, otherwise the log ends with " (<msg>)".
            new Handler(Looper.getMainLooper()).post(new DeferredAction2(2, this));
            Log.e("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Error while loading available products from Google Play" + (msg != null ? " (" + msg + ")" : ""));
        }

        @Override
        public void onPurchaseError(int response) {
            this.billing.disconnect();
            if (this.M0() != null && !this.M0().isDestroyed()) {
                DeviceUtils.showMessage(this.M0(), this.S0(R.string.purchase_error), BillingManager.getErrorMessage(response) + " (" + response + ")");
            } else {
                Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Activity was destroyed before async task was finished");
            }
        }

        @Override
        public void onPurchaseResult(int response, ArrayList purchases) {
            if (this.M0() != null && !this.M0().isDestroyed()) {
                // The completion message is skipped only for exactly one purchase in state 2. A
                // null list or any other count shows it.
                if (purchases == null || !(purchases.size() == 1 && ((Purchase) purchases.get(0)).b() == 2)) {
                    Preference onetime = this.x("buy_plus_onetime");
                    // The message follows the inflated XML: buy_plus_onetime present means the
                    // plus variant, absent means contribute.
                    DeviceUtils.showMessage(this.M0(), onetime != null ? this.S0(R.string.purchase_complete) : this.S0(R.string.purchase_contribute_complete), null);
                }
                // The activity finishes whether or not a message was shown.
                this.M0().finish();
            } else {
                Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Activity was destroyed before async task was finished");
            }
        }

        @Override
        public void m1() {
            this.U = true;
            this.billing.connect(this.M0());
        }

        @Override
        public void onProductDetails(List<e_2> products) {
            try {
                if (this.M0() != null && !this.M0().isDestroyed()) {
                    for (e_2 productDetails : products) {
                        ArrayList<String> purchases = this.purchasedSkus;
                        String productId = productDetails.c;
                        // Owned products are skipped. purchasedSkus must be filled before details
                        // arrive for this check to hide them.
                        if (!purchases.contains(productId)) {
                            Preference preference = null;
                            // Each product ID maps to at most one key. Unknown IDs, or keys
                            // missing from the current XML, post nothing.
                            if (productId.equals(LibUtils.d().n())) {
                                preference = this.x("buy_plus_onetime");
                            } else if (productId.equals(LibUtils.d().r())) {
                                preference = this.x("buy_plus_subscription_month");
                            } else if (productId.equals(LibUtils.d().s())) {
                                preference = this.x("buy_plus_subscription_year");
                            } else if (productId.equals(LibUtils.d().k())) {
                                preference = this.x("contribute_support_1");
                            } else if (productId.equals(LibUtils.d().l())) {
                                preference = this.x("contribute_support_2");
                            } else if (productId.equals(LibUtils.d().m())) {
                                preference = this.x("contribute_support_3");
                            }
                            if (preference != null) {
                                new Handler(Looper.getMainLooper()).post(new ProductPreferenceTask(this, productDetails, preference, this.defaultType));
                            }
                        }
                    }
                } else {
                    Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Activity was destroyed before async task was finished");
                }
            } catch (Exception ex) {
                CrashlyticsSupport.logException("Error while displaying products", ex);
            }
        }
    }

    public static class PurchaseEntryFragment extends PurchaseFragment {

        @Override
        public void F1(Bundle savedInstanceState, String rootKey) {
            Intent intent = this.M0().getIntent();
            // A missing "type" extra falls back to defaultType 0, the plus XML. Only 1 selects
            // contribute.
            PurchaseActivity.purchaseType = intent.getIntExtra("type", PurchaseFragment.defaultType);
            if (PurchaseActivity.purchaseType == 1) {
                this.C1(R.xml.mobile_purchase_contribute);
            } else {
                this.C1(R.xml.mobile_purchase_plus);
            }
            // super.F1 looks up keys, so C1 must inflate the XML before it.
            super.F1(savedInstanceState, rootKey);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mobile_activity_purchase);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.E(toolbar);
        f.a_2 actionBar = this.D();
        actionBar.m(true);
        actionBar = this.D();
        actionBar.n();
        actionBar = this.D();
        actionBar.o();
        if (purchaseType == 1) {
            actionBar = this.D();
            actionBar.s();
        } else {
            actionBar = this.D();
            actionBar.t(getString(R.string.purchase_plus, DeviceUtils.getAppName(this, false)));
        }

        l0_2 FragmentManager = this.y();
        androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(FragmentManager);
        fragmentTransaction.e(R.id.mobile_activity_purchase_container, new PurchaseEntryFragment(), null);
        fragmentTransaction.g(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back, then still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
