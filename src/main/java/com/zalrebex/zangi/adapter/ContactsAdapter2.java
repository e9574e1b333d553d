/*
 * Lists contacts, favorites and special rows (invite, add to favorites, favorites header,
 * not-found entry) for the contacts tab, and filters them by a search text. ContactsFilter builds
 * the row list on the filter's worker thread from the engine's contacts cache, and publishResults
 * swaps it into filteredItems on the UI thread. Counts, view types and binding all read that list
 * through getVisibleItems. Each row is a ContactTabAdapterItem whose view type decides how it is
 * bound and what a click does. Most clicks go to the ContactsTabFragment callbacks, while contact
 * clicks in group call mode go to the GroupCallListener. setAllowNewContact, setFilterType,
 * setCheckedMap and setNumberMap take effect on the next filter run or bind.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.managers.IconCache;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsMode;
import com.zalrebex.zangi.screens.groupcall.GroupCallListener;
import com.zalrebex.zangi.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer, Filterable {

    private static final String TAG = ContactsAdapter2.class.getName();
    /**
     * Source list set by setItems. An empty query publishes this same list, while a non-empty
     * query builds a new one from the cache.
     */
    private List<ContactWrapper> items = new ArrayList<ContactWrapper>();
    /**
     * Guards the swap of the items reference in setItems and the scan in performFiltering.
     */
    private final Object itemsLock = new Object();
    /**
     * Rows the RecyclerView shows. The reference is replaced only by setFilteredItems, once per
     * published filter run.
     */
    private List<ContactWrapper> filteredItems = new ArrayList<ContactWrapper>();
    private final Object filteredLock = new Object();
    /**
     * Lower-cased query of the last filter run. The bind methods switch to highlighted search text
     * when it is non-empty, and setItems resets it to empty.
     */
    private String filterText;
    /**
     * Row names by index, returned by getSections. They are rebuilt by setItems and by each
     * non-empty filter run.
     */
    private String[] sectionTitles;
    private ContactFilter filterType = ContactFilter.ALL;
    private Context context = MainApplication.Companion.getMainContext();
    private ContactsTabFragment.ContactsMode mode;
    /**
     * Time of the last accepted row click, from SystemClock.elapsedRealtime. It is used to drop
     * taps that come within 100 ms.
     */
    private Long lastClickTime = 0L;
    /**
     * Checked state per contact ext id, used for the check box outside GROUP_INFO mode. A missing
     * key or a null map binds as unchecked.
     */
    private HashMap<Long, Boolean> checkedMap;
    /**
     * Selected numbers. In GROUP_INFO mode a contact binds as checked when any of its numbers is
     * among the values.
     */
    private Map<Integer, ContactNumber> numberMap = new HashMap<Integer, ContactNumber>();
    /**
     * When true, empty queries drop SECTION_TYPE rows from the Zangi list, and a non-empty query
     * with no match yields a single not-found row.
     */
    private boolean allowNewContact = false;
    private ContactsTabFragment callbacks;
    private boolean groupCallMode = false;
    /**
     * Held weakly so the adapter does not keep the listener alive. It is set only by the group
     * call constructor.
     */
    private WeakReference<GroupCallListener> groupCallRef;

    /**
     * Normal-mode constructor: clicks go to the fragment, groupCallMode stays false and
     * groupCallRef stays unset.
     */
    public ContactsAdapter2(ContactsTabFragment fragment, Context context, ContactsTabFragment.ContactsMode mode) {
        this.context = context;
        callbacks = fragment;
        this.mode = mode;
    }

    /**
     * Returns the current reference. The lock only orders this read against setFilteredItems, and
     * callers then read the list without holding it.
     */
    private List<ContactWrapper> getVisibleItems() {
        synchronized (filteredLock) {
            return filteredItems;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position maps to section 0, while getPositionForSection maps section n straight to
        // position n.
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public Filter getFilter() {
        // Builds a new ContactsFilter on each call. The state it writes (items, filterText,
        // sectionTitles) lives in the adapter, so all runs share it.
        return new ContactsFilter();
    }

    class ContactsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null query is treated like an empty one.
            if (constraint == null) constraint = "";
            String filter = constraint.toString().toLowerCase();
            List<ContactWrapper> filtered = new ArrayList<ContactWrapper>();
            // An empty query replaces items with the list for the mode: group call contacts;
            // otherwise SECTION_TYPE rows are dropped when new contacts are allowed; otherwise
            // all contacts or only Zangi contacts, depending on filterType.
            if (constraint.equals("")) {
                if (groupCallMode) {
                    setItems(Engine.getInstance().getContactService().getContactsCache().getIndexWrapperList());
                } else {
                    if (allowNewContact) {
                        ArrayList<ContactWrapper> arrayList = Engine.getInstance().getContactService().getContactsCache().getZangiWrapperList();
                        ArrayList<ContactWrapper> tempList = new ArrayList<ContactWrapper>();
                        for (int i = 0; i < arrayList.size(); i++) {
                            if (arrayList.get(i).getItemViewType() != ContactWrapper.SECTION_TYPE) {
                                tempList.add(arrayList.get(i));
                            }
                        }
                        setItems(tempList);
                        ;
                    } else {
                        if (filterType == ContactFilter.ALL) {
                            setItems(Engine.getInstance().getContactService().getContactsCache().getContactWrapperList());
                        } else {
                            setItems(Engine.getInstance().getContactService().getContactsCache().getZangiWrapperList());
                        }
                    }
                }
                // The empty-query path returns items itself, so after publishing, filteredItems
                // and items are the same list object.
                filterText = filter;
                FilterResults filterResults = new FilterResults();
                filterResults.values = items;
                filterResults.count = items.size();
                return filterResults;
            }
            // A non-empty query always scans the full contact list from the cache, not the current
            // items, so only filterType and the match rules below decide the result.
            synchronized (itemsLock) {
                for (ContactWrapper value : Engine.getInstance().getContactService().getContactsCache().getContactWrapperList()) {
                    ZangiContact item = value.getContactObj();
                    if (value.getItemViewType() == ContactWrapper.SECTION_TYPE) {
                        continue;
                    }

                    // Rows without a contact object pass only when the lower-cased filter is
                    // empty, and even then favorites headers are dropped.
                    if (item == null) {
                        if (!filter.isEmpty()) {
                            continue;
                        }
                        if (value.getItemViewType() == ContactWrapper.HEADER_FAVORITE_TYPE) {
                            filtered.size();
                            continue;
                        } else {
                            filtered.add(value);
                        }
                    } else {
                        // The name test is a case-insensitive substring match: "ann" matches
                        // "Joanna". With ALL any match keeps the row. Otherwise only Zangi
                        // contacts pass here, and a non-Zangi name match still falls through to
                        // the number check.
                        if (item.getName() != null && item.getName().toLowerCase().contains(filter)) {
                            if (filterType == ContactFilter.ALL) {
                                filtered.add(value);
                                continue;
                            } else if (item.isZangi()) {
                                filtered.add(value);
                                continue;
                            }
                        }
                        if (item.getNumbers() != null && item.getNumbers().size() > 0) {
                            for (ContactNumber number : item.getNumbers()) {
                                // Numbers and emails are matched as stored, without lower-casing,
                                // against the lower-cased filter. A number counts only when its
                                // entry is not marked as an email. Outside ALL only internal
                                // numbers qualify, and the break adds the contact at most once.
                                if ((number.getNumber() != null && number.getNumber().contains(filter) && !number.isHaveEmail())
                                        || (number.getEmail() != null && number.getEmail().contains(filter))) {
                                    if (filterType == ContactFilter.ALL) {
                                        filtered.add(value);
                                        break;
                                    } else if (number.isInternal()) {
                                        filtered.add(value);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // With new contacts allowed, a query that matched nothing yields one row carrying the
            // query text via setNotFinded, which bindNotFound later shows.
            if (allowNewContact && filtered.isEmpty() && !filter.isEmpty()) {
                ContactWrapper notFound = new ContactWrapper();
                notFound.setNotFinded(filter);
                filtered.add(notFound);
            }

            filterText = filter;
            FilterResults filterResults = new FilterResults();
            filterResults.values = filtered;
            filterResults.count = filtered.size();
            // Section titles follow the filtered rows index by index, so three matches give a
            // three-element array.
            ContactsAdapter2.this.sectionTitles = new String[filtered.size()];
            for (int i = 0; i < filtered.size(); i++) {
                sectionTitles[i] = filtered.get(i).getName();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A missing result publishes an empty list rather than keeping the old rows.
            // notifyDataSetChanged then redraws everything, since no per-row change is computed.
            if (results != null && results.values != null) {
                setFilteredItems((ArrayList<ContactWrapper>) results.values);
            } else {
                setFilteredItems(new ArrayList<ContactWrapper>());
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    /**
     * Returns null for a missing list or an out-of-range position, logging the latter instead of
     * throwing.
     */
    public ContactWrapper getItem(int position) {
        if (getVisibleItems() == null) {
            return null;
        }
        try {
            return getVisibleItems().get(position);
        } catch (IndexOutOfBoundsException ex) {
            Logger.error(TAG, ex.getMessage() + ex.getCause());
        }
        return null;
    }

    private void setFilteredItems(List<ContactWrapper> items) {
        synchronized (filteredLock) {
            filteredItems = items;
        }
        items.isEmpty();
    }

    /**
     * Resets filterText, so rows bind without highlighting until a filter run sets it again, and
     * null input keeps the previous items. Only the source list changes here; the shown rows
     * change when a filter publishes.
     */
    public void setItems(List<ContactWrapper> items) {
        filterText = "";
        if (items == null) {
            return;
        }
        synchronized (itemsLock) {
            this.items = items;
        }
        // Titles are taken from the currently visible rows, not from the list just passed in.
        sectionTitles = new String[getVisibleItems().size()];
        for (int i = 0; i < getVisibleItems().size(); i++) {
            sectionTitles[i] = getVisibleItems().get(i).getName();
        }
    }

    @Override
    public int getItemCount() {
        if (getVisibleItems() == null) {
            return 0;
        }
        return getVisibleItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The wrapper's own type becomes the RecyclerView view type, which onBindViewHolder reads
        // back to choose how to bind the row.
        return getVisibleItems().get(position).getItemViewType();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same contact can get a different id after a filter
        // change.
        return position;
    }

    public void setAllowNewContact(boolean allowNewContact) {
        this.allowNewContact = allowNewContact;
    }

    public void setNumberMap(Map<Integer, ContactNumber> numberMap) {
        this.numberMap = numberMap;
    }

    public void setCheckedMap(HashMap<Long, Boolean> checkedMap) {
        this.checkedMap = checkedMap;
    }

    /**
     * Leaves mode, callbacks and groupCallRef null, while the bind and click paths read mode and
     * callbacks.
     */
    public ContactsAdapter2() {
    }

    public void setFilterType(ContactFilter type) {
        this.filterType = type;
    }

    /**
     * Returns the first visible row with that ext id, or -1.
     */
    public int getPositionForExtId(Long id) {
        // A null id matches no row, because Long.equals(null) is false.
        if (getVisibleItems().size() > 0) {
            for (int i = 0; i < getVisibleItems().size(); i++) {
                if (Long.valueOf(getVisibleItems().get(i).getExtId()).equals(id)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Every row is a new ContactTabAdapterItem whatever the viewType. Its type is set later in
        // onBindViewHolder, which is why the listeners read it from the view at click time.
        final ContactTabAdapterItem row = new ContactTabAdapterItem(context, mode);
        final ContactViewHolder viewHolder = new ContactViewHolder(row);

        // Only a row whose view type reads 0 right after creation gets the ripple background.
        if (row.getViewType() == 0) {
            row.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 100 ms of the last accepted one are dropped, and a dropped tap does
                // not move lastClickTime. For example, with taps at 1000, 1080 and 1120 ms, the
                // tap at 1080 is ignored and the one at 1120 goes through.
                if (SystemClock.elapsedRealtime() - lastClickTime < 100) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();
                // The type comes from the view as set at bind time, so a recycled row acts on the
                // item it shows now.
                int viewType = ((ContactTabAdapterItem) v).getViewType();
                switch (viewType) {
                    case ContactWrapper.CONTACT_TYPE:
                    case ContactWrapper.IS_MY_REFER_FRIEND_LIST:
                        if (!groupCallMode) {
                            // The two constructors set different callbacks: callbacks exists only
                            // in normal mode and groupCallRef only in group call mode.
                            // NO_FINDED_CONTACT, SUB_LIST_INVITE_TYPE and SUB_LIST_ADD_FAVORITE_TYPE
                            // rows use callbacks directly.
                            callbacks.onItemClick(v, viewHolder.getAdapterPosition());
                        } else {
                            groupCallRef.get().onContactClick(viewHolder.getAdapterPosition());
                        }
                        break;
                    case ContactWrapper.FAVOR_TYPE:
                        List<ContactWrapper> items = getVisibleItems();
                        int position = viewHolder.getAdapterPosition();
                        // getAdapterPosition returns -1 while a layout is pending, and the list
                        // may have been swapped since binding, so both bounds are checked before
                        // reading.
                        if (position != -1 && position < items.size()) {
                            ContactWrapper item = items.get(position);
                            callbacks.startRecordVideo().onFavoriteClick(item.getFavoriteObj());
                        }
                        break;
                    case ContactWrapper.NO_FINDED_CONTACT:
                        callbacks.onItemClick(v, viewHolder.getAdapterPosition());
                        break;
                    case ContactWrapper.SUB_LIST_INVITE_TYPE:
                        callbacks.openNewContact();
                        break;
                    case ContactWrapper.SUB_LIST_ADD_FAVORITE_TYPE:
                        callbacks.openAddToFavorites();
                        break;
                }

            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int viewType = ((ContactTabAdapterItem) v).getViewType();
                switch (viewType) {
                    // Long presses do nothing on contact rows and on types not listed here.
                    // Returning true still consumes the event for every row.
                    case ContactWrapper.CONTACT_TYPE:
                        break;
                    case ContactWrapper.FAVOR_TYPE:
                        // As in the click path, the position is checked against the list first.
                        List<ContactWrapper> items = getVisibleItems();
                        int position = viewHolder.getAdapterPosition();
                        if (position != -1 && position < items.size()) {
                            ContactWrapper item = items.get(position);
                            callbacks.startRecordVideo().onFavoriteLongClick(item.getFavoriteObj());
                        }
                        break;
                }


                return true;
            }
        });
        return viewHolder;
    }

    /**
     * Group call constructor: contact clicks go to the listener and empty queries load the indexed
     * list, while callbacks stays null.
     */
    public ContactsAdapter2(Context context, ContactsTabFragment.ContactsMode mode, GroupCallListener callbackRef) {
        this.groupCallRef = new WeakReference<GroupCallListener>(callbackRef);
        this.context = context;
        this.mode = mode;
        this.groupCallMode = true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Out-of-range positions are logged with the current size and left unbound rather than
        // throwing.
        if (getItemCount() <= 0 || position > (getItemCount() - 1)) {
            Logger.error(TAG, "size  ===== " + getItemCount());
            return;
        }

        ContactWrapper item = getVisibleItems().get(position);
        int viewType = viewHolder.getItemViewType();
        ContactTabAdapterItem selectedItem = (ContactTabAdapterItem) viewHolder.itemView;
        // Single-letter mode, view type and the tap-to-select hint are reset on every bind because
        // holders are recycled across row types.
        selectedItem.setSingleLetter(false);
        selectedItem.setViewType(viewType);
        if (selectedItem.getMTvTapToSelect() != null) {
            selectedItem.getMTvTapToSelect().setVisibility(View.GONE);
        }
        switch (viewType) {
            case ContactWrapper.FAVOR_TYPE:
                bindFavorite(item, (ContactViewHolder) viewHolder);
                break;
            case ContactWrapper.SUB_LIST_ADD_FAVORITE_TYPE:
                // Static row: a fixed label and icon, with no data taken from the wrapper.
                selectedItem.configureItem(context.getString(R.string.add_to_favorites), IconCache.instance.getFavoriteUserTabDrawable(), false);
                break;
            case ContactWrapper.NO_FINDED_CONTACT:
                bindNotFound(item, selectedItem);
                break;
            case ContactWrapper.CONTACT_TYPE:
            case ContactWrapper.IS_MY_REFER_FRIEND_LIST:
                bindContact(item, selectedItem);
                break;
            case ContactWrapper.SUB_LIST_INVITE_TYPE:
                selectedItem.setIsInviteFreand();
                // The invite row is marked first, then given the invite title and heart icon.
                selectedItem.configureItem(context.getString(R.string.title_invite_to_zangi), IconCache.instance.getInviteFriendHeartTabDrawable(), false);
                break;
            case ContactWrapper.HEADER_FAVORITE_TYPE:
                selectedItem.getLetterTextView().setText(context.getString(R.string.favorites));
                selectedItem.setSingleLetter(true);
                // HEADER_FAVORITE_TYPE is a non-clickable "favorites" header with no background.
                selectedItem.setBackgroundDrawable(null);
                selectedItem.setClickable(false);
                break;
            default:
                break;
        }
    }

    /**
     * Binds a favorite: avatar and name come from the favorite contact, the options label appears
     * for non-Zangi favorites in modes without the add button, and the name is shown plain or
     * highlighted against filterText.
     */
    private void bindFavorite(ContactWrapper item, ContactViewHolder viewHolder) {
        ContactTabAdapterItem row = (ContactTabAdapterItem) viewHolder.itemView;
        row.setViewType(1);
        row.setSingleLetter(false);
        String favorName = null;
        ZangiContact favorite = item.getFavoriteObj();
        if (favorite != null) {
            favorName = favorite.getName();
            row.imageView.loadAvatar(favorite.getExtId());
            // The add-button modes are SINGLE_CHAT, GROUP_CHAT, GROUP_INFO and GROUP_CALL. In
            // these modes the options label stays hidden.
            Boolean isNeedAddAddButton = (mode.ordinal() == ContactsMode.SINGLE_CHAT.ordinal()
                    || mode.ordinal() == ContactsMode.GROUP_CHAT.ordinal() || mode.ordinal() == ContactsMode.GROUP_INFO.ordinal() || mode.ordinal() == ContactsMode.GROUP_CALL.ordinal()) ? true : false;
            if (!isNeedAddAddButton && item.getFavoriteObj() != null && !item.getFavoriteObj().isZangi()) {
                row.getLabelTextView().setVisibility(View.VISIBLE);
                row.getLabelTextView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        callbacks.showContactOptions(item.getFavoriteObj());
                    }
                });
            } else {
                if (row.getMLabelTextView() != null) {
                    row.getLabelTextView().setVisibility(View.GONE);
                }
            }
        } else {
            row.getLabelTextView().setVisibility(View.GONE);
        }

        // With a search active, the plain name is hidden and the search view shows the name with
        // filterText highlighted; otherwise the plain name is shown and the search view hidden.
        if (filterText != null && !filterText.equals("")) {
            row.textView.setVisibility(View.GONE);
            AppUtils.setHighlightedText(row.getSearchTextView(), favorName, filterText, TextView.BufferType.SPANNABLE);
        } else {
            if (row.getMSearchTextView() != null) {
                row.getSearchTextView().setVisibility(View.GONE);
            }
            row.textView.setVisibility(View.VISIBLE);
            row.textView.setText(favorName);
        }
    }

    /**
     * Shows the query text kept in the filter's not-found row, with the default avatar, and hides
     * the options label.
     */
    private void bindNotFound(ContactWrapper item, ContactTabAdapterItem row) {
        row.configureItem(item.getNotFinded(), IconCache.instance.getDefaultContactAvatarDrawable(), true);
        if (row.getMLabelTextView() != null) {
            row.getLabelTextView().setVisibility(View.GONE);
        }
    }

    /**
     * Binds a contact row: avatar, options label, check state, name and the group-added mark. Each
     * is set or hidden on every bind because rows are recycled.
     */
    private void bindContact(ContactWrapper item, final ContactTabAdapterItem row) {
        if (item.getContactObj() != null && item.getContactObj().getExtId() != null) {
            ZangiContact contact = item.getContactObj();
            row.imageView.loadAvatar(contact.getExtId());
        }
        Boolean isNeedAddAddButton = (mode.ordinal() == ContactsMode.SINGLE_CHAT.ordinal()
                || mode.ordinal() == ContactsMode.GROUP_CHAT.ordinal() || mode.ordinal() == ContactsMode.GROUP_INFO.ordinal() || mode.ordinal() == ContactsMode.GROUP_CALL.ordinal()) ? true : false;
        // The options label appears only outside the add-button modes and for a contact without
        // numbers. Its click opens the contact options for that contact.
        if (!isNeedAddAddButton && item.getContactObj() != null && !hasNumbers(item.getContactObj().getNumbers())) {
            row.getLabelTextView().setVisibility(View.VISIBLE);
            row.getLabelTextView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    callbacks.showContactOptions(item.getContactObj());
                }
            });
        } else {
            if (row.getMLabelTextView() != null) {
                row.getLabelTextView().setVisibility(View.GONE);
            }
        }

        // In GROUP_INFO a contact is checked when any of its numbers is in numberMap. Elsewhere
        // checkedMap decides by ext id, and a missing entry unchecks the box.
        if (row.getCheckBox() != null && item.getContactObj() != null) {
            if (mode.ordinal() == ContactsMode.GROUP_INFO.ordinal()) {
                row.getCheckBox().setCheked(hasSelectedNumber(item.getContactObj()));
            } else if (checkedMap != null && checkedMap.get(item.getContactObj().getExtId()) != null) {
                row.getCheckBox().setCheked(checkedMap.get(item.getContactObj().getExtId()));
            } else {
                row.getCheckBox().setCheked(false);
            }
        }

        // Letter and separator views are hidden for contact rows, because the favorites header
        // turns the letter view on.
        if (row.getMLetterTextView() != null) {
            row.getLetterTextView().setVisibility(View.GONE);
        }
        if (row.getMSeperatorLineView() != null) {
            row.getSeperatorLineView().setVisibility(View.GONE);
        }
        if (filterText != null && !filterText.equals("")) {
            row.textView.setVisibility(View.GONE);
            row.getSearchTextView().setVisibility(View.VISIBLE);
            if (item.getContactObj() != null) {
                row.textView.setText(item.getContactObj().getDisplayName());
            }
            AppUtils.setHighlightedText(row.getSearchTextView(), item.getContactObj().getDisplayName(), filterText, TextView.BufferType.SPANNABLE);
        } else {
            if (row.getMSearchTextView() != null) {
                row.getSearchTextView().setVisibility(View.GONE);
            }
            row.textView.setVisibility(View.VISIBLE);
            if (item.getContactObj() != null) {
                row.textView.setText(item.getContactObj().getDisplayName());
            }
        }

        // The selected image marks contacts flagged with isAddGroup, and is hidden for all others.
        if (item.getContactObj() != null && item.getContactObj().isAddGroup()) {
            row.getSelectedImageView().setVisibility(View.VISIBLE);
        } else {
            if (row.getMSelectedImageView() != null) {
                row.getSelectedImageView().setVisibility(View.GONE);
            }
        }


    }

    private class ContactViewHolder extends RecyclerView.ViewHolder {
        public ContactViewHolder(View contactTabAdapterItem) {
            super(contactTabAdapterItem);
        }
    }

    //check if there is one of the number of selected contact
    private Boolean hasSelectedNumber(ZangiContact contact) {
        Boolean hasNumber = false;

        if (numberMap.size() > 0 && contact != null && contact.numbers != null) {
            for (ContactNumber number : contact.numbers) {
                if (numberMap.values().contains(number)) {
                    hasNumber = true;
                    break;
                }
            }
        }

        return hasNumber;
    }

    //checks if the contact has numbers
    public boolean hasNumbers(List<ContactNumber> numbers) {
        boolean has = false;

        if (numbers != null && !numbers.isEmpty()) {
            List<ContactNumber> newList = new ArrayList<ContactNumber>(numbers.size());
            for (ContactNumber number : numbers) {
                newList.add(number);
                has = true;
            }
        }

        return has;
    }
}
