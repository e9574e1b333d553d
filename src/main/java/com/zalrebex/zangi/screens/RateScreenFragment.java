/*
 * Shows the rate prompt, records a follow-up state through the ScreenStateStore on each tap, then
 * finishes the host activity. The btn_functional button records state 1 with the flag false and
 * opens the app's store page. The no_tanks button records the same without opening it. The close
 * and btn_later buttons record state 0 with the flag true. setStateListener must be called before
 * any tap, because every handler dereferences the stored listener.
 */
package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.utils.Logger;

public class RateScreenFragment extends BaseCallScreenFragment {
    /**
     * Serves both as the pending number set in the constructor and as the log tag when the store
     * page cannot be opened.
     */
    private String screenTag  =  RateScreenFragment.class.getCanonicalName();

    public RateScreenFragment() {
        super();
        setPendingNumber(screenTag);
        setCurrentScreen(ScreenId.R_SH_IN_RATE);
    }

    private ScreenStateStore stateListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_rate_fragment, container, false);

        v.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateListener.saveState(1, System.currentTimeMillis(), false);
                // The store page is launched before finish, while this activity is still alive to
                // start it.
                openStoreRating(getActivity());
                getActivity().finish();
            }
        });

        v.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateListener.saveState(0, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        v.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateListener.saveState(0, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        v.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateListener.saveState(1, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });

        return v;
    }


    private void openStoreRating(Activity activity) {
        // The running app's package name goes into the id query parameter, so the page always
        // matches the installed package.
        Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // If no app can view the link, ActivityNotFoundException is only logged and the caller
            // still finishes the activity.
            activity.startActivityForResult(rateIntent, 100);
        } catch (ActivityNotFoundException e) {
            Logger.info(screenTag, e.getMessage());
        }
    }

    public void setStateListener(ScreenStateStore stateListener) {
        this.stateListener = stateListener;
    }
}
