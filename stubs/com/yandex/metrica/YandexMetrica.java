/* Stand-in for AppMetrica's SDK, which sends to Yandex's servers, which no run may reach: it keeps
 * each event and revenue in memory and writes it to the Android log. */
package com.yandex.metrica;

import android.util.Log;
import android.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class YandexMetrica {
    public static final List<Pair<String, Map<String, Object>>> events = new CopyOnWriteArrayList<>();
    public static final List<Revenue> revenues = new CopyOnWriteArrayList<>();

    private YandexMetrica() {
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        events.add(Pair.create(eventName, attributes));
        Log.i("AppMetrica", eventName + " " + attributes);
    }

    public static void reportRevenue(Revenue revenue) {
        revenues.add(revenue);
        Log.i("AppMetrica", "revenue " + revenue.productId + " " + revenue.priceMicros + " " + revenue.currency);
    }
}
