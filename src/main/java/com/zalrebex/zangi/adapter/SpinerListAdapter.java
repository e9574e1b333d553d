/*
 * Backs a menu or spinner with plain strings shown in the menu list row layout. update replaces
 * the strings and refreshes the list. getView writes the string at each position into the row's
 * country text view.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;

import java.util.ArrayList;
import java.util.List;

public class SpinerListAdapter extends BaseAdapter {

    private List<String> itemList;
    private Activity context;

    /**
     * The context is cast to Activity because getView inflates through the activity's layout
     * inflater; a non-Activity context fails here with a ClassCastException.
     */
    public SpinerListAdapter(Context context) {
        this.context = (Activity) context;
        itemList = new ArrayList<String>();
    }

    static class CountryItemHolder {
        TextView countryText;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        String myString = itemList.get(i);
        if (view == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            view = inflator.inflate(R.layout.menu_list_item, null);
        }
        // A new holder is built and tagged on every call, so the tag only mirrors the latest
        // lookup and saves no work.
        CountryItemHolder holder = new CountryItemHolder();
        holder.countryText = (TextView) view.findViewById(R.id.country);
        holder.countryText.setText(myString);
        view.setTag(holder);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void update(List<String> countries) {
        itemList.clear();
        itemList.addAll(countries);
        notifyDataSetChanged();
    }
}
