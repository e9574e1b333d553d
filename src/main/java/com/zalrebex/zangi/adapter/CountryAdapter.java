/*
 * Lists countries with flag, dialing code and name, and can mark the country stored as
 * ACTIVE_COUNTRY_ISO in the engine preferences. Flags come through an ImageLoader subclass that
 * uses the ISO string as the key and reads the image from app assets. A tap reports the row
 * position to the CountryClickListener given to setOnCountryClickListener.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.api2.PreferenceStore;
import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

    private String selectedIso = null;
    private boolean selectable = false;
    private List<Country> countries = new ArrayList<Country>();
    private ImageLoader bitmapLoader;

    public CountryAdapter(List<Country> countries) {
        this.countries = countries;
        // The stored ISO is read once here, so later changes to the preference do not reach this
        // adapter.
        this.selectedIso = getPreferences().getString("ACTIVE_COUNTRY_ISO", "");

        bitmapLoader = new ImageLoader(MainApplication.Companion.getMainContext(), false) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // Any key that is not a String yields no bitmap.
                if (!(data instanceof String)) {
                    return null;
                }

                return AppUtils.loadFlagFromAssets((String) data);
            }
        };
    }

    public interface CountryClickListener {
        void onCountryClick(int position);
    }

    CountryClickListener clickListener = null;


    public void setOnCountryClickListener(CountryClickListener listener){
        this.clickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Country.getId, so they follow the country rather than its position.
        return getCountry(position).getId();
    }

    protected PreferenceStore getPreferences() {
        return Engine.getInstance().getPreferenceStore();
    }

    public Country getCountry(int position) {
        return this.countries.get(position);
    }

    /** When set, the row of the stored country shows the check mark. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Replaces the list without notifying, so the caller has to trigger a refresh.
     */
    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView code;
        public ImageView flag;
        public ImageView checkMark;

        public CountryViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.itemCountry);
            code = (TextView) view.findViewById(R.id.itemZipCode);
            flag = (ImageView) view.findViewById(R.id.flag_image_view);
            checkMark = (ImageView) view.findViewById(R.id.chakc_box);
        }
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    @Override
    public void onBindViewHolder(CountryViewHolder viewHolder, final int position) {
        final Country country = getCountry(position);

        // No flag load is started for a country without an ISO code.
        if(bitmapLoader != null && country.getIso() != null){
            bitmapLoader.loadImage(country.getIso(), viewHolder.flag, 0);
        }

        // The check mark shows only when selectable is on and the ISO equals the stored one.
        // Otherwise it is hidden explicitly so recycled rows do not keep it.
        if (selectable && selectedIso.equals(country.getIso())) {
            viewHolder.checkMark.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkMark.setVisibility(View.GONE);
        }

        if (viewHolder.code != null) {
            // The numeric code is turned into a string, normalized by AppUtils and wrapped in
            // parentheses.
            String phone = "(" + AppUtils.normalizePhoneNumber(String.valueOf(country.getCode())) + ")";
            viewHolder.code.setText(phone);
        }

        if (viewHolder.name != null) {
            String name = country.getTitle();
            // Names longer than 20 characters are cut to 20 and get "...", so a 25-character name
            // shows as 23 characters.
            Integer length = 20;
            if (name.length() > length) {
                name = name.substring(0, length) + "...";
            }
            viewHolder.name.setText(name);
        }

       viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                // Reports the position captured at bind time, so the listener has to be set before
                // any tap.
                clickListener.onCountryClick(position);
           }
       });
    }

    @Override
    public CountryAdapter.CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View countryItem = inflater.inflate(R.layout.country_item, parent, false);
        CountryViewHolder viewHolder = new CountryViewHolder(countryItem);
        // The holder is also stored as the view's tag.
        countryItem.setTag(viewHolder);

        return viewHolder;
    }
}
