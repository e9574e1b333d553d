package com.zalrebex.zangi.core.cache.country;

import com.zalrebex.zangi.core.db.CountryList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a country's title to its ISO code (the name of its flag in assets/flags), from the seed list
 * of the countries table. An unknown title gives an empty string.
 */
public class CountryCodeMapper {
    private static CountryCodeMapper instance;

    private final Map<String, String> isoByTitle = new HashMap<>();

    private CountryCodeMapper() {
        for (Country country : CountryList.countries) {
            // CountryList titles carry SQL-escaped apostrophes
            isoByTitle.put(key(country.getTitle().replace("''", "'")), country.getIso());
        }
    }

    /**
     * Synchronized so the map is built only once, even when the first calls come from several
     * threads at the same time.
     */
    public static synchronized CountryCodeMapper getInstance() {
        if (instance == null) {
            instance = new CountryCodeMapper();
        }
        return instance;
    }

    private static String key(String title) {
        // Trimming and English lower-casing let lookups ignore case and surrounding spaces. A
        // fixed locale avoids case rules that depend on the device's language.
        return title.trim().toLowerCase(Locale.ENGLISH);
    }

    public String getCountryCode(String countryName) {
        if (countryName == null) {
            return "";
        }
        String iso = isoByTitle.get(key(countryName));
        return iso == null ? "" : iso;
    }

    public String getFlagName(String countryName) {
        return getCountryCode(countryName);
    }

    public String getCodeByName(String countryName) {
        return getCountryCode(countryName);
    }
}
