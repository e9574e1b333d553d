/*
 * Keeps a TabHost and a ViewPager in step. The constructor registers this adapter as a listener on
 * both. Selecting a tab moves the pager and recolours the tab labels, and swiping a page selects
 * the matching tab. addTab gives each tab an empty content view and records its TabInfo and a
 * fragment, but the pager's pages come from getItem, which creates a new StickerListFragment for
 * the tab name at that position in tabItems. getCount is fixed at 2, so tabItems must have at
 * least two entries.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.http.StickersTabInfoItem;

import java.util.ArrayList;

public class StickerTabsAdapter extends androidx.fragment.app.FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Holds the tag, fragment class and arguments that addTab records for each tab.
     */
    static final class TabInfo {
        private final String tag;
        private final Class<?> fragmentClass;
        private final Bundle arguments;

        TabInfo (String tag, Class<?> fragmentClass, Bundle arguments)  {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
        }
    }

    static class DummyTabContentFactory implements TabHost.TabContentFactory {

        private final Context context;

        public DummyTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    ArrayList<StickersTabInfoItem> tabItems;
    Context context;

    private final TabHost tabHost;
    private final ViewPager viewPager;

    public StickerTabsAdapter(FragmentManager fragmentManager, ArrayList<StickersTabInfoItem> tabs, Context cntx, TabHost tbHost, ViewPager pager) {
        super(fragmentManager);
        tabItems = tabs;
        context = cntx;
        tabHost = tbHost;
        viewPager = pager;

        tabHost.setOnTabChangedListener(this);
        viewPager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
    }

    private final ArrayList<TabInfo> fragmentInfos = new ArrayList<TabInfo>();
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new DummyTabContentFactory(context));
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, clss, args);
        fragmentInfos.add(info);
        tabHost.addTab(tabSpec);
        fragments.add(Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments));

        notifyDataSetChanged();

        // After every addition, focus in the tab widget is put back on the first tab.
        tabHost.getTabWidget().focusCurrentTab(0);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are 1-based: position 0 gives "Section 1".
        return "Section " + (position + 1);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new StickerListFragment();
        Bundle bnd = new Bundle();
        // Each page receives the name of the tab item at its position, under the key
        // StickerListFragment reads.
        bnd.putString("SELECTION_TAB_LIST", tabItems.get(position).getName());
        fragment.setArguments(bnd);
        return fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Do Nothing
    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();

        // Descendant focus is blocked only while the tab changes, so a page swipe does not pull
        // focus into the tab widget. setCurrentTab then triggers onTabChanged, which sets the
        // pager to the position it already shows.
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //Do Nothing
    }

    @Override
    public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);

        // Every tab child is assumed to contain an indicator_text TextView. All labels are reset
        // to the sub-text colour first, then the current one is set to the main colour.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.indicator_text);
            tv.setTextColor(context.getApplicationContext().getResources().getColor(R.color.color_black_sub_text_color));
        }

        TextView tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(R.id.indicator_text);
        tv.setTextColor(context.getApplicationContext().getResources().getColor(R.color.app_main_color));
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager treat every existing page as gone after
        // notifyDataSetChanged and add them all again.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // The page count stays 2 whatever the size of tabItems.
        return 2;
    }
}
