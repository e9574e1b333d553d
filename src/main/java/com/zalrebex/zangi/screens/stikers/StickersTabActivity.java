package com.zalrebex.zangi.screens.stikers;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.StickersTabInfoItem;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreen;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Sticker store opened from the sticker panel: one tab per store section from the server, each
 * page a StickerListFragment for that section; StickerTabsAdapter keeps tabs and pager in step.
 */
public class StickersTabActivity extends AppModeNotifierActivity {

    private TabHost tabHost;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        tabHost = new TabHost(this, null);
        // TabHost.setup() looks up its widget and content by these platform ids, so they must be
        // set before it runs.
        tabHost.setId(android.R.id.tabhost);
        LinearLayout tabHostContent = new LinearLayout(this);
        tabHostContent.setOrientation(LinearLayout.VERTICAL);
        TabWidget tabWidget = new TabWidget(this);
        tabWidget.setId(android.R.id.tabs);
        tabHostContent.addView(tabWidget, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout tabContent = new FrameLayout(this);
        tabContent.setId(android.R.id.tabcontent);
        // The tab content is 0 by 0: pages show in the ViewPager and the tabs only select them.
        tabHostContent.addView(tabContent, new LinearLayout.LayoutParams(0, 0));
        tabHost.addView(tabHostContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(tabHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        viewPager = new ViewPager(this);
        // A pager that hosts fragments needs an id of its own.
        viewPager.setId(R.id.view_pager_emoji);
        // Height 0 with weight 1 gives the pager all the height below the tabs.
        root.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // Runs once the views are in place and before any tab is added.
        tabHost.setup();
        loadTabs();
    }

    /**
     * The store sections come from the server's sticker list for this device's language and
     * sticker country, the same values StickerListFragment asks each section with.
     */
    private void loadTabs() {
        new AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>>() {
            @Override
            protected ServiceResult<StickersServiceResultItem> doInBackground(Void... params) {
                // "default" marks an unset language: the device language is used instead, mapped
                // through PhoneUtils.getLanguageCode, while a chosen code is sent as it is.
                String storeLocale = "default";
                String langCode = BaseScreen.getSettings().getString(AppConstants.languageCodeKey, storeLocale);
                // The country is empty when none was stored.
                String country = BaseScreen.getSettings().getString(AppConstants.stickerCountryCodeKey, "");
                storeLocale = langCode.equals(storeLocale) ? PhoneUtils.getLanguageCode(Locale.getDefault().getLanguage()) : langCode;
                return BaseScreen.getStickerService().fetchStickers(storeLocale, country);
            }

            @Override
            protected void onPostExecute(ServiceResult<StickersServiceResultItem> result) {
                // Nothing is built for a closing screen, and a failed or empty reply leaves the
                // store without tabs.
                if (isFinishing() || result == null || result.getBody() == null || result.getBody().getTabInfo() == null) {
                    return;
                }
                showTabs(new ArrayList<>(result.getBody().getTabInfo()));
            }
        }.executeOnExecutor(MainApplication.Companion.getBackgroundExecutor());
    }

    private void showTabs(ArrayList<StickersTabInfoItem> tabs) {
        StickerTabsAdapter adapter = new StickerTabsAdapter(getSupportFragmentManager(), tabs, this, tabHost, viewPager);
        viewPager.setAdapter(adapter);
        for (StickersTabInfoItem tab : tabs) {
            TextView indicator = new TextView(this);
            indicator.setId(R.id.indicator_text);
            indicator.setText(tab.getName());
            indicator.setGravity(Gravity.CENTER);
            indicator.setPadding(0, AppUtils.scaleDpToPx(12), 0, AppUtils.scaleDpToPx(12));
            LinearLayout indicatorLayout = new LinearLayout(this);
            indicatorLayout.setGravity(Gravity.CENTER);
            indicatorLayout.addView(indicator);
            // The tab name is also its tag; each page is a StickerListFragment given no arguments
            // here.
            adapter.addTab(tabHost.newTabSpec(tab.getName()).setIndicator(indicatorLayout), StickerListFragment.class, null);
        }
        // Brings the pager to the tab the host shows first.
        adapter.onTabChanged(tabHost.getCurrentTabTag());
    }
}
