package billing;

import app.wiring.DeferredProvider;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;

import se.elvinix.utils.LibUtils;

import sharing.DeviceListCallbackAdapter;

import tasks.Operation;

public final class DeviceListListener implements BillingManager.BillingListener {
    public final BillingManager billing;
    public final DeviceSharingManager manager;

    public DeviceListListener(DeviceSharingManager manager, BillingManager billing) {
        this.manager = manager;
        this.billing = billing;
    }

    @Override
    public final void onPurchasesLoaded(int billingResult, ArrayList purchases) {
        this.billing.ensureConnected();
        boolean found = false;
        Iterator iterator = purchases.iterator();
        while (true) {
            if (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();
                if (purchase.a().contains(LibUtils.getInstance().getFirstProductId())
                        || purchase.a().contains(LibUtils.getInstance().getSecondProductId())
                        || purchase.a().contains(LibUtils.getInstance().getThirdProductId())) {
                    DeviceSharingManager manager = this.manager;
                    manager.accountId = (String) purchase.a().get(0);
                    manager.purchaseToken = purchase.c();
                    String method = "listDevices";
                    TokenRequestMap params = new TokenRequestMap();
                    String str = "purchaseToken";
                    String str2 = manager.purchaseToken;
                    params.put(str, str2);
                    Operation<DeferredProvider> task = manager.api.request(method).call(params);
                    DeviceListCallbackAdapter adapter = new DeviceListCallbackAdapter(manager);
                    task.addCompletionListener(adapter);
                    found = true;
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
        this.billing.ensureConnected();
        DeviceSharingManager.DeviceListCallback callback = this.manager.listCallback;
        if (callback != null) {
            callback.onError(1L);
        }
    }
}
