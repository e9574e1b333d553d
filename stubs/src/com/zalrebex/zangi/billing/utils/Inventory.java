// Part of the in-app billing stand-in (see IabHelper): the products offered and purchases owned,
// by product id. The stand-in fills in the products the store offers; no purchase is ever owned.
package com.zalrebex.zangi.billing.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, CreditProduct> products = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addProduct(CreditProduct product) {
        products.put(product.getSku(), product);
    }

    public CreditProduct getSkuDetails(String sku) {
        return products.get(sku);
    }

    public CreditProduct getProduct(String sku) {
        return getSkuDetails(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
