package com.zalrebex.zangi.items;

/**
 * A street and a city; the invite list shows the street as the contact name and the city as
 * the number.
 */
public class AddressItem {
    private final String street;
    private final String city;

    public AddressItem(String street, String city) {
        this.street = street;
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }
}
