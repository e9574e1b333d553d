/*
 * Supplies the main screen's tab fragments to a ViewPager by position and keeps a reference to
 * each one so other code can reach the live instance. getItem builds a new fragment for positions
 * 0 to 4 and caches it. instantiateItem overwrites that cache with whatever the base class
 * returns, which may be a restored fragment. getFragmentAt only reads the cache. The page count
 * comes from the constructor and is not tied to the five handled positions.
 */
package com.zalrebex.zangi.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.recent.ScreenTabRecent;
import com.zalrebex.zangi.screens.sms.ScreenTabSMS;
import com.zalrebex.zangi.socios.fragments.ScHomeFragment;
import com.zalrebex.zangi.socios.fragments.SociosMoreTabFragment;
import com.zalrebex.zangi.socios.screens.ContactTabFragment;

public class MainTabsAdapter extends FragmentPagerAdapter {
    /**
     * Number of pages reported to the pager; a value above five makes getItem return null for
     * positions 5 and up.
     */
    private int tabCount;

    private Fragment smsTabFragment;

    private Fragment fifthTabFragment;

    private Fragment recentTabFragment;

    private Fragment firstTabFragment;

    private Fragment fourthTabFragment;

    public MainTabsAdapter(FragmentManager fm, int numTabs) {
        super(fm);
        this.tabCount = numTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Typed as BaseCallScreenFragment, so every tab class created below must extend it; a
        // position outside 0 to 4 leaves it null.
        BaseCallScreenFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ScHomeFragment();
                firstTabFragment = fragment;
                break;
            case 1:
                fragment = new ScreenTabSMS();
                smsTabFragment = fragment;
                break;
            case 2:
                fragment = new ScreenTabRecent();
                recentTabFragment = fragment;
                break;
            case 3:
                fragment = new ContactTabFragment();
                fourthTabFragment = fragment;
                break;
            case 4:
                fragment = new SociosMoreTabFragment();
                fifthTabFragment = fragment;
                break;
        }
        return fragment;
    }

    /**
     * Returns only the cached reference and never creates a fragment, so it yields null for a tab
     * the pager has not instantiated yet and for any position outside 0 to 4.
     */
    public Fragment getFragmentAt(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = firstTabFragment;
                break;
            case 1:
                fragment = smsTabFragment;
                break;
            case 2:
                fragment = recentTabFragment;
                break;
            case 3:
                fragment = fourthTabFragment;
                break;
            case 4:
                fragment = fifthTabFragment;
                break;
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may hand back a fragment restored by the fragment manager instead of
        // calling getItem, so the cached references are refreshed here to keep getFragmentAt pointing at
        // the live instances.
        Object obj = super.instantiateItem(container, position);
        // Each cast relies on FragmentPagerAdapter returning a Fragment from instantiateItem.
        switch (position) {
            case 0:
                firstTabFragment = (Fragment) obj;
                break;
            case 1:
                smsTabFragment = (Fragment) obj;
                break;
            case 2:
                recentTabFragment = (Fragment) obj;
                break;
            case 3:
                fourthTabFragment = (Fragment) obj;
                break;
            case 4:
                fifthTabFragment = (Fragment) obj;
                break;
        }

        return obj;
    }

    /**
     * Fixed at construction; nothing in the adapter changes it later.
     */
    @Override
    public int getCount() {
        return tabCount;
    }

}
