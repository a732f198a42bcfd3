/*
 * Tests AnalyticsUtils against recording fakes. Events reach AppMetrica even before init and reach
 * Firebase only after it. A billing problem is reported once per process along with a Crashlytics
 * log line, a purchase becomes both a Firebase event and an AppMetrica revenue, and a logged error
 * sets a Crashlytics key. Each test starts from TestSupport.reset.
 */
package ru.quavinia.android.firebase;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.quavinia.android.TestSupport.eventNames;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quavinia.android.TestSupport;
import ru.quavinia.android.log.LogUtils;
import ru.quavinia.android.utils.AndroidUtils;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilsTest {
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static Purchase purchase(String extraJson) throws Exception {
        // extraJson must begin with a comma, since it is pasted before the closing brace; the
        // signature is empty.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productIds\":[\"coins_100\"]" + extraJson + "}", "");
    }

    @Test
    public void eventsReachFirebaseOnceInitRanAndAppMetricaAlways() throws Exception {
        // Nulls the Firebase field by reflection to mimic a process where init has not run yet.
        Field firebase = AnalyticsUtils.class.getDeclaredField("firebaseAnalytics");
        firebase.setAccessible(true);
        firebase.set(null, null);

        AnalyticsUtils.logEvent("opened", Param.of("screen", "chat"));
        assertTrue(FirebaseAnalytics.events.isEmpty());
        assertEquals("chat", YandexMetrica.events.get(0).second.get("screen"));

        AnalyticsUtils.init(RuntimeEnvironment.getApplication());
        Bundle bundle = new Bundle();
        bundle.putString("screen", "profile");
        AnalyticsUtils.logAppEvent("shown", bundle);
        AnalyticsUtils.logEvent("opened", Param.of("screen", "chat"));

        // Firebase indexes 0 and 1 pair with AppMetrica indexes 1 and 2, because AppMetrica also
        // kept the event sent before init.
        assertEquals("profile", FirebaseAnalytics.events.get(0).second.getString("screen"));
        assertEquals("profile", YandexMetrica.events.get(1).second.get("screen"));
        // Param values are put in the Bundle as Serializable and read back with getSerializable,
        // while logAppEvent keeps the Bundle's string.
        assertEquals("chat", FirebaseAnalytics.events.get(1).second.getSerializable("screen"));
        assertEquals("chat", YandexMetrica.events.get(2).second.get("screen"));
    }

    @Test
    public void billingProblemIsReportedOncePerProcess() {
        AnalyticsUtils.reportBillingProblem(RuntimeEnvironment.getApplication(), "no service");
        // Dropped by the once-per-process flag that reset clears.
        AnalyticsUtils.reportBillingProblem(RuntimeEnvironment.getApplication(), "again");

        assertEquals(singletonList("billing_problem"), eventNames());
        assertEquals("no service", FirebaseAnalytics.events.get(0).second.getSerializable("description"));
        // The log line joins the device name from AndroidUtils and the message.
        assertEquals(singletonList("billing problem, device = " + AndroidUtils.getDeviceName() + " | msg = no service"),
                crashlytics.logs);
    }

    @Test
    public void purchaseIsLoggedAndItsRevenueReported() throws Exception {
        // 1990000 micros divided by one million gives the value 1.99; item_name comes from the
        // description argument and item_id from the sku.
        AnalyticsUtils.logPurchase(new SkuDetails("coins_100", "$1.99", 1_990_000, "USD", "100 coins"), purchase(""));

        Bundle event = FirebaseAnalytics.events.get(0).second;
        assertEquals("purchase", FirebaseAnalytics.events.get(0).first);
        assertEquals("GPA.1", event.getString("transaction_id"));
        assertEquals("100 coins", event.getString("item_name"));
        assertEquals("coins_100", event.getString("item_id"));
        assertEquals(1.99, event.getDouble("value"), 0.001);
        assertEquals("USD", event.getString("currency"));

        // The revenue takes its price and currency from the purchase JSON, not from the SkuDetails
        // above.
        AnalyticsUtils.reportPurchaseToAppMetrica(purchase(",\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\""));
        Revenue revenue = YandexMetrica.revenues.get(0);
        assertEquals("coins_100", revenue.productId);
        assertEquals(1_990_000, revenue.priceMicros);
        assertEquals("EUR", revenue.currency.getCurrencyCode());

        // Without price fields no revenue is added; the failure is recorded as one Crashlytics
        // exception rather than thrown.
        AnalyticsUtils.reportPurchaseToAppMetrica(purchase(""));
        assertEquals(1, YandexMetrica.revenues.size());
        assertEquals(1, crashlytics.exceptions.size());
    }

    @Test
    public void loggedErrorCarriesItsKey() {
        Exception error = new IllegalStateException("broken");

        // 42 is kept as a long under the chat_load key, and the exception is recorded once.
        LogUtils.logError(error, "chat_load", 42);

        assertEquals(42L, crashlytics.keys.get("chat_load"));
        assertEquals(singletonList(error), crashlytics.exceptions);
    }
}
