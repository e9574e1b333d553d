/*
 * Shows free-minute entries as rows of country and minute count. The list starts empty and is
 * filled only through update, which copies the given items into the adapter's own list before
 * asking the view to redraw. Because of the copy, later edits to the caller's list are not seen.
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
import com.zalrebex.zangi.core.model.http.MyFreeMinutesItem;

import java.util.ArrayList;
import java.util.List;

public class MyFreeMinutesListAdapter extends BaseAdapter {
    private Activity context;
    private List<MyFreeMinutesItem> itemList;


    public MyFreeMinutesListAdapter(Context context) {
        // The cast requires an Activity context, whose inflater builds rows in getView.
        this.context = (Activity)context;
        itemList = new ArrayList<MyFreeMinutesItem>();
    }

    public int getCount() {
        return itemList.size();
    }

    public Object getItem(int position) {
        return itemList.get(position);
    }

    public long getItemId(int position) {
        // Ids come from each item's hashCode, so equal-hashing items share an id.
        return itemList.get(position).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        String country = itemList.get(position).getCountry();
        Double minutes = itemList.get(position).getCount();

        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.my_free_minutes_list_item, null);
        }
        // A new holder is created and re-tagged on each bind, and both views are looked up again.
        FreeMinutesHolder holder = new FreeMinutesHolder();

        holder.country = (TextView) rowView.findViewById(R.id.country);

        holder.country.setText(country);

        holder.minutes = (TextView) rowView.findViewById(R.id.minutes);
        // Double.toString formats the count, so 12 minutes shows as 12.0.
        holder.minutes.setText(minutes.toString());

        rowView.setTag(holder);
        return rowView;
    }

    static class FreeMinutesHolder {
        TextView country;
        TextView minutes;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    public void update(List<MyFreeMinutesItem> list) {
        itemList.clear();
        itemList.addAll(list);
        notifyDataSetChanged();
    }


}
