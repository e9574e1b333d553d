/*
 * Shows the call rates for one country chosen on the rates screen. The caller injects the rate
 * item, the price multiplier and the host before the view is built, and onCreateView hands them to
 * showRate. showRate fills in the country name, flag, dialing code and landline and mobile
 * per-minute prices. It builds the per-number price list from prices already in the item, or
 * fetches them with loadRates on the shared executor. A search field filters that list through the
 * adapter's filter with any "+" removed, and the currency code printed after each price is read
 * from settings in the constructor.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.CountryPricesListAdapter;
import com.zalrebex.zangi.core.cache.country.CountryCodeMapper;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.RatesScreenContract;
import com.zalrebex.zangi.utils.AppUtils;

import java.io.IOException;
import java.util.Locale;

public class RateCountryInfoFragment extends BaseCallScreenFragment {

    private static final String TAG = RateCountryInfoFragment.class.getCanonicalName();

    private RatesListItem rateItem;
    /**
     * Factor applied to every price shown; it defaults to 0, so setMultiplier has to be called
     * before onCreateView.
     */
    private double multiplier;
    /**
     * Filled from the currency-code setting; it is printed after each price and passed to the
     * adapter and to the price request.
     */
    private String countryIso;

    private ImageView flagImageView;
    private FrameLayout progressLayout;
    private EditText numberSearchEditText;
    private TextView countryNameView;
    private TextView landlinePriceView;
    private TextView mobilePriceView;
    private ListView numberInfoList;
    private LinearLayout ourLayout;
    private RatesScreenContract host;
    private TextView geoCodeView;
    /**
     * Length of the search text at the last change the watcher handled.
     */
    private int previousSearchLength;
    private CountryPricesListAdapter pricesAdapter;

    /**
     * Filters on every change, growing or shrinking, so deleting characters widens the list again;
     * "+" is stripped, so "+374" filters as "374".
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String number = numberSearchEditText.getText().toString();
            // When the text grew, the new length is recorded even while no adapter exists yet; in
            // the other branch it is recorded only once the adapter is set.
            if (previousSearchLength < number.length()) {
                previousSearchLength = number.length();
                if (pricesAdapter != null) {
                    number = number.replace("+", "");
                    pricesAdapter.getFilter().filter(number);
                }
            } else {
                if (pricesAdapter != null) {
                    previousSearchLength = number.length();
                    number = number.replace("+", "");
                    pricesAdapter.getFilter().filter(number);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Returns the injected host, or null if setHost was never called.
     */
    public RatesScreenContract startTakePhoto() {
        return host;
    }

    /**
     * Lets the host show or hide the info layout; it does nothing before onCreateView has set
     * ourLayout, and startRecordVideo below is its hiding counterpart.
     */
    public void showOurLayout() {
        if (ourLayout != null) {
            ourLayout.setVisibility(View.VISIBLE);
        }
    }

    public void startRecordVideo() {
        if (ourLayout != null) {
            ourLayout.setVisibility(View.GONE);
        }
    }


    /**
     * The currency code is read once here, so a later change to that setting is not seen by this
     * instance.
     */
    public RateCountryInfoFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenId.RATES_FRAGMENT);
        countryIso = getSettings().getString(AppConstants.currencyCodeValueKey, "");
    }

    /**
     * These setters feed fields that onCreate and onCreateView read once, so they must be called
     * before the fragment is added.
     */
    public void setRateItem(RatesListItem rateItem) {
        this.rateItem = rateItem;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public void setHost(RatesScreenContract host) {
        this.host = host;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the host allow back navigation while this detail screen is showing.
        if (startTakePhoto() != null) {
            startTakePhoto().setCanGoBack(true);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.rate_country_info, container, false);

        progressLayout = view.findViewById(R.id.progress_bar_layout);
        countryNameView = (TextView) view.findViewById(R.id.choose_country_name);
        flagImageView = (ImageView) view.findViewById(R.id.choose_country_flag_image_view);
        landlinePriceView = (TextView) view.findViewById(R.id.choose_country_landline_price);
        mobilePriceView = (TextView) view.findViewById(R.id.choose_country_mobile_price);
        numberSearchEditText = (EditText) view.findViewById(R.id.number_search_et);
        geoCodeView = (TextView) view.findViewById(R.id.geo_code_text);
        numberInfoList = (ListView) view.findViewById(R.id.choosen_country_number_info);
        // The watcher is attached before any adapter exists; until pricesAdapter is set it only
        // tracks the length.
        numberSearchEditText.addTextChangedListener(searchWatcher);
        ourLayout = (LinearLayout) view.findViewById(R.id.rates_info_our_layout);

        // Taps on this layout or on a list row only dismiss the keyboard.
        ourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(numberSearchEditText);
            }
        });
        numberInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard(numberSearchEditText);
            }
        });

        // progressLayout is passed in so that loadRates can show it while the fetch runs.
        showRate(rateItem, countryIso, progressLayout);

        return view;
    }

    private void showRate(final RatesListItem item, final String currentValue, final FrameLayout layout) {
        // With no item or no description, every view stays as it was inflated.
        if (item == null) {
            return;
        }

        String country = item.getDescription();
        if (country == null) {
            return;
        }

        // Prices already in the item are used directly; a null or empty list starts a fetch keyed
        // by the item's code.
        if (item.getPrices() != null && item.getPrices().size() > 0) {
            layout.setVisibility(View.GONE);
            numberSearchEditText.setEnabled(true);
            pricesAdapter = new CountryPricesListAdapter(item.getPrices(), MainApplication.Companion.getContext(), multiplier, currentValue);
            numberInfoList.setAdapter(pricesAdapter);
        } else {
            loadRates(currentValue, item.getCode(), layout);
        }

        countryNameView.setText(country);
        String lineCost = "-";
        if (item.getLandline() != null) {
            // Landline arrives as a string and is parsed, while mobile is already numeric. For
            // example, landline "0.0200" with a multiplier of 2.5 shows 0.0500, formatted to four
            // decimals in the default locale, so the separator may be a comma; a non-numeric
            // string throws NumberFormatException.
            double landlineResult = Double.parseDouble(item.getLandline()) * multiplier;
            lineCost = String.format(Locale.getDefault(), "%.4f", landlineResult);
        }
        String moblieCost = "-";
        if (item.getMobile() != null) {
            double mobileResult = item.getMobile() * multiplier;
            moblieCost = String.format(Locale.getDefault(), "%.4f", mobileResult);
        }

        // The item's phone code is normalized and prefixed with "+".
        String code = "+" + AppUtils.normalizePhoneNumber(item.getPhoneCode());

        // Each price line is the number, a space, the currency code and then the per-minute suffix
        // from resources.
        landlinePriceView.setText(lineCost + " " + currentValue + getResources().getString(R.string.value_minute));
        mobilePriceView.setText(moblieCost + " " + currentValue + getResources().getString(R.string.value_minute));
        geoCodeView.setText(code);
        // Stores the chosen country's phone code in settings under a fixed key.
        getSettings().putString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", item.getPhoneCode());

        // The flag is found by mapping the country description to a code and loading that image
        // from assets.
        Bitmap flagImage = com.zalrebex.zangi.utils.AppUtils.loadFlagFromAssets(CountryCodeMapper.getInstance().getCodeByName(country));
        flagImageView.setImageBitmap(flagImage);
    }

    /**
     * flagCode receives the currency code from showRate and code the item's code; both go to
     * getAdditionalPrices.
     */
    private void loadRates(final String flagCode, final String code, final FrameLayout layout) {
        // The overlay is shown and search is disabled while the request runs; onPostExecute
        // restores both whatever the outcome.
        layout.setVisibility(View.VISIBLE);
        numberSearchEditText.setEnabled(false);
        new AsyncTask<Void, Void, ServiceResult<RatesListItem>>() {
            @Override
            protected ServiceResult<RatesListItem> doInBackground(Void... params) {
                try {
                    // An IOException is caught and returns null, which leaves the list empty.
                    return HttpRequestService.getInstance().getAdditionalPrices(flagCode, code, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ServiceResult<RatesListItem> res) {
                super.onPostExecute(res);
                layout.setVisibility(View.GONE);
                numberSearchEditText.setEnabled(true);
                // When the request failed or returned no body no adapter is built, so the search
                // field is enabled but has nothing to filter.
                if (res != null && res.getBody() != null) {
                    pricesAdapter = new CountryPricesListAdapter(res.getBody().getPrices(), MainApplication.Companion.getContext(), multiplier, flagCode);
                    numberInfoList.setAdapter(pricesAdapter);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }
}
