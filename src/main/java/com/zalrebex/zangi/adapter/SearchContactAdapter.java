/*
 * Shows contact search results, keeping its own copy of the matching contacts and the current
 * search key. A caller passes results to one of the update methods, which copy them into the
 * internal list and notify the list view. getView then inflates or reuses a row, loads the avatar
 * by the contact's external id, shows the internal-number icon based on the first number, and
 * highlights the key in the name. The fling flag is stored here and is reset whenever a keyed
 * update arrives.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.screens.contacts.BaseContactsFragment;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.screens.utils.ContactViewHolder;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchContactAdapter extends ContactsAdapter {

    private final LayoutInflater mInflater;
    /**
     * Holds the current results; update clears and refills this same list instead of keeping the
     * caller's collection.
     */
    private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
    private BaseContactsFragment listFragment;
    /**
     * Key highlighted in each name; only the two-argument update sets it, so a plain update keeps
     * the previous key.
     */
    private String searchKey;

    /**
     * Created once in the constructor with the default avatar drawable, which getView also passes
     * for each avatar load.
     */
    private ContactAvatarLoader avatarInitialLoader = null;

    private boolean flingingScroll;
    private final Context context;

    public SearchContactAdapter(BaseContactsFragment listFragment, Context context) {
        super(listFragment, context);
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.listFragment = listFragment;
        avatarInitialLoader = new ContactAvatarLoader(context, R.drawable.ic_default_contact_avatar);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int i) {
        if (contacts == null) {
            return null;
        } else {
            return contacts.get(i);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it carries a ContactViewHolder tag; otherwise a fresh
        // search row is inflated and its number view is attached to the new holder.
        ContactViewHolder contactViewHolder = null;
        if (convertView != null) {
            contactViewHolder = (ContactViewHolder) convertView.getTag();
        }
        if (contactViewHolder == null) {
            convertView = mInflater.inflate(R.layout.search_contact_item, parent, false);
            contactViewHolder = new ContactViewHolder(convertView);
            contactViewHolder.numberView = (TextView) convertView.findViewById(R.id.contact_number);
            convertView.setTag(contactViewHolder);
        }

        BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
        sBitmapOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

        ZangiContact contact = (ZangiContact) getItem(position);

        if (contact == null) {
            contactViewHolder.zangiIconView.setVisibility(View.GONE);
        } else {
            avatarInitialLoader.loadImage(contact.getExtId(), contactViewHolder.avatarView, R.drawable.ic_default_contact_avatar);
            // Only the first number decides the internal icon, so every contact in the list must
            // have at least one number for this get to succeed.
            ContactNumber number = contact.getNumbers().get(0);
            if (number.isInternal()) {
                contactViewHolder.zangiIconView.setVisibility(View.VISIBLE);
            } else {
                contactViewHolder.zangiIconView.setVisibility(View.GONE);
            }
            contactViewHolder.numberView.setText(contact.getDisplayNumber());
            // The name is set as spannable text so the matching search key can be highlighted
            // inside it.
            AppUtils.setHighlightedText(contactViewHolder.nameView, contact.getName(), searchKey, TextView.BufferType.SPANNABLE);
        }
        return convertView;
    }

    @Override
    public boolean isFlingingScroll() {
        return flingingScroll;
    }

    @Override
    public void setFlingingScroll(boolean flingingScroll) {
        this.flingingScroll = flingingScroll;
    }

    public void setListFragment(BaseContactsFragment listFragment) {
        this.listFragment = listFragment;
    }

    /**
     * Keyed update: clears the fling flag, stores the key used for highlighting, then hands the
     * contacts to the plain update.
     */
    @Override
    public void update(Collection<ZangiContact> contacts, String contactKey) {
        flingingScroll = false;
        this.searchKey = contactKey;
        update(contacts);
    }

    @Override
    public void update(Collection<ZangiContact> contacts) {
        // Null input is ignored, so the current results and display stay as they were.
        if (contacts == null) {
            return;
        }
        this.contacts.clear();
        this.contacts.addAll(contacts);
        notifyDataSetChanged();
    }
}
