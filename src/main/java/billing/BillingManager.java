package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.elvinix.utils.LibUtils;

/**
 * Google Play Billing client of the app. connect() loads the owned products (one-time and
 * subscriptions) and hands the purchase flags to the listener: the Plus flags when a Plus product
 * (one-time, monthly or yearly) is purchased, else 0. With a billingCallback set it also loads the
 * products on sale; launchPurchase() starts a purchase whose outcome goes to the productsListener.
 */
public final class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "billing.BillingManager";

    /** Owned products and the purchase flags. */
    public BillingListener listener;
    /** Products on sale. */
    public BillingCallback billingCallback;
    /** Outcome of a launched purchase. */
    public ProductsListener productsListener;

    public BillingClient client;
    public Context context;
    public final ArrayList<Purchase> purchases = new ArrayList<>();
    public String publicKey;
    public String secret;

    /**
     * Purchase state: success gives the purchase flags and the owned purchases, failure a billing
     * response code. Callers override one name of each pair; each name hands on to the next.
     */
    public interface BillingListener {
        default void onPurchasesLoaded(int flags, ArrayList purchases) { onResult(flags, purchases); }

        default void onResult(int flags, ArrayList purchases) { onSuccess(flags, purchases); }

        default void onSuccess(int flags, ArrayList purchases) { onProductsLoaded(flags, purchases); }

        default void onProductsLoaded(int flags, ArrayList purchases) { onPurchasesUpdated(flags, purchases); }

        default void onPurchasesUpdated(int flags, ArrayList purchases) { }

        default void onPurchasesFailed(int code) { onError(code); }

        default void onError(int code) { onFailure(code); }

        default void onFailure(int code) { onBillingFailed(code); }

        default void onBillingFailed(int code) { onBillingError(code); }

        default void onBillingError(int code) { }
    }

    /** Products on sale, or the error message. */
    public interface BillingCallback {
        default void onResults(List products) { onProductsLoaded(products); }

        default void onProductsLoaded(List<ProductDetails> products) { onProductDetails(products); }

        default void onProductDetails(List<ProductDetails> products) { }

        default void onError(String message) { onProductsError(message); }

        default void onProductsError(String message) { }
    }

    /** Outcome of a launched purchase. */
    public interface ProductsListener {
        default void onPurchased(int flags, ArrayList purchases) { onPurchaseResult(flags, purchases); }

        default void onPurchaseResult(int flags, ArrayList purchases) { }

        default void onCancelled() { onPurchaseCancel(); }

        default void onPurchaseCancel() { }

        default void onFailure(int code) { onPurchaseError(code); }

        default void onPurchaseError(int code) { }
    }

    public void start(Context context) {
        connect(context);
    }

    public void startConnection(Context context) {
        connect(context);
    }

    public void queryProducts(Context context) {
        connect(context);
    }

    /** Connects again with the last context and, when given, another listener. */
    public void connect(Context context, BillingListener listener) {
        if (listener != null)
            this.listener = listener;
        connect(context != null ? context : this.context);
    }

    public void connect(Context context) {
        if (context == null)
            return;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (client == null)
            client = BillingClient.newBuilder(this.context).setListener(this).enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    notifyFailure(billingResult);
                    return;
                }
                refreshPurchases(false);
                if (billingCallback != null)
                    queryProductDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    public void disconnect() {
        if (client != null)
            client.endConnection();
        client = null;
    }

    public void release() {
        disconnect();
    }

    public void dispose() {
        disconnect();
    }

    public void endConnection() {
        disconnect();
    }

    public void endSession() {
        disconnect();
    }

    /** Key (base64 X.509 RSA public key) that purchase signatures are checked against, when set. */
    public void setKeys(String publicKey, String secret) {
        this.publicKey = publicKey;
        this.secret = secret;
    }

    /** Queries the one-time purchases, then (SubscriptionRefresher) the subscriptions. */
    public void refreshPurchases(boolean forceRefresh) {
        BillingClient c = client;
        if (c == null || !c.isReady()) {
            handlePurchases(this, new ArrayList<>(), forceRefresh);
            return;
        }
        c.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new SubscriptionRefresher(this, new ArrayList<>(), forceRefresh));
    }

    public void queryProductDetails() {
        BillingClient c = client;
        if (c == null)
            return;
        ArrayList<QueryProductDetailsParams.Product> inapp = new ArrayList<>();
        for (String id : new String[]{LibUtils.getNativeStringN(), LibUtils.getNativeStringK(), LibUtils.getNativeStringL(), LibUtils.getNativeStringM()})
            if (id != null)
                inapp.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        ArrayList<QueryProductDetailsParams.Product> subs = new ArrayList<>();
        for (String id : new String[]{LibUtils.getNativeStringR(), LibUtils.getNativeStringS()})
            if (id != null)
                subs.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
        if (!inapp.isEmpty())
            c.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(inapp).build(), new PurchaseHistoryListener(this));
        if (!subs.isEmpty())
            c.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(subs).build(), new ActiveSubscriptionsListener(this));
        if (inapp.isEmpty() && subs.isEmpty() && billingCallback != null)
            billingCallback.onError("No products");
    }

    public void launchPurchase(Activity activity, ProductDetails product) {
        BillingClient c = client;
        if (c == null || product == null) {
            if (productsListener != null)
                productsListener.onFailure(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty())
            params.setOfferToken(offers.get(0).getOfferToken());
        BillingResult result = c.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params.build())).build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && productsListener != null)
            productsListener.onFailure(result.getResponseCode());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK) {
            refreshPurchases(true);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (productsListener != null)
                productsListener.onCancelled();
        } else if (productsListener != null) {
            productsListener.onFailure(code);
        }
    }

    /**
     * Takes the owned purchases (one-time and subscriptions), acknowledges new ones and tells the
     * listener (or, after a launched purchase, the productsListener) the purchase flags.
     */
    public static void handlePurchases(BillingManager manager, ArrayList<Purchase> purchases, boolean forceRefresh) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new PurchaseRefreshTask(manager, purchases, forceRefresh));
            return;
        }
        manager.purchases.clear();
        int flags = 0;
        for (Purchase purchase : purchases) {
            if (!manager.isVerified(purchase))
                continue;
            manager.purchases.add(purchase);
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            if (isPlusProduct(purchase))
                flags |= plusFlags();
            if (!purchase.isAcknowledged() && manager.client != null)
                manager.client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        r -> Log.i(TAG, "Acknowledged " + purchase.getProducts() + ": " + r.getResponseCode()));
        }
        ArrayList<Purchase> owned = new ArrayList<>(manager.purchases);
        if (forceRefresh && manager.productsListener != null) {
            manager.productsListener.onPurchased(flags, owned);
        } else if (manager.listener != null) {
            manager.listener.onPurchasesLoaded(flags, owned);
        }
    }

    public void notifyFailure(BillingResult billingResult) {
        if (listener != null)
            listener.onPurchasesFailed(billingResult.getResponseCode());
        if (billingCallback != null)
            billingCallback.onError(billingResult.getDebugMessage());
    }

    /** The flags Plus unlocks: every feature flag LibUtils names. */
    public static int plusFlags() {
        return LibUtils.getNativeValueA() | LibUtils.getNativeValueB() | LibUtils.getNativeValueC() | LibUtils.getNativeValueE()
                | LibUtils.getNativeValueF() | LibUtils.getNativeValueG() | LibUtils.getNativeIntU() | LibUtils.getNativeIntV()
                | LibUtils.a() | LibUtils.b() | LibUtils.v() | LibUtils.featureResume() | LibUtils.featureVod()
                | LibUtils.getArtworkFlag() | LibUtils.getLicense() | LibUtils.getLicenseKey() | LibUtils.getPlusFlag() | LibUtils.getProductId()
                | LibUtils.getPurchaseData() | LibUtils.getPurchaseInfo() | LibUtils.getPurchaseKey() | LibUtils.getPurchaseLevel()
                | LibUtils.getPurchaseState() | LibUtils.getSettings() | LibUtils.getVersion();
    }

    public static boolean isPlusProduct(Purchase purchase) {
        List<String> ids = purchase.getProducts();
        String plus = LibUtils.getNativeStringN(), monthly = LibUtils.getNativeStringR(), yearly = LibUtils.getNativeStringS();
        return (plus != null && ids.contains(plus)) || (monthly != null && ids.contains(monthly)) || (yearly != null && ids.contains(yearly));
    }

    /** Without a key every purchase the client reports counts; with one its signature must match. */
    public boolean isVerified(Purchase purchase) {
        if (publicKey == null || publicKey.isEmpty())
            return true;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature check failed", e);
            return false;
        }
    }

    public boolean isPlusPurchased() {
        for (Purchase purchase : purchases)
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isPlusProduct(purchase))
                return true;
        return false;
    }

    public boolean isPurchased() {
        return isPlusPurchased();
    }

    /** Ids of the owned products. */
    public ArrayList<String> getPurchasedSkus() {
        ArrayList<String> skus = new ArrayList<>();
        for (Purchase purchase : purchases)
            skus.addAll(purchase.getProducts());
        return skus;
    }

    /** Same list as getPurchasedSkus (the settings twin of the about screen). */
    public ArrayList<String> getProductPrices() {
        return getPurchasedSkus();
    }

    public String responseName(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR: return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR: return "NETWORK_ERROR";
            default: return "UNKNOWN";
        }
    }

    public static String getErrorMessage(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "The request timed out";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "Not supported by the Play Store on this device";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "Not connected to the Play Store";
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "Cancelled";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "The Play Store is unavailable";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "Billing is unavailable";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "The product is unavailable";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "Invalid request";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "Already owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "Not owned";
            case BillingClient.BillingResponseCode.NETWORK_ERROR: return "Network error";
            default: return "Error";
        }
    }
}
