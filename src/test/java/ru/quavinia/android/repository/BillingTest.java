/*
 * Robolectric tests that drive PayInfoController against BillingStore, whose calls script what the
 * billing service answers. Every test starts from TestSupport.reset() and a catalogue of two
 * in-app items and two subscriptions. It then starts the controller, calls its billing methods and
 * reads its LiveData values. The stub client answers only through callbacks posted to the main
 * looper, so results are read after settle(). Calls on BillingStore set what the service does:
 * payNextFlow() for a paid flow, own() for a purchase that appears outside a flow, and failSetup()
 * and disconnect() for service trouble.
 */
package ru.quavinia.android.repository;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.quavinia.android.TestSupport.eventNames;
import static ru.quavinia.android.TestSupport.record;
import static ru.quavinia.android.TestSupport.settle;
import static ru.quavinia.android.TestSupport.start;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quavinia.android.TestSupport;
import ru.quavinia.android.repository.PayInfoController.PurchaseInfo;
import ru.quavinia.android.repository.PayInfoController.State;
import ru.quavinia.android.repository.PayInfoController.Status;
import ru.quavinia.android.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * "unknown" is in neither BillingStore map, so the stub's lookups skip it. The coins ids are
     * found only through querySkuDetailsAsync, and the two monthly ids only through
     * queryProductDetailsAsync.
     */
    private static final List<String> SKUS = asList("coins_100", "coins_200", "premium_month", "gold_month", "unknown");

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Prices are in micros, a millionth of the currency unit: 1_990_000 is the $1.99 that the
        // purchase event later reports as the value 1.99.
        BillingStore.addInapp(new SkuDetails("coins_100", "$1.99", 1_990_000, "USD", "100 coins"));
        BillingStore.addInapp(new SkuDetails("coins_200", "$2.99", 2_990_000, "USD", "200 coins"));
        // premium_month has two offers. One, tagged "premium", has a free one-week phase for a
        // single cycle before $4.99 a month; the other, tagged "premium_base", is $4.99 alone.
        // gold_month's only offer reuses the "premium" tag, which the tag test depends on.
        BillingStore.addProduct(new ProductDetails("premium_month", "Premium", ProductType.SUBS, asList(
                new SubscriptionOfferDetails("intro-token", singletonList("premium"), asList(
                        new PricingPhase("Free", 0, "USD", "P1W", 1),
                        new PricingPhase("$4.99", 4_990_000, "USD", "P1M", 0))),
                new SubscriptionOfferDetails("base-token", singletonList("premium_base"), singletonList(
                        new PricingPhase("$4.99", 4_990_000, "USD", "P1M", 0))))));
        BillingStore.addProduct(new ProductDetails("gold_month", "Gold", ProductType.SUBS, singletonList(
                new SubscriptionOfferDetails("gold-token", singletonList("premium"), singletonList(
                        new PricingPhase("$9.99", 9_990_000, "USD", "P1M", 0))))));
    }

    /**
     * Starts the controller, asks for every id in SKUS and lets the posted answers arrive, so
     * callers see the catalogue loaded.
     */
    private PayInfoController startAndQuery() throws InterruptedException {
        PayInfoController controller = start();
        controller.querySkus(SKUS);
        settle();
        return controller;
    }

    private static String packageName() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    @Test
    public void startingTheActivityConnectsBilling() throws Exception {
        PayInfoController controller = start();

        // A setup answered OK leaves READY and a status code of 1;
        // disconnectIsReportedAndReconnected sees 2 after one reconnect.
        assertEquals(State.READY, controller.getStatus().getValue().getState());
        assertTrue(controller.isConnected());
        assertEquals(1, controller.getStatusCode());
    }

    @Test
    public void queryingProductsGivesPricesAndEachOfferTagOnce() throws Exception {
        ResponseSkus skus = startAndQuery().getSkus().getValue();

        assertEquals(2, skus.inapps.size());
        // The order of the in-app list is not pinned, so coins_100 is picked whichever index it
        // holds.
        SkuInfo coins = skus.inapps.get(0).sku.equals("coins_100") ? skus.inapps.get(0) : skus.inapps.get(1);
        assertEquals("$1.99", coins.price);
        assertEquals(1_990_000, coins.priceMicros);
        assertEquals("USD", coins.currency);
        // gold_month's only tag, "premium", was taken by premium_month's intro offer
        assertEquals(2, skus.subscriptions.size());
        SkuInfo intro = skus.subscriptions.get(0);
        assertEquals("premium_month", intro.sku);
        // Price and micros come from the recurring $4.99 phase. The intro fields below come from
        // the free P1W phase, with micros 0 and one cycle.
        assertEquals("$4.99", intro.price);
        assertEquals(4_990_000, intro.priceMicros);
        assertTrue(intro.hasIntro);
        assertEquals(0, intro.introPriceMicros);
        assertEquals("P1W", intro.introPeriod);
        assertEquals(1, intro.introCycles);
        assertFalse(skus.subscriptions.get(1).hasIntro);
    }

    @Test
    public void paidInappPurchaseIsProcessedWithItsInvoice() throws Exception {
        PayInfoController controller = startAndQuery();

        // Arms a paid flow: launchBillingFlow in the stub then owns coins_100 under a fresh order
        // and token and posts onPurchasesUpdated with OK.
        BillingStore.payNextFlow();
        controller.buyProduct("coins_100", "invoice-1");
        settle();

        assertEquals(State.PROCESSING, controller.getStatus().getValue().getState());
        PurchaseInfo info = controller.getPurchaseResult().getValue();
        // The invoice passed to buyProduct comes back through getProductId and the SKU through
        // getPurchaseToken. The order id is whatever the stub generated, so it is compared with
        // the owned purchase.
        assertEquals("invoice-1", info.getProductId());
        assertEquals("coins_100", info.getPurchaseToken());
        assertEquals(BillingStore.getOwned().get(0).getOrderId(), info.getOrderId());
        assertEquals(packageName(), info.getPackageName());
    }

    @Test
    public void unpaidFlowDropsTheInvoice() throws Exception {
        PayInfoController controller = startAndQuery();

        // payNextFlow() was not called, so the stub posts USER_CANCELED with a null purchase list
        // and owns nothing.
        controller.buyProduct("coins_200", "invoice-2");
        settle();
        assertEquals(State.USER_CANCELED, controller.getStatus().getValue().getState());
        assertTrue(BillingStore.getOwned().isEmpty());

        // the purchase shows up anyway, but its invoice is gone
        BillingStore.own("coins_200", packageName());
        // Once the controller reconnects, the owned coins_200 has no stored invoice, so the result
        // is ERROR with "Invoice not found" and nothing is restored.
        controller.connect();
        settle();
        Status status = controller.getStatus().getValue();
        assertEquals(State.ERROR, status.getState());
        assertEquals("Invoice not found", status.getMessage());
        assertNull(controller.getRestoredPurchases().getValue());
    }

    @Test
    public void paidSubscriptionCarriesThePriceOfItsFirstOffer() throws Exception {
        PayInfoController controller = startAndQuery();

        BillingStore.payNextFlow();
        controller.buySubscription("premium_month", "invoice-3");
        settle();

        PurchaseInfo info = controller.getPurchaseResult().getValue();
        assertEquals("invoice-3", info.getProductId());
        // For a subscription, getSubscriptionId, getExpiryTime and getSignature carry the first
        // pricing phase of the first offer: its formatted price "Free", its micros 0 and its
        // currency.
        assertEquals("Free", info.getSubscriptionId());
        assertEquals(Long.valueOf(0), info.getExpiryTime());
        assertEquals("USD", info.getSignature());
    }

    @Test
    public void completingConsumesOrAcknowledgesAndLogsThePurchase() throws Exception {
        PayInfoController controller = startAndQuery();
        BillingStore.payNextFlow();
        controller.buyProduct("coins_100", "invoice-1");
        settle();

        controller.startPurchase("coins_100");
        settle();

        Status status = controller.getStatus().getValue();
        assertEquals(State.SUCCESS, status.getState());
        assertEquals("invoice-1", status.purchaseInfo.getProductId());
        // An in-app product is consumed: the stub's consumeAsync removes it from the owned list,
        // and its invoice leaves the stored unconsumed invoices.
        assertTrue(BillingStore.getOwned().isEmpty());
        assertFalse(AppPreferences.getInstance().getUnconsumedInvoices().containsKey("coins_100"));
        assertTrue(eventNames().contains("in_app_coins_100"));
        // Reads the bundle of the last "purchase" event; eventNames() is indexed like
        // FirebaseAnalytics.events.
        Bundle purchase = FirebaseAnalytics.events.get(eventNames().lastIndexOf("purchase")).second;
        assertEquals("coins_100", purchase.getString("item_id"));
        assertEquals(1.99, purchase.getDouble("value"), 0.001);
        assertEquals("USD", purchase.getString("currency"));

        BillingStore.payNextFlow();
        controller.buySubscription("premium_month", "invoice-3");
        settle();
        controller.startPurchase("premium_month");
        settle();

        assertEquals(State.SUCCESS, controller.getStatus().getValue().getState());
        // A subscription is acknowledged rather than consumed, so it stays owned. It sits at index
        // 0 because coins_100 was consumed above.
        assertTrue(BillingStore.getOwned().get(0).isAcknowledged());
        assertTrue(eventNames().contains("in_app_premium_month"));
    }

    @Test
    public void completingWithoutInvoiceOrPurchaseOnlyLogsAFailure() throws Exception {
        HashMap<String, String> invoices = new HashMap<>();
        invoices.put("coins_200", "invoice-9");
        // Only coins_200 has a stored invoice, and nothing is owned, so the two calls fail at
        // different checks.
        AppPreferences.getInstance().setUnconsumedInvoices(invoices);
        PayInfoController controller = startAndQuery();
        List<Status> statuses = record(controller.getStatus());

        controller.startPurchase("coins_100");
        controller.startPurchase("coins_200");
        settle();

        // A single entry means neither failing call changed the status. As in the disconnect test,
        // the first recorded entry is the status present when recording began.
        assertEquals(1, statuses.size());
        List<String> methods = asList(
                FirebaseAnalytics.events.get(0).second.getSerializable("method").toString(),
                FirebaseAnalytics.events.get(1).second.getSerializable("method").toString());
        assertEquals(asList("purchase_failure", "purchase_failure"), eventNames());
        // coins_100 fails for lack of an invoice and coins_200 for lack of an owned purchase. Both
        // are logged as purchase_failure and told apart by the method parameter.
        assertEquals(asList("consume_invoice_not_found", "consume_purchase_not_found"), methods);
    }

    @Test
    public void restoreFindsOwnedPurchasesAcrossARestart() throws Exception {
        PayInfoController controller = startAndQuery();
        BillingStore.payNextFlow();
        controller.buyProduct("coins_100", "invoice-1");
        settle();

        // a new process: the repository is made anew over the same preferences
        TestSupport.clearInstance(ru.quavinia.android.ui.WebBillingRepository.class);
        controller = start();
        PurchaseInfo restored = controller.getRestoredPurchases().getValue();
        assertEquals("invoice-1", restored.getProductId());
        assertEquals("coins_100", restored.getPurchaseToken());

        // an owned subscription whose details were never loaded gets them first
        HashMap<String, String> invoices = AppPreferences.getInstance().getUnconsumedInvoices();
        invoices.put("premium_month", "invoice-3");
        AppPreferences.getInstance().setUnconsumedInvoices(invoices);
        TestSupport.clearInstance(ru.quavinia.android.ui.WebBillingRepository.class);
        BillingStore.own("premium_month", packageName());
        controller = start();
        restored = controller.getRestoredPurchases().getValue();
        assertEquals("invoice-3", restored.getProductId());
        assertEquals("Free", restored.getSubscriptionId());
        assertEquals("USD", restored.getSignature());
    }

    @Test
    public void unavailableSetupIsReportedOnceWhenQueriesFail() throws Exception {
        BillingStore.failSetup(BillingResponseCode.BILLING_UNAVAILABLE, "Billing unavailable");
        // The setup answer is BILLING_UNAVAILABLE, so the stub never marks the client ready or
        // registers it. Every query then answers SERVICE_DISCONNECTED with an empty list.
        PayInfoController controller = startAndQuery();

        assertFalse(controller.isConnected());
        assertEquals(State.UNAVAILABLE, controller.getStatus().getValue().getState());
        controller.querySkus(SKUS);
        settle();
        // There are two rounds of queries, yet billing_problem is logged once, with the setup's
        // debug message as its description.
        assertEquals(singletonList("billing_problem"), eventNames());
        assertEquals("Billing unavailable", FirebaseAnalytics.events.get(0).second.getSerializable("description"));
    }

    @Test
    public void otherSetupErrorGivesErrorWithItsMessage() throws Exception {
        BillingStore.failSetup(BillingResponseCode.SERVICE_UNAVAILABLE, "Service unavailable");
        // SERVICE_UNAVAILABLE, unlike BILLING_UNAVAILABLE above, gives ERROR rather than
        // UNAVAILABLE, with the debug message as the status message.
        Status status = start().getStatus().getValue();

        assertEquals(State.ERROR, status.getState());
        assertEquals("Service unavailable", status.getMessage());
    }

    @Test
    public void disconnectIsReportedAndReconnected() throws Exception {
        PayInfoController controller = start();
        List<Status> statuses = record(controller.getStatus());

        // The stub clears ready, drops the client and posts onBillingServiceDisconnected.
        // setupResult is still OK, so the reconnect that follows succeeds.
        BillingStore.disconnect();
        settle();

        // Index 1 is the disconnect and index 2 the ready state after reconnecting, and the status
        // code moves from 1 to 2.
        assertEquals(State.DISCONNECTED, statuses.get(1).getState());
        assertEquals(State.READY, statuses.get(2).getState());
        assertTrue(controller.isConnected());
        assertEquals(2, controller.getStatusCode());
    }
}
