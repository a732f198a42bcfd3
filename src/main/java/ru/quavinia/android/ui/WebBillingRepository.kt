/*
 * Wraps the Google Play Billing client in one process-wide instance that connects to Play, loads
 * prices, launches purchase flows tied to an invoice id and matches returned purchases back to
 * those invoices. Launching a flow records productId to invoiceId in unconsumedInvoices. Play then
 * reports the purchase through onPurchasesUpdated, or queryPurchasesAsync finds it as owned.
 * processPurchasesAsync keeps PURCHASED items, records them in pendingPurchases and posts a
 * PurchaseInfo with PROCESSING; consumePurchase later consumes or acknowledges the purchase, and
 * disburseConsumableEntitlements drops both map entries and persists the map.
 * startDataSourceConnections must run first, because it builds playStoreBillingClient, which every
 * query and launch uses.
 */
package ru.quavinia.android.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.FeatureType
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import ru.quavinia.android.AppExecutors
import ru.quavinia.android.firebase.AnalyticsUtils
import ru.quavinia.android.firebase.Param
import ru.quavinia.android.repository.PayInfoController.PurchaseInfo
import ru.quavinia.android.repository.PayInfoController.State
import ru.quavinia.android.repository.PayInfoController.Status
import ru.quavinia.android.repository.ResponseSkus
import ru.quavinia.android.repository.SkuInfo
import ru.quavinia.android.utils.AppPreferences

/**
 * Acts as both the purchase listener and the connection listener of the client it builds, so Play
 * calls back into onPurchasesUpdated, onBillingSetupFinished and onBillingServiceDisconnected.
 * Instances come only from getOrCreate.
 */
class WebBillingRepository private constructor(
    private val application: Application,
    private val preferences: AppPreferences,
    private val executors: AppExecutors,
    private val context: Context
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Class.toString() prefixes the kind, so this reads "class
     * ru.quavinia.android.ui.WebBillingRepository", not the simple name.
     */
    private val tag = WebBillingRepository::class.java.toString()

    /**
     * Built by initBillingClient. Any query, launch or consume before startDataSourceConnections
     * reads an unset lateinit property and throws UninitializedPropertyAccessException. Each new
     * build replaces the previous client.
     */
    lateinit var playStoreBillingClient: BillingClient
    /**
     * Counts calls to connectToPlayBillingService, including calls that start no connection. Only
     * startDataSourceConnections resets it to 0.
     */
    private var connectRequestCount = 0
    private val skuDetailsLiveData = MutableLiveData<List<SkuDetails>>()
    /**
     * Gets the shared responseSkus object once both the in-app and the subscription detail queries
     * have finished. querySkuDetailsInapp or sendSubsDetailsRequest posts it, whichever side
     * completes second.
     */
    private val skuResponseLiveData = MutableLiveData<ResponseSkus>()
    private val subsDetailsLiveData = MutableLiveData<List<ProductDetails>>()
    /**
     * In-app details from the latest successful querySkuDetailsInapp; a failed query keeps the
     * previous list. Stays null until the first success. launchInappBillingFlowForSku and
     * disburseConsumableEntitlements search it by sku.
     */
    private var skuDetailsList: MutableList<SkuDetails>? = null
    /**
     * Subscription details from the latest OK subscription query, an empty list included. In
     * queryPurchasesAsync, null means details must be fetched before owned subscriptions can carry
     * prices.
     */
    private var subsProductDetailsList: List<ProductDetails>? = null

    /**
     * First offer tags already turned into responseSkus entries, so each tag is added once across
     * all products. It is cleared together with responseSkus in querySkuDetailsAsync().
     */
    private var addedSubsTags: MutableList<String> = ArrayList()

    private var subsOfferDetails: ProductDetails.SubscriptionOfferDetails? = null

    /**
     * Sku of the last in-app flow launched. onPurchasesUpdated uses it to drop that invoice on
     * cancel or error, then resets it to null whatever the response code. Subscription launches do
     * not set it.
     */
    private var lastSku: String? = null

    /**
     * Read-only view of connectRequestCount, so callers can see how many connection attempts were
     * made since the last start.
     */
    val billingRetryCount: Int
        get() = connectRequestCount

    /**
     * Maps a product id to the invoice id of the flow launched for it. It is loaded from
     * preferences at construction and written back after handling, at disconnect and after
     * disbursement. With one entry per product id, a second launch for the same product overwrites
     * the earlier invoice id.
     */
    private var unconsumedInvoices: HashMap<String, String>
    /**
     * Latest Purchase seen for each first product id. consumePurchase needs an entry here, next to
     * the invoice, before it can consume or acknowledge. disburseConsumableEntitlements removes
     * it.
     */
    private val pendingPurchases = HashMap<String, Purchase>()

    private val productDetailsCache: ArrayList<ProductDetails> = ArrayList()

    /**
     * One accumulator shared by both detail callbacks. querySkuDetailsAsync clears it, and
     * LiveData observers receive this same object each time it is posted.
     */
    private val responseSkus = ResponseSkus()

    /**
     * Set by onBillingSetupFinished when setup fails. When it is present, a failed subscription
     * detail query also posts UNAVAILABLE and reports its message to analytics.
     */
    private var billingInitStatusError: Status? = null
    /**
     * Gets purchases that come from onPurchasesUpdated (fromUpdate true), whether or not the
     * product is consumable.
     */
    private val consumablePurchaseLiveData = MutableLiveData<PurchaseInfo>()
    /**
     * Gets purchases found by queryPurchasesAsync or replayed by sendSubsDetailsRequest
     * (fromUpdate false), whether or not the product is consumable.
     */
    private val nonConsumablePurchaseLiveData = MutableLiveData<PurchaseInfo>()
    /**
     * Updated with setValue on the paths that run from Play or main-thread callers, and with
     * postValue on background-executor paths, because LiveData.setValue must run on the main
     * thread.
     */
    private val statusLiveData = MutableLiveData<Status>()
    /**
     * Only a successful onBillingSetupFinished sets this to true, and only
     * endDataSourceConnections sets it back to false.
     */
    private var connected = false
    /**
     * This flag and subsDetailsLoaded are each set to true when their query finishes, on success
     * or failure. Whichever side finishes second then posts responseSkus. querySkuDetailsAsync
     * resets both.
     */
    private var inappDetailsLoaded = false
    private var subsDetailsLoaded = false

    /**
     * Set when subscription purchases arrive before their details. The next
     * sendSubsDetailsRequest() then reprocesses unprocessedSubsPurchases instead of posting
     * product info.
     */
    private var sendUnprocessedPayment = false

    /**
     * Batch of owned subscription purchases held back by queryPurchasesAsync until subscription
     * details arrive. sendSubsDetailsRequest replays it once.
     */
    private var unprocessedSubsPurchases: MutableSet<Purchase> = HashSet()

    /**
     * Restores invoices from earlier sessions, so a purchase completed after a restart can still
     * be matched to its invoice.
     */
    init {
        unconsumedInvoices = preferences.unconsumedInvoices
    }

    companion object {
        /**
         * Volatile makes a fully built instance visible to threads that read it outside the lock
         * in getOrCreate.
         */
        @Volatile
        private var instance: WebBillingRepository? = null

        /**
         * Only the first call's arguments are used. Later calls return the existing instance and
         * ignore the application, preferences, executors and context passed in.
         */
        fun getOrCreate(
            application: Application,
            preferences: AppPreferences,
            executors: AppExecutors,
            context: Context
        ): WebBillingRepository {
            // Double-checked locking
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance.
                instance ?: WebBillingRepository(application, preferences, executors, context).also {
                    instance = it
                }
            }
        }

        /**
         * Reads only the first product of a purchase. A purchase with an empty product list throws
         * IndexOutOfBoundsException here.
         */
        fun getFirstProductId(purchase: Purchase): String {
            return purchase.products[0]
        }

        /**
         * Retrieve subscription tag
         *
         * @param sub subscription offer details object
         * @return the subscription tag
         */
        fun getSubscriptionTag(sub: ProductDetails.SubscriptionOfferDetails): String {
            // Worked examples: two pricing phases with tags ["promo"] give "promo-intro"; one
            // phase with tags ["base"] gives "base"; one phase with no tags gives "".
            // launchSubsBillingFlowForOffer uses the result only in its log line.
            val phaseList = sub.pricingPhases.pricingPhaseList
            val tagList = sub.offerTags
            return when {
                phaseList.size > 1 -> {
                    tagList[0] + "-intro"
                }

                tagList.size > 0 -> {
                    tagList[0]
                }

                else -> {
                    ""
                }
            }
        }

        /**
         * Check if supplied productId is associated with a premium product
         * @param productId productId
         * @return boolean true/false
         */
        fun isPremiumProduct(productId: String): Boolean {
            // Plain substring test. "premium_1" is true, but "vip_25" is false even though it sits
            // in PREMIUM_SKUS. consumePurchase uses the result to choose between acknowledging and
            // consuming.
            return productId.contains("premium")
        }
    }

    /**
     * Store SKU list for later use
     */
    private object AppSku {
        /**
         * Ids in these lists go to the consumable handler in processPurchasesAsync. Any other id
         * goes to the non-consumable handler.
         */
        private val COIN_SKUS: List<String> = listOf(
            "coins_100",
            "coins_100_1",
            "coins_200",
            "coins_300",
            "coins_500",
            "coins_1000_1",
            "coins_3000",
            "coins_5000",
            "coins_7500",
            "coins_10000"
        )
        private val GALLERY_SKUS: List<String> = listOf(
            "gallery_1",
            "gallery_2",
            "gallery_3",
            "gallery_5",
            "gallery_10"
        )
        private val PREMIUM_SKUS: List<String> = listOf(
            "premium_1",
            "vip_25",
            "vip_50",
            "vip_100"
        )
        private val UP_SKUS: List<String> = listOf(
            "up_1",
            "up_2",
            "up_3",
            "up_5",
            "up_10"
        )
        private val SURPRISE_SKUS: List<String> = listOf(
            "surprise_100",
            "surprise_300",
            "surprise_500",
            "surprise_1000"
        )
        private const val FOREVER_1 = "forever_1"
        private const val FOREVER_2 = "forever_2"
        private val FOREVER_SKUS: List<String> = listOf(FOREVER_1, FOREVER_2)
        private val FOREVER_SKUS_BACKUP = listOf(FOREVER_1, FOREVER_2)

        /**
         * Routing example: "coins_100" or "premium_1" is in this list, so it goes to
         * handleConsumablePurchasesAsync. A product id not listed here, such as one bought through
         * a subscription flow, goes to handleNonConsumablePurchasesAsync.
         */
        val skus: List<String> =
            COIN_SKUS + GALLERY_SKUS + PREMIUM_SKUS + UP_SKUS + SURPRISE_SKUS + FOREVER_SKUS
    }

    /**
     * Runs inside the background task of processPurchasesAsync. Each purchase is handled on its
     * own, so a missing invoice for one does not stop the rest.
     */
    private fun handleConsumablePurchasesAsync(purchases: List<Purchase>, fromUpdate: Boolean) {
        Log.d("WebBillingRepository", "handleConsumablePurchasesAsync called | consumables.size = ${purchases.size}")
        for (purchase in purchases) {
            handlePayInvoice(purchase, fromUpdate)
        }
    }

    /**
     * Matches the purchase to its invoice through the first product id. With no invoice it posts
     * ERROR and keeps nothing. Otherwise it records the purchase, persists the invoice map, posts
     * PROCESSING and then hands a PurchaseInfo to the observer that finishes the purchase with
     * consumePurchase.
     */
    private fun handlePayInvoice(purchase: Purchase, fromUpdate: Boolean) {
        Log.d("WebBillingRepository", "-------------> handlePayInvoice: lastSku = $lastSku  | unconsumedInvoices.size = ${unconsumedInvoices.size}")
        if (purchase.products.size > 0) {
            val productTag = purchase.products[0]
            Log.d("WebBillingRepository", "----------> productTag = $productTag")
            val invoiceId = unconsumedInvoices[productTag]

            if (invoiceId == null) {
                statusLiveData.postValue(Status(State.ERROR, "Invoice not found"))
                Log.d("WebBillingRepository", "----------------> Invoice not found")
                return
            }

            pendingPurchases[productTag] = purchase
            // Takes the same lock as endDataSourceConnections, so the two writes of the invoice
            // map to preferences do not overlap.
            synchronized(preferences) {
                preferences.unconsumedInvoices = unconsumedInvoices
            }

            val purchaseInfo = PurchaseInfo(
                invoiceId,
                getFirstProductId(purchase),
                purchase.orderId,
                purchase.packageName
            )

            Log.d("WebBillingRepository", "------------> postValue(PROCESSING)")
            statusLiveData.postValue(Status(State.PROCESSING))

            // The LiveData target depends on how the purchase arrived, not on the kind of product.
            if (fromUpdate) {
                consumablePurchaseLiveData.postValue(purchaseInfo)
            } else {
                nonConsumablePurchaseLiveData.postValue(purchaseInfo)
            }
        }
    }

    /**
     * Acknowledged purchases, for example a subscription that was already finished and is still
     * owned, are skipped, so they are not posted for processing again.
     */
    private fun handleNonConsumablePurchasesAsync(purchases: List<Purchase>, fromUpdate: Boolean) {
        Log.d("WebBillingRepository","handleNonConsumablePurchasesAsync called | nonConsumables.size = ${purchases.size}")
        for (purchase in purchases) {
            if (!purchase.isAcknowledged) {
                handleNonConsumablePayInvoice(purchase, fromUpdate)
            }
        }
    }

    /**
     * Same matching and posting as handlePayInvoice, plus price data copied from the subscription
     * details into the PurchaseInfo. PROCESSING is posted twice on this path. With no products the
     * purchase is only logged.
     */
    private fun handleNonConsumablePayInvoice(purchase: Purchase, fromUpdate: Boolean) {
        Log.d("WebBillingRepository", "----------------> handleNonConsumablePayInvoice()")
        if (purchase.products.size > 0) {
            val productTag = purchase.products[0]
            val invoiceId = unconsumedInvoices[productTag]

            if (invoiceId == null) {
                statusLiveData.postValue(Status(State.ERROR, "Invoice not found"))
                Log.d("WebBillingRepository", "----------------> Invoice not found")
                return
            }

            statusLiveData.postValue(Status(State.PROCESSING))

            pendingPurchases[productTag] = purchase
            synchronized(preferences) {
                preferences.unconsumedInvoices = unconsumedInvoices
            }

            val purchaseInfo = PurchaseInfo(
                invoiceId,
                getFirstProductId(purchase),
                purchase.orderId,
                purchase.packageName
            )

            // Take the price of the purchased subscription from its first pricing phase
            val subProductDetails = subsProductDetailsList
            // If subscription details are not loaded yet, the PurchaseInfo is posted without
            // prices. queryPurchasesAsync then replays the batch through sendSubsDetailsRequest
            // once the details arrive.
            if (subProductDetails != null) {
                for (subProductDetail in subProductDetails) {
                    Log.d(tag, "------> subSkus.productDetails.productId = ${subProductDetail.productId}")

                    // The setters take the formatted price, the amount in micros and the currency
                    // code, in that order. For example, a 4.99 price passes 4990000 micros.
                    if(subProductDetail.productId == productTag) {
                        // Only the first offer and its first pricing phase are read. For an offer
                        // with an intro phase that is the intro price, not the recurring one.
                        val subOfferDetail = subProductDetail.subscriptionOfferDetails?.get(0)
                        val pricingPhase = subOfferDetail?.pricingPhases!!.pricingPhaseList[0]

                        purchaseInfo.setSubscriptionId(pricingPhase.formattedPrice)
                        purchaseInfo.setExpiryTime(pricingPhase.priceAmountMicros)
                        purchaseInfo.setSignature(pricingPhase.priceCurrencyCode)
                        Log.d(tag, "--------> get subOfferDetail for inapp.buy productId ${productTag} | price = ${pricingPhase.formattedPrice}")
                    }
                }
            } else {
                Log.e(tag, "--------> subSkus is null !")
            }

            Log.d("WebBillingRepository", "------------> postValue(PROCESSING)")
            statusLiveData.postValue(Status(State.PROCESSING))

            if(fromUpdate) {
                consumablePurchaseLiveData.postValue(purchaseInfo)
            } else {
                nonConsumablePurchaseLiveData.postValue(purchaseInfo)
            }
        } else {
            Log.e("WebBillingRepository", "--------> purchase.products is empty !")
        }
    }
    
    /**
     * Process new Purchases.
     * @param purchases new list of purchase
     */
    private fun processPurchasesAsync(purchases: Set<Purchase>, fromUpdate: Boolean) {
        if (purchases.isEmpty()) {
            return
        }
        executors.backgroundExecutor().execute {
            Log.d("WebBillingRepository", "processPurchases called")
            val purchasesResult: MutableSet<Purchase> = HashSet(purchases.size)
            Log.d("WebBillingRepository", "processPurchases newBatch content $purchases")
            for (purchase in purchases) {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        Log.d(
                            "WebBillingRepository",
                            "Received a PURCHASED purchase of SKU: " + purchase.orderId
                        )
                        purchasesResult.add(purchase)
                    }
                    Purchase.PurchaseState.PENDING -> {
                        Log.d(
                            "WebBillingRepository",
                            "Received a PENDING purchase of SKU: " + purchase.orderId
                        )
                    }
                }
            }

            val consumables = ArrayList<Purchase>()
            val nonConsumables = ArrayList<Purchase>()
            for (purchase in purchasesResult) {
                Log.d("WebBillingRepository", "---------> purchase: orderId = ${purchase.orderId}")
                if (purchase.products.size > 0) {
                    val productTag = purchase.products[0]
                    Log.d("WebBillingRepository", "------> purchase: productTag = $productTag")

                    // For example, "coins_500" is consumable here. A subscription product id not
                    // listed in AppSku is non-consumable.
                    if (AppSku.skus.contains(productTag)) {
                        Log.d("WebBillingRepository", "----------> consumableSkus.containts: " + purchase.orderId + " added")
                        consumables.add(purchase)
                    } else {
                        Log.d("WebBillingRepository", "----------> nonconsumableSkus.contains: " + purchase.orderId + " added")
                        nonConsumables.add(purchase)
                    }
                    // Recorded before the handlers run, so consumePurchase can find the purchase
                    // even when a handler returns early for a missing invoice.
                    pendingPurchases[productTag] = purchase
                } else {
                    Log.e("WebBillingRepository", "------> err: purchase.products is empty !")
                }
            }
            Log.d("WebBillingRepository", "processPurchases consumables content $consumables")
            Log.d("WebBillingRepository", "processPurchases non-consumables content $nonConsumables")
            handleConsumablePurchasesAsync(consumables, fromUpdate)
            handleNonConsumablePurchasesAsync(nonConsumables, fromUpdate)
        }
    }

    /**
     * Starts two separate owned-purchase queries, INAPP and SUBS, each finishing in its own
     * callback with fromUpdate false. Neither callback checks the result code; the returned list
     * is used as given. onBillingSetupFinished calls this on every successful connection.
     */
    fun queryPurchasesAsync() {
        Log.d("WebBillingRepository", "queryPurchasesAsync called")
        playStoreBillingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()
        ) { result, purchaseList: List<Purchase> ->
            val newBatch: MutableSet<Purchase> = HashSet()

            newBatch.addAll(purchaseList)
            Log.d("WebBillingRepository", "queryPurchasesAsync INAPP results #: " + purchaseList.size)

            processPurchasesAsync(newBatch, false)
        }

        // This check can itself trigger a reconnect when the service is disconnected. In that case
        // the subscription query is skipped this time.
        if (isSubscriptionSupported()) {

            playStoreBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()
            ) { result, purchaseList: List<Purchase> ->
                val newBatch: MutableSet<Purchase> = HashSet()

                newBatch.addAll(purchaseList)
                Log.d("WebBillingRepository", "queryPurchasesAsync SUBS results #: " + purchaseList.size)
                // If details are missing, the batch is stashed and details for its products are
                // requested. The same batch is still processed below at once, without prices, and
                // processed again by sendSubsDetailsRequest() once the details arrive.
                if (purchaseList.size > 0) {
                    if (subsProductDetailsList == null) {
                        // Subscription details are not loaded yet: load them first, the purchases are sent afterwards
                        sendUnprocessedPayment = true
                        // Replaces any batch still waiting, so only the newest owned-subscription
                        // batch gets replayed.
                        unprocessedSubsPurchases = newBatch

                        val subsToQuery  = ArrayList<String>()
                        for (purchase in newBatch) {
                            Log.d(tag, "----------> subsToQuery: ${purchase.products[0]}")
                            subsToQuery.add(purchase.products[0])
                        }

                        querySkuDetailsSubs(subsToQuery)
                    }
                }
                processPurchasesAsync(newBatch, false)
            }
        }
    }

    /**
     * Clears the results of an earlier run, then asks for the same ids as in-app products and as
     * subscriptions. The two callbacks can finish in either order; the loaded flags make sure
     * responseSkus is posted only after both have finished.
     */
    fun querySkuDetailsAsync(skuList: List<String>) {
        Log.d("WebBillingRepository", "---------------> querySkuDetailsAsync() #1")
        for (item in skuList) {
            Log.d("WebBillingRepository", "------> item = $item")
        }
        inappDetailsLoaded = false
        subsDetailsLoaded = false
        responseSkus.clear()

        addedSubsTags.clear()

        querySkuDetailsInapp(skuList)
        querySkuDetailsSubs(skuList)
    }

    /**
     * Uses the SkuDetails API for in-app products. On OK it replaces skuDetailsList and adds every
     * item to responseSkus. On failure it only marks the side as done, so posting then depends on
     * sendSubsDetailsRequest from the subscription side.
     */
    fun querySkuDetailsInapp(skuList: List<String>) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(ProductType.INAPP)
            .build()

        Log.d("WebBillingRepository", "querySkuDetailsAsync for INAPP")
        playStoreBillingClient.querySkuDetailsAsync(params) { result, queriedSkuDetails: MutableList<SkuDetails>? ->
            Log.d("WebBillingRepository", "---------> querySkuDetailsInapp() done #1")
            if (result.responseCode == BillingResponseCode.OK) {
                inappDetailsLoaded = true
                skuDetailsList = queriedSkuDetails
                Log.d("WebBillingRepository", "--------> BillingResponseCode.OK | skuDetailsList #1 = $queriedSkuDetails")

                for(skuDetail in queriedSkuDetails!!) {
                    Log.d("WebBillingRepository", "-----------> inapp.sku = ${skuDetail.sku}")
                    responseSkus.addInapp(skuDetail.sku, skuDetail.price, skuDetail.priceAmountMicros, skuDetail.priceCurrencyCode)
                }

                // Post only if the subscription side has already finished; otherwise
                // sendSubsDetailsRequest() posts later.
                if (subsDetailsLoaded) {
                    skuResponseLiveData.postValue(responseSkus)
                }
            } else {
                inappDetailsLoaded = true
                Log.e("WebBillingRepository", "error #1: ${result.debugMessage}")
            }
        }
    }

    /**
     * Every id is queried as a SUBS product. The callers are querySkuDetailsAsync() with a
     * screen's ids and queryPurchasesAsync() with ids taken from owned subscriptions.
     */
    fun querySkuDetailsSubs(skuList: List<String>) {
        val productList = ArrayList<QueryProductDetailsParams.Product>()
        for (eligibleOffer in skuList) {
            productList.add(
                Product.newBuilder()
                    .setProductId(eligibleOffer)
                    .setProductType(ProductType.SUBS)
                    .build()
            )
        }

        val queryProductDetailsParamsBuilder =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)

        Log.d("WebBillingRepository", "querySkuDetailsAsync for SUBS")

        for(eligibleOffer in skuList) {
            Log.d("WebBillingRepository", "----------> eligibleOffer = $eligibleOffer")
        }

        playStoreBillingClient.queryProductDetailsAsync(queryProductDetailsParamsBuilder.build()) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                Log.d(
                    "WebBillingRepository",
                    "--------> queryProductDetailsAsync: billingResult.debugMessage = " + billingResult.debugMessage
                            + " | billingResult.responseCode = " + billingResult.responseCode
                )

                Log.d(
                    "WebBillingRepository",
                    "--------> productDetailsList.size (subs) = " + productDetailsList.size
                )
                // Stored before any filtering, so later flows and price lookups can see every
                // returned product, including products without offers.
                subsProductDetailsList = productDetailsList

                subsDetailsLoaded = true

                // Even with no products, sendSubsDetailsRequest() runs so a waiting purchase
                // batch or finished in-app results are still delivered.
                if (productDetailsList.isEmpty()) {
                    subsDetailsLoaded = true
                    sendSubsDetailsRequest()

                    Log.e(tag, "----------> productDetailsList is empty")
                } else {
                    subsProductDetailsList = productDetailsList

                    // For each product, every offer whose first tag has not been seen yet adds one
                    // SkuInfo to responseSkus. Offers without tags add nothing.
                    for (productDetail in productDetailsList) {
                        val subBasePlansList = productDetail.subscriptionOfferDetails

                        if (subBasePlansList != null) {
                            Log.d(
                                tag,
                                "-----> productDetail.productId: ${productDetail.productId} | productDetail.productName: {${productDetail.name}}"
                            )

                            val offerDetailsList: MutableList<ProductDetails.SubscriptionOfferDetails> =
                                ArrayList()
                            Log.d(tag, "--------> subBasePlansList.size = ${subBasePlansList.size}")
                            for (subOfferDetails in subBasePlansList) {
                                if (subOfferDetails.offerTags.size > 0) {
                                    val subBasePlanTag = subOfferDetails.offerTags[0]
                                    Log.d(tag, "------> subBasePlanTag = $subBasePlanTag")

                                    for (eligibleOffer in skuList) {
                                        if (eligibleOffer == subBasePlanTag) {
                                            offerDetailsList.add(subOfferDetails)
                                        }
                                    }
                                    var isAlreadyAdded = false

                                    val pricingPhases = subOfferDetails.pricingPhases.pricingPhaseList

                                    for (pricingPhase in pricingPhases) {
                                        Log.d(
                                            tag,
                                            "pricingPhase.billingPeriod = ${pricingPhase.billingPeriod} | price = ${pricingPhase.formattedPrice}"
                                        )
                                    }

                                    Log.d(tag, "----------> addedSubsTags.size = ${addedSubsTags.size}")

                                    // Dedupes by tag across all products. If products A and B both
                                    // have an offer tagged "monthly", only the product processed
                                    // first gets an entry.
                                    for(addedSubsTag in addedSubsTags) {
                                        if(addedSubsTag == subBasePlanTag) {
                                            isAlreadyAdded = true
                                        }
                                    }

                                    Log.d(tag, "----------> isAlreadyAdded = $isAlreadyAdded")

                                    if (!isAlreadyAdded) {
                                        addedSubsTags.add(subBasePlanTag)
                                        Log.d(tag, "-------> responseSkus.add = $subBasePlanTag")
                                        // Worked example: phases [0.99 for "P1W", 1 cycle] and
                                        // [4.99 for "P1M"] give a SkuInfo with the 4.99 formatted
                                        // price, 4990000 micros, intro 990000 micros, period
                                        // "P1W", cycle count 1 and the intro flag true.
                                        if (pricingPhases.size > 1) { // Have intro price
                                            val introPlan = pricingPhases[0]
                                            val mainPlan = pricingPhases[1]
                                            val introPriceMicros = introPlan.priceAmountMicros
                                            val introPeriod = introPlan.billingPeriod
                                            val introCycleCount = introPlan.billingCycleCount
                                            responseSkus.addSubscription(
                                                SkuInfo(
                                                    productDetail.productId,
                                                    mainPlan.formattedPrice,
                                                    mainPlan.priceAmountMicros,
                                                    mainPlan.priceCurrencyCode,
                                                    introPriceMicros,
                                                    introPeriod,
                                                    introCycleCount,
                                                    true
                                                )
                                            )
                                        } else { // Regular plan
                                            // A single-phase offer uses its only phase as the
                                            // regular price, with no intro data.
                                            val plan = pricingPhases[0]
                                            responseSkus.addSubscription(
                                                SkuInfo(
                                                    productDetail.productId,
                                                    plan.formattedPrice,
                                                    plan.priceAmountMicros,
                                                    plan.priceCurrencyCode
                                                )
                                            )
                                        }
                                    }
                                }
                            }

                        } else {
                            // A product without offers posts ERROR, but the loop continues and
                            // sendSubsDetailsRequest() still runs.
                            Log.e(tag, "--------> err: productDetails.subscriptionOfferDetails = null !")
                            statusLiveData.postValue(
                                Status(
                                    State.ERROR,
                                    "No available subscriptions found"
                                )
                            )

                        }
                    }

                    // Runs once after all products are handled. It either replays the waiting
                    // purchase batch or posts responseSkus.
                    sendSubsDetailsRequest()
                }
            } else {
                // Marked loaded on failure so in-app results are still posted through
                // sendSubsDetailsRequest().
                subsDetailsLoaded = true
                sendSubsDetailsRequest()

                // UNAVAILABLE is posted only when setup had already failed. Otherwise the failure
                // is only logged.
                if (billingInitStatusError != null) {
                    statusLiveData.postValue(Status(State.UNAVAILABLE))
                }
                logPurchaseError(context)
                Log.e("WebBillingRepository", "error #1: ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Reports only when a setup error was recorded; the message comes from that stored Status.
     */
    private fun logPurchaseError(context: Context) {
        Log.d("WebBillingRepository", "--------------> logPurchaseError() billingInitStatusError = ${billingInitStatusError}")
        billingInitStatusError?.let {
            AnalyticsUtils.reportBillingProblem(
                context,
                it.getMessage()
            )
        }
    }

    fun getSkuDetailsLiveData(): MutableLiveData<List<SkuDetails>> {
        return skuDetailsLiveData
    }

    fun getStatusLiveData(): MutableLiveData<Status> {
        return statusLiveData
    }

    fun getSubsDetailsLiveData(): MutableLiveData<List<ProductDetails>> {
        return subsDetailsLiveData
    }

    fun getNonConsumablePurchaseLiveData(): MutableLiveData<PurchaseInfo> {
        return nonConsumablePurchaseLiveData
    }

    /**
     * Reflects the last setup or end call, not live readiness. A service disconnect does not clear
     * it.
     */
    fun isConnected(): Boolean {
        return connected
    }

    /**
     * Starts a connection only while the count is at most 300 and the client is not ready, so at
     * most 301 attempts start after each reset: counts 0 through 300. Every call increments the
     * count. It returns true only when a connection attempt was started.
     */
    private fun connectToPlayBillingService(): Boolean {
        Log.d("WebBillingRepository", "connectToPlayBillingService connectRequestCount = $connectRequestCount")
        // Reconnection attempts stop after 300 requests
        if (connectRequestCount <= 300 && !playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            connectRequestCount += 1
            return true
        }
        connectRequestCount += 1
        return false
    }

    /**
     * OK marks the repository connected, re-reads owned purchases and posts READY.
     * BILLING_UNAVAILABLE only records the error. Any other code records a generic error and posts
     * ERROR. Neither error path retries by itself.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                Log.d("WebBillingRepository", "onBillingSetupFinished successfully")
                connected = true
                queryPurchasesAsync()
                // Set directly rather than posted, so READY lands at once on the thread Play uses
                // for this callback.
                statusLiveData.value = Status(State.READY)
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d("WebBillingRepository", "--------------> BILLING_PROBLEM: #1 onBillingSetupFinished() gp unavailable")
                billingInitStatusError = Status(
                    State.UNAVAILABLE,
                    billingResult.debugMessage
                )
                Log.d("WebBillingRepository", billingResult.debugMessage)
            }
            else -> {
                Log.d("WebBillingRepository", "--------------> BILLING_PROBLEM: #2 onBillingSetupFinished()")
                billingInitStatusError = Status(
                    State.UNAVAILABLE,
                    "unknown error"
                )
                Log.d("WebBillingRepository", billingResult.debugMessage)
                statusLiveData.postValue(
                    Status(
                        State.ERROR,
                        billingResult.debugMessage
                    )
                )
            }
        }
    }

    /**
     * Each drop posts DISCONNECTED and retries, within the limit kept by connectRequestCount.
     */
    override fun onBillingServiceDisconnected() {
        Log.d("WebBillingRepository","onBillingServiceDisconnected")
        statusLiveData.postValue(Status(State.DISCONNECTED))
        connectToPlayBillingService()
    }

    /**
     * Does nothing unless connected. It persists outstanding invoices before ending the client, so
     * they survive until the next session. A later startDataSourceConnections builds a new client.
     */
    fun endDataSourceConnections() {
        if (connected) {
            Log.d("WebBillingRepository", "dataSourceConnections: END")
            synchronized(preferences) {
                preferences.unconsumedInvoices = unconsumedInvoices
                Log.d("WebBillingRepository", "----------> endDataSourceConnections = unconsumedInvoices.size(before remove) = ${unconsumedInvoices.size}")
                for (key in unconsumedInvoices.keys) {
                    Log.d("WebBillingRepository", "----------------> key = $key | value = ${unconsumedInvoices[key]}")
                }
            }
            playStoreBillingClient.endConnection()
            connected = false
        }
    }

    /**
     * Registers this object as the purchase listener, so results of every flow launched on this
     * client reach onPurchasesUpdated.
     */
    private fun initBillingClient() {
        playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        connectToPlayBillingService()
    }

    /**
     * Always resets the retry count, even when already connected, but builds and connects a new
     * client only when not connected.
     */
    fun startDataSourceConnections() {

        connectRequestCount = 0
        Log.d("WebBillingRepository", "----------> startDataSourceConnections = unconsumedInvoices.size(before remove) = ${unconsumedInvoices.size}")

        if (!connected) {
            // Uses setValue, so this method must be called on the main thread.
            statusLiveData.value = Status(State.DISCONNECTED)
            Log.d("WebBillingRepository", "dataSourceConnections: START")
            initBillingClient()
        }
    }

    /**
     * Runs on the background executor. The invoice is stored under the sku before the flow starts,
     * so the purchase can be matched in handlePayInvoice. lastSku lets onPurchasesUpdated drop the
     * invoice if the flow ends without a purchase. A launch failure posts
     * LAUNCH_BILLING_FLOW_ERROR.
     */
    fun launchInappBillingFlow(activity: Activity, skuDetails: SkuDetails, invoiceId: String) {
        executors.backgroundExecutor().execute {
            val productTag = skuDetails.sku

            unconsumedInvoices.put(productTag, invoiceId)

            lastSku = skuDetails.sku
            val flowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build()

            val billingResult = playStoreBillingClient.launchBillingFlow(activity, flowParams)
            Log.d("WebBillingRepository", "---------> launchBillingFlow() billingResult: ${billingResult.debugMessage} | responseCode = ${billingResult.responseCode}")

            if (billingResult.responseCode != BillingResponseCode.OK) {
                statusLiveData.postValue(Status(State.LAUNCH_BILLING_FLOW_ERROR))
            }
        }
    }

    /**
     * Requires a successful in-app detail query first; with skuDetailsList still null, the
     * non-null assertion throws. If several entries share the sku, the last one wins. An unknown
     * sku is only logged.
     */
    fun launchInappBillingFlowForSku(activity: Activity, sku: String, invoiceId: String) {
        Log.d(tag, "--------> launchBillingFlowForInapps: sku = $sku")

        val skuList = skuDetailsList

        var targetedDetails: SkuDetails? = null

        for (details in skuList!!) {
            if (details.sku == sku) {
                targetedDetails = details
            }
        }

        targetedDetails?.let {
            launchInappBillingFlow(activity, it, invoiceId)
        } ?: run {
            Log.e(tag, "-------> skuDetails for '$sku' is null !")
        }
    }

    /**
     * Runs on the background executor and stores the invoice under the product id, not the offer
     * tag, because returned purchases report product ids. The offer token picks the base plan or
     * offer being bought.
     */
    fun launchSubsBillingFlowForOffer(
        activity: Activity,
        subsOfferDetails: ProductDetails.SubscriptionOfferDetails,
        productDetails: ProductDetails,
        invoiceId: String
    ) {
        executors.backgroundExecutor().execute {
            val subOfferToken = subsOfferDetails.offerToken
            val subTag = getSubscriptionTag(subsOfferDetails)

            val productId = productDetails.productId

            unconsumedInvoices.put(productId, invoiceId)
            this.subsOfferDetails = subsOfferDetails

            Log.d("WebBillingRepository", "-------> launchBillingFlowForSubs() subTag = $subTag | productId = ${productDetails.productId} | offerToken = $subOfferToken")

            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(subOfferToken)
                    .build()
            )
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            val result = playStoreBillingClient.launchBillingFlow(activity, billingFlowParams)
            if (result.responseCode != BillingResponseCode.OK) {
                statusLiveData.postValue(Status(State.LAUNCH_BILLING_FLOW_ERROR))
            }
        }
    }

    /**
     * Requires subscription details to be loaded. It always buys the first offer of the matching
     * product, and an unknown sku is only logged.
     */
    fun launchSubsBillingFlowForSku(activity: Activity, sku: String, invoiceId: String) {
        Log.d(tag, "--------> launchBillingFlowForSubs: sku = $sku")

        val skuList = subsProductDetailsList

        var targetedProductDetail: ProductDetails? = null
        var targetedSubOfferDetail: ProductDetails.SubscriptionOfferDetails? = null

        for (productDetail in skuList!!) {
            if (productDetail.productId == sku) {
                val subOfferDetail = productDetail.subscriptionOfferDetails
                targetedSubOfferDetail = subOfferDetail!![0]
                targetedProductDetail = productDetail
            }
        }

        // The fallback also runs when the product matched but no offer was chosen, because the
        // inner let then yields null.
        targetedProductDetail?.let {
            targetedSubOfferDetail?.let { pt ->
                launchSubsBillingFlowForOffer(activity, pt, it, invoiceId)
            }
        } ?: run {
            Log.e(tag, "-------> subProductDetails == null or subOfferDetails == null ! for '$sku' !")
        }
    }

    /**
     * Needs both an invoice and a pending purchase for the product id. If either is missing, it
     * logs an analytics failure and returns without posting any status. On success it disburses
     * first and then posts SUCCESS with the invoice's PurchaseInfo.
     */
    fun consumePurchase(productId: String) {
        
        Log.d("WebBillingRepository", "---------> consumePurchase() productId = $productId")
        
        val invoiceId = unconsumedInvoices[productId]
        val nextPurchase = pendingPurchases[productId]

        if (invoiceId == null) {
            AnalyticsUtils.logEvent(
                "purchase_failure",
                Param.of("method", "consume_invoice_not_found")
            )
            return
        }
        if (nextPurchase == null) {
            AnalyticsUtils.logEvent(
                "purchase_failure",
                Param.of("method", "consume_purchase_not_found")
            )
            return
        }

        // Ids containing "premium" are acknowledged and stay owned; every other id is consumed so
        // it can be bought again.
        if (isPremiumProduct(productId)) {
            // Subscriptions are acknowledged, in-app products are consumed
            Log.d("WebBillingRepository", "---------> consume subs")
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(nextPurchase.purchaseToken).build()

            playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->

                if (billingResult.responseCode == BillingResponseCode.OK) {
                    disburseConsumableEntitlements(invoiceId, nextPurchase)

                    val purchaseInfo = PurchaseInfo(
                        invoiceId, getFirstProductId(nextPurchase), nextPurchase.orderId, nextPurchase.packageName
                    )
                    // Set directly in the acknowledge callback, while the consume branch below
                    // switches to the main executor first.
                    statusLiveData.value = Status(State.SUCCESS, null, purchaseInfo)
                } else {
                    Log.e("WebBillingRepository", "----------> consume error subs: " + billingResult.debugMessage)
                    AnalyticsUtils.logEvent("purchase_failure")
                    statusLiveData.value = Status(State.ERROR, billingResult.debugMessage)
                }
            }

        } else {
            Log.d("WebBillingRepository", "---------> consume inapps")

            Log.d("WebBillingRepository", "tryConsumePurchase foreach it is $nextPurchase")
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(nextPurchase.purchaseToken).build()
            playStoreBillingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->

                if (billingResult.responseCode == BillingResponseCode.OK) {
                    disburseConsumableEntitlements(invoiceId, nextPurchase)
                    // SUCCESS goes through the main-thread executor because LiveData.setValue
                    // requires the main thread.
                    AppExecutors.getInstance().mainThreadExecutor().execute {
                        statusLiveData.value = Status(
                            State.SUCCESS, null,
                            PurchaseInfo(
                                invoiceId,
                                getFirstProductId(nextPurchase),
                                nextPurchase.orderId,
                                nextPurchase.packageName
                            )
                        )
                    }
                } else {
                    Log.e("WebBillingRepository", "----------> consume error inapps: " + billingResult.debugMessage)
                    AnalyticsUtils.logEvent("purchase_failure")
                    statusLiveData.value = Status(State.ERROR, billingResult.debugMessage)
                }
            }
        }
    }
    
    /**
     * Removes the product from both maps, logs the purchase and its price to analytics and
     * persists the shortened invoice map. Price lookup reads the subscription list for premium ids
     * and the in-app list otherwise; the matching list must already be loaded, or the non-null
     * assertion throws.
     */
    private fun disburseConsumableEntitlements(invoiceId: String, purchase: Purchase) {
        Log.d("WebBillingRepository", "----------> disburseConsumableEntitlements = unconsumedInvoices.size(before remove) = ${unconsumedInvoices.size}")

        for (key in unconsumedInvoices.keys) {
            Log.d("WebBillingRepository", "----------------> key = ${key} | value = ${unconsumedInvoices[key]}")
        }

        if (purchase.products.isEmpty()) {
            return
        }

        val productId = purchase.products[0]

        pendingPurchases.remove(productId)
        unconsumedInvoices.remove(productId)

        Log.d("WebBillingRepository", "----------> disburseConsumableEntitlements = unconsumedInvoices.size(after remove) = ${unconsumedInvoices.size}")

        Log.d(tag, "---------> productId = $productId")
        AnalyticsUtils.logEvent("purchase", Param.of("transaction_id", purchase.orderId))

        val purchaseInfo = PurchaseInfo(invoiceId, productId, purchase.orderId, purchase.packageName)

        // Same first-offer, first-phase price read as handleNonConsumablePayInvoice, so both
        // report the same numbers for a product.
        if (isPremiumProduct(productId)) {
            val subProductDetails = subsProductDetailsList
            for (productDetail in subProductDetails!!) {
                Log.d(tag, "------> subSkus.productDetails.productId = ${productDetail.productId}")

                if(productDetail.productId == productId) {
                    val subOfferDetail = productDetail.subscriptionOfferDetails?.get(0)
                    val pricingPhase = subOfferDetail?.pricingPhases!!.pricingPhaseList[0]

                    purchaseInfo.setSubscriptionId(pricingPhase.formattedPrice)
                    purchaseInfo.setExpiryTime(pricingPhase.priceAmountMicros)
                    purchaseInfo.setSignature(pricingPhase.priceCurrencyCode)
                    Log.d(tag, "--------> get subOfferDetail for inapp.buy productId $productId | price = ${pricingPhase.formattedPrice}")
                }
            }
        } else {
            val skuDetailsList = skuDetailsList

            for (skuDetails in skuDetailsList!!) {
                if (skuDetails.sku == productId) {
                    purchaseInfo.setSubscriptionId(skuDetails.price)
                    purchaseInfo.setExpiryTime(skuDetails.priceAmountMicros)
                    purchaseInfo.setSignature(skuDetails.priceCurrencyCode)
                }
            }
        }

        AnalyticsUtils.logPurchase(purchaseInfo)

        // Logs one event per product in the purchase, for example "in_app_coins_100".
        for (product in purchase.products) {
            Log.d("WebBillingRepository", "---------------------> send_purchase_event: in_app_$product")
            AnalyticsUtils.logEvent("in_app_$product")
        }

        // Persisted after the removal, so after a restart the finished invoice cannot be matched
        // to a purchase again.
        preferences.unconsumedInvoices = unconsumedInvoices
    }

    fun getConsumablePurchaseLiveData(): MutableLiveData<PurchaseInfo> {
        return consumablePurchaseLiveData
    }

    /**
     * Returns true only for OK. SERVICE_DISCONNECTED starts a reconnect and returns false; other
     * codes are logged and return false.
     */
    private fun isSubscriptionSupported(): Boolean {

        val billingResult = playStoreBillingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS)

        when (billingResult.responseCode) {
            BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
            BillingResponseCode.OK -> return true
            else -> Log.w(
                "WebBillingRepository", "isSubscriptionSupported() error: " + billingResult.debugMessage
            )
        }

        return false
    }

    fun getSkuResponseLiveData(): MutableLiveData<ResponseSkus> {
        return skuResponseLiveData
    }

    /**
     * Does one of two things per call. If a subscription batch is waiting, it replays that batch
     * and does not post responseSkus this time. Otherwise it posts responseSkus, but only if the
     * in-app side has finished; if in-app is still running, querySkuDetailsInapp posts later.
     */
    fun sendSubsDetailsRequest() {

        Log.d(tag, "------> sendSubsDetailsRequest() isSendUnprocessedPayment = $sendUnprocessedPayment | inappDetailsLoaded = $inappDetailsLoaded")

        if (sendUnprocessedPayment) {
            sendUnprocessedPayment = false
            processPurchasesAsync(unprocessedSubsPurchases, false)
        } else if (inappDetailsLoaded) {
            Log.d(tag, "---------> skuResponseLiveData.postValue(responseSkus)")
            skuResponseLiveData.postValue(responseSkus)
        }
    }

    fun getBillingRetryCountUnused(): Int {
        return billingRetryCount
    }

    /**
     * OK sends the purchases for processing with fromUpdate true; an OK with a null list does
     * nothing. Every other code posts a status and drops the invoice stored under lastSku. lastSku
     * is cleared after every code.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                purchases?.let { processPurchasesAsync(it.toSet(), true) }
            }
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.d("WebBillingRepository", "--------------> BILLING_PROBLEM: #3 onPurchasesUpdated() gp disconnected")
                AnalyticsUtils.logEvent(
                    "billing_problem",
                    Param.of("description", "gp disconnected")
                )
                statusLiveData.postValue(
                    Status(
                        State.DISCONNECTED
                    )
                )
                connectToPlayBillingService()
                // Drops only the in-app invoice named by lastSku. An invoice from a subscription
                // launch, stored under its product id, stays in the map. Removing a null key
                // leaves the HashMap unchanged.
                unconsumedInvoices.remove(lastSku)
            }
            BillingResponseCode.USER_CANCELED -> {
                statusLiveData.postValue(
                    Status(
                        State.USER_CANCELED,
                        billingResult.debugMessage
                    )
                )
                unconsumedInvoices.remove(lastSku)
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d("WebBillingRepository", "--------------> BILLING_PROBLEM: ITEM_ALREADY_OWNED${billingResult.debugMessage}")

                statusLiveData.postValue(
                    Status(
                        State.ERROR
                    )
                )

                AnalyticsUtils.logEvent(
                    "consume_purchase",
                    Param.of("method", "already_owned")
                )
                Log.d("WebBillingRepository", "---------------> unconsumedInvoices.size(before remove) = ${unconsumedInvoices.size} | lastSku = $lastSku")
                unconsumedInvoices.remove(lastSku)
                Log.d("WebBillingRepository", "---------------> unconsumedInvoices.size(after remove) = ${unconsumedInvoices.size} | lastSku = $lastSku")
            }
            else -> {
                Log.d("WebBillingRepository", "--------------> BILLING_PROBLEM: #4 onPurchasesUpdated() billingResult.debugMessage = ${billingResult.debugMessage} billingResult.responseCode = ${billingResult.responseCode}")
                AnalyticsUtils.logEvent("billing_problem")
                val errorMessage = billingResult.debugMessage
                // Falls back to a fixed message when Play gives an empty debug message; the
                // response code is kept in the Status either way.
                val message = if (TextUtils.isEmpty(errorMessage)) "Payment error" else errorMessage

                statusLiveData.postValue(
                    Status(
                        State.ERROR,
                        message,
                        billingResult.responseCode
                    )
                )
                Log.i("WebBillingRepository", billingResult.debugMessage)
                unconsumedInvoices.remove(lastSku)
            }
        }

        // Cleared so a later callback cannot remove the invoice of a flow that has already
        // finished.
        lastSku = null
    }
}
