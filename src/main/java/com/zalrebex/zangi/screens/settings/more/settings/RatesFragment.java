/*
 * Builds the rates overview. If the settings hold a currency code, onCreateView fetches prices for
 * it with HttpRequestService.getPrices on the shared executor. Until the result arrives the
 * sections are hidden; onPostExecute reveals them, stores the currency rate, gives the full
 * country list to the host's list view through RateCountryAdapter, fills in the local-rate row and
 * adds one inflated row per top destination. Tapping the local row or a top-destination row asks
 * the host to show that country's detail screen with the current rate. A failed request or empty
 * body closes the activity and shows a server error toast.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.RateCountryAdapter;
import com.zalrebex.zangi.callbacks.EmptyMarker;
import com.zalrebex.zangi.core.model.http.RateCountry;
import com.zalrebex.zangi.core.model.http.RateResponse;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.screens.RatesScreenContract;
import com.zalrebex.zangi.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RatesFragment extends BaseCallScreenFragment {

    private static final String TAG = RatesFragment.class.getCanonicalName();
    
    /**
     * Holds the value of the currency-code setting; it is appended to every price and sent as the
     * first argument of getPrices.
     */
    public String countryIso;
    protected FrameLayout progressBarLayout;

    private RelativeLayout ratesListLayout;
    private LinearLayout topDestinationLayout;
    private TextView countryNameView;
    private TextView landlinePriceView;
    private TextView mobilePriceView;
    private ImageView flagImageView;
    private LinearLayout searchLayout;

    /**
     * Multiplier for every price shown, parsed from the response's currencies rate; it stays 0
     * when the response has none, and then every converted price shows as 0.0000.
     */
    double currencyRate;
    private View currentCountryView;
    private View topDestinationView;
    private View horizontalLine;
    private View yourLocationView;

    /**
     * Starts as an empty item so the click handler can test its description before any response;
     * it is replaced by the response's local rate.
     */
    private RatesListItem localRate = new RatesListItem();

    private RateCountryAdapter countryAdapter;
    private RatesScreenContract host;
    /**
     * Reset to false at the end of onPostExecute, except when the fragment is no longer added.
     */
    private boolean loading;

    public RatesFragment() {
        EmptyMarker marker = new EmptyMarker() {
        };
        setPendingNumber(TAG);
        setCurrentScreen(ScreenId.RATES_FRAGMENT);
    }

    private void fetchRates(final String countryIso) {
        new AsyncTask<Void, Void, ServiceResult<RateResponse>>() {
            @Override
            protected ServiceResult<RateResponse> doInBackground(Void... params) {
                // The identity country is read from the profile service on the background thread
                // and sent together with the currency code.
                String countryCode = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b", "");
                try {
                    return HttpRequestService.getInstance().getPrices(countryIso, countryCode, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ServiceResult<RateResponse> res) {
                super.onPostExecute(res);
                // Results that arrive after the fragment is detached are dropped, because the
                // views, the resources and getActivity below need an attached fragment.
                if (!isAdded()) {
                    return;
                }
                // Also hides the progress layout, ending the loading state.
                showSections();
                List<RateCountry> allCountries = new ArrayList<>();
                List<RatesListItem> topCountries = new ArrayList<>();
                showTopDestination();
                if (res != null) {
                    RateResponse response = res.getBody();
                    if (response != null) {
                        if (response.getCurrenciesRate() != null) {
                            // For example, a rate string "1.5" makes a local mobile price of 0.02
                            // show as 0.0300.
                            currencyRate = Double.parseDouble(response.getCurrenciesRate());
                        }
                        RatesListItem localRateResponse = response.getLocalRate();
                        allCountries = response.getCountryList();
                        topCountries =  response.getTopRateList();
                        countryAdapter = new RateCountryAdapter(allCountries, MainApplication.Companion.getContext());
                        // The country list is shown in the host's list view, so this relies on the
                        // host having been set by the time the result arrives.
                        getRatesHost().getCountryListView().setAdapter(countryAdapter);
                        if (localRateResponse != null) {
                            localRate = localRateResponse;
                            String code = localRateResponse.getCode();
                            Bitmap flagImage = AppUtils.loadFlagFromAssets(code);
                            String lineCost = "-";
                            if (localRateResponse.getLandline() != null) {
                                double landlineResult = Double.parseDouble(localRateResponse.getLandline()) * currencyRate;
                                lineCost = String.format(Locale.getDefault(), "%.4f", landlineResult);
                            }
                            String moblieCost = "-";
                            if (localRateResponse.getMobile() != null) {
                                double mobileResult = localRateResponse.getMobile() * currencyRate;
                                moblieCost = String.format(Locale.getDefault(), "%.4f", mobileResult);
                            }

                            landlinePriceView.setText(lineCost + " " + countryIso + getResources().getString(R.string.value_minute));
                            mobilePriceView.setText(moblieCost + " " + countryIso + getResources().getString(R.string.value_minute));
                            countryNameView.setText(localRateResponse.getDescription());
                            flagImageView.setImageBitmap(flagImage);
                        }
                        // One row is added per top destination, in response order; a null mobile
                        // price is passed as 0.
                        for (final RatesListItem topCountry : topCountries) {
                            String code = topCountry.getCode();

                            if (getActivity() != null) {
                                View topDestinationElementView = createTopDestinationView(code, topCountry.getDescription(), topCountry.getLandline(), topCountry.getMobile() != null ? topCountry.getMobile() : 0, countryIso, topCountry);

                                topDestinationLayout.addView(topDestinationElementView);
                            }
                        }
                    } else {
                        // An empty body is handled like a failed request: the host activity is
                        // finished and a connection error toast is shown.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        showToastResAlt(R.string.not_connected_server_error);
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    showToastResAlt(R.string.not_connected_server_error);
                }

                loading = false;
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    private void showTopDestination() {
        topDestinationView.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the host read the current rate; startRecordVideo below likewise returns the country
     * adapter, which is null until a response has loaded.
     */
    public double startTakePhoto() {
        return currencyRate;
    }

    public RateCountryAdapter startRecordVideo() {
        return countryAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An injected host is told to turn off back navigation on this screen. Otherwise the
        // activity becomes the host if it implements the contract, and in that case setCanGoBack
        // is not called.
        if (getRatesHost() != null) {
            getRatesHost().setCanGoBack(false);
        } else if (getActivity() instanceof RatesScreenContract){
            setHost((RatesScreenContract) getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.rates_fragment, container, false);


        searchLayout = view.findViewById(R.id.search_layout);
        ratesListLayout = (RelativeLayout) view.findViewById(R.id.rates_list_fragment);
        progressBarLayout = (FrameLayout) view.findViewById(R.id.progress_bar_layout);
        topDestinationLayout = (LinearLayout) view.findViewById(R.id.top_destination_layout);
        countryNameView = (TextView) view.findViewById(R.id.country_name);
        landlinePriceView = (TextView) view.findViewById(R.id.landline_price);
        mobilePriceView = (TextView) view.findViewById(R.id.mobile_price);
        flagImageView = (ImageView) view.findViewById(R.id.flag_image_view);
        currentCountryView = view.findViewById(R.id.curent_country);
        topDestinationView = view.findViewById(R.id.top_destination);
        horizontalLine = view.findViewById(R.id.horizontal_line);
        yourLocationView = view.findViewById(R.id.rates_your_loaction);

        // With no stored currency code nothing is fetched, so the sections stay hidden.
        countryIso = getSettings().getString(AppConstants.currencyCodeValueKey, "");
        if (countryIso.length() > 0) {
            fetchRates(countryIso);
        }
        LinearLayout ratesRelativeLayout = (LinearLayout) view.findViewById(R.id.rates_Layout);
        ratesRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(ratesListLayout);
            }
        });

        currentCountryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a local rate with a description has loaded.
                if (localRate != null && localRate.getDescription() != null) {
                    RatesListItem rate = localRate;
                    showCountryInfo(rate, countryIso);
                }
            }
        });

        // Runs after fetchRates has started, but onPostExecute is delivered on the main thread and
        // cannot run before this method returns, so showSections always comes after this.
        hideSections();

        return view;
    }

    public RatesScreenContract getRatesHost() {
        return host;
    }

    /**
     * Hides every section but leaves the progress layout alone, whereas showSections also hides
     * the progress layout.
     */
    public void hideSections() {
        topDestinationLayout.setVisibility(View.GONE);
        countryNameView.setVisibility(View.GONE);
        landlinePriceView.setVisibility(View.GONE);
        mobilePriceView.setVisibility(View.GONE);
        flagImageView.setVisibility(View.GONE);
        currentCountryView.setVisibility(View.GONE);
        topDestinationView.setVisibility(View.GONE);
        horizontalLine.setVisibility(View.GONE);
        yourLocationView.setVisibility(View.GONE);
    }

    /**
     * Lets the host hide the search bar; showSearch below shows it again.
     */
    public void hideSearch() {
        searchLayout.setVisibility(View.GONE);
    }

    public void showSearch() {
        searchLayout.setVisibility(View.VISIBLE);
    }

    public void showSections() {
        topDestinationLayout.setVisibility(View.VISIBLE);
        countryNameView.setVisibility(View.VISIBLE);
        landlinePriceView.setVisibility(View.VISIBLE);
        mobilePriceView.setVisibility(View.VISIBLE);
        flagImageView.setVisibility(View.VISIBLE);
        currentCountryView.setVisibility(View.VISIBLE);
        topDestinationView.setVisibility(View.VISIBLE);
        horizontalLine.setVisibility(View.VISIBLE);
        yourLocationView.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.GONE);
    }

    private void showCountryInfo(final RatesListItem item, final String countryIso) {
        // Hands the item and the current currencyRate to the host's show for the country-info row;
        // the countryIso argument is not passed on.
        getRatesHost().show(RatesFragmentActivity.RateCountryRow.COUNTRY_INFO, item, currencyRate);
    }

    /**
     * The second parameter receives the description and is shown as the row's name, while code
     * selects the flag image.
     */
    private View createTopDestinationView(final String code, final String flagCode, final String landline, final double mobile, final String countryIso, final RatesListItem item) {
        // Inflated with no parent because the caller adds the view to topDestinationLayout.
        View view = getActivity().getLayoutInflater().inflate(R.layout.top_destination_view, null);

        TextView countryNameTextView = (TextView) view.findViewById(R.id.country_name);
        TextView landlineTextView = (TextView) view.findViewById(R.id.landline_price);
        TextView mobileTextView = (TextView) view.findViewById(R.id.mobile_price);
        ImageView imageView = (ImageView) view.findViewById(R.id.flag_image_view);

        Bitmap flagImage = AppUtils.loadFlagFromAssets(code);

        countryNameTextView.setText(flagCode);
        // A null landline prints as 0.0000 here, unlike the local row, which prints "-". For
        // example, landline "0.1" with a rate of 2 shows 0.2000.
        double landlineResult = 0;
        if (landline != null) {
            landlineResult = Double.parseDouble(landline) * currencyRate;
        }
        String lineCost = String.format(Locale.getDefault(), "%.4f", landlineResult);
        double moblieResult = mobile * currencyRate;
        String moblieCost = String.format(Locale.getDefault(), "%.4f", moblieResult);

        landlineTextView.setText(lineCost + " " + countryIso + getResources().getString(R.string.value_minute));
        mobileTextView.setText(moblieCost + " " + countryIso + getResources().getString(R.string.value_minute));
        imageView.setImageBitmap(flagImage);

        // Tapping the row opens the detail screen for the item captured when the row was built.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryInfo(item, countryIso);
            }
        });
        return view;
    }

    public void setHost(RatesScreenContract host) {
        this.host = host;
    }
}
