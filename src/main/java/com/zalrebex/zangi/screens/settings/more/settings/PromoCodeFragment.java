/*
 * Lets the user type a promo code and redeem it from a Done item in the action bar. The text
 * watcher shows Done only while the field has text, and tapping it runs startTakePhoto. That
 * method checks the signalling connection and the code length, then sends the code with
 * HttpRequestService.chargingCard on the shared executor. The progress overlay is shown at the
 * start of every attempt and hidden on each way out, and the outcome picks a toast; on success the
 * screen is also closed with goBack.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;

import java.io.IOException;

public class PromoCodeFragment extends BaseCallScreenFragment {

    private final String TAG = PromoCodeFragment.class.getCanonicalName();
    private View progressLayout;
    private EditText codeEditText;
    /**
     * Kept so the text watcher can toggle Done; it stays null until the options menu is created,
     * which is why the watcher checks it for null.
     */
    private MenuItem doneMenuItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.promo_code_fragment_menu, menu);
        // Hidden at first because the field starts empty; afterTextChanged reveals it once
        // something is typed.
        MenuItem menuItem = menu.findItem(R.id.done_button).setVisible(false);
        doneMenuItem = menuItem;
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void startTakePhoto() {
        // Shown before any check, so every branch below has to hide it again.
        progressLayout.setVisibility(View.VISIBLE);
        final String code = codeEditText.getText().toString();
        // When the signalling service is not connected no request is sent and the no-internet
        // toast is shown.
        if (NotificationHelper.getInstance().getSignallingService().isConnected()) {
            // Codes of five characters or fewer are rejected locally with the same text as a
            // server refusal: "ABCDE" (5) is refused, "ABCDEF" (6) is sent.
            if (code.length() > 5) {
                new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
                    @Override
                    protected ServiceResult<Boolean> doInBackground(Void... params) {
                        try {
                            // An IOException is caught and turns into a null result, which
                            // onPostExecute treats as a failure.
                            return HttpRequestService.getInstance().chargingCard(code, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(ServiceResult<Boolean> res) {
                        super.onPostExecute(res);
                        progressLayout.setVisibility(View.GONE);
                        // A null result means the request threw, so the connection is checked
                        // again to choose between the server message and the no-internet message.
                        if (res != null) {
                            if (res.isOk()) {
                                // Leaves the screen first, then shows the success toast.
                                goBack();
                                showToastResAlt(R.string.settings_promo_code_success_alert_title);
                            } else {
                                showToastResAlt(R.string.settings_promo_code_incorrect_server_alert_text);
                            }
                        } else {
                            if (NotificationHelper.getInstance().getSignallingService().isConnected()) {
                                showToastResAlt(R.string.settings_promo_code_incorrect_server_alert_text);
                            } else {
                                showToastResAlt(R.string.settings_referral_nointernet_alert_text);
                            }
                        }
                    }
                }.executeOnExecutor(MainApplication.Companion.getExecutor());
            } else {
                progressLayout.setVisibility(View.GONE);
                showToastResAlt(R.string.settings_promo_code_incorrect_server_alert_text);
            }
        } else {
            progressLayout.setVisibility(View.GONE);
            showToastResAlt(R.string.settings_referral_nointernet_alert_text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the Done item starts a redeem; every item is still passed on to the superclass.
        if (id == R.id.done_button) {
            item.setVisible(true);
            startTakePhoto();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.promo_code_fragment, container, false);
        // Needed so onCreateOptionsMenu runs and doneMenuItem gets set.
        setHasOptionsMenu(true);
        // The cast assumes the host activity is an AbstractZangiActivity and throws
        // ClassCastException otherwise.
        ActionBar actionBar = ((AbstractZangiActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.promo_code_fragment_title);
        }
        progressLayout = view.findViewById(R.id.progress_layout);
        codeEditText = (EditText) view.findViewById(R.id.code_place_holder);

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (doneMenuItem != null && s != null) {
                    // Any non-empty text, even a single space, shows Done; the length rule is
                    // checked only on submit.
                    if (s.toString().isEmpty()) {
                        doneMenuItem.setVisible(false);
                    } else {
                        doneMenuItem.setVisible(true);
                    }
                }
            }
        });
        return view;
    }
}
