/*
 * Shows blocked contacts, binding each ContactProfile's first name, email and nick name into the
 * three text fields of a row. The backing list is the caller's own instance. getItems hands that
 * list back, or null when it is empty. Rows are reused through a holder stored in the view tag.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.items.ContactProfile;

import java.util.ArrayList;
import java.util.List;

public class BlockContactsListAdapter extends BaseAdapter {

    /**
     * The initial empty list is replaced by the constructor argument.
     */
    private List<ContactProfile> zangiNumbers = new ArrayList<ContactProfile>();
    private LayoutInflater inflater;
    private Context mContext;

    public BlockContactsListAdapter(List<ContactProfile> data, Context context) {
        this.zangiNumbers = data;
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    /**
     * Returns null rather than an empty list when there are no items, so callers must check for
     * null before iterating.
     */
    public List<ContactProfile> getItems() {
        return (zangiNumbers.size() > 0) ? zangiNumbers : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        BlockedContactViewHolder holder = null;
        if (row == null) {
            row = this.inflater.inflate(R.layout.block_contact_list_item, parent, false);
            holder = new BlockedContactViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.blocked_contact_name);
            holder.numberView = (TextView) row.findViewById(R.id.blocked_contact_number);
            holder.typeView = (TextView) row.findViewById(R.id.number_type);
            row.setTag(holder);
        } else {
            holder = (BlockedContactViewHolder) row.getTag();
        }
        ContactProfile contact = zangiNumbers.get(position);
        // The number field shows the email and the type field the nick name, as the profile fields
        // are read here.
        holder.nameView.setText(contact.getFirstName());
        holder.numberView.setText(contact.getEmail());
        holder.typeView.setText(contact.getNickName());
        return row;
    }

    private class BlockedContactViewHolder {
        public TextView nameView;
        public TextView numberView;
        public TextView typeView;
    }
}
