package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.core.db.CountryList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Country names, ISO codes and calling codes from the app's country table (CountryList), and
 * language names from the platform's locale data.
 */
public class CountryCodes {
    private static CountryCodes instance;

    public static synchronized CountryCodes getInstance() {
        // Synchronized so that two threads asking at once get the same instance.
        if (instance == null) instance = new CountryCodes();
        return instance;
    }

    /** The calling code ("374") of a country ("AM"), or "-1" when the table doesn't hold it. */
    public String getCallingCodeForRegion(String iso) {
        Country c = byIso(iso);
        // The numeric code as text, 374 giving "374", with no '+' or leading zeros.
        return c == null ? "-1" : String.valueOf(c.getCode());
    }

    /**
     * The calling code that an international number ("+37477123456" or "0037477123456") starts with;
     * "-1" for a number in national form or with no known code.
     */
    public String getCallingCodeForNumber(String number) {
        Country c = countryForNumber(number);
        return c == null ? "-1" : String.valueOf(c.getCode());
    }

    /** The ISO code of an international number's country; where a code is shared, the device's country wins. */
    public String getIsoForNumber(String number) {
        Country c = countryForNumber(number);
        return c == null ? null : c.getIso();
    }

    private Country countryForNumber(String number) {
        if (number == null) return null;
        String n = number.trim();
        String digits;
        // Example: "+1 (555) 010-9999" gives digits "15550109999"; separators are dropped once the
        // prefix is taken off.
        if (n.startsWith("+")) digits = n.substring(1).replaceAll("[^0-9]", "");
        else if (n.startsWith("00")) digits = n.substring(2).replaceAll("[^0-9]", "");
        else return null;
        // Calling codes are prefix-free, so the first length that matches is the code.
        for (int len = 1; len <= Math.min(4, digits.length()); len++) {
            // With digits "37477123456" the tries are 3, 37 and 374, stopping at the first code in
            // the table. At most four digits are tried, so parseInt can't overflow; no digits
            // means no try.
            int code = Integer.parseInt(digits.substring(0, len));
            Country first = null;
            for (Country c : CountryList.countries) {
                if (c.getCode() != code) continue;
                // A code shared by several countries goes to the default locale's country when it
                // is one of them, else to the first in table order.
                if (c.getIso().equalsIgnoreCase(Locale.getDefault().getCountry())) return c;
                if (first == null) first = c;
            }
            if (first != null) return first;
        }
        return null;
    }

    private Country byIso(String iso) {
        if (iso == null) return null;
        for (Country c : CountryList.countries) {
            if (c.getIso().equalsIgnoreCase(iso.trim())) return c;
        }
        return null;
    }

    /** The country's title; the seed list writes apostrophes SQL-escaped ("''"). */
    private static String title(Country c) {
        return c.getTitle() == null ? "" : c.getTitle().replace("''", "'");
    }

    public String getCountryNameByIso(String iso) {
        Country c = byIso(iso);
        if (c != null) return title(c);
        // A code not in the table falls back to the platform's English country name.
        return iso == null ? "" : new Locale("", iso).getDisplayCountry(Locale.ENGLISH);
    }

    public String getIsoByCountryName(String name) {
        if (name == null) return "";
        for (Country c : CountryList.countries) {
            // Compared on the unescaped title, ignoring case and surrounding spaces.
            if (title(c).equalsIgnoreCase(name.trim())) return c.getIso();
        }
        return "";
    }

    /** The country names, sorted. */
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (Country c : CountryList.countries) names.add(title(c));
        Collections.sort(names);
        return names;
    }

    /** "fr" gives "French"; an unknown code is returned as it is. */
    public String getLanguageNameByIso(String iso) {
        if (iso == null || iso.trim().isEmpty()) return "";
        String name = new Locale(iso.trim()).getDisplayLanguage(Locale.ENGLISH);
        // An empty display name falls back to the code as passed, untrimmed.
        return name.isEmpty() ? iso : name;
    }

    /** "French" gives "fr"; a name no language has is returned as it is (a language typed in). */
    public String getIsoByLanguageName(String name) {
        if (name == null) return "";
        // Goes through every ISO language and builds a Locale for each; the first match wins.
        for (String iso : Locale.getISOLanguages()) {
            if (new Locale(iso).getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(name.trim())) return iso;
        }
        return name;
    }
}
