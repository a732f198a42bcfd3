/*
 * Immutable price holder; the four-argument constructor is for products without an intro offer and
 * sets the intro fields to zero, null, zero and false.
 */
package ru.quavinia.android.repository;

/**
 * One product's price as the web page gets it; a subscription with an intro offer carries its
 * intro price, period and cycle count too.
 */
public class SkuInfo {
    public final String sku;
    public final String price;
    /**
     * Millionths of the currency unit, e.g. 1990000 for a price of 1.99.
     */
    public final long priceMicros;
    public final String currency;
    public final long introPriceMicros;
    public final String introPeriod;
    public final int introCycles;
    /**
     * Passed in separately rather than derived from the intro fields, so the caller must keep them
     * consistent.
     */
    public final boolean hasIntro;

    public SkuInfo(String sku, String price, long priceMicros, String currency) {
        this(sku, price, priceMicros, currency, 0, null, 0, false);
    }

    public SkuInfo(String sku, String price, long priceMicros, String currency,
                   long introPriceMicros, String introPeriod, int introCycles, boolean hasIntro) {
        this.sku = sku;
        this.price = price;
        this.priceMicros = priceMicros;
        this.currency = currency;
        this.introPriceMicros = introPriceMicros;
        this.introPeriod = introPeriod;
        this.introCycles = introCycles;
        this.hasIntro = hasIntro;
    }
}
