package com.zalrebex.zangi.socios.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.zalrebex.sociosnetwork.R;

import com.zalrebex.zangi.screens.BaseScreen;
import com.zalrebex.zangi.screens.register.RegistrationNavigator;

/**
 * Base of the profile and registration pages: each page adds its screen to the main view, and
 * the toolbar flags it sets are handed to the hosting registration navigator.
 */
public class SCBaseFragment extends BaseScreen {
    private FrameLayout mainView;
    boolean homeAsUp;
    private boolean searchEnabled;
    /** The toolbar search field while search is enabled, else null. */
    @Nullable
    protected SearchView.SearchAutoComplete searchText;

    public FrameLayout getMainView() {
        // Created lazily and kept for the fragment's life, so a screen added once stays across
        // view recreations.
        if (mainView == null) {
            mainView = new FrameLayout(requireContext());
            mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mainView;
    }

    /**
     * Both getRootLayout and getContainerLayout return the main view.
     */
    public FrameLayout getRootLayout() {
        return getMainView();
    }

    public FrameLayout getContainerLayout() {
        return getMainView();
    }

    public boolean isHomeAsUp() {
        return homeAsUp;
    }

    public void setHomeAsUp(boolean homeAsUp) {
        this.homeAsUp = homeAsUp;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    /**
     * Hands the page's toolbar state to the hosting registration navigator and returns it, or
     * null when the page is not hosted by one.
     */
    @Nullable
    public RegistrationNavigator startRecordVideo() {
        // A page hosted elsewhere hands over nothing.
        if (!(getActivity() instanceof RegistrationNavigator)) {
            return null;
        }
        RegistrationNavigator navigator = (RegistrationNavigator) getActivity();
        // Only the back-icon flag is handed to the navigator. searchEnabled is not.
        navigator.setBackIconVisibility(homeAsUp);
        return navigator;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    /**
     * While search is enabled the page gets a search field in the toolbar, whose text goes to
     * onQueryChanged as it is typed.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // searchEnabled is read when the menu is built. A later change shows only after the menu
        // is rebuilt.
        if (!searchEnabled || getContext() == null) {
            return;
        }
        MenuItem item = menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.search);
        SearchView searchView = new SearchView(getContext());
        item.setActionView(searchView);
        // This is the SearchView's inner text field, kept so the page can read or set the query.
        searchText = searchView.findViewById(R.id.search_src_text);
        // The search shows as an icon that expands into the field.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onQueryChanged(newText);
                return true;
            }
        });
    }

    /** The page's search text, each time it changes. */
    public void onQueryChanged(String query) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout view = getMainView();
        // The main view is reused across view creations. It must leave its old parent first,
        // because adding a view that already has a parent throws.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
