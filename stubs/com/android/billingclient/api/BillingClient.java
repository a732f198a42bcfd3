/* Stand-in for Google Play Billing (com.android.billingclient), whose service cannot be had here: see BillingStore. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Answers from BillingStore; listeners are called on the main thread, as Play calls them. */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing, and build() makes none of the library's checks, which require pending
         * purchases to be enabled and a listener to be set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesListener;
    BillingClientStateListener stateListener;
    volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private BillingResult status() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        BillingResult result = BillingStore.setupResult;
        ready = result.getResponseCode() == BillingResponseCode.OK;
        if (ready) {
            BillingStore.clients.add(this);
        }
        onMain(() -> listener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        ready = false;
        BillingStore.clients.remove(this);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Ignores the feature and reports OK whenever connected, unlike the library, which answers per
     * feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return status();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult status = status();
        List<Purchase> found = new ArrayList<>();
        if (ready) {
            for (Purchase purchase : BillingStore.owned) {
                if (BillingStore.typeOf(purchase.getProducts().get(0)).equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        onMain(() -> listener.onQueryPurchasesResponse(status, found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult status = status();
        List<SkuDetails> found = new ArrayList<>();
        // Only in-app SKUs are looked up, so a subs query gives an empty list here, unlike the
        // library, which returns subscription SkuDetails.
        if (ready && ProductType.INAPP.equals(params.type)) {
            for (String sku : params.skus) {
                SkuDetails details = BillingStore.skus.get(sku);
                if (details != null) {
                    found.add(details);
                }
            }
        }
        onMain(() -> listener.onSkuDetailsResponse(status, found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult status = status();
        List<ProductDetails> found = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails details = BillingStore.products.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        onMain(() -> listener.onProductDetailsResponse(status, found));
    }

    /** Ends unpaid (USER_CANCELED) unless BillingStore.payNextFlow() was called. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return status();
        }
        // No purchase screen opens and the chosen offer token is never read, so every offer of a
        // product buys the same thing.
        String productId = params.skuDetails != null ? params.skuDetails.getSku()
                : params.productDetailsParamsList.get(0).productDetails.getProductId();
        BillingResult ok = status();
        if (BillingStore.takePaidFlow()) {
            Purchase purchase = BillingStore.own(productId, activity.getPackageName());
            onMain(() -> purchasesListener.onPurchasesUpdated(ok, Collections.singletonList(purchase)));
        } else {
            onMain(() -> purchasesListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        }
        return ok;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = ready ? BillingStore.find(params.purchaseToken) : null;
        if (purchase != null) {
            purchase.acknowledge();
        }
        BillingResult result = purchase != null || !ready ? status() : notOwned();
        onMain(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = ready ? BillingStore.find(params.purchaseToken) : null;
        BillingResult result = purchase != null && BillingStore.owned.remove(purchase) || !ready ? status() : notOwned();
        onMain(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }
}
