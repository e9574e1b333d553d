/*
 * Spinner adapter over a String array that swaps its first entry between a default text and that
 * entry's original value. The constructor puts the given default text in slot 0 and saves the
 * original. The first drop-down request restores the original to slot 0, so the default text shows
 * only until the list is first opened. Rows whose text is empty hide their label.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;

public class ContactsSpinerAdapter extends ArrayAdapter<String> {
	boolean isFirstTime;

	String firstElement;
	/**
	 * The caller's array, which is modified in place at index 0.
	 */
	String[] objects;
	Context context;

	public ContactsSpinerAdapter(Context context, int textViewResourceId, String[] objects, String first) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.objects = objects;
		isFirstTime = true;
		setDefaultText(first);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View row = inflater.inflate(R.layout.tremps_spinner_row, parent, false);
		TextView label = (TextView) row.findViewById(R.id.tremps_spinner_text);
		if(objects[position].length()>0){
		label.setText(objects[position]);
		}else{
			label.setVisibility(View.GONE);
		}
		return row;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (isFirstTime) {
			objects[0] = firstElement;
			isFirstTime = false;
		}
		return getCustomView(position, convertView, parent);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		notifyDataSetChanged();
		return getCustomView(position, convertView, parent);

	}

	/**
	 * Needs an array with at least one entry. Calling it again overwrites the saved original with
	 * whatever slot 0 holds at that moment.
	 */
	public void setDefaultText(String first) {
		firstElement = objects[0];
		objects[0] = first;

	}
}
