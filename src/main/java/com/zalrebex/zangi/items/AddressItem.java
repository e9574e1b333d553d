package com.zalrebex.zangi.items;

/**
 * One row of the invite list: street holds the contact's name, city the number as shown and
 * postalCode the number the invite SMS is sent to.
 */
public class AddressItem {
    private String street;
    private String city;
    private String postalCode;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
