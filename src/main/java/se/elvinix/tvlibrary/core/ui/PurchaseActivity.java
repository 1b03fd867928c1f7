/*
 * Runs a Leanback guided-step purchase flow whose screens depend on the "purchase_type" intent
 * extra: 0 offers the plus products, any other value offers the contribution products. onCreate
 * installs PurchaseFragment as root. Each time that fragment resumes it resets its rows, restarts
 * its BillingManager session, installs listeners and queries products, then turns the loaded
 * products into a radio-style list with prices. Pressing Next launches the purchase for the
 * checked row; results open or refresh a PurchaseCompleteFragment and failures open a
 * PurchaseErrorFragment. BasePurchaseFragment moves the guidance views around the icon for type 0,
 * and Cancel or Close finishes the activity.
 */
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

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import billing.BillingManager;
import app.callbacks.PurchaseSeriesRunnable;
import app.settings2.DeviceUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.ui.FullscreenActivity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

public class PurchaseActivity extends FullscreenActivity {

    private final static String TAG = "se.elvinix.tvlibrary.core.ui.PurchaseActivity";

    public static final int INIT_MARKER = 0;

    /**
     * First screen of the flow. Its purchases, product map and rows are emptied on every onResume,
     * so they only hold data from the latest product query and purchase report.
     */
    public static class PurchaseFragment extends BasePurchaseFragment {
        /**
         * 0 selects the plus strings, products and QR icon; any other value selects the
         * contribution strings and products with no icon. onCreate sets it before the fragment is
         * added.
         */
        public int displayType;
        /**
         * One manager per fragment; onResume and the Next click each replace its listeners before
         * calling into it.
         */
        public final BillingManager billingManager = new BillingManager();
        /**
         * Filled by the row listener. Keeping the purchases lets onProductsLoaded mark a row as
         * owned even when purchases are reported before the products load.
         */
        public final ArrayList<Purchase> purchases = new ArrayList<>();
        /**
         * Keyed by a product row's action id, not its list position, because the one-time product
         * row is inserted at the front after other rows got their ids.
         */
        public final HashMap<Integer, ProductDetails> productsByIndex = new HashMap<>();

        /** Purchase updates of this fragment's rows; fragment is the fragment they update. */
        public abstract class RowTask implements BillingManager.BillingListener {
            /**
             * Exposes the outer fragment to whatever holds the task, such as the
             * PurchaseRowUpdater that onPurchasesUpdated posts with this task.
             */
            public final PurchaseFragment fragment = PurchaseFragment.this;
        }

        /** Product list of this fragment; owner is the fragment whose rows it fills. */
        public abstract class BillingListener implements BillingManager.BillingCallback {
            /**
             * Exposes the outer fragment to whatever holds the callback, such as the
             * PurchaseSeriesRunnable posted with the built rows.
             */
            public final PurchaseFragment owner = PurchaseFragment.this;
        }

        /** Shows the given rows (posted to the main thread). */
        public final void updatePurchases(List actions) {
            setActions(actions);
        }

        /**
         * The button ids 100 (Next) and 104 (Cancel) are the ones onGuidedActionClicked tests.
         * Every other id reaching that method is taken to be a product row, whose ids count up
         * from 0.
         */
        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder actionBuilder = new GuidedAction.Builder(requireActivity());
            actionBuilder.id(100);
            actionBuilder.title(R.string.setup_button_next);
            actions.add(actionBuilder.build());
            actionBuilder = new GuidedAction.Builder(requireActivity());
            actionBuilder.id(104);
            actionBuilder.title(R.string.setup_button_cancel);
            actions.add(actionBuilder.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title;
            if (displayType == 0) {
                title = getString(R.string.purchase_plus, DeviceUtils.getAppName(requireActivity(), false));
            } else {
                title = getString(R.string.purchase_contribute);
            }
            String description;
            if (displayType == 0) {
                description = getString(R.string.purchase_plus_description, DeviceUtils.getAppDescription(requireActivity()));
            } else {
                description = getString(R.string.purchase_contribute_description);
            }
            String breadcrumb = DeviceUtils.getAppName(requireActivity(), false);
            Drawable icon = null;
            if (displayType == 0) {
                icon = requireActivity().getDrawable(R.drawable.qr_plus);
            }
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == 100) {
                for (GuidedAction item : getActions()) {
                    if (item.isChecked()) {
                        final FragmentActivity activity = requireActivity();
                        final FragmentManager fragmentManager = getParentFragmentManager();
                        // The row's action id is the key that onProductsLoaded used in
                        // productsByIndex.
                        int productIndex = (int) item.getId();
                        ProductDetails product = productsByIndex.get(productIndex);
                        // Replaces the RowTask installed by onResume. While the purchase runs,
                        // purchase updates no longer touch the rows, and a failure stacks an error
                        // screen on top instead of replacing the root.
                        billingManager.listener = new BillingManager.BillingListener() {
                            @Override
                            public void onPurchasesUpdated(int responseCode, ArrayList purchaseList) {
                            }

                            @Override
                            public void onFailure(int code) {
                                billingManager.endSession();
                                // The billing result can arrive after the activity is gone or the
                                // fragment is detached; fragment transactions are then skipped and
                                // only a warning is logged.
                                if (!activity.isDestroyed() && isAdded()) {
                                    // An error screen is only added if none is current, so
                                    // repeated failures do not stack several error screens.
                                    if (!(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragmentManager) instanceof PurchaseErrorFragment)) {
                                        PurchaseErrorFragment fragment = new PurchaseErrorFragment();
                                        fragment.purchaseType = displayType;
                                        fragment.errorCode = code;
                                        GuidedStepSupportFragment.add(fragmentManager, fragment);
                                    }
                                } else {
                                    Log.w(TAG, "Activity was destroyed before async task was finished");
                                }
                            }
                        };
                        // Clearing the product callback stops a late product list from rebuilding
                        // the rows during the purchase.
                        billingManager.billingCallback = null;
                        billingManager.productsListener = new BillingManager.ProductsListener() {
                            @Override
                            public void onPurchased(int responseCode, ArrayList purchaseList) {
                                if (!activity.isDestroyed() && isAdded()) {
                                    // If a completion screen is already showing, the new purchases
                                    // are added to it. onResume is called directly so its info
                                    // rows are rebuilt from the longer pendingPurchases list.
                                    if (GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragmentManager) instanceof PurchaseCompleteFragment) {
                                        PurchaseCompleteFragment fragment = (PurchaseCompleteFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragmentManager);
                                        fragment.addPurchases(responseCode, purchaseList);
                                        fragment.onResume();
                                    } else {
                                        PurchaseCompleteFragment fragment = new PurchaseCompleteFragment();
                                        // Both fields are copied: displayType picks the guidance
                                        // texts and icon, and purchaseType makes
                                        // BasePurchaseFragment lay them out the same way.
                                        fragment.displayType = fragment.purchaseType = displayType;
                                        // The manager is handed over because the completion screen
                                        // ends its session in onDestroy.
                                        fragment.billingManager = billingManager;
                                        fragment.product = product;
                                        fragment.addPurchases(responseCode, purchaseList);
                                        GuidedStepSupportFragment.add(fragmentManager, fragment);
                                    }
                                } else {
                                    Log.w(TAG, "Activity was destroyed before async task was finished");
                                }
                            }

                            @Override
                            public void onCancelled() {
                                // Cancelling only logs. The product screen stays as it was, with
                                // the row still checked and Next enabled.
                                Log.w(TAG, "User cancelled purchase");
                            }

                            @Override
                            public void onFailure(int code) {
                                billingManager.endSession();
                                if (!activity.isDestroyed() && isAdded()) {
                                    if (!(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragmentManager) instanceof PurchaseErrorFragment)) {
                                        PurchaseErrorFragment fragment = new PurchaseErrorFragment();
                                        fragment.purchaseType = displayType;
                                        fragment.errorCode = code;
                                        GuidedStepSupportFragment.add(fragmentManager, fragment);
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
            } else if (action.getId() == 104) {
                // Cancel closes the whole activity, not just this step.
                requireActivity().finish();
                return;
            } else {
                // A click on a product row enables Next, which onResume disabled.
                // notifyButtonActionChanged redraws the button at its position.
                GuidedAction nextAction = findButtonActionById(100);
                if (nextAction != null) {
                    nextAction.setEnabled(true);
                    notifyButtonActionChanged(findButtonActionPositionById(nextAction.getId()));
                }
            }
        }

        @Override
        public final void onResume() {
            super.onResume();
            purchases.clear();
            productsByIndex.clear();
            // Pushing the emptied list removes stale rows at once, while the product query is
            // still running.
            getActions().clear();
            setActions(getActions());
            // Next starts disabled, so a purchase can only be launched after a row has been
            // clicked.
            GuidedAction nextAction = findButtonActionById(100);
            if (nextAction != null) {
                nextAction.setEnabled(false);
                notifyButtonActionChanged(findButtonActionPositionById(nextAction.getId()));
            }

            final FragmentActivity activity = requireActivity();
            // Ends any session left from an earlier resume or purchase before new listeners are
            // installed and products are queried again.
            billingManager.endSession();
            // The listeners are installed before queryProducts, so no callback from this query can
            // miss them.
            billingManager.listener = new RowTask() {
                @Override
                public void onPurchasesUpdated(int responseCode, ArrayList purchaseList) {
                    // Every purchase is kept in purchases, even if no row matches yet. The inner
                    // loop stops at the first product the purchase contains, so each purchase
                    // disables at most one row.
                    for (Purchase purchase : (ArrayList<Purchase>) purchaseList) {
                        PurchaseFragment.this.purchases.add(purchase);
                        for (Map.Entry<Integer, ProductDetails> productEntry : productsByIndex.entrySet()) {
                            if (purchase.getProducts().contains(productEntry.getValue().getProductId())) {
                                int index = productEntry.getKey();
                                GuidedAction action = findActionById(index);
                                if (action != null) {
                                    action.setEnabled(false);
                                    // The row is posted to the main looper rather than redrawn in
                                    // the callback, so the change runs on the main thread whatever
                                    // thread delivers the callback.
                                    new Handler(Looper.getMainLooper()).post(new PurchaseRowUpdater(this, action));
                                }
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int code) {
                    // Unlike the purchase-time listener, a failure while loading replaces the
                    // whole screen, because addAsRoot puts the error fragment into
                    // android.R.id.content as the new root.
                    if (!activity.isDestroyed() && isAdded()) {
                        billingManager.endSession();
                        PurchaseErrorFragment fragment = new PurchaseErrorFragment();
                        fragment.purchaseType = displayType;
                        fragment.errorCode = code;
                        GuidedStepSupportFragment.addAsRoot(activity, fragment, android.R.id.content);
                    } else {
                        Log.w(TAG, "Activity was destroyed before async task was finished");
                    }
                }
            };
            billingManager.billingCallback = new BillingListener() {
                @Override
                public void onProductsLoaded(List<ProductDetails> products) {
                    // Any exception while building rows is recorded to Crashlytics and swallowed,
                    // so a malformed product leaves the list empty or partial instead of crashing.
                    try {
                        if (!activity.isDestroyed() && isAdded()) {
                            List<GuidedAction> actions = getActions();
                            // Falls back to a new list if the fragment has none; only rows added
                            // to this list are posted.
                            if (actions == null) {
                                actions = new ArrayList<>();
                            }
                            for (ProductDetails product : products) {
                                // Rows are appended by default. With plus products arriving as R,
                                // N, S: R gets id 0 at position 0; N gets id 1 but is forced to
                                // position 0; S gets id 2 at position 2. The list ends up as [N,
                                // R, S].
                                int order = actions.size();
                                String name = null;
                                // Only the three product ids belonging to the current display type
                                // get a name. All other products keep a null name and get no row.
                                if (PurchaseFragment.this.displayType == 0) {
                                    if (product.getProductId().equals(LibUtils.getNativeStringN())) {
                                        name = getString(R.string.purchase_onetime);
                                        order = 0;
                                    } else if (product.getProductId().equals(LibUtils.getNativeStringR())) {
                                        name = getString(R.string.purchase_subscription_month);
                                    } else if (product.getProductId().equals(LibUtils.getNativeStringS())) {
                                        name = getString(R.string.purchase_subscription_year);
                                    }
                                } else {
                                    if (product.getProductId().equals(LibUtils.getNativeStringK())) {
                                        name = getString(R.string.purchase_contribute_1);
                                    } else if (product.getProductId().equals(LibUtils.getNativeStringL())) {
                                        name = getString(R.string.purchase_contribute_2);
                                    } else if (product.getProductId().equals(LibUtils.getNativeStringM())) {
                                        name = getString(R.string.purchase_contribute_3);
                                    }
                                }
                                if (name != null) {
                                    // The key is actions.size() before this product's row is
                                    // added, which is the same value the row's id receives below.
                                    productsByIndex.put(actions.size(), product);
                                    boolean isOwned = false;
                                    // A product counts as owned if any purchase reported so far
                                    // lists its id.
                                    for (Purchase purchase : purchases) {
                                        if (purchase.getProducts().contains(product.getProductId())) {
                                            isOwned = true;
                                            break;
                                        }
                                    }
                                    String description = null;
                                    String type = product.getProductType();
                                    List offers = product.getSubscriptionOfferDetails();
                                    // In-app products show the one-time offer's formatted price.
                                    // Subscriptions show the first pricing phase of the first
                                    // offer, followed by "/", the period and, on a new line, the
                                    // subscription note.
                                    if ("inapp".equals(type)) {
                                        if (product.getOneTimePurchaseOfferDetails() != null) {
                                            description = product.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                        }
                                    } else if ("subs".equals(product.getProductType())) {
                                        if (offers != null && offers.size() > 0) {
                                            ProductDetails.SubscriptionOfferDetails selectedOffer = (ProductDetails.SubscriptionOfferDetails) offers.get(0);
                                            if (selectedOffer.getPricingPhases().getPricingPhaseList().size() > 0) {
                                                ProductDetails.PricingPhase pricingPhase = selectedOffer.getPricingPhases().getPricingPhaseList().get(0);
                                                String period;
                                                // Only product R is treated as monthly; every other
                                                // subscription shows the yearly period string.
                                                if (product.getProductId().equals(LibUtils.getNativeStringR())) {
                                                    period = getString(R.string.purchase_subscription_period_month);
                                                } else {
                                                    period = getString(R.string.purchase_subscription_period_year);
                                                }
                                                description = pricingPhase.getFormattedPrice() + "/" + period + "\n" + getString(R.string.purchase_subscription_description);
                                            }
                                        }
                                    }
                                    // A product without a price, such as a subscription with no
                                    // offers, gets no row even though it was put in
                                    // productsByIndex.
                                    if (description != null) {
                                        GuidedAction.Builder actionBuilder = new GuidedAction.Builder(PurchaseFragment.this.requireActivity());
                                        actionBuilder.id(actions.size());
                                        // A non-zero check set id makes the rows a Leanback radio
                                        // group, so checking one row unchecks the others.
                                        actionBuilder.checkSetId(1);
                                        actionBuilder.title(name);
                                        actionBuilder.description(description);
                                        actionBuilder.multilineDescription(true);
                                        // Owned products are shown but disabled, so they cannot be
                                        // checked and bought again.
                                        actionBuilder.enabled(!isOwned);
                                        actions.add(order, actionBuilder.build());
                                    }
                                }
                            }
                            // Nothing is posted when no product matched, which leaves the screen
                            // empty with Next disabled.
                            if (actions.size() > 0) {
                                new Handler(Looper.getMainLooper()).post(new PurchaseSeriesRunnable(this, 2, actions));
                            }
                        } else {
                            Log.w(TAG, "Activity was destroyed before async task was finished");
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().log("Error while displaying products");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    if (!activity.isDestroyed() && isAdded()) {
                        billingManager.endSession();
                        // The error screen here gets default fields, so it shows the plus title
                        // and error code 0.
                        GuidedStepSupportFragment.addAsRoot(activity, new PurchaseErrorFragment(), android.R.id.content);
                    } else {
                        Log.w(TAG, "Activity was destroyed before async task was finished");
                    }
                }
            };
            // The product list arrives in onProductsLoaded or onError above.
            billingManager.queryProducts(activity);
        }
    }

    /**
     * Result screen that shows one info-only row per pending purchase. It is created or updated by
     * the productsListener of PurchaseFragment.
     */
    public static class PurchaseCompleteFragment extends BasePurchaseFragment {
        /**
         * Shared with the PurchaseFragment that launched the purchase, and ended in onDestroy.
         */
        public BillingManager billingManager;
        public ProductDetails product;
        public int displayType;
        /**
         * Grows with each addPurchases call and is never cleared, so each onResume shows every
         * result received so far.
         */
        public final ArrayList<PendingPurchase> pendingPurchases = new ArrayList<>();

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder actionBuilder = new GuidedAction.Builder(requireActivity());
            actionBuilder.id(103);
            actionBuilder.title(R.string.setup_button_close);
            actions.add(actionBuilder.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title;
            if (displayType == 0) {
                title = getString(R.string.purchase_plus, DeviceUtils.getAppName(requireActivity(), false));
            } else {
                title = getString(R.string.purchase_contribute);
            }
            String description;
            if (displayType == 0) {
                description = getString(R.string.purchase_plus_description, DeviceUtils.getAppDescription(requireActivity()));
            } else {
                description = getString(R.string.purchase_contribute_description);
            }
            String breadcrumb = DeviceUtils.getAppName(requireActivity(), false);
            Drawable icon = null;
            if (displayType == 0) {
                icon = requireActivity().getDrawable(R.drawable.qr_plus);
            }
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == 103) {
                requireActivity().finish();
            }
        }

        /**
         * Keeps only the first purchase that contains the selected product, together with the
         * response code of that report. Purchases for other products are ignored.
         */
        public final void addPurchases(int responseCode, List purchases) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase.getProducts().contains(product.getProductId())) {
                    PendingPurchase pendingPurchase = new PendingPurchase();
                    pendingPurchase.purchase = purchase;
                    pendingPurchase.responseCode = responseCode;
                    pendingPurchases.add(pendingPurchase);
                    break;
                }
            }
        }

        @Override
        public final void onDestroy() {
            // Flags that the destroy callback was handled
            super.onDestroy();
            billingManager.endSession();
        }

        @Override
        public final void onResume() {
            super.onResume();
            // Clears and redraws the rows first, so calling onResume again after addPurchases does
            // not duplicate them.
            getActions().clear();
            setActions(getActions());
            if (pendingPurchases.size() > 0) {
                List<GuidedAction> actions = getActions();
                for (PendingPurchase pendingPurchase : pendingPurchases) {
                    Purchase purchase = pendingPurchase.purchase;
                    // Contribution products
                    if (purchase.getPurchaseState() == 1 && (purchase.getProducts().contains(LibUtils.getNativeStringK()) || purchase.getProducts().contains(LibUtils.getNativeStringL()) || purchase.getProducts().contains(LibUtils.getNativeStringM()))) {
                        GuidedAction.Builder actionBuilder = new GuidedAction.Builder(requireActivity());
                        actionBuilder.id(actions.size());
                        actionBuilder.title(getString(R.string.purchase_contribute_complete));
                        actionBuilder.infoOnly(true);
                        actions.add(actionBuilder.build());
                        // Plus products and subscriptions
                    } else if (purchase.getPurchaseState() == 1 && (purchase.getProducts().contains(LibUtils.getNativeStringN()) || purchase.getProducts().contains(LibUtils.getNativeStringR()) || purchase.getProducts().contains(LibUtils.getNativeStringS()))) {
                        // For plus products only a positive response code counts as success; zero
                        // or a negative code shows the error row instead.
                        if (pendingPurchase.responseCode > 0) {
                            GuidedAction.Builder actionBuilder = new GuidedAction.Builder(requireActivity());
                            actionBuilder.id(actions.size());
                            actionBuilder.title(getString(R.string.purchase_complete));
                            actionBuilder.infoOnly(true);
                            actions.add(actionBuilder.build());
                        } else {
                            Log.e(TAG, "No plus product is active (verification failed?)");
                            GuidedAction.Builder actionBuilder = new GuidedAction.Builder(requireActivity());
                            actionBuilder.id(actions.size());
                            actionBuilder.title(getString(R.string.purchase_error));
                            actionBuilder.infoOnly(true);
                            actions.add(actionBuilder.build());
                        }
                    } else if (purchase.getPurchaseState() == 2) {
                        GuidedAction.Builder actionBuilder = new GuidedAction.Builder(requireActivity());
                        actionBuilder.id(actions.size());
                        actionBuilder.title(getString(R.string.purchase_pending));
                        actionBuilder.infoOnly(true);
                        actions.add(actionBuilder.build());
                    }
                }
                // Row ids are the list size before each add, so they match the row positions.
                setActions(actions);
            }
        }

        /**
         * Pairs a purchase with the response code from the onPurchased report that delivered it.
         */
        public final class PendingPurchase {
            public Purchase purchase;
            public int responseCode;
        }
    }

    /**
     * Info screen for billing errors. It does not extend BasePurchaseFragment, so its guidance
     * views keep the default layout and it has no icon.
     */
    public static class PurchaseErrorFragment extends GuidedStepSupportFragment {
        public int purchaseType;
        public int errorCode;

        @Override
        public final void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder actionBuilder = new GuidedAction.Builder(requireActivity());
            // A throwaway manager is created only to turn errorCode into a readable name. The row
            // title reads as that name followed by the code in parentheses.
            BillingManager billingManager = new BillingManager();
            actionBuilder.title(billingManager.responseName(errorCode) + " (" + errorCode + ")");
            actionBuilder.description(R.string.purchase_retry_later);
            actionBuilder.infoOnly(true);
            actions.add(actionBuilder.build());
        }

        @Override
        public final void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction.Builder actionBuilder = new GuidedAction.Builder(requireActivity());
            actionBuilder.id(103);
            actionBuilder.title(R.string.setup_button_close);
            actions.add(actionBuilder.build());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title;
            // Only the title depends on purchaseType; the description is always the generic error
            // string.
            if (purchaseType == 0) {
                title = getString(R.string.purchase_plus, DeviceUtils.getAppName(requireActivity(), false));
            } else {
                title = getString(R.string.purchase_contribute);
            }
            String description = getString(R.string.purchase_error);
            String breadcrumb = DeviceUtils.getAppName(requireActivity(), false);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == 103) {
                requireActivity().finish();
            }
        }
    }

    /**
     * Common base for screens that may show the plus icon. Subclasses must set purchaseType before
     * the view is created, because onCreateView reads it only once.
     */
    public abstract static class BasePurchaseFragment extends GuidedStepSupportFragment {
        public int purchaseType;

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // Type 0 is the plus screen, the only one that receives an icon from onCreateGuidance.
            if (purchaseType == 0) {
                // Rearrange the guidance layout around the icon
                RelativeLayout.LayoutParams layoutParams;
                if (getGuidanceStylist().getBreadcrumbView() != null) {
                    layoutParams = (RelativeLayout.LayoutParams) getGuidanceStylist().getBreadcrumbView().getLayoutParams();
                    // Removing END_OF stops the text views from being placed after the icon, so
                    // they take the full guidance width.
                    layoutParams.removeRule(RelativeLayout.END_OF);
                    getGuidanceStylist().getBreadcrumbView().setLayoutParams(layoutParams);
                }
                if (getGuidanceStylist().getTitleView() != null) {
                    layoutParams = (RelativeLayout.LayoutParams) getGuidanceStylist().getTitleView().getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.END_OF);
                    getGuidanceStylist().getTitleView().setLayoutParams(layoutParams);
                }
                if (getGuidanceStylist().getDescriptionView() != null) {
                    layoutParams = (RelativeLayout.LayoutParams) getGuidanceStylist().getDescriptionView().getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.END_OF);
                    getGuidanceStylist().getDescriptionView().setLayoutParams(layoutParams);
                    // Allows up to 12 lines, so the long plus description is not cut short.
                    getGuidanceStylist().getDescriptionView().setMaxLines(12);
                }
                if (getGuidanceStylist().getIconView() != null) {
                    layoutParams = (RelativeLayout.LayoutParams) getGuidanceStylist().getIconView().getLayoutParams();
                    // Puts the icon under the title and aligns it with the description's end edge,
                    // on the opposite side from its default start position.
                    layoutParams.addRule(RelativeLayout.BELOW, getGuidanceStylist().getTitleView().getId());
                    layoutParams.addRule(RelativeLayout.ALIGN_END, getGuidanceStylist().getDescriptionView().getId());
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    // The width is in pixels, as LayoutParams widths are.
                    layoutParams.width = 120;
                    getGuidanceStylist().getIconView().setLayoutParams(layoutParams);
                }
            }

            return view;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Defaults to 0, the plus screen, if there is no intent or no extra.
        int product = 0;
        Intent intent = getIntent();
        if (intent != null) {
            product = intent.getIntExtra("purchase_type", 0);
        }

        PurchaseFragment fragment;
        fragment = new PurchaseFragment();
        // Both fields get the same value: purchaseType drives the layout in BasePurchaseFragment
        // and displayType drives texts and products.
        fragment.purchaseType = product;
        fragment.displayType = product;
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }
}
