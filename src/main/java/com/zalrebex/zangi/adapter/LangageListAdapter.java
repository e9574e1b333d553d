/*
 * Lists language names from NameItem entries, inflating one row per name and setting its label.
 * Data arrives only through update, which copies the given list into an internal one and
 * refreshes; until then the count is zero.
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
import com.zalrebex.zangi.items.NameItem;

import java.util.ArrayList;
import java.util.List;

public class LangageListAdapter extends BaseAdapter {
    private Activity context;
    private List<NameItem> itemList;


	/**
	 * The context must be an Activity, since the cast fails otherwise and getView needs its
	 * inflater.
	 */
	public LangageListAdapter(Context context) {
		this.context = (Activity)context;
        itemList = new ArrayList<>();
	}

	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

    public long getItemId(int position) {
        // Ids come from the item's hashCode, so items that hash alike share an id.
        return itemList.get(position).hashCode();
    }

	public View getView(int position, View convertView, ViewGroup parent) {
        String lang = itemList.get(position).getName();
		View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.language_list_item, null);
        }
		// A fresh holder is built and tagged on every bind, recycled or not, and the label view is
		// looked up again each time.
		LanguageHolder holder = new LanguageHolder();
		holder.label = (TextView) rowView.findViewById(R.id.language);
		holder.label.setText(lang);
		rowView.setTag(holder);
		return rowView;
	}

	static class LanguageHolder {
        TextView label;
    }

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}


    /**
     * Clearing and then adding copies the entries, so later edits to the caller's list are not
     * seen until update is called again.
     */
    public void update(List<NameItem> list) {
        itemList.clear();
        itemList.addAll(list);
        notifyDataSetChanged();
    }


}
