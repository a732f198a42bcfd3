/* Stand-in for Google Play Billing (com.android.billingclient), whose service cannot be had here: see BillingStore. */
package com.android.billingclient.api;

/** An in-app product of the catalogue. */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String description;

    /**
     * Takes each value directly; the real SkuDetails is built from its JSON string.
     */
    public SkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode, String description) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getDescription() {
        return description;
    }
}
