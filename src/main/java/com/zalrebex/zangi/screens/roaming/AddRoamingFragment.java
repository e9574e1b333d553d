/*
 * Lets the user add a roaming number by choosing a country, entering a number and submitting both
 * to the server. The country can come from three places: a location lookup when the view is
 * created, the country list picker, or a dial code typed into the code field. All three go through
 * setCountry, which keeps selectedCountry and hasCountry in step. The continue button is enabled
 * only while a country is set and the number field is not empty. Submitting runs two background
 * requests in a chain: the first saves the number, and only if that succeeds does the second make
 * the country's number active; either outcome closes the screen.
 */
package com.zalrebex.zangi.screens.roaming;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.register.RegistrationUserIdFragment;
import com.zalrebex.zangi.screens.utils.CountryListFragment;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.utils.UIUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AddRoamingFragment extends BaseCallScreenFragment {
    private final String logTag = RegistrationUserIdFragment.class.getCanonicalName();
    /**
     * Written only by setCountry; null means no country is chosen, and addRoamingNumber refuses to
     * send a request while it is null.
     */
    private Country selectedCountry;
    private EditText userIdInput;
    private EditText countryCodeInput;
    private TextView countryNameView;
    private Button continueButton;

    // Opens the country list; the picked country comes back in onActivityResult with request code 1915
    View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startFragmentForResult(CountryListFragment.class, BaseFragmentActivity.class, new Intent(AppConstants.countryItemClickAction)
                    .putExtra(AppConstants.afterCountryItemClickAction, 0), 1915);
        }
    };

    /**
     * Asks the service for the device location and reads its "countryCode" entry as a country ISO.
     * The matching country is applied with fromZipCode false, so the code field is filled in too.
     * autoDetectCountry is checked when the answer arrives, not when the request is sent, so a
     * late answer cannot replace a country the user has already typed or picked.
     */
    private void detectCountryByLocation() {
        BaseCallScreenFragment.getSociosService().getLocation(new ResultCallback() {
            @Override
            public Object handleResult(ServiceResult<?> result) {
                if (autoDetectCountry) {
                    if (result != null && result.getBody() != null) {
                        Map location = (Map)result.getBody();
                        String countryIso = (String)location.get("countryCode");
                        if (countryIso != null) {
                            Country country = MainApplication.Companion.getItemRepository().getItem(countryIso);
                            setCountry(country, false);
                        }
                    }
                    // Cleared even when no country was found, so a location answer is applied at
                    // most once.
                    autoDetectCountry = false;
                }
                return null;
            }

            @Override
            public Object getResult() {
                return null;
            }
        });
    }

    /**
     * Called by setCountry and by the number watcher, because either flag can change the button
     * state.
     */
    private void updateContinueButton() {
        continueButton.setEnabled(hasCountry && hasUserId);
    }

    /**
     * Stays true until the user edits the code field, returns from the picker, or the first
     * location answer is handled.
     */
    private boolean autoDetectCountry = true;

    private boolean hasCountry = false;
    private boolean hasUserId = false;

    private TextWatcher userIdWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Counts any non-empty text, even non-digits; whether the text is numeric is checked
            // only when the user submits.
            hasUserId = (s.length() > 0);
            updateContinueButton();
        }
    };

    /**
     * Turns a typed dial code into a country in the background and applies it through setCountry.
     */
    private TextWatcher countryCodeWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Any user edit to the code takes priority over location detection. setCountry
            // detaches this watcher before changing the text itself, so text set by the code does
            // not reach here.
            autoDetectCountry = false;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            searchCountry(s);
        }

        // The lookup in flight, if any. Cancelling an AsyncTask, even without interrupting it,
        // stops its onPostExecute from running, so only the result for the latest text is applied.
        private AsyncTask searchTask;

        private void searchCountry(Editable s) {

            if (searchTask != null) {
                if (!searchTask.isCancelled()) searchTask.cancel(false);
            }
            // The task gets a new Editable built from the text, so the background thread reads a
            // snapshot rather than the live field.
            searchTask = new AsyncTask<Editable, Void, Country>() {
                // Passed to setCountry as fromZipCode. When true, the typed code is left as it is
                // in the field.
                boolean found;

                @Override
                protected Country doInBackground(Editable... params) {
                    // Example: "44" parses to 44, so the first country of that type is applied and
                    // the field keeps "44". Empty text or "4a" gives -1, found stays false, and
                    // setCountry(null, false) clears the field and resets the country label.
                    int code = StringUtils.parseIntOrDefault(params[0].toString(), -1);
                    if ((params[0].length() > 0) && (code != -1)) {
                        // The parse above has already succeeded, so Integer.valueOf does not throw
                        // here. When several countries share a code, the first one in the list is
                        // used.
                        List<Country> countries = MainApplication.Companion.getItemRepository().getItemsByType(Integer.valueOf(params[0].toString()));
                        found = true;
                        return (countries == null || countries.isEmpty() ? null : countries.get(0));
                    } else {
                        found = false;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Country country) {
                    super.onPostExecute(country);
                    setCountry(country, found);
                }
            }.executeOnExecutor(MainApplication.Companion.getBackgroundExecutor(), Editable.Factory.getInstance().newEditable(s));
        }
    };

    /**
     * Shared by both input fields; the view id decides what happens. "Next" from the code field
     * moves the keyboard to the number field, and "Done" from the number field submits. Either
     * action is reported as handled, even when the id does not match and nothing is done.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    focusUserId(v.getId());
                    return true;
                case EditorInfo.IME_ACTION_DONE:
                    submitUserId(v.getId());
                    return true;
                default:
                    return false;
            }
        }
    };

    private void submitUserId(int id) {
        if (id == R.id.user_id) {
            addRoamingNumber(selectedCountry, countryCodeInput.getText().toString(), userIdInput.getText().toString());
        }
    }

    private void focusUserId(int id) {
        if (id == R.id.country_code) {
            showKeyboard(userIdInput);
        }
    }

    /**
     * Handles only the picker's request code 1915 with RESULT_OK. If the result carries no
     * country, the saved active country ISO from settings is used instead; if that lookup also
     * gives null, the selection is reset.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.log(logTag, "onActivityResult");
        if (requestCode == 1915){
            if (resultCode == Activity.RESULT_OK) {
                // Stops a pending location answer from replacing the country the user just picked.
                autoDetectCountry = false;
                Country country = (Country) intent.getSerializableExtra("com.zalrebex.sociosnetwork.active_country_new");
                if (country == null) {
                    String countryIso = getSettings().getString("ACTIVE_COUNTRY_ISO", "");
                    country = MainApplication.Companion.getItemRepository().getItem(countryIso);
                }
                setCountry(country, false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_add_roaming, container, false);
        countryNameView = (TextView) view.findViewById(R.id.country_name);
        UIUtils.setRtlTextDirection(countryNameView);
        countryNameView.setOnClickListener(countryClickListener);
        countryCodeInput = (EditText) view.findViewById(R.id.country_code);
        countryCodeInput.addTextChangedListener(countryCodeWatcher);
        userIdInput = (EditText) view.findViewById(R.id.user_id);
        countryCodeInput.setOnEditorActionListener(editorActionListener);
        userIdInput.setOnEditorActionListener(editorActionListener);
        userIdInput.addTextChangedListener(userIdWatcher);
        continueButton = (Button) view.findViewById(R.id.continue_btn);
        UIUtils.setButtonEnabledTint(continueButton, getActivity(), R.color.app_main_color,
                R.color.app_main_color_transparent_50);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRoamingNumber(selectedCountry, countryCodeInput.getText().toString(), userIdInput.getText().toString());
            }
        });
        // Checked so that recreating the view after the user has chosen a country does not start
        // another lookup.
        if (autoDetectCountry) {
            detectCountryByLocation();
        }
        // Pans the window instead of resizing it, so the focused field stays visible above the
        // keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    /**
     * The only place the chosen country is applied; it updates the label, the code field and the
     * button state together. When fromZipCode is false, the country's normalized code replaces the
     * field text and focus moves on to the number field. For example, picking a country with code
     * 49 writes "49" to the field. The watcher is detached around setText so that this change does
     * not start another lookup or clear autoDetectCountry.
     */
    private void setCountry(Country country, boolean fromZipCode) {
        countryCodeInput.removeTextChangedListener(countryCodeWatcher);
        if (country != null) {
            countryNameView.setText(country.getTitle());
            if (!fromZipCode) {
                String code = ChatScreenManager.INSTANCE.normalizePhoneNumber(String.valueOf(country.getCode()));
                countryCodeInput.setText(String.format("%s", code));
                showKeyboard(userIdInput);
            }
        } else {
            countryNameView.setText(R.string.choose_country);
            if (!fromZipCode) countryCodeInput.setText("");
        }
        countryCodeInput.addTextChangedListener(countryCodeWatcher);
        hasCountry = (country != null);
        selectedCountry = country;
        updateContinueButton();
    }

  /**
   * Checks run in order, and each failure shows a toast and stops: the number must be numeric, the
   * network must be connected, the code must be non-empty, and the number must format and a
   * country be chosen. The country parameter hides the field of the same name.
   */
  private void addRoamingNumber(final Country selectedCountry, String countryCode, String userId) {
        if (ChatScreenManager.INSTANCE.isNumeric(userId)) {
            if (isNetworkConnected()) {
                if (countryCode.length() == 0) {
                    showToastResAlt(R.string.choose_country);
                } else {
                    String formattedNumber = PhoneUtils.toNumberWithoutPlus(userId, countryCode, false);
                    if (formattedNumber != null && selectedCountry != null) {
                        hideKeyboard(userIdInput);
                        // Stored without a plus sign. For example, code "44" and number "123456"
                        // give "44123456".
                        final String roamingNumber = countryCode + userId;
                        final ZangiRoamingNumber r = new ZangiRoamingNumber();
                        r.setRoamingNumber(roamingNumber);
                        // The country ISO goes in the country-name field, and the activation
                        // request uses it as its key.
                        r.setCountryName(selectedCountry.getIso());
                        // Save request; it succeeds only when the response body equals "OK",
                        // ignoring case.
                        new AsyncTask<Void, Void, ServiceResult<String>>() {
                            @Override
                            protected ServiceResult<String> doInBackground(Void... params) {
                                ServiceResult<String> result = null;
                                try {
                                    result = HttpRequestService.getInstance().editRoamingNumberIso(r,false);
                                } catch (IOException e) {
                                    Logger.error(logTag, e.getMessage(), e);
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(ServiceResult<String> result) {
                                super.onPostExecute(result);
                                if (result != null) {
                                    String status = result.getBody();
                                    if ("OK".equalsIgnoreCase(status)) {
                                        // The number was saved; now make it the active roaming number
                                        new AsyncTask<Void, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                Boolean res = null;
                                                try {
                                                    ServiceResult<String> result = HttpRequestService.getInstance().setRoamingActiveIso(r.getCountryName(),false);
                                                    if (result != null) {
                                                        res = result.isOk();
                                                    }
                                                } catch (IOException e) {
                                                    Logger.error(logTag, e.getMessage(), e);
                                                }
                                                return res;
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean result) {
                                                super.onPostExecute(result);
                                                // A null result means the request threw or returned
                                                // nothing; it is handled the same way as a refusal.
                                                if (result != null) {
                                                    if (result) {
                                                        hideKeyboard(countryCodeInput);
                                                        showToastResAlt(R.string.successfully_activated_roaming);
                                                        // Remembers this number as the active roaming number
                                                        // before closing the screen.
                                                        getSettings().putString("ACTIV_ROAMING_NUMBER", r.getRoamingNumber());
                                                        goBack();
                                                    } else {
                                                        hideKeyboard(countryCodeInput);
                                                        showAlertDialog(R.string.wrong_adding_roaming);
                                                        goBack();
                                                    }
                                                } else {
                                                    hideKeyboard(countryCodeInput);
                                                    showAlertDialog(R.string.wrong_adding_roaming);
                                                    goBack();
                                                }
                                            }
                                        }.executeOnExecutor(MainApplication.Companion.getBackgroundExecutor());
                                    } else {
                                        hideKeyboard(countryCodeInput);
                                        showAlertDialog(R.string.wrong_adding_roaming);
                                        goBack();
                                    }
                                } else {
                                    // A null result means the save request threw an IOException.
                                    // Every failure path still closes the screen after showing the
                                    // alert.
                                    hideKeyboard(countryCodeInput);
                                    showAlertDialog(R.string.wrong_adding_roaming);
                                    goBack();
                                }
                            }
                        }.executeOnExecutor(MainApplication.Companion.getBackgroundExecutor());
                    } else {
                        showToastResAlt(R.string.invalid_number_new);
                    }
                }
            } else {
                showToastResAlt(R.string.not_connected);
            }
        } else {
            showToastResAlt(R.string.invalid_number_new);
        }
    }

}
