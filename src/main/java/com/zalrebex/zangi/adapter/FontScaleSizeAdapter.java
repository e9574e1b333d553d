/*
 * Lists font scale options as rows that all show the same sample text. Each row's text is drawn at
 * 18 dip times that option's scale, and a mark is shown only on the selected option. Rows are
 * reused through a holder kept in the view tag.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.items.ScaleSelection;

import java.util.ArrayList;
import java.util.List;

public class FontScaleSizeAdapter extends BaseAdapter{

	List<ScaleSelection> items = new ArrayList<ScaleSelection>();
	/**
	 * The holder is a field rather than a local, so after each getView call it refers to the
	 * holder of the row just bound.
	 */
	ViewHolder holder;
	Context context;
	String defaultText;

	public FontScaleSizeAdapter(List<ScaleSelection> items, Context context) {
		this.items=items;
		this.context = context;
		// The sample string is read once here, so every row shows identical text and differs only
		// in size.
		this.defaultText = context.getResources().getString(R.string.font_scale_size_item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup arg2) {
		if (v == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mInflater.inflate(R.layout.font_scyle_alert_item, null);
			holder = new ViewHolder();
			holder.selectedIcon = (ImageView) v.findViewById(R.id.selected_icon_chb);
			holder.fontScaleText = (TextView) v.findViewById(R.id.font_scale_tv);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		ScaleSelection item = items.get(pos);

		holder.fontScaleText.setText(defaultText);
		// For example, a scale of 1.5 gives 18 × 1.5 = 27 dip.
		holder.fontScaleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f * item.getScale());
		// Both visibility branches are needed because a reused row may still show the mark from
		// another option.
		if (item.isSelected()) {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIcon.setVisibility(View.GONE);
		}
		
		return v;
	}

	class ViewHolder {
		ImageView selectedIcon;
		TextView fontScaleText;
	}

}
