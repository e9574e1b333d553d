/*
 * Sorts two favorites that share a contact name, differing in id and number, from both starting
 * orders and checks that the same object comes first either way.
 */
package com.zalrebex.zangi.core.model.contact;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactFavoriteNumberTest {

    private static ContactFavoriteNumber favorite(long id, String name, String number) {
        // Only the id, name and full number are set; every other field keeps its default.
        ContactFavoriteNumber favorite = new ContactFavoriteNumber();
        favorite.setId(id);
        favorite.setContactName(name);
        favorite.setFullNumber(number);
        return favorite;
    }

    @Test
    public void favoritesWithTheSameNameSortTheSameWayWhateverTheirOrder() {
        ContactFavoriteNumber mobile = favorite(1, "Ann", "37477123456");
        ContactFavoriteNumber home = favorite(2, "Ann", "37410123456");
        List<ContactFavoriteNumber> one = new ArrayList<>(Arrays.asList(mobile, home));
        List<ContactFavoriteNumber> other = new ArrayList<>(Arrays.asList(home, mobile));

        Collections.sort(one);
        Collections.sort(other);

        // assertSame compares identity, so the very same favorite must lead both sorted lists, not
        // just an equal-looking one.
        assertSame(one.get(0), other.get(0));
    }
}
