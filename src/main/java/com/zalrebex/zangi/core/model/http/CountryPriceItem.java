/*
 * Country entry with a code, a currency code and rate, a description, and a list of
 * per-destination prices. The accessors pass the list reference straight through, so changes a
 * caller makes to the returned list show up in this object.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.List;

public class CountryPriceItem {
    String code;
    String currenciesCode;
    double currenciesRate;
    String description;
    /**
     * Null until setPrice runs; no empty list is created here.
     */
    List<CountryPricesListItem> price;

    public String getCode() {
        return code;
    }

    public String getCurrenciesCode() {
        return currenciesCode;
    }

    public double getCurrenciesRate() {
        return currenciesRate;
    }

    public String getDescription() {
        return description;
    }

    public List<CountryPricesListItem> getPrice() {
        return price;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCurrenciesCode(String currenciesCode) {
        this.currenciesCode = currenciesCode;
    }

    public void setCurrenciesRate(double currenciesRate) {
        this.currenciesRate = currenciesRate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(List<CountryPricesListItem> price) {
        this.price = price;
    }
}
