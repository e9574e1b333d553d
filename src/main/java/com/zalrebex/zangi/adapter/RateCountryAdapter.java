/*
 * Shows call-rate countries with a flag, a name and a phone code, and narrows them as the user
 * types. Two list fields share the work: mOriginalValues holds the full set and
 * ratesListItemArrayList holds what is displayed, and both start as the same list passed to the
 * constructor. The filter runs performFiltering over the full set, then publishResults swaps the
 * displayed list and refreshes. getView loads each row's flag from bundled assets on every bind.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.RateCountry;
import com.zalrebex.zangi.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RateCountryAdapter extends BaseAdapter implements Filterable {
    /**
     * These are the rows shown now; getCount, getItem and getView all index into this list, so a
     * filter result must replace it to be seen.
     */
    private List<RateCountry> ratesListItemArrayList = new ArrayList<RateCountry>();
    /**
     * The full, unfiltered set that every search starts from.
     */
    private List <RateCountry> mOriginalValues = new ArrayList<RateCountry>();
    private LayoutInflater inflater;
    private Context mContext;
    
    public RateCountryAdapter(List<RateCountry> data, Context context) {
        this.mOriginalValues = data;
        this.ratesListItemArrayList = data;
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
    }
    @Override
    public int getCount() {
        return ratesListItemArrayList.size();
    }
    
    @Override
    public Filter getFilter() {
        return new Filter() {
            
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {
                
                // The displayed list becomes the result list and the view redraws, while the full
                // set is left as it was.
                ratesListItemArrayList = (ArrayList<RateCountry>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }
            
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                List<RateCountry> FilteredArrayNames = new ArrayList<RateCountry>();
                
                // If no full set was given, the displayed rows are copied in as the base to
                // search.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<RateCountry>(ratesListItemArrayList);
                } 
                
                // A null or empty query restores the whole set.
                if (constraint == null || constraint.length() == 0) {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // The query is lowercased once and each name or code is lowercased before
                    // comparing, which makes the prefix match case-insensitive.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String countryName = mOriginalValues.get(i).getCountryName();
                        String code = mOriginalValues.get(i).getPhoneCode();
                        if (countryName != null) {
                            // A country is kept when its name starts with the query, or else when
                            // its phone code does. For query "ar" a name like Argentina matches,
                            // and for "37" a code of 374 matches even though the name does not.
                            if (countryName.toLowerCase().startsWith(constraint.toString())) {
                                FilteredArrayNames.add(mOriginalValues.get(i));
                            } else if (code != null) {
                                if (code.toLowerCase().startsWith(constraint.toString())) {
                                    FilteredArrayNames.add(mOriginalValues.get(i));
                                }
                            }
                        } else if (code != null) {
                            if (code.toLowerCase().startsWith(constraint.toString())) {
                                FilteredArrayNames.add(mOriginalValues.get(i));
                            }
                        }
                    }

                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;
                }
                
                return results;
            }
        };
    }
    
    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        CountryHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.country_rate_lint_item, viewgroup, false);
            holder = new CountryHolder();
            
            holder.flag = (ImageView) view.findViewById(R.id.flag_image);
            holder.countryName = (TextView) view.findViewById(R.id.country_name);
            holder.geoCode = (TextView) view.findViewById(R.id.geo_code_text);
            view.setTag(holder);
        } else {
            holder = (CountryHolder) view.getTag();
        }
                
        // The flag file is named after the lowercased country code, so code AM reads flags/am.png.
        String cn = ratesListItemArrayList.get(i).getCountryCode();
        AssetManager assetManager = MainApplication.Companion.getMainContext().getAssets();
        InputStream istr = null;
        // If the asset cannot be opened, the stack trace is printed and decoding is still
        // attempted with the stream left null.
        try {
            istr = assetManager.open("flags/" + cn.toLowerCase() + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = null;
        // Decoding errors are swallowed and the stream is closed in finally. The bitmap stays null
        // on a decoding exception, so the flag view is cleared rather than left showing a recycled
        // row's image.
        try {
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (Exception e) {
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                }
            }
        }

        holder.flag.setImageBitmap(bitmap);
        holder.countryName.setText(ratesListItemArrayList.get(i).getCountryName());
        // The formatted phone code is shown with a leading plus sign.
        String phoneCode = "+"+AppUtils.formatForDisplay(ratesListItemArrayList.get(i).getPhoneCode());
        holder.geoCode.setText(phoneCode);
        
        return view;
    }
    
    @Override
    public RateCountry getItem(int position) {
        return ratesListItemArrayList.get(position);
    }
    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }
    private class CountryHolder {
        public ImageView flag;
        public TextView geoCode;
        public TextView countryName;

        
    }

}
