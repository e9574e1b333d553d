/*
 * Shows the invite prompt and turns each button tap into a saved follow-up state, then closes the
 * host activity. The btn_functional button sends an invitation with an empty argument and records
 * state 3 with the flag false. The no_tanks button records the same state and flag without
 * sending. The close and btn_later buttons record state 2 with the flag true. setStateListener
 * must be called before any tap, because every handler calls the stored ScreenStateStore.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.sociosnetwork.R;

public class InviteScreenFragment extends BaseCallScreenFragment {
    /**
     * Instance initializers run before the constructor body, so this is already set when it is
     * passed to setPendingNumber.
     */
    private String screenTag  =  InviteScreenFragment.class.getCanonicalName();

    public InviteScreenFragment() {
        super();
        setPendingNumber(screenTag);
        setCurrentScreen(ScreenId.R_SH_IN_INVITE);
    }

    private ScreenStateStore stateListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_invite_fragment, container, false);

        v.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state and the current time in milliseconds are recorded before the
                // invitation is sent and the activity finishes.
                stateListener.saveState(3, System.currentTimeMillis(), false);
                sendInvitation("");
                getActivity().finish();
            }
        });

        v.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateListener.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        v.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateListener.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        v.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateListener.saveState(3, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });

        return v;
    }


    public void setStateListener(ScreenStateStore stateListener) {
        this.stateListener = stateListener;
    }
}
