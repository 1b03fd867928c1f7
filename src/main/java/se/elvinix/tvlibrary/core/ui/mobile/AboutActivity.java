package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.l0_2;
import androidx.preference.Preference;

import billing.BillingManager;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import app.settings2.DeviceUtils;

import se.quanotec.sparkle.R;

/**
 * Mobile about screen: a toolbar carrying the app icon over one preference fragment, which is
 * filled in from the billing state.
 */
public class AboutActivity extends f.c_2 {

    /**
     * Connects billing in m1 and fills the purchase-related preferences when a result or error
     * comes back. Each callback disconnects first.
     */
    public static class AboutFragment extends androidx.preference.b_2 implements BillingManager.BillingListener {

        public final BillingManager billing;

        public AboutFragment() {
            this.billing = new BillingManager();
        }

        @Override
        public void F1(Bundle savedInstanceState, String rootKey) {
            // Every key lookup can return null when the XML lacks that key, so each use is
            // guarded.
            this.C1(R.xml.mobile_about);
            Preference header = this.x("header");
            if (header != null) {
                header.O(DeviceUtils.getAppName(this.M0(), false));
            }
            Preference title = this.x("title");
            if (title != null) {
                title.O(DeviceUtils.getAppName(this.M0(), false));
            }
            Preference version = this.x("version");
            if (version != null) {
                version.M(DeviceUtils.getAppVersionName(this.M0()));
            }
        }

        @Override
        public void d1(Bundle savedInstanceState) {
            super.d1(savedInstanceState);
            // Must be set before m1 calls connect, or billing callbacks have no listener to reach.
            this.billing.listener = this;
        }

        @Override
        public void m1() {
            this.U = true;
            this.billing.connect(this.M0());
        }

        @Override
        public void onPurchasesUpdated(int response, ArrayList purchases) {
            // Disconnects before the alive check, so a result that arrives after the activity is
            // destroyed still releases the connection.
            this.billing.disconnect();
            // Callbacks can arrive after the activity is gone. Preferences are touched only while
            // it exists and is not destroyed.
            if (this.M0() != null && !this.M0().isDestroyed()) {
                if (response == 0) {
                    if (DeviceUtils.isPermissionGranted(this.M0())) {
                        Preference buy_plus = this.x("buy_plus");
                        if (buy_plus != null) {
                            buy_plus.O(this.T0(R.string.purchase_plus, DeviceUtils.getAppName(this.M0(), false)));
                            buy_plus.P(true);
                            buy_plus.x = new PurchaseTypeZeroListener(this);
                        }
                    }
                } else {
                    Preference title = this.x("title");
                    if (title != null) {
                        ArrayList<String> skus = this.billing.getPurchasedSkus();
                        // Purchased SKUs are joined by "/". For example, "App (plus/support)", or
                        // "App (?)" when the list is empty.
                        title.O(DeviceUtils.getAppName(this.M0(), false) + " (" + (skus.size() > 0 ? TextUtils.join("/", skus) : "?") + ")");
                    }
                    if (DeviceUtils.isPermissionGranted(this.M0())) {
                        Preference share_plus = this.x("share_plus");
                        if (share_plus != null) {
                            // Gets true only when purchases is non-empty and isPlusPurchased() is
                            // false.
                            share_plus.P(purchases.size() > 0 && !this.billing.isPlusPurchased());
                            share_plus.x = new ShareAccountLinkListener(this);
                        }
                    }
                }
                Preference contribute = this.x("contribute");
                if (contribute != null) {
                    // contribute.P receives !enable, which is true only when permission is granted
                    // and plus is not purchased.
                    boolean enable = !DeviceUtils.isPermissionGranted(this.M0()) || this.billing.isPlusPurchased();
                    contribute.P(!enable);
                    contribute.x = new PurchaseTypeOneListener(this);
                }
                // purchases is iterated without a null check, so callers must pass a list,
                // possibly empty. Each purchase in state 2 shows the pending message once.
                for (Purchase purchase : (ArrayList<Purchase>) purchases) {
                    if (purchase.b() == 2) {
                        DeviceUtils.showMessage(this.M0(), this.S0(R.string.purchase_pending), null);
                    }
                }
            }
        }

        @Override
        public void onBillingError(int response) {
            this.billing.disconnect();
            if (this.M0() != null && !this.M0().isDestroyed()) {
                if (DeviceUtils.isPermissionGranted(this.M0())) {
                    Preference buy_plus = this.x("buy_plus");
                    if (buy_plus != null) {
                        // The error text is appended to the offer title, for example "<title>
                        // (<message>)".
                        buy_plus.O(this.T0(R.string.purchase_plus, DeviceUtils.getAppName(this.M0(), false)) + " (" + BillingManager.getErrorMessage(response) + ")");
                        buy_plus.P(true);
                        buy_plus.E(false);
                    }
                    Preference contribute = this.x("contribute");
                    if (contribute != null) {
                        contribute.P(true);
                        contribute.E(false);
                    }
                }
            } else {
                Log.w("se.elvinix.tvlibrary.core.ui.mobile.AboutActivity$a", "Activity was destroyed before async task was finished");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mobile_activity_about);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.E(toolbar);
        f.a_2 actionBar = this.D();
        actionBar.n();
        actionBar = this.D();
        boolean allowIncompatible = DeviceUtils.allowIncompatible;
        Drawable appIcon = null;
        try  {
            appIcon = this.getPackageManager().getApplicationIcon(this.getPackageName());
        } catch (PackageManager.NameNotFoundException ignored) { }
        // appIcon stays null if the package lookup fails, and q still receives it.
        actionBar.q(appIcon);
        actionBar = this.D();
        actionBar.p();
        actionBar = this.D();
        actionBar.o();

        l0_2 FragmentManager = this.y();
        androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(FragmentManager);
        fragmentTransaction.e(R.id.mobile_activity_about_container, new AboutFragment(), null);
        fragmentTransaction.g(false);
    }
}
