/* Stand-in for AppMetrica's revenue record (see YandexMetrica). */
package com.yandex.metrica;

import java.util.Currency;

public class Revenue {
    public final long priceMicros;
    public final Currency currency;
    public final String productId;

    /**
     * The real Revenue is made through its builder, not a public constructor.
     */
    public Revenue(long priceMicros, Currency currency, String productId) {
        this.priceMicros = priceMicros;
        this.currency = currency;
        this.productId = productId;
    }
}
