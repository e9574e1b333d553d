/*
 * Shows one string per row from a list the adapter owns. update copies new contents into that list
 * and refreshes the view.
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

public class GetFreeMinutesAdapter extends BaseAdapter {

	private Activity context;
	private List<String> itemList;

	public GetFreeMinutesAdapter(Context context) {
		// The context is cast to Activity, so any other context type throws ClassCastException
		// here. The activity supplies the inflater used in getView.
		this.context = (Activity) context;
		itemList = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public String getItem(int pos) {
		return itemList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup arg2) {
		String item = itemList.get(pos);
		if (v == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			v = inflater.inflate(R.layout.get_free_minutes_item, null);
		}

		// The text view is looked up on every call, for new and reused rows alike.
		ViewHolder holder = new ViewHolder();
		holder.countryName = (TextView) v.findViewById(R.id.country);
		
		holder.countryName.setText(item);
		v.setTag(holder);
		return v;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView countryName;
	}

	/**
	 * The list is cleared and then refilled, so the caller's list is copied rather than kept by
	 * reference.
	 */
	public void update(List<String> update) {
		itemList.clear();
		itemList.addAll(update);
		this.notifyDataSetChanged();
	}

}
