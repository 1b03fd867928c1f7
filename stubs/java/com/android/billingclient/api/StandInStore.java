// Not part of Play Billing: the stand-in for the Play Store's billing service that the stand-in
// BillingClient talks to. It lists the products of a data file the user writes (system property
// "sparkle.billing.products": a JSON array of {productId, type ("inapp"/"subs"), name,
// description, price}) and owns nothing: only a test's own call to setOwned makes a product owned.
// A purchase flow launched from the app cannot be paid here and ends with BILLING_UNAVAILABLE.
package com.android.billingclient.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StandInStore {
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private StandInStore() {
    }

    /** For tests only: makes the product owned (purchaseState 1 purchased, 2 pending). */
    public static synchronized void setOwned(String productId, int purchaseState) {
        owned.put(productId, new Purchase(productId, purchaseState, UUID.randomUUID().toString()));
    }

    /** For tests only: forgets every owned product. */
    public static synchronized void clear() {
        owned.clear();
    }

    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            ProductDetails details = product(purchase.getProducts().get(0));
            String type = details != null ? details.getProductType() : BillingClient.ProductType.INAPP;
            if (type.equals(productType))
                result.add(purchase);
        }
        return result;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchase.acknowledged = true;
                return true;
            }
        }
        return false;
    }

    static ProductDetails product(String productId) {
        for (ProductDetails details : products())
            if (details.getProductId().equals(productId))
                return details;
        return null;
    }

    static List<ProductDetails> products() {
        List<ProductDetails> result = new ArrayList<>();
        String path = System.getProperty("sparkle.billing.products");
        if (path == null || path.isEmpty())
            return result;
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject o = element.getAsJsonObject();
                result.add(new ProductDetails(string(o, "productId"), o.has("type") ? string(o, "type") : BillingClient.ProductType.INAPP,
                        string(o, "name"), string(o, "description"), string(o, "price")));
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("StandInStore: cannot read " + path + ": " + e);
        }
        return result;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
