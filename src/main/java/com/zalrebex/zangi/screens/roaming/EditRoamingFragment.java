/*
 * Edits the number of an existing roaming entry, using values that RoamingListFragment writes to
 * settings before it opens this screen. onResume fills the country label, the code field and the
 * number field from those settings. The continue button checks the number and sends it with the
 * country ISO taken from settings, not from the fields. On success the screen closes; on failure a
 * dialog is shown.
 */
package com.zalrebex.zangi.screens.roaming;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.UIUtils;

import java.io.IOException;

public class EditRoamingFragment extends BaseCallScreenFragment {
    private static final String logTag = EditRoamingFragment.class.getCanonicalName();
    private AppCompatButton continueButton;
    private TextView countryNameView;
    private EditText userIdInput;
    private EditText countryCodeInput;

    /**
     * Registers the screen id when the fragment is constructed, before any view exists.
     */
    public EditRoamingFragment() {
        setPendingNumber(logTag);
        setCurrentScreen(ScreenId.EDITROAMING);
    }

    /**
     * An empty number shows an alert. Otherwise the number must be numeric, must format with the
     * code, and the code plus number must be longer than 9 characters. For example, "374" +
     * "12345" is 8 characters and is rejected, while "374" + "1234567" is 10 and is accepted.
     */
    private void saveRoamingNumber() {
        hideKeyboard();
        if (userIdInput.getText().length() == 0) {
            showAlertDialog(R.string.enter_phone_number);
        } else {
            String userId = userIdInput.getText().toString();
            String countyCode = countryCodeInput.getText().toString();
            // The country ISO comes from the list screen's saved "putCountry" value; the text of
            // the code field does not choose the country.
            String country = getSettings().getString("putCountry", "222222");
            String fullNumber = "+" + countyCode + userId;
            String formattedNumber = PhoneUtils.toNumberWithoutPlus(fullNumber, countyCode, false);

            if (ChatScreenManager.INSTANCE.isNumeric(userId) && (formattedNumber != null) && ((countyCode + userId)).length() > 9) {
                // Stored without a plus sign, in the same form the add screen uses.
                final String roamingNumber = countyCode + userId;
                final String countryName = country;
                final ZangiRoamingNumber r = new ZangiRoamingNumber();
                r.setRoamingNumber(roamingNumber);
                r.setCountryName(countryName);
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
                            // On failure the dialog is given a non-null class, so its OK button
                            // also closes this screen. For an invalid number, null is passed and
                            // OK only dismisses the dialog.
                            if ("OK".equalsIgnoreCase(status)) {
                                goBack();
                            } else {
                               showMessageDialog(R.string.wrong_adding_roaming, RoamingListFragment.class);
                            }
                        } else {
                            showMessageDialog(R.string.wrong_adding_roaming, RoamingListFragment.class);
                        }
                    }
                }.executeOnExecutor(MainApplication.Companion.getBackgroundExecutor());
            } else {
                showMessageDialog(R.string.invalid_number, null);
            }
        }
    }

    @Override
    public void hideKeyboard() {
        // Hides the keyboard using the number field's window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isFullscreenMode()) {
        }
        imm.hideSoftInputFromWindow(userIdInput.getWindowToken(), 0);
        if (imm.isFullscreenMode()) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_edit_roaming, container, false);
        countryNameView = (TextView) view.findViewById(R.id.country_name);
        countryCodeInput = (EditText) view.findViewById(R.id.country_code);
        UIUtils.setRtlTextDirection(countryNameView);
        userIdInput = (EditText) view.findViewById(R.id.user_id);
        userIdInput.addTextChangedListener(userIdWatcher);
        continueButton = (AppCompatButton) view.findViewById(R.id.continue_btn);
        UIUtils.setButtonEnabledTint(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRoamingNumber();
            }
        });
        userIdInput.addTextChangedListener(userIdWatcher);
        // Posted so the keyboard request runs after the view is attached and has a window.
        userIdInput.post(new Runnable() {
            @Override
            public void run() {
                showKeyboard(userIdInput);
            }
        });
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return view;
    }

    /**
     * Enables the continue button for any non-empty text; the checks happen in saveRoamingNumber.
     */
    private TextWatcher userIdWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String phoneStr = userIdInput.getText().toString();
            continueButton.setEnabled(phoneStr.length() >= 1);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every resume, so the fields are refilled from settings each time and any unsaved
     * typing is replaced. The code is normalized in the same way the add screen does it.
     */
    @Override
    public void onResume() {
        super.onResume();
        String putNumber = getSettings().getString("putNumber", "11111");
        String putCountry = getSettings().getString("putCountry", "222222");
        String putZipCode = getSettings().getString("putZipCode", "333333");
        Country country = MainApplication.Companion.getItemRepository().getItem(putCountry);
        String countryName = country.getTitle();
        countryNameView.setText(countryName);
        String zipCode = ChatScreenManager.INSTANCE.normalizePhoneNumber(putZipCode);
        countryCodeInput.setText(zipCode);
        userIdInput.setText(putNumber);
    }

    /**
     * Builds a dialog that cannot be cancelled. Only whether nextFragment is null matters: if it
     * is not null, OK calls goBack; if it is null, OK just closes the dialog.
     */
    protected void showMessageDialog(int errorCode, final Class<?> nextFragment) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(errorCode);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (nextFragment != null) {
                    goBack();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        // The width is set after show so that it replaces the window's default width.
        alert.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
