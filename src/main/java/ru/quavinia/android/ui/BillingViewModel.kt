/*
 * Gives the UI one place to drive billing and location work, passing most billing calls straight
 * to WebBillingRepository. The repository connection opens in init and closes in onCleared, so it
 * lasts as long as this view model. Location flows one way: setLocationTimeout writes
 * locationTimeouts, the switchMap answers each value with a fresh LocationLiveData, and observers
 * of gpsAndLocation see its results. Getter-based LiveData properties ask the repository again on
 * every read.
 */
package ru.quavinia.android.ui

import android.app.Activity
import android.content.Context
import android.location.Location
import android.util.Pair

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

import ru.quavinia.android.repository.PayInfoController
import ru.quavinia.android.repository.ResponseSkus
import ru.quavinia.android.utils.AppPreferences
import ru.quavinia.android.utils.LocationLiveData
import ru.quavinia.android.vo.GpsStatus

/**
 * View model for billing and location requests
 */
class BillingViewModel(
        var activity: Activity,
        private val context: Context,
        private val billingRepository: WebBillingRepository,
        private val preferences: AppPreferences
) : ViewModel() {

    /**
     * Starts with no value, so gpsAndLocation emits nothing until setLocationTimeout is first
     * called.
     */
    private val locationTimeouts = MutableLiveData<JsLoveApp.LocationTimeout?>()
    val gpsAndLocation: LiveData<Pair<GpsStatus, Location?>?>
    private val skuDetails: MutableLiveData<List<SkuDetails>>
    private val productDetails: MutableLiveData<List<ProductDetails>>

    /**
     * Ends the connections started in init once the ViewModel is cleared, so billing is not left
     * connected after its owner is gone.
     */
    override fun onCleared() {
        super.onCleared()
        billingRepository.endDataSourceConnections()
    }

    fun purchaseProduct(productId: String) {
        billingRepository.consumePurchase(productId)
    }

    /**
     * Returns the repository's billingRetryCount at the moment of the call, not an observable
     * value.
     */
    fun getBillingCode(): Int {
        return billingRepository.billingRetryCount
    }

    fun getPayStatus(): MutableLiveData<PayInfoController.Status> {
        return billingRepository.getStatusLiveData()
    }

    val skusResponse: LiveData<ResponseSkus>?
        get() = billingRepository.getSkuResponseLiveData()

    val isBillingReady: Boolean
        get() = billingRepository.isConnected()

    fun launchPurchaseFlow(activity: Activity, sku: String, invoiceId: String) {
        billingRepository.launchInappBillingFlowForSku(activity, sku, invoiceId)
    }

    fun launchSubscriptionFlow(activity: Activity, sku: String, invoiceId: String) {
        billingRepository.launchSubsBillingFlowForSku(activity, sku, invoiceId)
    }

    //====================== public LiveData fields ==================================//

    // update LiveData when any new consumable purchase is made
    val purchaseInfo: MutableLiveData<PayInfoController.PurchaseInfo>?
        get() = billingRepository.getConsumablePurchaseLiveData()

    /**
     * Refresh purchased information.
     */
    fun refreshPurchases() {
        billingRepository.queryPurchasesAsync()
    }

    /**
     * Query details for the given skus
     * @param skus
     */
    fun querySkus(skus: List<String>) {
        billingRepository.querySkuDetailsAsync(skus)
    }

    /**
     * Update our GPS and Location object as requested by UI
     *
     * @param locationSettings  LocationTimeout
     */
    fun setLocationTimeout(locationSettings: JsLoveApp.LocationTimeout) {
        // Setting value must happen on the main thread, and every call, even with an equal object,
        // makes the switchMap build a new LocationLiveData.
        locationTimeouts.value = locationSettings
    }

    /**
     * Connect to the billing service
     */
    fun connectBilling() {
        // Start the billing service connection
        billingRepository.startDataSourceConnections()
    }


    /* -------------------------------------- Private helpers -------------------------------- */
    private fun createLocationLiveData(
            viewModel: BillingViewModel, timeout: JsLoveApp.LocationTimeout?
    ): LiveData<Pair<GpsStatus, Location?>?> {
        // Built from the activity field and the current locationTimeouts value, which the
        // switchMap has just received.
        return LocationLiveData(
                activity, context, 1, locationTimeouts.value)
    }

    val purchaseUpdates: MutableLiveData<PayInfoController.PurchaseInfo>?
        get() = billingRepository.getNonConsumablePurchaseLiveData()

    //====================== end =================================================//
    init {

        // Start the billing service connection
        billingRepository.startDataSourceConnections()
        // Initializers and init blocks run in declaration order, so locationTimeouts already
        // exists here; each new timeout moves observers to a new LocationLiveData and drops the
        // previous one.
        gpsAndLocation = Transformations.switchMap(locationTimeouts) { timeout ->
            createLocationLiveData(viewModel = this@BillingViewModel, timeout)
        }
        // Captured once here, unlike the getter-based LiveData above.
        skuDetails = billingRepository.getSkuDetailsLiveData()
        productDetails = billingRepository.getSubsDetailsLiveData()
    }
}
