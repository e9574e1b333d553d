/*
 * Supplies rows for a list of a contact's numbers, each row showing the number or email and,
 * depending on the mode, an icon. The numbers come either straight from a list the caller passes
 * in or from a ZangiContact filtered by a ContactSelectionMode at construction. getView reuses row
 * views through a holder stored in the view tag. It decides icon visibility from the mode and the
 * invite flag, which is read at bind time, so a change made through setInvite shows only on rows
 * bound afterwards.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AledtDialogAdapter extends BaseAdapter {

    /**
     * Chooses which of a contact's numbers are kept, and getView also uses it to decide whether
     * the icon shows.
     */
    public enum ContactSelectionMode {
        ALL, ZANGI_CONTACTS, NO_FAVORITES;
    }

    /**
     * Starts as an empty list so the filtering modes can add to it; ALL and the list constructor
     * replace it with the caller's list itself rather than a copy.
     */
    List<ContactNumber> zangiNumbers = new ArrayList<>();
    /**
     * Holds the row currently being bound; it is reassigned on every getView call and read only
     * within that call.
     */
    NumberViewHolder holder;
    Context context;
    Drawable icon;
    private ContactSelectionMode type;
    private boolean isInvite;

    /**
     * With this constructor the mode stays null, so getView shows the icon on every row.
     */
    public AledtDialogAdapter(Context context, List<ContactNumber> zangiNumbers) {
        this.context = context;
        this.zangiNumbers = zangiNumbers;
    }

    public AledtDialogAdapter(Context context, ZangiContact contact, ContactSelectionMode type) {
        this.type = type;
        this.context = context;

        switch (type) {
            case ALL:
                zangiNumbers = contact.getNumbers();
                break;
            case ZANGI_CONTACTS:
                // Keeps only numbers reported as internal, in the contact's order; a contact with
                // none yields an empty list and a count of zero.
                for (ContactNumber number : contact.getNumbers()) {
                    if (number.isInternal()) {
                        zangiNumbers.add(number);
                    }
                }
                break;

            case NO_FAVORITES:
                // Keeps the numbers that are not favorites, in the contact's order.
                for (ContactNumber number : contact.getNumbers()) {
                    if (!number.isFavorite()) {
                        zangiNumbers.add(number);
                    }
                }

            default:
                break;
        }
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.alert_dialog_item, null);
            holder = new NumberViewHolder();
            holder.zangiIcon = (TextView) convertView.findViewById(R.id.zangi_icon);
            holder.numberText = (TextView) convertView.findViewById(R.id.contact_number);
            convertView.setTag(holder);
        } else {
            holder = (NumberViewHolder) convertView.getTag();
        }
        // ZANGI_CONTACTS rows hide the icon and ALL rows hide it only in invite mode; every other
        // mode, including null, shows it. Visibility is set on every bind because a reused row may
        // carry the previous state.
        if (type == ContactSelectionMode.ZANGI_CONTACTS) {
            holder.zangiIcon.setVisibility(View.GONE);
        } else if (type == ContactSelectionMode.ALL) {
            if (isInvite) {
                holder.zangiIcon.setVisibility(View.GONE);
            } else {
                holder.zangiIcon.setVisibility(View.VISIBLE);
            }
        } else
            holder.zangiIcon.setVisibility(View.VISIBLE);
        ContactNumber number = zangiNumbers.get(position);
        String textNumber = null;
        // An email, when present, is shown instead of the phone number; either one goes through
        // normalizePhoneNumber.
        if (TextUtils.isEmpty(number.getEmail())) {
            textNumber = AppUtils.normalizePhoneNumber(number.getNumber());
        } else {
            textNumber = AppUtils.normalizePhoneNumber(number.getEmail());
        }
        holder.numberText.setText(textNumber);
        return convertView;
    }

    class NumberViewHolder {

        TextView zangiIcon;
        TextView numberText;

    }

    public boolean isInvite() {
        return isInvite;
    }

    public void setInvite(boolean invite) {
        isInvite = invite;
    }
}
