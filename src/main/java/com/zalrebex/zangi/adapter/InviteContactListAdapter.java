/*
 * Shows a list of AddressItem rows built from the invite row layout. Each row puts the item's
 * street in the name view and its city in the number view, and rows are reused through a holder
 * kept in the view's tag.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.items.AddressItem;

import java.util.List;

public class InviteContactListAdapter extends ArrayAdapter<AddressItem> {
    /**
     * This is the same list handed to ArrayAdapter, so getView indexes the same data the
     * superclass counts.
     */
    private List<AddressItem> list;
    private LayoutInflater inflator;

	public InviteContactListAdapter(Activity context, List<AddressItem> list) {
		super(context, R.layout.invite_list_item, list);
        this.list = list;
        inflator = context.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
        InviteHolder holder;

        if (rowView == null) {
            rowView = inflator.inflate(R.layout.invite_list_item, null);
            holder = new InviteHolder();
            holder.contactName = (TextView) rowView.findViewById(R.id.contact_name);
            holder.contactNumber = (TextView)rowView.findViewById(R.id.contact_number);
            // The holder is stored as the tag so a recycled row can skip the findViewById lookups.
            // The else branch relies on every row built here carrying one.
            rowView.setTag(holder);
        } else {
            holder = (InviteHolder) rowView.getTag();
        }
        holder.contactName.setText(list.get(position).getStreet());
        holder.contactNumber.setText(list.get(position).getCity());
        return rowView;
    }

	static class InviteHolder {
		protected TextView contactName;
        protected TextView contactNumber;

	}
}
