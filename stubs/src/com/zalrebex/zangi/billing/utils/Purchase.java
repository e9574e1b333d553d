// Part of the in-app billing stand-in (see IabHelper): one owned product with its purchase token.
package com.zalrebex.zangi.billing.utils;

public class Purchase {
    private final String sku;
    private final String token;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
