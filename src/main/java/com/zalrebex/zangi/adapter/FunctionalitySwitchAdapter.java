/*
 * Shows titled items, each with a checkbox bound to the item's enabled flag; tapping anywhere on
 * the row toggles that checkbox. The checkbox listener writes the new state back into the item, so
 * the item list itself holds the user's choices. Items arrive through setItems, which does not
 * refresh the view, or through update, which also notifies the list.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.items.EnabledTitle;
import com.zalrebex.zangi.screens.settings.more.settings.SettingsFragmentBase;

import java.util.ArrayList;
import java.util.List;

public class FunctionalitySwitchAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private static final String TAG = FunctionalitySwitchAdapter.class.getSimpleName();
	List<EnabledTitle> items = new ArrayList<EnabledTitle>();
	private Resources resources;
	private Context mContext;

	public FunctionalitySwitchAdapter(
			final SettingsFragmentBase listFragment, Context context) {
		// The inflater is created once here and reused for every row.
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
		this.listFragment = listFragment;
		mContext = context;
	}

	private SettingsFragmentBase listFragment;

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		View v = convertView;
		final ViewHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.functionality_switcher_list_item, parent, false);
			holder = new ViewHolder();
			holder.mainLayout = (RelativeLayout) v.findViewById(R.id.functionality_main_relative);
			holder.nameText = (TextView) v.findViewById(R.id.functionality_name_tv);
			holder.checkBox = (CheckBox) v.findViewById(R.id.functionality_checkbox);
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		
		// The item is captured as final so the listeners created below act on this position's
		// item.
		final EnabledTitle item = items.get(position);
		
		Logger.debug(TAG, "position = " + position + " name = " + item.getTitle() + " isEnabled = " + item.isEnabled());
		
		holder.nameText.setText(item.getTitle());
		
		// The listener is replaced before setChecked is called. Otherwise, setting a reused
		// checkbox's state would fire the previous row's listener and overwrite that other item's
		// flag.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.setEnabled(isChecked);
			}
		});
		
		holder.checkBox.setChecked(item.isEnabled());
		
		// A row tap flips the checkbox, and its listener then stores the new value. For example,
		// an enabled item becomes disabled.
		holder.mainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				holder.checkBox.setChecked(!item.isEnabled());
			}
		});
		
		return v;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private class ViewHolder {
		public RelativeLayout mainLayout;
		public TextView nameText;
		public CheckBox checkBox;
	}

	/**
	 * Replaces the list without notifying, so the caller must refresh the list view itself.
	 */
	public void setItems(List<EnabledTitle> items) {
		this.items = items;
	}

	/**
	 * Swaps in the new list by reference and redraws. The synchronized modifier serializes
	 * concurrent update calls only, not setItems or getView.
	 */
	public synchronized void update(List<EnabledTitle> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}
}
