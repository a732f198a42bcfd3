/*
 * Sends app events to Firebase Analytics and, through YandexMetricaHelper, to AppMetrica. init
 * must run first to set the shared FirebaseAnalytics instance. Until then logAppEvent and logEvent
 * skip Firebase but still report to AppMetrica. The purchase methods turn Play Billing data or a
 * PurchaseInfo into one Firebase "purchase" event. reportPurchaseToAppMetrica reports revenue from
 * the purchase's raw JSON, and a static flag limits billing problem reports to one per process
 * run.
 */
package ru.quavinia.android.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import ru.quavinia.android.analytic.YandexMetricaHelper;
import ru.quavinia.android.repository.PayInfoController;
import ru.quavinia.android.utils.AndroidUtils;
import ru.quavinia.android.utils.ServerLogger;

public class AnalyticsUtils {
    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * Set once a billing problem is reported; reportBillingProblem does nothing while it is true.
     * It is public, so other code can read or reset it.
     */
    public static boolean billingProblemReported = false;

    private static final String tag = AnalyticsUtils.class.toString();

    public static void init(Context context) {
        // Later calls keep the first instance, so the first context passed is the one used.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
    }

    /**
     * Log app event.
     *
     * @param eventName Event name to log.
     * @param bundle    Bundle to log with.
     */
    public static void logAppEvent(String eventName, Bundle bundle) {
        Log.d(tag, "---------> logAppEvent: " + eventName);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);

        }
        logBundleToAppMetrica(eventName, bundle);
    }

    /**
     * Log app event.
     *
     * @param eventName Event name to log.
     * @param params    Event params.
     */
    public static void logEvent(String eventName, Param... params) {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            for (Param param : params) {
                // Each param value is stored as a Serializable under its key; the same params are
                // then copied to AppMetrica as a map.
                bundle.putSerializable(param.key, param.value);
            }
            firebaseAnalytics.logEvent(eventName, bundle);
        }
        logParamsToAppMetrica(eventName, params);
    }


    public static void logBundleToAppMetrica(String eventName, Bundle bundle) {
        Map<String, Object> metricaParams = new HashMap<>();
        Log.d(tag, "----------> logEventBundleToAppMetrica: " + eventName);
        // Copies every bundle entry as it is, so AppMetrica receives the same keys and values
        // Firebase got.
        for (String key : bundle.keySet()) {
            metricaParams.put(key, bundle.get(key));
        }
        YandexMetricaHelper.reportEvent(eventName, metricaParams);
    }

    public static void logParamsToAppMetrica(String eventName, Param... params) {
        Map<String, Object> map = new HashMap<>();
        for (Param param : params) {
            map.put(param.key, param.value);
        }
        YandexMetricaHelper.reportEvent(eventName, map);
    }

    public static void reportBillingProblem(Context context, String msg) {
        if (!billingProblemReported) {
            // Sent to Firebase, AppMetrica and the server log, then flagged so repeat calls in
            // this run are ignored.
            logEvent("billing_problem", Param.of("description", msg));
            ServerLogger.log("billing problem, device = "
                                         + AndroidUtils.getDeviceName() + " | msg = " + msg);
            Log.e(tag,"-----------> onBillingSetupFinished(): billing problem! msg = " + msg);
            billingProblemReported = true;
        }
    }

    public static void logPurchase(SkuDetails skuDetails, Purchase purchase) {
        long priceAmountMicros = skuDetails.getPriceAmountMicros();
        String currency = skuDetails.getPriceCurrencyCode();

        // Micros are divided in float precision and then widened to double; 4990000 micros gives
        // about 4.99.
        double value = priceAmountMicros / 1000000f;
        String orderId = purchase.getOrderId();
        String description = skuDetails.getDescription();
        // Only the first product id of the purchase is logged.
        String purchaseItemId = purchase.getProducts().get(0);

        logPurchase(orderId, description, purchaseItemId, value, currency);
    }

    /**
     * Logs the same event from what disburseConsumableEntitlements() puts into the PurchaseInfo:
     * the product id as its second argument, the price string in subscriptionId, the price in
     * micros in expiryTime and the currency in signature.
     */
    public static void logPurchase(PayInfoController.PurchaseInfo purchaseInfo) {
        double value = purchaseInfo.getExpiryTime() / 1000000f;
        logPurchase(purchaseInfo.getOrderId(), purchaseInfo.getSubscriptionId(),
                purchaseInfo.getPurchaseToken(), value, purchaseInfo.getSignature());
    }

    private static void logPurchase(String orderId, String description, String purchaseItemId, double value, String currency) {
        Bundle purchaseBundle = new Bundle();
        purchaseBundle.putString("transaction_id", orderId);
        purchaseBundle.putString("item_name", description);
        purchaseBundle.putString("item_id", purchaseItemId);
        purchaseBundle.putDouble("value", value);
        purchaseBundle.putString("currency", currency);

        firebaseAnalytics.logEvent("purchase", purchaseBundle);
    }

    public static void reportPurchaseToAppMetrica(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        Gson gson = new Gson();
        try {
            // Reads price_amount_micros and price_currency_code from the purchase's original JSON;
            // missing keys leave the fields null. Any exception, including a parse failure, goes
            // to Crashlytics instead of reaching the caller.
            ExtraSkuDetails extraSkuDetails = gson.fromJson(purchase.getOriginalJson(), ExtraSkuDetails.class);
            YandexMetricaHelper.reportRevenue(purchase.getProducts().get(0), extraSkuDetails.priceAmountMicros, extraSkuDetails.priceCurrencyCode);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Gson target for the two price fields of the purchase JSON.
     */
    private class ExtraSkuDetails {
        @SerializedName("price_amount_micros")
        Long priceAmountMicros;
        @SerializedName("price_currency_code")
        String priceCurrencyCode;
    }
}
