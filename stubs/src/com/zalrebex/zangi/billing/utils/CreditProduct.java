// Part of the in-app billing stand-in (see IabHelper): a credit product as the store describes it,
// its id, title, price in micro-units turned into an amount, and currency.
package com.zalrebex.zangi.billing.utils;

public class CreditProduct {
    private final String sku;
    private final String title;
    private final String price;
    private final long priceAmountMicros;
    private final String currency;

    public CreditProduct(String sku, String title, String price, long priceAmountMicros, String currency) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    /** The formatted price, e.g. "$4.99". */
    public String getPrice() {
        return price;
    }

    /** The price as a number, e.g. 4.99. */
    public double getAmount() {
        return priceAmountMicros / 1_000_000.0;
    }

    public String getCurrency() {
        return currency;
    }
}
