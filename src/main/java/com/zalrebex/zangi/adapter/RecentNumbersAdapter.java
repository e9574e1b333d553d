/*
 * Shows a contact's numbers as non-clickable info rows, each with a type label, a formatted
 * number, an internal-number badge and a favorite star. One number, set through setRecentNumber,
 * is drawn in an accent color to mark it. Data comes in through update, which takes the caller's
 * list by reference and refreshes.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentNumbersAdapter extends BaseAdapter {
    private static final String TAG = RecentNumbersAdapter.class.getCanonicalName();
    private List<ContactNumber> zangiNumbers = new ArrayList<ContactNumber>();
    private Context context;
    private ListView listView;
    private final LayoutInflater inflater;
    private ZangiContact zangiContact;
    /**
     * The number to highlight. While it is null nothing is highlighted, since equals against null
     * is false.
     */
    private String recentNumber;

    public RecentNumbersAdapter(Context context, ListView listView, ZangiContact zangiContact){
        this.context = context;
        this.listView = listView;
        this.zangiContact = zangiContact;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int i) {
        return zangiNumbers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is enabled, so rows do not respond to taps.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        NumberHolder holder;

        if(view == null){
            view = inflater.inflate(R.layout.contact_number_info_item, viewGroup, false);
            holder = new NumberHolder();
            holder.label = (TextView) view.findViewById(R.id.contact_number_label);
            holder.number = (TextView) view.findViewById(R.id.contact_number);
            holder.isZangi = (TextView) view.findViewById(R.id.number_is_zangi);
            holder.favorite = (ImageView) view.findViewById(R.id.recent_is_favorite);
            view.setTag(holder);
        }else{
            holder =(NumberHolder)view.getTag();
        }
        ContactNumber zn = zangiNumbers.get(position);

        // The stored label is turned into display text by AppUtils using this context.
        String label = AppUtils.getPhoneTypeLabel(zn.getLabel(), context);
        holder.label.setText(label);
        String number = AppUtils.formatForDisplay(zn.getNumber());
        holder.number.setText(number);
        if(zangiContact != null && zangiContact.getExtId() != null){
           zangiContact.isZangi();
        }
        // INVISIBLE rather than GONE keeps the badge's space, so numbers line up whether or not
        // they are internal.
        if(zangiNumbers.get(position).isInternal()){
            holder.isZangi.setVisibility(View.VISIBLE);
        }else{
            holder.isZangi.setVisibility(View.INVISIBLE);
        }
        // The star background is set for favorites and cleared otherwise, so a recycled row does
        // not keep a star from another number.
        if(zangiNumbers.get(position).isFavorite()){
            holder.favorite.setBackgroundResource(R.drawable.favorite_star);
        }else{
            holder.favorite.setBackgroundResource(0);
        }
        // The number is compared as stored, before formatting. A match is drawn in orange and
        // others in dark gray, and each bind resets the color of a recycled row.
        if(zn.getNumber().equals(recentNumber)){
            holder.number.setTextColor(Color.parseColor("#f26921"));
        }else{
            holder.number.setTextColor(Color.parseColor("#333333"));
        }
        holder.number.getText().toString();
        return view;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Only stores the value, so it takes effect on rows bound afterwards; callers need
     * notifyDataSetChanged or update to repaint visible rows.
     */
    public void setRecentNumber(String recNumber){
        recentNumber = recNumber;
    }

    /**
     * Only stores the contact; rows already on screen are not rebound by this call.
     */
    public void setZangiContact(ZangiContact contact){
        zangiContact = contact;
    }
    
    /**
     * The caller's list is kept by reference, so later edits to it change what getCount and
     * getView read.
     */
    public void update(List<ContactNumber> list) {
        zangiNumbers = list;
        notifyDataSetChanged();

    }
    
    private class NumberHolder {
        public TextView label;
        public TextView number;
        public TextView isZangi;
        public ImageView favorite;
    }

}
