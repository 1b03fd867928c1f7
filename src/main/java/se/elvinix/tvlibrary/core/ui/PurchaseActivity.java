package se.elvinix.tvlibrary.core.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.k0_2;

import billing.BillingManager;
import app.callbacks.ConsumerAdapter;
import app.callbacks.MultiTaskRunnable;
import app.settings2.DeviceUtils;
import app.diagnostics.CrashlyticsSupport;
import app.ui.FullscreenActivity;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

/**
 * Hosts the purchase flow. The int extra "purchase_type" picks the variant: 0 shows the plus
 * product and subscriptions with the QR icon, and any other value shows the three contribution
 * products.
 */
public class PurchaseActivity extends FullscreenActivity {

    private final static String TAG = "se.elvinix.tvlibrary.core.ui.PurchaseActivity";

    public static final int INIT_MARKER = 0;

    /**
     * Lists the products whose ids match one of the variant's known ids, and launches a purchase
     * for the checked row when action 100 is chosen.
     */
    public static class PurchaseFragment extends BasePurchaseFragment {
        public int displayType;
        public final BillingManager billingManager = new BillingManager();
        public final ArrayList<Purchase> purchases = new ArrayList<>();
        /**
         * Keyed by the action list size at the moment a product is accepted, which is also the id
         * given to its row. This lets T1 map a checked row's id back to its product.
         */
        public final HashMap<Integer, q5.e_2> productsByIndex = new HashMap<>();

        @Override
        public final void R1(ArrayList actions) {
            androidx.leanback.widget.s_2.a_2 actionBuilder = new androidx.leanback.widget.s_2.a_2(M0());
            actionBuilder.b = 100;
            actionBuilder.l(R.string.setup_button_next);
            actions.add(actionBuilder.m());
            actionBuilder = new androidx.leanback.widget.s_2.a_2(M0());
            actionBuilder.b = 104;
            ConsumerAdapter.collectItem(actionBuilder, R.string.setup_button_cancel, actions);
        }

        @Override
        public final androidx.leanback.widget.r_2.a_2 S1(Bundle savedInstanceState) {
            String title;
            if (displayType == 0) {
                title = T0(R.string.purchase_plus, DeviceUtils.getAppName(M0(), false));
            } else {
                title = S0(R.string.purchase_contribute);
            }
            String description;
            if (displayType == 0) {
                description = T0(R.string.purchase_plus_description, DeviceUtils.getAppDescription(M0()));
            } else {
                description = S0(R.string.purchase_contribute_description);
            }
            String breadcrumb = DeviceUtils.getAppName(M0(), false);
            Drawable icon = null;
            if (displayType == 0) {
                icon = M0().getDrawable(R.drawable.qr_plus);
            }
            return new androidx.leanback.widget.r_2.a_2(title, description, breadcrumb, icon);
        }

        @Override
        public final void T1(androidx.leanback.widget.s_2 action) {
            if (action.a == 100) {
                // Only the first item for which d() is true is bought, because the method returns
                // right after the launch. If no item qualifies, choosing Next does nothing.
                for (androidx.leanback.widget.s_2 item : v0) {
                    if (item.d()) {
                        final androidx.fragment.app.y_2 activity = M0();
                        final k0_2 fragmentManager = Q0();
                        // The row id was set from actions.size(), so narrowing it to int matches
                        // the Integer keys of productsByIndex.
                        int productIndex = (int) item.a;
                        q5.e_2 product = productsByIndex.get(productIndex);
                        // These listeners replace the ones installed by m1, and billingCallback is
                        // cleared so the product-list handler from m1 is no longer set during the
                        // purchase.
                        billingManager.billingListener = new BillingManager.BillingListener() {
                            @Override
                            public void onPurchasesUpdated(int responseCode, ArrayList purchaseList) {
                            }

                            @Override
                            public void onFailure(int code) {
                                billingManager.endSession();
                                // Billing callbacks can arrive after the screen is gone. Fragments
                                // are only added while the activity is not destroyed and X0()
                                // holds; otherwise the event is just logged.
                                if (!activity.isDestroyed() && X0()) {
                                    // If J1 already yields an error fragment, no second one is
                                    // stacked for a repeated failure.
                                    if (!(androidx.leanback.app.g_2.J1(fragmentManager) instanceof PurchaseErrorFragment)) {
                                        PurchaseErrorFragment fragment = new PurchaseErrorFragment();
                                        fragment.purchaseType = displayType;
                                        fragment.errorCode = code;
                                        androidx.leanback.app.g_2.C1(fragmentManager, fragment);
                                    }
                                } else {
                                    Log.w(TAG, "Activity was destroyed before async task was finished");
                                }
                            }
                        };
                        billingManager.billingCallback = null;
                        billingManager.productsListener = new BillingManager.ProductsListener() {
                            @Override
                            public void onPurchased(int responseCode, ArrayList purchaseList) {
                                if (!activity.isDestroyed() && X0()) {
                                    // Further purchase updates go to the completion fragment
                                    // already shown: its list is appended and its m1 rebuilds the
                                    // rows, instead of a new fragment being pushed each time.
                                    if (androidx.leanback.app.g_2.J1(fragmentManager) instanceof PurchaseCompleteFragment) {
                                        PurchaseCompleteFragment fragment = (PurchaseCompleteFragment) androidx.leanback.app.g_2.J1(fragmentManager);
                                        fragment.addPurchases(responseCode, purchaseList);
                                        fragment.m1();
                                    } else {
                                        PurchaseCompleteFragment fragment = new PurchaseCompleteFragment();
                                        // purchaseType drives the icon layout in
                                        // BasePurchaseFragment.e1, and displayType drives the
                                        // header text, so both must match. The same BillingManager
                                        // is handed over so that the completion fragment's f1 can
                                        // end this session.
                                        fragment.displayType = fragment.purchaseType = displayType;
                                        fragment.billingManager = billingManager;
                                        fragment.product = product;
                                        fragment.addPurchases(responseCode, purchaseList);
                                        androidx.leanback.app.g_2.C1(fragmentManager, fragment);
                                    }
                                } else {
                                    Log.w(TAG, "Activity was destroyed before async task was finished");
                                }
                            }

                            @Override
                            public void onCancelled() {
                                Log.w(TAG, "User cancelled purchase");
                            }

                            @Override
                            public void onFailure(int code) {
                                // The session is ended before any UI check, so it closes even when
                                // the activity is already destroyed.
                                billingManager.endSession();
                                if (!activity.isDestroyed() && X0()) {
                                    if (!(androidx.leanback.app.g_2.J1(fragmentManager) instanceof PurchaseErrorFragment)) {
                                        PurchaseErrorFragment fragment = new PurchaseErrorFragment();
                                        fragment.purchaseType = displayType;
                                        fragment.errorCode = code;
                                        androidx.leanback.app.g_2.C1(fragmentManager, fragment);
                                    }
                                } else {
                                    Log.w(TAG, "Activity was destroyed before async task was finished");
                                }
                            }
                        };
                        billingManager.launchPurchase(activity, product);
                        return;
                    }
                }
            } else if (action.a == 104) {
                // Cancel closes the whole activity, not just this step.
                M0().finish();
                return;
            } else {
                androidx.leanback.widget.s_2 nextAction = H1(100);
                if (nextAction != null) {
                    nextAction.h(true);
                    N1(I1(nextAction.a));
                }
            }
        }

        @Override
        public final void m1() {
            super.m1();
            purchases.clear();
            productsByIndex.clear();
            v0.clear();
            Z1(v0);
            androidx.leanback.widget.s_2 nextAction = H1(100);
            if (nextAction != null) {
                nextAction.i(0, 16);
                N1(I1(nextAction.a));
            }

            final androidx.fragment.app.y_2 activity = M0();
            billingManager.endSession();
            billingManager.billingListener = new BillingManager.BillingListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, ArrayList purchaseList) {
                    // Each purchase updates at most one row: the first map entry whose product id
                    // (c) its id list a() contains. HashMap order is unspecified, so if a purchase
                    // lists several shown products, which row it marks is not fixed.
                    for (Purchase purchase : (ArrayList<Purchase>) purchaseList) {
                        PurchaseFragment.this.purchases.add(purchase);
                        for (Map.Entry<Integer, q5.e_2> productEntry : productsByIndex.entrySet()) {
                            if (purchase.a().contains(productEntry.getValue().c)) {
                                int index = productEntry.getKey();
                                androidx.leanback.widget.s_2 action = F1(index);
                                if (action != null) {
                                    action.i(0, 16);
                                    // Posted to the main looper so the row refresh runs on the UI
                                    // thread, whatever thread delivers this callback.
                                    new Handler(Looper.getMainLooper()).post(new PurchaseRowUpdater(this, action));
                                }
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int code) {
                    if (!activity.isDestroyed() && X0()) {
                        billingManager.endSession();
                        PurchaseErrorFragment fragment = new PurchaseErrorFragment();
                        fragment.purchaseType = displayType;
                        fragment.errorCode = code;
                        androidx.leanback.app.g_2.D1(activity, fragment);
                    } else {
                        Log.w(TAG, "Activity was destroyed before async task was finished");
                    }
                }
            };
            billingManager.billingCallback = new BillingManager.BillingCallback() {
                @Override
                public void onProductsLoaded(List<q5.e_2> products) {
                    // Any exception while building rows is logged to Crashlytics instead of
                    // escaping the billing callback.
                    try {
                        if (!activity.isDestroyed() && X0()) {
                            List<androidx.leanback.widget.s_2> actions = v0;
                            if (actions == null) {
                                actions = new ArrayList<>();
                            }
                            for (q5.e_2 product : products) {
                                // New rows are appended by default, but the one-time plus product
                                // is inserted at position 0. Ids still follow load order: loading
                                // monthly, yearly, then plus gives ids 0, 1, 2 shown in the order
                                // 2, 0, 1.
                                int order = actions.size();
                                String name = null;
                                if (PurchaseFragment.this.displayType == 0) {
                                    if (product.c.equals(LibUtils.getInstance().getPlusProductId())) {
                                        name = S0(R.string.purchase_onetime);
                                        order = 0;
                                    } else if (product.c.equals(LibUtils.getInstance().getMonthlySubscriptionId())) {
                                        name = S0(R.string.purchase_subscription_month);
                                    } else if (product.c.equals(LibUtils.getInstance().getYearlySubscriptionId())) {
                                        name = S0(R.string.purchase_subscription_year);
                                    }
                                } else {
                                    if (product.c.equals(LibUtils.getInstance().getFirstContributionId())) {
                                        name = S0(R.string.purchase_contribute_1);
                                    } else if (product.c.equals(LibUtils.getInstance().getSecondContributionId())) {
                                        name = S0(R.string.purchase_contribute_2);
                                    } else if (product.c.equals(LibUtils.getInstance().getThirdContributionId())) {
                                        name = S0(R.string.purchase_contribute_3);
                                    }
                                }
                                // Products whose id matches none of the variant's ids get no name
                                // and are skipped, with no map entry and no row.
                                if (name != null) {
                                    productsByIndex.put(actions.size(), product);
                                    boolean isOwned = false;
                                    // Ownership only reflects purchases already delivered through
                                    // onPurchasesUpdated before this list arrives.
                                    for (Purchase purchase : purchases) {
                                        if (purchase.a().contains(product.c)) {
                                            isOwned = true;
                                            break;
                                        }
                                    }
                                    String description = null;
                                    String type = product.d;
                                    List offers = product.h;
                                    // "inapp" rows take their text from product.a(). "subs" rows
                                    // use the first pricing phase of the first offer, followed by
                                    // "/", the period, a newline and the fixed subscription text.
                                    // Any id other than the monthly one is labelled yearly.
                                    if ("inapp".equals(type)) {
                                        if (product.a() != null) {
                                            description = product.a().a;
                                        }
                                    } else if ("subs".equals(product.d)) {
                                        if (offers != null && offers.size() > 0) {
                                            q5.e_2.d_2 selectedOffer = (q5.e_2.d_2) offers.get(0);
                                            if (selectedOffer.b.a.size() > 0) {
                                                q5.e_2.b_2 pricingPhase = (q5.e_2.b_2) selectedOffer.b.a.get(0);
                                                String period;
                                                if (product.c.equals(LibUtils.getInstance().getMonthlySubscriptionId())) {
                                                    period = S0(R.string.purchase_subscription_period_month);
                                                } else {
                                                    period = S0(R.string.purchase_subscription_period_year);
                                                }
                                                description = pricingPhase.a + "/" + period + "\n" + S0(R.string.purchase_subscription_description);
                                            }
                                        }
                                    }
                                    // A named product without a description gets a map entry but
                                    // no row, so the next accepted product reuses and overwrites
                                    // that key.
                                    if (description != null) {
                                        androidx.leanback.widget.s_2.a_2 actionBuilder = new androidx.leanback.widget.s_2.a_2(PurchaseFragment.this.M0());
                                        actionBuilder.b = actions.size();
                                        actionBuilder.b(1);
                                        actionBuilder.c = name;
                                        actionBuilder.d = description;
                                        actionBuilder.k(2, 2);
                                        actionBuilder.f(!isOwned);
                                        actions.add(order, actionBuilder.m());
                                    }
                                }
                            }
                            // With no rows, nothing is posted and the list stays as cleared at the
                            // start of m1.
                            if (actions.size() > 0) {
                                new Handler(Looper.getMainLooper()).post(new MultiTaskRunnable(this, 2, actions));
                            }
                        } else {
                            Log.w(TAG, "Activity was destroyed before async task was finished");
                        }
                    } catch (Exception e) {
                        CrashlyticsSupport.logException("Error while displaying products", e);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    if (!activity.isDestroyed() && X0()) {
                        billingManager.endSession();
                        // errorCode is left at 0 here, so the error row reads responseName(0)
                        // followed by " (0)".
                        androidx.leanback.app.g_2.D1(activity, new PurchaseErrorFragment());
                    } else {
                        Log.w(TAG, "Activity was destroyed before async task was finished");
                    }
                }
            };
            billingManager.queryProducts(activity);
        }
    }

    /**
     * Shows one row per pending purchase. billingManager, product and both type fields must be set
     * before use, because addPurchases reads product.c and f1 calls billingManager.
     */
    public static class PurchaseCompleteFragment extends BasePurchaseFragment {
        public BillingManager billingManager;
        public q5.e_2 product;
        public int displayType;
        public final ArrayList<PendingPurchase> pendingPurchases = new ArrayList<>();

        @Override
        public final void R1(ArrayList actions) {
            androidx.leanback.widget.s_2.a_2 actionBuilder = new androidx.leanback.widget.s_2.a_2(M0());
            actionBuilder.b = 103;
            ConsumerAdapter.collectItem(actionBuilder, R.string.setup_button_close, actions);
        }

        @Override
        public final androidx.leanback.widget.r_2.a_2 S1(Bundle savedInstanceState) {
            String title;
            if (displayType == 0) {
                title = T0(R.string.purchase_plus, DeviceUtils.getAppName(M0(), false));
            } else {
                title = S0(R.string.purchase_contribute);
            }
            String description;
            if (displayType == 0) {
                description = T0(R.string.purchase_plus_description, DeviceUtils.getAppDescription(M0()));
            } else {
                description = S0(R.string.purchase_contribute_description);
            }
            String breadcrumb = DeviceUtils.getAppName(M0(), false);
            Drawable icon = null;
            if (displayType == 0) {
                icon = M0().getDrawable(R.drawable.qr_plus);
            }
            return new androidx.leanback.widget.r_2.a_2(title, description, breadcrumb, icon);
        }

        @Override
        public final void T1(androidx.leanback.widget.s_2 action) {
            if (action.a == 103) {
                M0().finish();
            }
        }

        /**
         * Keeps only the first purchase whose id list contains product.c and ignores the rest of
         * the list. If nothing matches, no row is added for this call.
         */
        public final void addPurchases(int responseCode, List purchases) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase.a().contains(product.c)) {
                    PendingPurchase pendingPurchase = new PendingPurchase();
                    pendingPurchase.purchase = purchase;
                    pendingPurchase.responseCode = responseCode;
                    pendingPurchases.add(pendingPurchase);
                    break;
                }
            }
        }

        @Override
        public final void f1() {
            // Flags that the destroy callback was handled
            U = true;
            billingManager.endSession();
        }

        @Override
        public final void m1() {
            super.m1();
            v0.clear();
            Z1(v0);
            if (pendingPurchases.size() > 0) {
                List<androidx.leanback.widget.s_2> actions = v0;
                for (PendingPurchase pendingPurchase : pendingPurchases) {
                    Purchase purchase = pendingPurchase.purchase;
                    // Contribution products
                    if (purchase.b() == 1 && (purchase.a().contains(LibUtils.getInstance().getFirstContributionId()) || purchase.a().contains(LibUtils.getInstance().getSecondContributionId()) || purchase.a().contains(LibUtils.getInstance().getThirdContributionId()))) {
                        androidx.leanback.widget.s_2.a_2 actionBuilder = new androidx.leanback.widget.s_2.a_2(M0());
                        actionBuilder.b = actions.size();
                        actionBuilder.c = S0(R.string.purchase_contribute_complete);
                        actionBuilder.j();
                        actions.add(actionBuilder.m());
                        // Plus products and subscriptions
                    } else if (purchase.b() == 1 && (purchase.a().contains(LibUtils.getInstance().getPlusProductId()) || purchase.a().contains(LibUtils.getInstance().getMonthlySubscriptionId()) || purchase.a().contains(LibUtils.getInstance().getYearlySubscriptionId()))) {
                        // Success text requires responseCode > 0. A value of 0 or below logs and
                        // shows the error text instead.
                        if (pendingPurchase.responseCode > 0) {
                            androidx.leanback.widget.s_2.a_2 actionBuilder = new androidx.leanback.widget.s_2.a_2(M0());
                            actionBuilder.b = actions.size();
                            actionBuilder.c = S0(R.string.purchase_complete);
                            actionBuilder.j();
                            actions.add(actionBuilder.m());
                        } else {
                            Log.e(TAG, "No plus product is active (verification failed?)");
                            androidx.leanback.widget.s_2.a_2 actionBuilder = new androidx.leanback.widget.s_2.a_2(M0());
                            actionBuilder.b = actions.size();
                            actionBuilder.c = S0(R.string.purchase_error);
                            actionBuilder.j();
                            actions.add(actionBuilder.m());
                        }
                    } else if (purchase.b() == 2) {
                        androidx.leanback.widget.s_2.a_2 actionBuilder = new androidx.leanback.widget.s_2.a_2(M0());
                        actionBuilder.b = actions.size();
                        actionBuilder.c = S0(R.string.purchase_pending);
                        actionBuilder.j();
                        actions.add(actionBuilder.m());
                    }
                }
                // Without pending purchases, the list stays as cleared just above.
                Z1(actions);
            }
        }

        /**
         * Pairs a purchase with the response code delivered alongside it.
         */
        public final class PendingPurchase {
            public Purchase purchase;
            public int responseCode;
        }
    }

    /**
     * Shows the error as responseName(code) followed by the number, for example code 3 gives
     * "<name> (3)". The BillingManager here is only used to look up that name.
     */
    public static class PurchaseErrorFragment extends androidx.leanback.app.g_2 {
        public int purchaseType;
        public int errorCode;

        @Override
        public final void O1(ArrayList actions) {
            androidx.leanback.widget.s_2.a_2 actionBuilder = new androidx.leanback.widget.s_2.a_2(M0());
            BillingManager billingManager = new BillingManager();
            actionBuilder.c = billingManager.responseName(errorCode) + " (" + errorCode + ")";
            actionBuilder.d(R.string.purchase_retry_later);
            actionBuilder.j();
            actions.add(actionBuilder.m());
        }

        @Override
        public final void R1(ArrayList actions) {
            androidx.leanback.widget.s_2.a_2 actionBuilder = new androidx.leanback.widget.s_2.a_2(M0());
            actionBuilder.b = 103;
            ConsumerAdapter.collectItem(actionBuilder, R.string.setup_button_close, actions);
        }

        @Override
        public final androidx.leanback.widget.r_2.a_2 S1(Bundle savedInstanceState) {
            String title;
            if (purchaseType == 0) {
                title = T0(R.string.purchase_plus, DeviceUtils.getAppName(M0(), false));
            } else {
                title = S0(R.string.purchase_contribute);
            }
            // The description is always the generic error text; the code appears only in the row.
            String description = S0(R.string.purchase_error);
            String breadcrumb = DeviceUtils.getAppName(M0(), false);
            return new androidx.leanback.widget.r_2.a_2(title, description, breadcrumb, null);
        }

        @Override
        public final void T1(androidx.leanback.widget.s_2 action) {
            if (action.a == 103) {
                M0().finish();
            }
        }
    }

    /**
     * With purchaseType 0, e1 rearranges the guidance views around the icon; other types keep the
     * default layout.
     */
    public abstract static class BasePurchaseFragment extends androidx.leanback.app.g_2 {
        public int purchaseType;

        @Override
        public final View e1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.e1(inflater, container, savedInstanceState);

            if (purchaseType == 0) {
                // Rearrange the guidance layout around the icon
                RelativeLayout.LayoutParams layoutParams;
                // Each view is null-checked on its own, but the o0.d block also reads the ids of
                // o0.a and o0.b, so those must exist whenever o0.d does.
                if (o0.c != null) {
                    layoutParams = (RelativeLayout.LayoutParams) o0.c.getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.END_OF);
                    o0.c.setLayoutParams(layoutParams);
                }
                if (o0.a != null) {
                    layoutParams = (RelativeLayout.LayoutParams) o0.a.getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.END_OF);
                    o0.a.setLayoutParams(layoutParams);
                }
                if (o0.b != null) {
                    layoutParams = (RelativeLayout.LayoutParams) o0.b.getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.END_OF);
                    o0.b.setLayoutParams(layoutParams);
                    o0.b.setMaxLines(12);
                }
                if (o0.d != null) {
                    layoutParams = (RelativeLayout.LayoutParams) o0.d.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.BELOW, o0.a.getId());
                    layoutParams.addRule(RelativeLayout.ALIGN_END, o0.b.getId());
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    // LayoutParams width is in raw pixels.
                    layoutParams.width = 120;
                    o0.d.setLayoutParams(layoutParams);
                }
            }

            return view;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A missing intent or extra falls back to 0, the plus variant.
        int product = 0;
        Intent intent = getIntent();
        if (intent != null) {
            product = intent.getIntExtra("purchase_type", 0);
        }

        PurchaseFragment fragment;
        fragment = new PurchaseFragment();
        fragment.purchaseType = product;
        fragment.displayType = product;
        androidx.leanback.app.g_2.D1(this, fragment);
    }
}
