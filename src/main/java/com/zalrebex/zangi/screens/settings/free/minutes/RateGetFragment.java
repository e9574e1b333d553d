/*
 * Shows a button that calls the server's rateUser request and sends the user to this app's Play
 * Store page. A click starts the background call and, without waiting for it, opens the store page
 * at once. When the call answers true, onPostExecute opens the store page again. Any other answer,
 * or no answer, shows a server-error toast.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.BaseCallScreenFragment.ScreenId;

public class RateGetFragment extends BaseCallScreenFragment {
    private static final String TAG = RateGetFragment.class.getCanonicalName();
    private Button rateGetButton;

    public RateGetFragment(){
        setPendingNumber(TAG);
        setCurrentScreen(ScreenId.RATE_GET_FRAGMENT);
    }

    /**
     * Builds the store details URL from the host activity's package name and opens it with
     * ACTION_VIEW, so it needs an attached activity. If no app handles the intent, the
     * ActivityNotFoundException is only logged.
     */
    private void startTakePhoto(){
        String storeUrl = "http://play.google.com/store/apps/details?id="+getActivity().getPackageName();
        Uri uri = Uri.parse(storeUrl);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            getActivity().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Logger.info("TAB MORE", e.getMessage());
        }
    }

    private void startRecordVideo() {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            ServiceResult<Boolean> response;
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                response = HttpRequestService.getInstance().rateUser(false);
                return response;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if (result != null && result.getBody() != null) {
                    // Boolean.TRUE.toString() is "true", so this passes only for a true body;
                    // false falls through to the error toast.
                    if (result.getBody().toString().equals("true")) {
                      startTakePhoto();
                    } else {
                        showToastResAlt(R.string.not_connected_server_error);
                    }
                } else {
                    showToastResAlt(R.string.not_connected_server_error);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rate_get_fragment, container, false);
        rateGetButton = (Button) rootView.findViewById(R.id.rate_get_button);
        TextView freeMinutesTextView = (TextView) rootView.findViewById(R.id.free_minutes_text_id );
        rateGetButton.setOnClickListener(new View.OnClickListener() {

            // startRecordVideo only schedules work, so startTakePhoto runs before the server
            // replies.
            public void onClick(View v) {
                startRecordVideo();
                startTakePhoto();
            }

        });
        return rootView;
    }
}
