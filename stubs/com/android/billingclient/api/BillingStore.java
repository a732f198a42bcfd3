/* Stand-in for Google Play Billing (com.android.billingclient), whose service cannot be had here: see BillingStore. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Play's side of the stand-in: the catalogue and the purchases owned, set through these calls.
 * A billing flow ends unpaid unless payNextFlow() was called for it.
 */
public final class BillingStore {
    static final Map<String, SkuDetails> skus = new ConcurrentHashMap<>();
    static final Map<String, ProductDetails> products = new ConcurrentHashMap<>();
    static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    static final List<BillingClient> clients = new CopyOnWriteArrayList<>();
    static volatile BillingResult setupResult = new BillingResult(BillingClient.BillingResponseCode.OK, "");
    private static boolean paidFlow;
    private static int orders;

    private BillingStore() {
    }

    public static synchronized void reset() {
        skus.clear();
        products.clear();
        owned.clear();
        clients.clear();
        setupResult = new BillingResult(BillingClient.BillingResponseCode.OK, "");
        paidFlow = false;
    }

    public static void addInapp(SkuDetails details) {
        skus.put(details.getSku(), details);
    }

    public static void addProduct(ProductDetails details) {
        products.put(details.getProductId(), details);
    }

    /** The next billing flow ends with a paid purchase. */
    public static synchronized void payNextFlow() {
        paidFlow = true;
    }

    static synchronized boolean takePaidFlow() {
        boolean paid = paidFlow;
        paidFlow = false;
        return paid;
    }

    /** Later connections end their setup with this code. */
    public static void failSetup(int responseCode, String debugMessage) {
        setupResult = new BillingResult(responseCode, debugMessage);
    }

    /** The service drops every ready client, which hears onBillingServiceDisconnected(). */
    public static void disconnect() {
        for (BillingClient client : clients) {
            client.ready = false;
            clients.remove(client);
            BillingClient.onMain(client.stateListener::onBillingServiceDisconnected);
        }
    }

    /** Adds a purchased, unacknowledged purchase of the product to those owned. */
    public static synchronized Purchase own(String productId, String packageName) {
        orders++;
        try {
            Purchase purchase = new Purchase(new JSONObject()
                    .put("orderId", "GPA.0000-" + orders)
                    .put("packageName", packageName)
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseToken", "token-" + orders)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", false).toString(), "");
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<Purchase> getOwned() {
        return owned;
    }

    static Purchase find(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    static String typeOf(String productId) {
        return products.containsKey(productId) ? products.get(productId).getProductType() : BillingClient.ProductType.INAPP;
    }
}
