/*
 * Shows the repository's countries in a vertical RecyclerView and lets the user filter them by
 * name from a SearchView in the options menu. Each filter result replaces both the adapter's list
 * and the fragment's own list, and an empty result swaps the list for a secondary layout. Tapping
 * a row stores the country's ISO in settings and may return the country to the calling activity,
 * depending on an int extra in that activity's launch intent. onCreateView must run before the
 * search listener fires, because the listener uses the adapter and views created there.
 */
package com.zalrebex.zangi.screens.utils;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.CountryAdapter;
import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;

import java.util.List;

public class CountryListFragment extends BaseCallScreenFragment implements CountryAdapter.CountryClickListener {

    private static String screenName = CountryListFragment.class.getCanonicalName();
    private RecyclerView recyclerView;
    private FrameLayout secondaryLayout;
    boolean initialQuery = true;
    /**
     * Always the same list the adapter shows, so a click position from the adapter indexes the
     * right country here; it is replaced on each filter.
     */
    private List<Country> countries = null;
    CountryAdapter adapter = null;
    public CountryListFragment() {
        setPendingNumber(screenName);
        setCurrentScreen(BaseCallScreenFragment.ScreenId.COUNTRY_T);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.country_list_menu, menu);
        // Creates the shared static image cache on first use only; if another screen already
        // created it, the 0.05 fraction is ignored.
        ImageLoader.initCache(getActivity().getSupportFragmentManager(), 0.05F);
        // "search" is the value of Context.SEARCH_SERVICE.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService("search");
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Lets the expanded search view take the full toolbar width instead of its default
        // maximum.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        AutoCompleteTextView searchText = (SearchView.SearchAutoComplete) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(androidx.appcompat.R.id.search_edit_frame);
        if (searchEditFrame != null) {
            // The edit frame's own layout params object gets its side margins zeroed and is then
            // also applied to the text field.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            searchText.setLayoutParams(layoutParams);
        }
        searchText.setPadding(0, searchText.getPaddingTop(), 0, searchText.getPaddingBottom());
        searchText.setTextColor(getResources().getColor(R.color.color_white));
        searchText.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchText.setHint(R.string.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // The first call only reports the initial query, the list is filtered from the next one on
                if (!initialQuery) {
                    countries = MainApplication.Companion.getItemRepository().getItemsByName(query);
                    adapter.setCountries(countries);
                    // An empty match list shows the secondary layout in place of the list; any
                    // match restores the list.
                    if (countries.isEmpty()) {
                        secondaryLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        secondaryLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetChanged();
                }
                initialQuery = false;
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        // Searchable info is set only when the hosting activity declares a searchable
        // configuration.
        if (searchManager.getSearchableInfo(getActivity().getComponentName()) != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.screen_country, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.countrylistview);
        this.recyclerView = recyclerView;
        secondaryLayout = (FrameLayout) view.findViewById(R.id.secondary_layout_id);
        LinearLayoutManager mGridLayoutManager = new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        countries = MainApplication.Companion.getItemRepository().getAllItems();
        adapter = new CountryAdapter(countries);
        adapter.setSelectable(true);
        adapter.setOnCountryClickListener(this);
        recyclerView.setAdapter(adapter); //shows a set of countries
        startTakePhoto();
        return view;
    }

    private void startTakePhoto() {}


    @Override
    public void onPause() {
        // Writes the FROM_COUNTRY_LIST flag on every pause, whether or not a country was picked.
        BaseCallScreenFragment.getSettings().putBoolean("FROM_COUNTRY_LIST", true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Position -1 means nothing is selected: a toast is shown and null is returned. Other
     * positions index the current filtered list and must be within its bounds.
     */
    public Country getCountry(int position) {
        Country country = null;
        if (position == -1) {
            showToastResAlt(R.string.not_selected);
        } else {

            country = countries.get(position);

        }
        return country;
    }

    @Override
    public void onCountryClick(int position) {
        Country country = getCountry(position);
        if (country == null) {
            return;
        }

        String iso = country.getIso();
        // The ISO is saved before the intent extra is checked, so it persists even when no result
        // is returned.
        getSettings().putString("ACTIVE_COUNTRY_ISO", iso);
        Intent countryCodeIntent = getActivity().getIntent();
        // A missing extra gives -1, which matches no case, so the activity stays open.
        int receivedData = countryCodeIntent.getIntExtra(AppConstants.afterCountryItemClickAction, -1);
        String action = null;
        // Extra 0 and 1 select the zip-code actions, and 2 and 3 share the phone-number action;
        // any other value leaves action null.
        switch (receivedData) {
            case 0: {
                action = "com.zalrebex.sociosnetwork.selectCountryfirstZipCode";
                break;
            }
            case 1: {
                action = "com.zalrebex.sociosnetwork.selectRoamingCountryZipCode";
                break;
            }
            case 2:
            case 3: {
                action = "com.zalrebex.sociosnetwork.USER_PHONE_NUMBER";
                break;
            }
        }
        // A non-null action only decides whether to return; the result intent carries just the
        // selected country under the active_country_new key.
        if (action != null) {
            Intent newIntent = new Intent();
            newIntent.putExtra("com.zalrebex.sociosnetwork.active_country_new", country);
            Activity activity = getActivity();
            activity.setResult(Activity.RESULT_OK, newIntent);
            activity.finish();
        }
    }
}
