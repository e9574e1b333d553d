package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The four feature pages, also when the system recreates the screen (a rotation). */
@RunWith(RobolectricTestRunner.class)
public class WhyZangiPagesTest {

    @Test
    public void recreatedPagesKeepTheirOwnContent() {
        WhyZangiFragmentActivity screen = Robolectric.buildActivity(WhyZangiFragmentActivity.class).setup().recreate().get();
        Set<Class<?>> pages = new HashSet<>();
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            pages.add(page.requireView().getClass());
        }
        assertEquals(4, pages.size());
    }
}
