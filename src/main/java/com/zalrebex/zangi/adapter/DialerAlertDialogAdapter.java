/*
 * Supplies list rows, each pairing an icon from one array with a title from a parallel array at
 * the same index. A row is inflated once and then reused through a holder stored in the view's
 * tag.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;

public class DialerAlertDialogAdapter extends BaseAdapter{

	private String [] itemTitle;
	private int[] drawableId;
	Context mContext;

	/**
	 * drawableId must have at least as many entries as itemTitle, because getCount uses the title
	 * array's length and getView indexes both arrays by position.
	 */
	public DialerAlertDialogAdapter(String[] itemTitle, Context mContext, int[] drawableId) {
		this.itemTitle = itemTitle;
		this.mContext = mContext;
		this.drawableId = drawableId;
	}

	@Override
	public int getCount() {
		return itemTitle.length;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View v, ViewGroup arg2) {
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.dialer_alert_dialog_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) v.findViewById(R.id.icon_id);
			holder.contactNumber = (TextView) v.findViewById(R.id.contact_number);
			holder.underline = v.findViewById(R.id.underline_view);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		holder.icon.setImageResource(drawableId[pos]);
		holder.contactNumber.setText(itemTitle[pos]);
		
		// Visibility is set in both branches because a recycled row may have been the last one
		// before. With 3 titles, only position 2 hides the underline.
		if(pos == getCount()-1){
			holder.underline.setVisibility(View.GONE);
		}else{
			holder.underline.setVisibility(View.VISIBLE);
		}
		return v;
	}

	class ViewHolder {
		ImageView icon;
		TextView contactNumber;
		View underline;
	}
}
