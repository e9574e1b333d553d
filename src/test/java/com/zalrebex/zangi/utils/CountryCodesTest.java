/*
 * Checks that two country lookups agree: CountryCodes maps a +226 number to ISO "BF", and the item
 * repository's name search for "226", as the country list's search runs it, returns exactly one
 * country, with ISO "BF".
 */
package com.zalrebex.zangi.utils;

import static org.junit.Assert.assertEquals;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.cache.country.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountryCodesTest {

    @Test
    public void aBurkinaFasoNumberAndCodeFindBurkinaFaso() {
        assertEquals("BF", CountryCodes.getInstance().getIsoForNumber("+22670123456"));

        // as the country list's search does
        List<Country> found = MainApplication.Companion.getItemRepository().getItemsByName("226");
        assertEquals(1, found.size());
        assertEquals("BF", found.get(0).getIso());
    }
}
