package com.zalrebex.zangi.items;

/**
 * A street, a city and a postal code; the invite list shows the street as the contact name and
 * the city as the number, and sends the invite to the postal code (the number without its plus).
 */
public class AddressItem {
    /**
     * All three fields start null and nothing here checks them, so readers must allow for a
     * missing street, city or postal code.
     */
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
