/*
 * Hosts a two-tab pager that switches between the photo album grid and the video album grid.
 * onCreateView inflates the layout and builds the tabs and pager, then asks the host to set the
 * title and show the bottom selection view. Each TabInfo pairs a title with an id. The pager
 * adapter creates a GalleryFoldersFragment for id 0 and a VideoFilesFoldersFragment for id 1, and
 * hands each the same host. With a host and no selected videos the screen opens on photos;
 * otherwise, including when there is no host, it opens on videos.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class GalleryTabsFragment extends Fragment{

    private GalleryCallback host;
    private final String TAG = GalleryTabsFragment.class.getCanonicalName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int position = getArguments().getInt("position");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_and_video_gallery, null);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        final TabLayout tabs = tabLayout;
        setupTabs(tabs,viewPager);
        if (getGalleryHost() != null) {
            getGalleryHost().setActionBarTitle(R.string.gallery_title);
            getGalleryHost().setBottomSelectionViewVisibility(true);
        }
        return view;
    }

    private void setupTabs(final TabLayout tabLayout,final ViewPager viewPager) {
        if (tabLayout != null && viewPager != null) {
            // This runs before the adapter is set. The later call, made after setAdapter, is the
            // one that picks the opening page.
            viewPager.setCurrentItem(1);
            List<TabInfo> tabs = new ArrayList<>();
            String   photosThumbnails =  getString(R.string.photo_galery);
            String videoTumbnails  = getString(R.string.vieo_galery);
            TabLayout.Tab tabPhotos = tabLayout.newTab();
            tabPhotos.setText(photosThumbnails);
            tabLayout.addTab(tabPhotos, 0);
            TabLayout.Tab tabVideos = tabLayout.newTab();
            tabVideos.setText(videoTumbnails);
            tabLayout.addTab(tabVideos, 1);
            // The int stored in TabInfo is the id that getItem switches on. The order of this list
            // sets the order of the pages.
            tabs.add(new TabInfo(photosThumbnails, 0));
            tabs.add(new TabInfo(videoTumbnails, 1));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // Uses the child fragment manager so the page fragments belong to this fragment.
            viewPager.setAdapter(new TabsPagerAdapter(getChildFragmentManager(), tabs));
            // Keeps one page on each side alive, so with two pages both stay created while the
            // user switches between them.
            viewPager.setOffscreenPageLimit(1);
            // Example: a host with two selected videos fails the isEmpty check, so the else branch
            // opens the video tab at index 1.
            if (getGalleryHost() != null && getGalleryHost().getSelectedVideos().isEmpty()) {
                viewPager.setCurrentItem(0);
            }else{
                viewPager.setCurrentItem(1);
            }
            // Links the tab strip to the pager, so tapping a tab turns the page and swiping
            // selects the tab. Titles come from getPageTitle, which reads the same TabInfo titles.
            tabLayout.setupWithViewPager(viewPager);
        } else {
            Logger.error(TAG, "tabLayout || viewPager is NULL");
        }
    }

    private class TabsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        List<TabInfo> tabs;
        TabsPagerAdapter(FragmentManager fm, List<TabInfo> tabs) {
            super(fm);
            this.tabs = tabs;
        }
        @Override
        public Fragment getItem(int position) {
            int tabId = tabs.get(position).getPosition();
            Fragment fragment = null;
            // An id other than 0 or 1 leaves the fragment null.
            switch (tabId) {
                case 0:
                    GalleryFoldersFragment photos = new GalleryFoldersFragment();
                    photos.setHost(getGalleryHost());
                    fragment = photos;
                    break;
                case 1:
                    VideoFilesFoldersFragment videos = new VideoFilesFoldersFragment();
                    videos.setListener(getGalleryHost());
                    fragment = videos;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }
    }

    private class TabInfo {
        String title;
        int position;

        TabInfo(String title, int position) {
            this.setTitle(title);
            this.setPosition(position);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Null until setHost is called. onCreateView and setupTabs check it before use, while getItem
     * passes it on as it is.
     */
    public GalleryCallback getGalleryHost() {
        return host;
    }

    public void setHost(GalleryCallback host) {
        this.host = host;
    }
}
