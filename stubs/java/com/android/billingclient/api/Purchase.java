// Stand-in for com.android.billingclient.api.Purchase (Play Billing 7.1.1): only the members the
// app calls. Only StandInStore.setOwned (a test's own call) creates one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String productId, int purchaseState, String purchaseToken) {
        this.products = Collections.unmodifiableList(new ArrayList<>(Collections.singletonList(productId)));
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + products.get(0) + "\",\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"" + purchaseToken + "\"}";
    }

    /** The stand-in store signs nothing. */
    public String getSignature() {
        return "";
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
