/*
 * Shows an About screen built from a preference XML, with the app name and version filled in. The
 * screen also shows purchase-related entries that depend on the billing result. The fragment
 * registers itself as the billing listener in onCreate and connects on every onResume. Each result
 * callback first disconnects, then updates the buy, share and contribute entries only while the
 * activity is alive. The activity itself only sets up the toolbar and places the fragment in its
 * container.
 */
package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.Preference;

import billing.BillingManager;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import app.settings2.DeviceUtils;

import se.quanotec.sparkle.R;

public class AboutActivity extends AppCompatActivity {

    /**
     * Listens to its own BillingManager. onPurchasesUpdated and onBillingError are the two ways a
     * connection attempt ends; both disconnect before any UI work.
     */
    public static class AboutFragment extends PreferenceFragmentCompat implements BillingManager.BillingListener {

        public final BillingManager billing;

        public AboutFragment() {
            this.billing = new BillingManager();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preferences must be added from XML first, because every lookup below finds
            // entries by key in that hierarchy. A key missing from the XML is skipped through the
            // null checks.
            this.addPreferencesFromResource(R.xml.mobile_about);
            Preference header = this.findPreference("header");
            if (header != null) {
                header.setTitle(DeviceUtils.getAppName(this.getActivity(), false));
            }
            Preference title = this.findPreference("title");
            if (title != null) {
                title.setTitle(DeviceUtils.getAppName(this.getActivity(), false));
            }
            Preference version = this.findPreference("version");
            if (version != null) {
                version.setSummary(DeviceUtils.getAppVersionName(this.getActivity()));
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The listener is set here, before onResume calls connect, so the first billing result
            // already reaches this fragment.
            this.billing.listener = this;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Connects on every resume. Since each callback disconnects, coming back to the screen
            // starts a fresh billing query.
            this.billing.connect(this.getActivity());
        }

        @Override
        public void onPurchasesUpdated(int response, ArrayList purchases) {
            // Disconnecting first ends this connection even when the activity is already gone and
            // no UI is touched.
            this.billing.disconnect();
            if (this.getActivity() != null && !this.getActivity().isDestroyed()) {
                // Response 0 only offers the purchase entry. Any other response shows the
                // purchased product IDs in the title and may offer sharing.
                if (response == 0) {
                    if (DeviceUtils.isPermissionGranted(this.getActivity())) {
                        Preference buy_plus = this.findPreference("buy_plus");
                        if (buy_plus != null) {
                            // The buy entry stays hidden unless the permission check passes. Its
                            // click opens the purchase flow through PurchaseTypeZeroListener.
                            buy_plus.setTitle(this.getString(R.string.purchase_plus, DeviceUtils.getAppName(this.getActivity(), false)));
                            buy_plus.setVisible(true);
                            buy_plus.setOnPreferenceClickListener(new PurchaseTypeZeroListener(this));
                        }
                    }
                } else {
                    Preference title = this.findPreference("title");
                    if (title != null) {
                        ArrayList<String> skus = this.billing.getPurchasedSkus();
                        // Product IDs are joined with "/"; for example, IDs a and b give "Name
                        // (a/b)", and an empty list gives "Name (?)".
                        title.setTitle(DeviceUtils.getAppName(this.getActivity(), false) + " (" + (skus.size() > 0 ? TextUtils.join("/", skus) : "?") + ")");
                    }
                    if (DeviceUtils.isPermissionGranted(this.getActivity())) {
                        Preference share_plus = this.findPreference("share_plus");
                        if (share_plus != null) {
                            // Sharing is offered only when at least one purchase exists and the
                            // plus product is not among them.
                            share_plus.setVisible(purchases.size() > 0 && !this.billing.isPlusPurchased());
                            share_plus.setOnPreferenceClickListener(new ShareAccountLinkListener(this));
                        }
                    }
                }
                Preference contribute = this.findPreference("contribute");
                if (contribute != null) {
                    // enable is true when the permission is missing or plus is owned. The entry is
                    // visible only when the permission is granted and plus is not owned; for
                    // example, granted and not owned gives enable=false, so it is visible.
                    boolean enable = !DeviceUtils.isPermissionGranted(this.getActivity()) || this.billing.isPlusPurchased();
                    contribute.setVisible(!enable);
                    contribute.setOnPreferenceClickListener(new PurchaseTypeOneListener(this));
                }
                for (Purchase purchase : (ArrayList<Purchase>) purchases) {
                    // State 2 is the billing library's pending state. A message is shown for each
                    // pending purchase, so two pending purchases give two messages.
                    if (purchase.getPurchaseState() == 2) {
                        DeviceUtils.showMessage(this.getActivity(), this.getString(R.string.purchase_pending), null);
                    }
                }
            }
        }

        @Override
        public void onBillingError(int response) {
            // On a billing error the entries are shown but disabled, with the error text appended
            // to the buy title. This happens only when the permission check passes.
            this.billing.disconnect();
            if (this.getActivity() != null && !this.getActivity().isDestroyed()) {
                if (DeviceUtils.isPermissionGranted(this.getActivity())) {
                    Preference buy_plus = this.findPreference("buy_plus");
                    if (buy_plus != null) {
                        buy_plus.setTitle(this.getString(R.string.purchase_plus, DeviceUtils.getAppName(this.getActivity(), false)) + " (" + BillingManager.getErrorMessage(response) + ")");
                        buy_plus.setVisible(true);
                        buy_plus.setEnabled(false);
                    }
                    Preference contribute = this.findPreference("contribute");
                    if (contribute != null) {
                        contribute.setVisible(true);
                        contribute.setEnabled(false);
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
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        // getSupportActionBar is assumed non-null here, which holds because a Toolbar was just
        // installed as the support action bar.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar = this.getSupportActionBar();
        boolean allowIncompatible = DeviceUtils.allowIncompatible;
        Drawable appIcon = null;
        try  {
            // If the package lookup fails, appIcon stays null and setIcon clears the icon rather
            // than failing.
            appIcon = this.getPackageManager().getApplicationIcon(this.getPackageName());
        } catch (PackageManager.NameNotFoundException ignored) { }
        actionBar.setIcon(appIcon);
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);

        FragmentManager FragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = FragmentManager.beginTransaction();
        // replace swaps in a new AboutFragment each time the activity is created, whatever the
        // fragment manager restored.
        fragmentTransaction.replace(R.id.mobile_activity_about_container, new AboutFragment(), null);
        fragmentTransaction.commit();
    }
}
