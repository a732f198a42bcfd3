/*
 * Static wrappers around the AppMetrica client: events pass through unchanged, and a revenue
 * carries its price in micros with the currency code resolved through java.util.Currency.
 */
package ru.quavinia.android.analytic;

import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;

import java.util.Currency;
import java.util.Map;

/**
 * Reports to AppMetrica.
 */
public class YandexMetricaHelper {
    public static void reportEvent(String eventName, Map<String, Object> params) {
        YandexMetrica.reportEvent(eventName, params);
    }

    /** Throws for an unknown or missing currency code. */
    public static void reportRevenue(String productId, long priceMicros, String currency) {
        YandexMetrica.reportRevenue(new Revenue(priceMicros, Currency.getInstance(currency), productId));
    }
}
