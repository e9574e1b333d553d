/*
 * Free-minutes entry with a country, a count and an id, all stored as strings and ordered by
 * country name.
 */
package com.zalrebex.zangi.core.model.http;

public class GetFreeMinutesItem implements Comparable<GetFreeMinutesItem>{

    private String country;
    private String count;
    private String id;

    public String getCount() {
        return count;
    }

    public String getCountry() {
        return country;
    }

    public String getId() {
        return id;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Compares country names ignoring case, so "armenia" and "Armenia" sort together; a null
     * country on either side throws a NullPointerException.
     */
    @Override
    public int compareTo(GetFreeMinutesItem another) {
        return getCountry().compareToIgnoreCase(another.getCountry());
    }
}
