/*
 * Shows call prices per destination and filters them by dialing-code prefix. The constructor takes
 * the price list, the currency rate and the currency code. performFiltering builds the matching
 * subset on the Filter's worker thread, and publishResults swaps it in as the displayed list.
 * mOriginalValues keeps the unfiltered data for later searches. Each row shows the destination,
 * the code with a plus sign, and the price multiplied by the rate to four decimals, followed by
 * the currency code and the value_minute string.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.RatesListItem.Price;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPricesListAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * The list currently displayed; it is the same list as mOriginalValues until a filter result
     * is published.
     */
    private List<Price> countryPricesListItems = new ArrayList<RatesListItem.Price>();
    /**
     * Unfiltered source for every search; it is rebuilt from the displayed list only when it is
     * null.
     */
    private List<Price> mOriginalValues = new ArrayList<RatesListItem.Price>();
    private String currencyCode;
    private double currencyRate;

    public CountryPricesListAdapter(List<Price> countryPricesListItems, Context context, double currencyRate, String code) {
        this.mOriginalValues = countryPricesListItems;
        this.countryPricesListItems = countryPricesListItems;
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.currencyRate = currencyRate;
        this.currencyCode = code;
    }

    @Override
    public int getCount() {
        return countryPricesListItems.size();
    }

    @Override
    public Price getItem(int position) {
        return countryPricesListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call, so any state shared between filtering runs lives
        // only in the adapter's fields.
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                countryPricesListItems = (ArrayList<RatesListItem.Price>) results.values; // has the filtered values
                notifyDataSetChanged(); // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                ArrayList<RatesListItem.Price> FilteredArrList = new ArrayList<>();

                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<>(countryPricesListItems); // saves the original data in mOriginalValues
                }

                /********
                 *
                 *  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {
                    // set the Original result to return
                    results.count = mOriginalValues.size();
                    // The empty-query result is the original list itself, so publishing it
                    // restores the full list.
                    results.values = mOriginalValues;
                    FilteredArrList.addAll(mOriginalValues);
                } else {
                    StringBuilder sb = new StringBuilder();
                    // The typed query is prefixed with a country code stored in preferences, which
                    // defaults to empty. For example, a stored 1 and a typed 2 give the prefix 12,
                    // which matches code 1234 but not 2123.
                    sb.append(Engine.getInstance().getPreferenceStore().getString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", ""));
                    sb.append(constraint);
                    // Lowercasing both the query and each code makes the prefix match
                    // case-insensitive.
                    constraint = sb.toString().toLowerCase();

                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String data = mOriginalValues.get(i).getCode();
                        // Matches only at the start of the code and keeps the original order.
                        if (data.toLowerCase().startsWith(constraint.toString())) {
                            FilteredArrList.add(mOriginalValues.get(i));
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CountryPriceViewHolder holder = null;
        if (row == null) {
            row = this.inflater.inflate(R.layout.country_prices_list, parent, false);
            holder = new CountryPriceViewHolder();
            holder.operatorName = (TextView) row.findViewById(R.id.country_operator_name);
            holder.phoneCode = (TextView) row.findViewById(R.id.country_phone_code);
            holder.numberPrice = (TextView) row.findViewById(R.id.country_number_prise);
            row.setTag(holder);
        } else {
            holder = (CountryPriceViewHolder) row.getTag();
        }

        holder.operatorName.setText(countryPricesListItems.get(position).getDestination());

        // normalizePhoneNumber is applied to the code before the plus sign is prepended.
        String phoneCode = "+" + AppUtils.normalizePhoneNumber(countryPricesListItems.get(position).getCode());
        holder.phoneCode.setText(phoneCode);

        // For example, a price of 0.02 with a rate of 450 gives 9.0. It is shown as 9.0000, using
        // the default locale's decimal separator.
        double price = countryPricesListItems.get(position).getPrice()*currencyRate;
        String priceStr = String.format(Locale.getDefault(), "%.4f", price);
        holder.numberPrice.setText(priceStr + " " + currencyCode + mContext.getString(R.string.value_minute));

        return row;
    }

    private class CountryPriceViewHolder {
        public TextView operatorName;
        public TextView phoneCode;
        public TextView numberPrice;
    }

}
