/*
 * Google Play implementation of PayInfoController that forwards every call to a BillingViewModel.
 * The constructor fetches the view model from the activity's ViewModelProvider and passes it the
 * current activity. Commands such as querySkus, startPurchase and buyProduct go straight to the
 * view model. Callers then observe its LiveData streams for status, SKUs, purchases and location.
 */
package ru.quavinia.android.repository;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.quavinia.android.Injection;
import ru.quavinia.android.data.SavePushStatus;
import ru.quavinia.android.ui.BillingViewModel;
import ru.quavinia.android.ui.JsLoveApp;
import ru.quavinia.android.vo.GpsStatus;

public class GooglePayInfoController extends PayInfoController {
    private static final String TAG = GooglePayInfoController.class.toString();

    /**
     * These maps are created empty and never read or written in this class.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private Map<String, ProductDetails.SubscriptionOfferDetails> subscriptionOffersMap = new HashMap<>();

    private BillingViewModel billingViewModel;

    public GooglePayInfoController(Activity activity) {
        super(activity);
        ViewModelProvider.Factory vmFactory = Injection.provideViewModelFactory(activity);
        // The cast throws ClassCastException unless the activity is a FragmentActivity, so only
        // such activities can construct this controller.
        billingViewModel = ViewModelProviders.of((FragmentActivity) activity, vmFactory).get(BillingViewModel.class);
        // A view model kept across a rotation still holds the old screen; hand it this one.
        billingViewModel.setActivity(activity);
    }

    /**
     * Fetches skus from google play
     *
     * @param skus skus to fetch
     */
    @Override
    public void querySkus(List<String> skus) {
        billingViewModel.querySkus(skus);
    }

    @Override
    public void requestLocation(JsLoveApp.LocationTimeout locationTimeout) {
        // Only hands the timeout to the view model; no location request is started in this class.
        billingViewModel.setLocationTimeout(locationTimeout);
    }

    @Override
    public void startPurchase(String productId) {
        billingViewModel.purchaseProduct(productId);
    }

    @Override
    public int getStatusCode() {
        return billingViewModel.getBillingCode();
    }

    @Override
    public LiveData<Status> getStatus() {
        return billingViewModel.getPayStatus();
    }

    @Override
    public LiveData<Pair<GpsStatus, Location>> getLocation() {
        return billingViewModel.getGpsAndLocation();
    }

    @Override
    public LiveData<PurchaseInfo> getPurchaseResult() {
        return billingViewModel.getPurchaseInfo();
    }

    @Override
    public MutableLiveData<SavePushStatus> getSavePushStatus() {
        // Returns a new, empty instance on every call, so two calls never share one and this class
        // never posts a value to it.
        return new MutableLiveData<>();
    }

    @Override
    public LiveData<ResponseSkus> getSkus() {
        return billingViewModel.getSkusResponse();
    }

    @Override
    public LiveData<PurchaseInfo> getRestoredPurchases() {
        return billingViewModel.getPurchaseUpdates();
    }

    @Override
    public boolean isConnected() {
        return billingViewModel.isBillingReady();
    }

    @Override
    public void buyProduct(String sku, String invoiceId) {
        // Uses the activity field from PayInfoController, which the constructor set to the same
        // activity the view model got.
        billingViewModel.launchPurchaseFlow(activity, sku, invoiceId);
    }

    @Override
    public void buySubscription(String sku, String invoiceId) {
        billingViewModel.launchSubscriptionFlow(activity, sku, invoiceId);
    }

    @Override
    public void connect() {
        // connect delegates to refreshPurchases, while restorePurchases below delegates to
        // connectBilling.
        billingViewModel.refreshPurchases();
    }

    @Override
    public void restorePurchases() {
        billingViewModel.connectBilling();
    }

    /**
     * Does nothing; in this implementation purchase outcomes reach callers only through the view
     * model's LiveData.
     */
    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {

    }
}
