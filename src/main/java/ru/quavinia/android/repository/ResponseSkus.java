/*
 * Gathers query results into two mutable lists. In-app products are built here from their fields,
 * while subscriptions arrive as finished SkuInfo so they can carry intro details.
 */
package ru.quavinia.android.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app products and subscriptions found for one querySkus() call.
 */
public class ResponseSkus {
    public final List<SkuInfo> inapps = new ArrayList<>();
    public final List<SkuInfo> subscriptions = new ArrayList<>();

    public void clear() {
        inapps.clear();
        subscriptions.clear();
    }

    public void addInapp(String sku, String price, long priceMicros, String currency) {
        inapps.add(new SkuInfo(sku, price, priceMicros, currency));
    }

    public void addSubscription(SkuInfo skuInfo) {
        subscriptions.add(skuInfo);
    }
}
