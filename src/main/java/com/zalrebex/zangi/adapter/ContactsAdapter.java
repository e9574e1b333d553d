/*
 * Feeds a contacts list with ZangiContact rows and supplies a one-letter section per contact for
 * fast scrolling. update replaces the backing list and rebuilds the sections array to match before
 * notifying the list. It can also reset the fling flag and the search key that getView uses to
 * highlight matching name text. getView loads an avatar through ContactAvatarLoader when the
 * contact has an extId, otherwise showing the default avatar, and toggles the Zangi icon from
 * isZangi. Sections are one per contact, so section and position indices coincide.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.screens.contacts.BaseContactsFragment;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.screens.utils.ContactViewHolder;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

    private static final String TAG = ContactsAdapter.class.getCanonicalName();
    private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
    private final Context context;
    private BaseContactsFragment listFragment;
    private final LayoutInflater mInflater;
    /**
     * Created once per adapter with the default avatar drawable as its placeholder.
     */
    private ContactAvatarLoader avatarInitialLoader = null;
    /**
     * Only stored and reported here; update with a search key clears it.
     */
    private boolean flingingScroll;
    private Resources res;
    private String searchKey;
    /**
     * Parallel to contacts: entry i is the first character of contact i's name. It stays null
     * until the first update.
     */
    String[] sections;

    public ContactsAdapter(BaseContactsFragment fragment, Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        listFragment = fragment;
        res = context.getResources();
        avatarInitialLoader = new ContactAvatarLoader(context, R.drawable.ic_default_contact_avatar);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Linear search using equals, so a null extId argument never matches and yields -1.
     */
    public int getItemPosition(Long extId) {
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            ZangiContact contact = contacts.get(i);
            // A contact without an extId is skipped; returns -1 when none match.
            if (contact.getExtId() != null && contact.getExtId().equals(extId)) return i;
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Because sections has one entry per contact, section i maps to position i and back.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ZangiContact contact = (ZangiContact) this.getItem(position);
        ContactViewHolder tag = null;
        // A reused view without a ContactViewHolder tag is discarded and a new row is inflated.
        if(convertView != null) tag = (ContactViewHolder) convertView.getTag();
        if (tag == null) {
            convertView = mInflater.inflate(R.layout.contact_list_item, null);
            tag = new ContactViewHolder(convertView);
            convertView.setTag(tag);
        }
        // Only contacts with an extId go through the loader. Others get the default avatar
        // directly, which also replaces any image left on a recycled row.
        if (contact.getExtId() != null) {
            avatarInitialLoader.loadImage(contact, tag.avatarView, R.drawable.ic_default_contact_avatar);
        } else {
            tag.avatarView.setImageResource(R.drawable.ic_default_contact_avatar);
        }
        if (contact.isZangi()) {
            tag.zangiIconView.setVisibility(View.VISIBLE);
        } else {
            tag.zangiIconView.setVisibility(View.GONE);
        }

//      Special For Search
        AppUtils.setHighlightedText(tag.nameView, contact.getName(), searchKey, TextView.BufferType.SPANNABLE);
        return convertView;
    }

    public boolean isFlingingScroll() {
        return flingingScroll;
    }

    public void setFlingingScroll(boolean flingingScroll) {
        this.flingingScroll = flingingScroll;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * The fling flag and search key are set before the data is swapped, so the redraw triggered by
     * update already highlights with the new key.
     */
    public void update(Collection<ZangiContact> contacts, String searchKey) {
        flingingScroll = false;
        this.searchKey = searchKey;
        update(contacts);
    }

    /**
     * A null collection leaves the current data and sections unchanged and sends no notification.
     */
    public void update(Collection<ZangiContact> contacts) {
        if (contacts == null)
            return;
        // A List is used as is, not copied, so later changes by the caller show up in the adapter;
        // other collections are copied in iteration order.
        if (contacts instanceof List<?>)
            this.contacts = (List<ZangiContact>) contacts;
        else {
            List<ZangiContact> list = new ArrayList<ZangiContact>(contacts.size());
            list.addAll(contacts);
            this.contacts = list;
        }
        // Rebuilt on every update so its length always matches the contact count; for example,
        // names Ann and bob give the sections A and b.
        sections = new String[this.contacts.size()];
        for (int i = 0; i < this.contacts.size(); i++) {
            // Each contact's first letter becomes its section; an empty name gives an empty
            // section.
            String name = this.contacts.get(i).getName();
            sections[i] = name.isEmpty() ? "" : name.substring(0, 1);
        }
        notifyDataSetChanged();
    }
}
