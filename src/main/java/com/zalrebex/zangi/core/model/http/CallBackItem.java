/*
 * Price and quantity pair stored as doubles, both 0.0 until set; CallBackCallOutPriceName holds
 * one of these for each call type.
 */
package com.zalrebex.zangi.core.model.http;

public class CallBackItem {
    double price;
    double quantity;

    public double getPrice() {
        return price;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

}
