/*
 * Pairs a country with a free-minutes count. The count is a boxed Double, so it can be null, and
 * unboxing a null count throws.
 */
package com.zalrebex.zangi.core.model.http;

public class MyFreeMinutesItem {
    private String country;
    private Double count;

    public Double getCount() {
        return count;
    }

    public String getCountry() {
        return country;
    }

    public void setCount(Double count) {
        this.count = count;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
