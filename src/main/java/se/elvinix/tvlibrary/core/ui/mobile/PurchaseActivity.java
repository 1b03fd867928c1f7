/*
 * Lets the user buy the plus product or a contribution through a billing manager. The screen is
 * built from one of two preference XMLs, chosen by an intent extra. The fragment wires three
 * billing interfaces in onCreatePreferences and connects on each resume. Purchases are reported to
 * the listener, which records owned product IDs, before product details arrive. Each detail whose
 * ID matches one of six keyed entries, and which is not owned, gets a ProductPreferenceTask on the
 * main looper. The static purchaseType is shared between the activity title and the entry
 * fragment.
 */
package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.Preference;

import app.ui.DeferredAction2;

import billing.BillingManager;

import com.android.billingclient.api.Purchase;

import products.ProductPreferenceTask;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.settings2.DeviceUtils;

import com.android.billingclient.api.ProductDetails;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * Static so the activity's onCreate and the entry fragment see the same value. 1 means
     * contribution; any other value means the plus purchase.
     */
    public static int purchaseType = 0;

    /**
     * Abstract base: a subclass must add its preference XML before calling
     * super.onCreatePreferences, since all lookups here go by key.
     */
    public static abstract class PurchaseFragment extends PreferenceFragmentCompat
            implements BillingManager.BillingCallback, BillingManager.ProductsListener {

        public static final int defaultType = 0;
        /**
         * Product IDs the user already owns. onPurchasesUpdated refills it, and onProductDetails
         * skips any product listed here.
         */
        public final ArrayList<String> purchasedSkus = new ArrayList<>();

        public final BillingManager billing;

        public PurchaseFragment() {
            this.billing = new BillingManager();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Preference buy_plus_header = this.findPreference("buy_plus_header");
            if (buy_plus_header != null) {
                buy_plus_header.setTitle(getString(R.string.purchase_plus, DeviceUtils.getAppName(this.getActivity(), false)));
            }
            Preference buy_plus_description = this.findPreference("buy_plus_description");
            if (buy_plus_description != null) {
                buy_plus_description.setTitle(getString(R.string.purchase_plus_description, DeviceUtils.getAppDescription(this.getActivity())));
                try  {
                    // Clicking the description opens the app description as URI data on the
                    // entry's XML intent. If there is no intent, or parsing fails, the exception
                    // makes the entry unselectable instead.
                    buy_plus_description.getIntent().setData(Uri.parse(DeviceUtils.getAppDescription(this.getActivity())));
                } catch (Exception ex) {
                    buy_plus_description.setSelectable(false);
                }
            }
            // All product entries start disabled. Only onProductDetails posts tasks for entries
            // that have matching, unowned product details.
            this.disableProductPreferences();

            this.billing.listener = new BillingManager.BillingListener() {
                @Override
                public void onPurchasesUpdated(int response, ArrayList purchases) {
                    ArrayList<String> purchases_ = PurchaseFragment.this.purchasedSkus;
                    // Cleared first so the list mirrors only the latest purchase result. Each
                    // purchase can add several product IDs.
                    purchases_.clear();
                    for (Purchase purchase : (ArrayList<Purchase>) purchases) {
                        purchases_.addAll(purchase.getProducts());
                    }
                }

                @Override
                public void onBillingError(int response) {
                    PurchaseFragment.this.billing.disconnect();
                    // The deferred action is posted only while the activity is alive; otherwise
                    // only a warning is logged.
                    if (PurchaseFragment.this.getActivity() != null && !PurchaseFragment.this.getActivity().isDestroyed()) {
                        new Handler(Looper.getMainLooper()).post(new DeferredAction2(2, PurchaseFragment.this));
                    } else {
                        Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Activity was destroyed before async task was finished");
                    }
                }
            };
            // The fragment itself receives purchase-flow and product-detail callbacks; only
            // purchase updates and billing errors go to the anonymous listener above.
            this.billing.billingCallback = this;
            this.billing.productsListener = this;
        }

        /**
         * Each of the six keyed entries is disabled when present; missing keys are skipped.
         */
        public final void disableProductPreferences() {
            Preference onetime = this.findPreference("buy_plus_onetime");
            if (onetime != null) {
                onetime.setEnabled(false);
            }
            Preference subscription_month = this.findPreference("buy_plus_subscription_month");
            if (subscription_month != null) {
                subscription_month.setEnabled(false);
            }
            Preference subscription_year = this.findPreference("buy_plus_subscription_year");
            if (subscription_year != null) {
                subscription_year.setEnabled(false);
            }
            Preference support_1 = this.findPreference("contribute_support_1");
            if (support_1 != null) {
                support_1.setEnabled(false);
            }

            Preference support_2 = this.findPreference("contribute_support_2");
            if (support_2 != null) {
                support_2.setEnabled(false);
            }
            Preference support_3 = this.findPreference("contribute_support_3");
            if (support_3 != null) {
                support_3.setEnabled(false);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Disconnects when the fragment is destroyed, so a connection opened in onResume does
            // not outlive the screen.
            this.billing.disconnect();
        }

        @Override
        public void onPurchaseCancel() {
            this.billing.disconnect();
            Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "User cancelled purchase");
            if (this.getActivity() != null && !this.getActivity().isDestroyed()) {
                DeviceUtils.showMessage(this.getActivity(), this.getString(R.string.purchase_cancelled), null);
            } else {
                Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Activity was destroyed before async task was finished");
            }
        }

        @Override
        public void onProductsError(String msg) {
            this.billing.disconnect();
            // Unlike onBillingError, this posts the deferred action without checking the activity.
            // The log adds the message in parentheses only when it is non-null.
            new Handler(Looper.getMainLooper()).post(new DeferredAction2(2, this));
            Log.e("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Error while loading available products from Google Play" + (msg != null ? " (" + msg + ")" : ""));
        }

        @Override
        public void onPurchaseError(int response) {
            this.billing.disconnect();
            if (this.getActivity() != null && !this.getActivity().isDestroyed()) {
                // The error text is shown with the raw response code; for example, code 7 gives
                // the library's text followed by " (7)".
                DeviceUtils.showMessage(this.getActivity(), this.getString(R.string.purchase_error), BillingManager.getErrorMessage(response) + " (" + response + ")");
            } else {
                Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Activity was destroyed before async task was finished");
            }
        }

        @Override
        public void onPurchaseResult(int response, ArrayList purchases) {
            if (this.getActivity() != null && !this.getActivity().isDestroyed()) {
                // A message is shown unless the result is exactly one pending purchase (state 2).
                // A null list also shows it. The onetime entry exists only in the plus XML, so its
                // presence picks the plus or contribution text.
                if (purchases == null || !(purchases.size() == 1 && ((Purchase) purchases.get(0)).getPurchaseState() == 2)) {
                    Preference onetime = this.findPreference("buy_plus_onetime");
                    DeviceUtils.showMessage(this.getActivity(), onetime != null ? this.getString(R.string.purchase_complete) : this.getString(R.string.purchase_contribute_complete), null);
                }
                // The activity finishes after any result, including a pending one, as long as it
                // is still alive.
                this.getActivity().finish();
            } else {
                Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Activity was destroyed before async task was finished");
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            this.billing.connect(this.getActivity());
        }

        @Override
        public void onProductDetails(List<ProductDetails> products) {
            // Any exception while mapping products is logged and recorded in Crashlytics, so one
            // bad entry ends the loop without crashing the screen.
            try {
                if (this.getActivity() != null && !this.getActivity().isDestroyed()) {
                    for (ProductDetails productDetails : products) {
                        ArrayList<String> purchases = this.purchasedSkus;
                        String productId = productDetails.getProductId();
                        if (!purchases.contains(productId)) {
                            Preference preference = null;
                            // Each product ID is compared with six IDs from LibUtils, and each
                            // maps to one preference key. IDs that match none leave preference
                            // null and are ignored.
                            if (productId.equals(LibUtils.getNativeStringN())) {
                                preference = this.findPreference("buy_plus_onetime");
                            } else if (productId.equals(LibUtils.getNativeStringR())) {
                                preference = this.findPreference("buy_plus_subscription_month");
                            } else if (productId.equals(LibUtils.getNativeStringS())) {
                                preference = this.findPreference("buy_plus_subscription_year");
                            } else if (productId.equals(LibUtils.getNativeStringK())) {
                                preference = this.findPreference("contribute_support_1");
                            } else if (productId.equals(LibUtils.getNativeStringL())) {
                                preference = this.findPreference("contribute_support_2");
                            } else if (productId.equals(LibUtils.getNativeStringM())) {
                                preference = this.findPreference("contribute_support_3");
                            }
                            if (preference != null) {
                                // The task runs on the main looper, and defaultType 0 is passed
                                // for every product.
                                new Handler(Looper.getMainLooper()).post(new ProductPreferenceTask(this, productDetails, preference, this.defaultType));
                            }
                        }
                    }
                } else {
                    Log.w("se.elvinix.tvlibrary.core.ui.mobile.PurchaseActivity$a", "Activity was destroyed before async task was finished");
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().log("Error while displaying products");
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Picks the preference XML from the intent's "type" extra before the base class looks up
     * entries. A missing extra means 0, which is the plus screen.
     */
    public static class PurchaseEntryFragment extends PurchaseFragment {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Intent intent = this.getActivity().getIntent();
            // Writes the shared static type; 1 loads the contribution XML, and any other value
            // loads the plus XML.
            PurchaseActivity.purchaseType = intent.getIntExtra("type", PurchaseFragment.defaultType);
            if (PurchaseActivity.purchaseType == 1) {
                this.addPreferencesFromResource(R.xml.mobile_purchase_contribute);
            } else {
                this.addPreferencesFromResource(R.xml.mobile_purchase_plus);
            }
            super.onCreatePreferences(savedInstanceState, rootKey);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mobile_activity_purchase);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        // Type 1 shows the contribution title; any other value shows the plus title with the app
        // name.
        if (purchaseType == 1) {
            actionBar = this.getSupportActionBar();
            actionBar.setTitle(R.string.purchase_contribute);
        } else {
            actionBar = this.getSupportActionBar();
            actionBar.setTitle(getString(R.string.purchase_plus, DeviceUtils.getAppName(this, false)));
        }

        FragmentManager FragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = FragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mobile_activity_purchase_container, new PurchaseEntryFragment(), null);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like Back, and the item is still passed to the superclass.
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
