/*
 * One priced destination inside a CountryPriceItem list: a double price, a destination label and a
 * code, each behind a plain getter and setter.
 */
package com.zalrebex.zangi.core.model.http;

public class CountryPricesListItem {
    double price;
    String destination;
    String code;

    public String getCode() {
        return code;
    }

    public String getDestination() {
        return destination;
    }

    public double getPrice() {
        return price;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
