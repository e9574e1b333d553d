/*
 * Shows the user's mining total on screen. Creating the view shows a progress bar and fetches the
 * value on the application executor. Back on the main thread, the result hides the bar and writes
 * the value divided by 60, with two decimals and a label. The running task is kept in a field so
 * that detaching the fragment can cancel it. onPause only logs, and onResume adds nothing to the
 * base behavior.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.BaseCallScreenFragment.ScreenId;

public class FreeMinutesListFragment extends BaseCallScreenFragment {
    private static final String TAG = FreeMinutesListFragment.class.getCanonicalName();
    private ProgressBar progressBar;
    private TextView minutesView;
    /**
     * Held only so that onDetach can cancel the request; each new request overwrites it.
     */
    private AsyncTask loadTask;
    private long minutes;

    public FreeMinutesListFragment(){
        setPendingNumber(TAG);
        setCurrentScreen(ScreenId.FREE_MINUTES_LIST);
    }


    /**
     * Shows the progress bar and starts the mining fetch. It is called from each onCreateView, so
     * a recreated view starts a new request.
     */
    private void startTakePhoto(){
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new AsyncTask<String, String, ServiceResult<String>>() {

            protected ServiceResult<String> doInBackground(String... params) {
                return HttpRequestService.getInstance().getUserMining(false);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                super.onPostExecute(result);
                progressBar.setVisibility(View.GONE);
                // Skips all UI work once the fragment is detached, since getString and the toast
                // need an activity; the bar is hidden either way.
                if (getActivity() != null) {
                    if (result != null) {
                        if (result.getBody() != null) {
                            try {
                            // The body is parsed as a float and cut to a whole number before
                            // dividing: a body of 125.7 gives 125, and 125 / 60.0 prints as 2.08
                            // followed by the label. A non-numeric body is only logged and leaves
                            // the text unchanged.
                            minutes = (long)Float.parseFloat(result.getBody());
                            minutesView.setText(String.format("%.2f %s", minutes / (double)60, getString(R.string.min_text_mining)));
                            } catch (NumberFormatException e) {
                                Logger.log(TAG, "free minutes body not numeric");
                            }
                        }
                    } else {
                        // Only a null result counts as a server failure; a result with a null body
                        // shows nothing.
                        showToastResAlt(R.string.not_connected_server_error);
                    }
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.my_free_minutes, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        minutesView = (TextView) rootView.findViewById(R.id.free_minutes_count);
        startTakePhoto();
        return rootView;
    }

    @Override
    public void onDetach() {
        if (loadTask != null) {
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask runs
            // onCancelled instead of onPostExecute, so no view is touched after detach.
            loadTask.cancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, "free minutes list clear");

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
