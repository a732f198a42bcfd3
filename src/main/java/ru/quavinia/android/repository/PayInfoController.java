/*
 * Abstract contract for a payment backend that a screen drives through one Activity. Callers
 * connect, query SKUs, and start purchases or subscriptions with an invoice id. Results come back
 * asynchronously as LiveData of Status, PurchaseInfo, SKU responses and GPS location. Status and
 * PurchaseInfo are the value objects passed along those streams, and State lists the billing
 * states a Status can carry.
 */
package ru.quavinia.android.repository;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import ru.quavinia.android.data.SavePushStatus;
import ru.quavinia.android.ui.JsLoveApp;
import ru.quavinia.android.vo.GpsStatus;

public abstract class PayInfoController {

    /**
     * Public and assigned once in the constructor; subclasses use it to launch purchase flows.
     */
    public Activity activity;

    public PayInfoController(Activity activity) {
        this.activity = activity;
    }

    abstract public void restorePurchases();

    /**
     * A case-sensitive substring test: "monthly_premium" is premium, "Premium_month" is not, and a
     * null id throws NullPointerException.
     */
    public static boolean isPremium(String productId) {
        return productId.contains("premium");
    }

    abstract public void querySkus(List<String> skus);

    abstract public void buyProduct(String productId, String invoiceId);

    abstract public void requestLocation(JsLoveApp.LocationTimeout timeout);

    abstract public void buySubscription(String subId, String invoiceId);

    abstract public void connect();

    abstract public void startPurchase(String productId);

    /**
     * The billing states a Status can report, from connection through purchase result and failure
     * kinds.
     */
    public enum State {
        DISCONNECTED,
        READY,
        PROCESSING,
        USER_CANCELED,
        SUCCESS,
        ERROR,
        UNAVAILABLE,
        NETWORK_ERROR,
        LAUNCH_BILLING_FLOW_ERROR
    }
    abstract public int getStatusCode();

    abstract public LiveData<Status> getStatus();

    abstract public LiveData<Pair<GpsStatus, Location>> getLocation();

    abstract public LiveData<PurchaseInfo> getPurchaseResult();

    abstract public MutableLiveData<SavePushStatus> getSavePushStatus();

    abstract public LiveData<ResponseSkus> getSkus();

    abstract public LiveData<PurchaseInfo> getRestoredPurchases();

    abstract public boolean isConnected();

    abstract public void onActivityResult(Context context, int requestCode, int resultCode, Intent data);

    /**
     * The fields are package-private and set only by the constructors; code stays 0 and
     * purchaseInfo null unless a constructor that takes them is used, and purchaseInfo has no
     * getter.
     */
    public static class Status {
        State state;
        String message;
        int code;
        PurchaseInfo purchaseInfo;

        public Status(State state) {
            this.state= state;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public State getState() {
            return state;
        }

        public Status(State state, String message) {
            this.state = state;
            this.message = message;
        }
        public Status(State state, String message, int code) {
            this.state = state;
            this.message = message;
            this.code = code;
        }

        public Status(State state, String message, PurchaseInfo purchaseInfo) {
            this.state = state;
            this.message = message;
            this.purchaseInfo = purchaseInfo;
        }
    }

    /**
     * The constructor takes productId, purchaseToken, orderId and packageName in that order, which
     * differs from the field order; the signature, subscription id and expiry time are set
     * afterwards through the setters.
     */
    public static class PurchaseInfo {
        String orderId;
        String purchaseToken;
        String productId;
        String subscriptionId;
        String packageName;
        String signature;
        String expiryTimeValue;
        /**
         * Boxed, so it stays null when no expiry time was set.
         */
        Long expiryTime;

        public PurchaseInfo(String productId, String purchaseToken, String orderId, String packageName) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.orderId = orderId;
            this.packageName = packageName;
        }

        public String getSignature() {
            return signature;
        }

        public String getProductId() {
            return productId;
        }

        /**
         * Returns the expiryTimeValue field, which has no setter here, so only code in this
         * package can give it a value.
         */
        public String getReceipt() {
            return expiryTimeValue;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getSubscriptionId() {
            return subscriptionId;
        }

        public Long getExpiryTime() {
            return expiryTime;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void setSubscriptionId(String subscriptionId) {
            this.subscriptionId = subscriptionId;
        }

        public void setExpiryTime(Long expiryTime) {
            this.expiryTime = expiryTime;
        }
    }
}
