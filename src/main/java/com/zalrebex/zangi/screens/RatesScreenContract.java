/*
 * Contract for a rates screen: toggling back navigation, showing a country row's rate with a
 * value, and exposing its country list.
 */
package com.zalrebex.zangi.screens;

import android.widget.ListView;

import com.zalrebex.zangi.core.model.http.RatesListItem;

public interface RatesScreenContract {
    void setCanGoBack(boolean flag);

    void show(RatesFragmentActivity.RateCountryRow row, RatesListItem listItem, double valueF);

    ListView getCountryListView();
}
