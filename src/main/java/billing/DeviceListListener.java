/*
 * Handles the BillingManager's purchase query on behalf of a DeviceSharingManager. It looks for
 * the first purchase whose products include one of three ids from LibUtils. For that purchase it
 * records the first product id and the purchase token on the manager, then calls the listDevices
 * function with the token, with DeviceListCallbackAdapter handling the result. If no purchase
 * matches, listCallback gets onError with 2; if the query fails, it gets onError with 1.
 */
package billing;

import com.google.firebase.functions.HttpsCallableResult;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;

import se.elvinix.utils.LibUtils;

import sharing.DeviceListCallbackAdapter;

import com.google.android.gms.tasks.Task;

public final class DeviceListListener implements BillingManager.BillingListener {
    public final BillingManager billing;
    public final DeviceSharingManager manager;

    public DeviceListListener(DeviceSharingManager manager, BillingManager billing) {
        this.manager = manager;
        this.billing = billing;
    }

    @Override
    public final void onPurchasesLoaded(int billingResult, ArrayList purchases) {
        // Billing is disconnected first on both paths, so nothing below relies on the billing
        // connection.
        this.billing.disconnect();
        boolean found = false;
        Iterator iterator = purchases.iterator();
        while (true) {
            if (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();
                if (purchase.getProducts().contains(LibUtils.getNativeStringN())
                        || purchase.getProducts().contains(LibUtils.getNativeStringR())
                        || purchase.getProducts().contains(LibUtils.getNativeStringS())) {
                    DeviceSharingManager manager = this.manager;
                    // accountId is the purchase's first product, which need not be the id that
                    // matched when a purchase holds several products.
                    manager.accountId = purchase.getProducts().get(0);
                    manager.purchaseToken = purchase.getPurchaseToken();
                    String method = "listDevices";
                    TokenRequestMap params = new TokenRequestMap();
                    String str = "purchaseToken";
                    String str2 = manager.purchaseToken;
                    params.put(str, str2);
                    Task<HttpsCallableResult> task = manager.api.getHttpsCallable(method).call(params);
                    DeviceListCallbackAdapter adapter = new DeviceListCallbackAdapter(manager);
                    task.addOnCompleteListener(adapter);
                    found = true;
                    // Only the first matching purchase is used, and the loop stops here.
                    break;
                }
            } else {
                break;
            }
        }
        if (!found) {
            DeviceSharingManager.DeviceListCallback callback = this.manager.listCallback;
            if (callback != null) {
                callback.onError(2L);
            }
        }
    }

    @Override
    public final void onPurchasesFailed(int billingResult) {
        this.billing.disconnect();
        DeviceSharingManager.DeviceListCallback callback = this.manager.listCallback;
        if (callback != null) {
            callback.onError(1L);
        }
    }
}
