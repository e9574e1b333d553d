/*
 * Supplies the rows of a chat list RecyclerView from one shared items list that every bind, sort
 * and edit method reads. With no search key, updateItems fills that list with conversations, puts
 * contacts' received friend requests at index 0, sorts, and redraws; updateConversation,
 * insertConversation and removeConversation then patch single rows. SearchFilter builds search
 * results on the filter's worker thread: matching chats, then other matching contacts, then
 * matching messages, each group after its title constant; publishResults passes them to
 * updateItems and the listener. getItemViewType sets the showDividers flag that binding reads, so
 * type lookup and binding for one position must run in that order. Request rows carry accept,
 * decline and ignore buttons that report to requestListener and drop the row.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.callbacks.ItemSource;
import com.zalrebex.zangi.callbacks.ViewPositionListener;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.enums.FriendRequestType;
import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.DateFormatHelper;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.Typed;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.listener.ComponentListener;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.chatlist.ChatItemHolder;
import com.zalrebex.zangi.screens.chatlist.EmptyItemHolder;
import com.zalrebex.zangi.screens.chatlist.HistoryItemHolder;
import com.zalrebex.zangi.screens.chatlist.SectionHolder;
import com.zalrebex.zangi.screens.utils.ContactViewHolder;
import com.zalrebex.zangi.socios.components.InviteRequestItem;
import com.zalrebex.zangi.socios.screens.ScScreenTAbSmsRequestViewItem;
import com.zalrebex.zangi.utils.AppUtils;
import com.zalrebex.zangi.utils.AvatarImageLoader;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.MessageTextHelper;
import com.zalrebex.zangi.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter for the chat list. With an empty search key it shows conversations plus
 * invite requests; with a search key it shows sectioned results (chat contacts, other contacts,
 * messages), each section led by its GalleryObjectType title constant. Every other item implements
 * Typed; the type's value is the view type used by onCreateViewHolder and onBindViewHolder.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final String TAG = ConversationListAdapter.class.getCanonicalName();
    /**
     * Holds title constants and Conversation, ZangiContact, ZangiMessage and InviteRequestItem
     * rows in display order; performFiltering never touches it, and writes come through
     * updateItems and the edit methods.
     */
    private List<Object> items = Collections.synchronizedList(new ArrayList<>());
    private Context context = null;
    /**
     * Must be non-null when addRequestItem or publishResults run, since both call it without a
     * check; the request buttons and the row delegate check it first.
     */
    public ConversationAdapterListener listener;
    /**
     * Receives every row tap made outside selection mode, through onItemLongClick even though the
     * tap is a plain click.
     */
    private ViewPositionListener itemClickListener;
    /**
     * Written only by getItemViewType while a search key is set; in plain list mode it keeps
     * whatever value it last had, starting at false.
     */
    private boolean showDividers = false;
    /**
     * Held weakly; the request buttons call get() on it without a null check, so it must be set
     * and its target still alive when a button is tapped.
     */
    public WeakReference<ComponentListener> requestListener;
    /**
     * Region passed to toNumberWithoutPlus when contact numbers are matched against chat jids
     * during search.
     */
    private String defaultRegion;
    /**
     * Set by markReady; until then onCreateViewHolder builds a fresh conversation view instead of
     * taking one of the two built in the constructor.
     */
    private Boolean ready = false;

    /**
     * Reads the fragment's context once, so the fragment should be attached when this runs
     * (Fragment.getContext returns null otherwise); it also pre-builds two ConversationListItem
     * views for later reuse.
     */
    public ConversationListAdapter(Fragment ctx, ViewPositionListener itemClickListener) {
        super();
        this.context = ctx.getContext();
        this.setItemClickListener(itemClickListener);
        defaultRegion = PhoneUtils.getArmenianZipCode();
        recycledItems = new ArrayList<>();
        recycledItems.add(new ConversationListItem(context));
        recycledItems.add(new ConversationListItem(context));
    }

    /**
     * Only shrinks as onCreateViewHolder hands views out and is never refilled, so at most two
     * pre-built views are ever reused.
     */
    private ArrayList<ConversationListItem> recycledItems;

    /**
     * Scans a copy of all contacts and builds one request row for each whose invite status equals
     * the RECIVEDREQUEST ordinal. Each row goes to index 0, so before sorting they stand in
     * reverse scan order. It reads the first number of every such contact, which therefore must
     * have at least one.
     */
    private void loadInviteRequests() {
        ArrayList<ZangiContact> contactsList = new ArrayList<>(Engine.getInstance().getContactService().getAllContacts());
        for(int i = 0; i < contactsList.size(); i++) {
            if((contactsList.get(i).getInviteFriendsStatus() == FriendRequestType.RECIVEDREQUEST.ordinal())) {
                InviteRequestItem inviteRequestItem = new InviteRequestItem();
                inviteRequestItem.setTitle(contactsList.get(i).getDisplayName());
                // The count field carries the contact's ext id; binding passes it to loadAvatar.
                inviteRequestItem.setCount(contactsList.get(i).getExtId());
                inviteRequestItem.setSubtitle(contactsList.get(i).numbers.get(0).getFullNumber());
                inviteRequestItem.setFooter(contactsList.get(i).getInviteFriendText());
                // A zero create date later makes binding show a fixed placeholder instead of a
                // formatted date.
                inviteRequestItem.setTimestamp(contactsList.get(i).getCreateDate());
                addRequestItem(inviteRequestItem);
            }
        }
    }

    /**
     * Besides returning the type, this sets the shared showDividers flag while a search is active,
     * and binding then reads that flag. It is correct only because RecyclerView calls
     * getItemViewType for a position right before binding that position. A row shows a divider
     * only when the next row has the same type, and the last row never shows one.
     */
    // A section title stands in the list as its GalleryObjectType constant; other rows are Typed.
    private static GalleryObjectType typeOf(Object item) {
        // An item that is neither a title constant nor Typed throws ClassCastException here.
        return item instanceof GalleryObjectType ? (GalleryObjectType) item : ((Typed) item).getType();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is always returned; the divider flag is recomputed only while searchKey is
        // non-empty.
        int currentItemType = typeOf(items.get(position)).getValue();
        if (!TextUtils.isEmpty(searchKey)) {
            // Example: for a title followed by two conversations, position 1 sees a next row with
            // the same type and turns dividers on, while position 2 is the last row and turns them
            // off.
            if (position == getItemCount() - 1) {
                showDividers = false;
            } else if (position < items.size() - 1) {
                int nextItemType = typeOf(items.get(position + 1)).getValue();
                // The double negation is plain equality of the two type values.
                showDividers = !(currentItemType != nextItemType);
            } else {
                // Since getItemCount is items.size(), this branch is reached only if the list size
                // changes between the two reads.
                showDividers = true;
            }
        }
        return currentItemType;
    }

    /**
     * Per android.widget.Filter, performFiltering runs on the filter's worker thread and
     * publishResults on the UI thread. getFilter returns a new instance each call, so hideKicked
     * must be set on the instance actually used.
     */
    public class SearchFilter extends Filter {
        /**
         * Set by performFiltering and read by publishResults, letting empty-query results through
         * even though searchKey is then empty.
         */
        private boolean emptyQuery;
        /**
         * When true, kicked conversations are dropped from search candidates; an empty query
         * returns before this check and is not affected.
         */
        public boolean hideKicked;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint is handled as an empty query.
            if (constraint == null) {
                constraint = "";
            }
            String searchString = constraint.toString().toLowerCase();
            // searchKey is written here on the worker thread before publishResults runs, and
            // binding reads it for highlighting and divider logic.
            searchKey = searchString;
            List<Object> returnedValues = new ArrayList<>();
            List<Conversation> conversations;
            emptyQuery = false;
            if(!TextUtils.isEmpty(searchString) && !constraint.equals("")) {
                List<Object> o = new ArrayList<>(Engine.getInstance().getConversationStore().getAllConversations());
                conversations = new ArrayList<>();

                // Only Conversation entries of the store's list become search candidates.
                for (Object o1 : o) {
                    if (o1 instanceof Conversation) {
                        conversations.add((Conversation) o1);
                    }
                }
            } else {
                // Empty query: every stored conversation is returned with no title rows;
                // updateItems later adds request rows and sorts them.
                List<Object> allConversations = new ArrayList<>(Engine.getInstance().getConversationStore().getAllConversations());
                FilterResults filterResults = new FilterResults();
                filterResults.values = allConversations;
                filterResults.count = allConversations.size();
                emptyQuery = true;
                return filterResults;
            }

            List<Conversation> chatList;
            List<ZangiContact> otherContacts;

            if (hideKicked) {
                Iterator<Conversation> conversationIterator = conversations.iterator();
                while (conversationIterator.hasNext()) {
                    Conversation conversation = conversationIterator.next();
                    if (conversation.getZangiMessages() != null && conversation.getZangiMessages().getMsg() != null) {
                        conversation.getZangiMessages().getZangiMessageInfo();
                    }

                    if (conversation.isKicked()) {
                        // Removing through the iterator keeps the loop valid while the candidate
                        // list shrinks.
                        conversationIterator.remove();
                    }
                }
            }

            // Message matches come straight from storage and are appended last, in the order
            // storage returns them.
            List<ZangiMessage> messages = Engine.getInstance().getMessageStorage().getSearchMessages(searchString);

            // One-to-one chats whose names did not match, keyed by bare jid, so a contact that
            // matches by name can pull its chat in through one of its numbers.
            Map<String, Conversation> conversationsMap = new HashMap<>();
            List<String> selectedJidList = new ArrayList<>();
            chatList = new ArrayList<>();
            String lowerCaseSearchKey = searchString.toLowerCase();
            // The leading space lets a match begin at a later word: for the key "an", the name
            // "joe anderson" contains " an".
            String key = " " + lowerCaseSearchKey;
            for (Conversation c : conversations) {
                // Groups match only by name, at its start or at a later word's start; they never
                // enter the map, so contacts cannot pull them in.
                if (c.isGroup()) {
                    String groupName = c.getName().toLowerCase();
                    if (groupName.startsWith(lowerCaseSearchKey) || groupName.contains(key)) {
                        chatList.add(c);
                    }
                } else {
                    // The jid without its domain suffix is both the profile key and the map key;
                    // contact numbers later match it only if their normalised form equals this
                    // string.
                    String jid = PhoneUtils.stripDomainSuffix(c.getConversationJid());
                    Profile profile = Engine.getInstance().getStorage().getProfile(jid);
                    if (profile != null) {
                        String accountDisplayName = profile.getDisplayName();
                        String adressbookDisplayName = c.getName();

                        // Without an account name, the address-book name matches anywhere;
                        // contains(lowerCaseSearchKey) already covers every case the
                        // space-prefixed key would.
                        if (TextUtils.isEmpty(accountDisplayName)) {
                            adressbookDisplayName = adressbookDisplayName.toLowerCase();
                            if (adressbookDisplayName.contains(lowerCaseSearchKey) || adressbookDisplayName.contains(key)) {
                                chatList.add(c);
                            } else {
                                conversationsMap.put(jid, c);
                            }

                        } else {
                            // The account name must match at its start or at a word start; failing
                            // that, the address-book name may match anywhere.
                            accountDisplayName = accountDisplayName.toLowerCase();
                            if (accountDisplayName.startsWith(lowerCaseSearchKey) || accountDisplayName.contains(key)) {
                                chatList.add(c);
                            } else {
                                adressbookDisplayName = adressbookDisplayName.toLowerCase();
                                if (adressbookDisplayName.contains(lowerCaseSearchKey) || adressbookDisplayName.contains(key)) {
                                    chatList.add(c);
                                } else {
                                    conversationsMap.put(jid, c);
                                }
                            }
                        }
                    } else {
                        // A chat with no stored profile never matches by name, only through a
                        // contact's number.
                        conversationsMap.put(jid, c);
                    }
                }
            }

            otherContacts = new ArrayList<>();
            List<ZangiContact> contacts = Engine.getInstance().getContactService().searchContacts(searchString, 1, true);

            // A contact with any number that maps to an unmatched chat brings that chat into the
            // chat section and is left out of other contacts; contacts with no such number become
            // other contacts.
            for (ZangiContact contact : contacts) {
                boolean isValidForOtherContacts = true;
                for (ContactNumber phone : contact.getNumbers()) {
                    // The normalised number must equal the stripped jid form from above for
                    // containsKey to hit.
                    String number = PhoneUtils.toNumberWithoutPlus(phone.getNumber(), defaultRegion, false);
                    if (conversationsMap.containsKey(number)) {
                        if (!selectedJidList.contains(number)) {
                            selectedJidList.add(number);
                        }
                        conversationsMap.put(number, conversationsMap.get(number));
                        isValidForOtherContacts = false;
                    }
                }
                if (isValidForOtherContacts) {
                    otherContacts.add(contact);
                }
            }

            // A chat is never added twice, since the map holds only chats that failed the name
            // match and selectedJidList keeps each jid once.
            if (!selectedJidList.isEmpty()) {
                for (String jid : selectedJidList) {
                    chatList.add(conversationsMap.get(jid));
                }
            }

            // Both lists use the natural ordering of Conversation and ZangiContact.
            Collections.sort(chatList);
            Collections.sort(otherContacts);

            // A section title is added only when its section has rows, so an empty section leaves
            // no header.
            if (!chatList.isEmpty()) {
                returnedValues.add(GalleryObjectType.TITLE_CHAT_CONTACTS);
                returnedValues.addAll(chatList);
            }

            if (!otherContacts.isEmpty()) {
                returnedValues.add(GalleryObjectType.TITLE_OTHER_CONTACTS);
                returnedValues.addAll(otherContacts);
            }

            if (messages.size() > 0) {
                returnedValues.add(GalleryObjectType.TITLE_MESSAGES);
            }

            returnedValues.addAll(messages);

            FilterResults filterResults = new FilterResults();
            filterResults.values = returnedValues;
            filterResults.count = returnedValues.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results == null) {
                return;
            }
            if ((!TextUtils.isEmpty(searchKey) && !constraint.equals("")) || emptyQuery) {
                // The cast holds because both branches of performFiltering return an ArrayList.
                ArrayList<Object> arrayList = (ArrayList) results.values;
                if (arrayList == null) {
                    return;
                }
                // updateItems copies these rows into items and, for an empty key, adds request
                // rows there; the listener gets the filter's own list, which holds no request
                // rows.
                updateItems(arrayList, searchKey);
                listener.onSearchResults(arrayList);
            }
        }
    }

    @Override
    public Filter getFilter() {
        // A fresh filter on every call, so its hideKicked starts false.
        return new SearchFilter();
    }

    /**
     * A null selection is ignored and the previous one kept; conversation rows call selection
     * without a null check when bound, so one must be set before they bind.
     */
    public void setSelection(ItemSource selection) { if(selection != null) { this.selection = selection; } }
    private ItemSource selection;

    /**
     * For every jid in the selection's item list, redraws each row holding that conversation, then
     * empties the list. Every row is cast to Conversation, so this expects a list of conversation
     * rows only.
     */
    public void onListChanged() {
        for(String jid : selection.getItemList()) {
            for (int i = 0; i < items.size(); i++) {
                Conversation conversation = (Conversation) items.get(i);
                if (conversation != null) {
                    if (conversation.getConversationJid().equals(jid)) {
                        notifyItemChanged(i);
                    }
                }
            }
        }
        selection.getItemList().clear();
    }

    public void clearAll() {
        items.clear();
        notifyDataSetChanged();
    }

    public int getListSize() {
        return items.size();
    }

    /**
     * Returns the live list, not a copy; outside changes show only after a notify call.
     */
    public List<Object> getItems() {
        return items;
    }

    /**
     * Pinned conversations come first, latest pin date first with last update date as tie break;
     * unpinned ones follow, latest update first. Example: pinned A (pin 200), pinned B (pin 100),
     * unpinned C (update 500) sort as A, B, C. Any pair that includes a non-conversation row
     * compares equal.
     */
    public void sortItems() {
        Collections.sort(items, (o1, o2) -> {
            if (o1 instanceof Conversation && o2 instanceof Conversation) {
                Conversation c1 = (Conversation) o1;
                Conversation c2 = (Conversation) o2;
                if (c1.isPinned() && c2.isPinned()) {
                    if (c1.getPinnedDate() > c2.getPinnedDate()) {
                        return -1;
                    } else if (c1.getPinnedDate() < c2.getPinnedDate()) {
                        return 1;
                    } else if (c1.getLastUpdateDate() > c2.getLastUpdateDate()) {
                        return -1;
                    } else if (c1.getLastUpdateDate() < c2.getLastUpdateDate()) {
                        return 1;
                    }
                } else if (!c1.isPinned() && !c2.isPinned()) {
                    if (c1.getLastUpdateDate() > c2.getLastUpdateDate()) {
                        return -1;
                    } else if (c1.getLastUpdateDate() < c2.getLastUpdateDate()) {
                        return 1;
                    }
                } else if (c1.isPinned() && !c2.isPinned()) {
                    return -1;
                } else if (!c1.isPinned()){
                    return 1;
                }
            }

            return 0;
        });
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Initialises ChatScreenManager's screens first, then lets onCreateViewHolder hand out the
     * pre-built views.
     */
    public void markReady() {
        ChatScreenManager.INSTANCE.initScreens();
        ready = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                View view =  LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.section_list_tiem, viewGroup, false);
                // Only this header gets a 20 dp top margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int topMargin = AppUtils.scaleDpToPx(20);
                params.topMargin = topMargin;
                view.setLayoutParams(params);
                holder = new SectionHolder(view);
                break;
            case 1:
                View vh1 = null;
                // reuse the pre-created conversation views once the list is ready
                if( recycledItems.size() > 0 && ready) {
                    vh1 = recycledItems.get(0);
                    // Removing the view as it is handed out keeps each pre-built view backing one
                    // holder only.
                    recycledItems.remove(0);
                } else {
                    vh1 = new ConversationListItem(context);
                }
                holder = new HistoryItemHolder(vh1);
                break;
            case 2:
                View vh2 =  LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.section_list_tiem, viewGroup, false);
                holder = new SectionHolder(vh2);
                break;

            case 4:
                View vh3 = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.searched_contact_list_item, viewGroup, false);
                holder = new ContactViewHolder(vh3);
                break;

            case 5:
                View vh6 =  LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.section_list_tiem, viewGroup, false);
                holder = new SectionHolder(vh6);
                break;

            case 6:
                View vh12 =  LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.searched_message_item, viewGroup, false);
                holder = new ChatItemHolder(vh12);
                break;

            // Request rows take the full screen width after the stored screen size is refreshed,
            // and are 170 dp tall.
            case 7:
                View vh7 = new ScScreenTAbSmsRequestViewItem(this.context);
                BaseCallScreenFragment.getSettings().updateScreenSize();
                int width = BaseCallScreenFragment.getSettings().getScreenWidth();
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(width, AppUtils.scaleDpToPx(170));
                vh7.setLayoutParams(params2);
                holder = new EmptyItemHolder(vh7);
                break;
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItemClickListener(ViewPositionListener itemClickListener) { this.itemClickListener = itemClickListener; }

    /**
     * A position at or past the end gives null; a negative one throws from the list.
     */
    public Object getItem(int position) {
        if (position >= getListSize()) { return null; }
        return items.get(position);
    }

    /**
     * Null until the first updateItems or filter run; an empty or null key means plain list mode
     * for getItemViewType, updateItems and highlighting.
     */
    private String searchKey;
    /**
     * Replaces every row with newItems, adds request rows when the key is empty, stores the key,
     * sorts, and redraws all. The listener must be set when the key is empty and any contact holds
     * a received request, since addRequestItem calls it.
     */
    public void updateItems(List<Object> newItems, String searchKey) {
        items.clear();
        items.addAll(newItems);
        if (TextUtils.isEmpty(searchKey)) {
            loadInviteRequests();
        }
        this.searchKey = searchKey;
        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Adds the row at index 0 and tells the listener, but sends no adapter notification itself;
     * within updateItems the later notifyDataSetChanged shows it.
     */
    public void addRequestItem(InviteRequestItem item) {
        items.add(0, item);
        listener.onListChanged();
    }

    /**
     * Removes the first conversation whose jid equals conversationId. p counts every row, titles
     * and requests included, so it is the adapter position passed to notifyItemRemoved. Nothing
     * happens when no row matches.
     */
    public void removeConversation(String conversationId) {
        Iterator<Object> it = items.iterator();
        int p = 0;
        while (it.hasNext()) {
            Object item = it.next();
            if (item instanceof Conversation) {
                Conversation con = (Conversation) item;
                if (con.getConversationJid().equals(conversationId)) {
                    it.remove();
                    notifyItemRemoved(p);
                    break;
                }
            }
            p++;
        }

    }

    /**
     * Last outcome of a selection toggle made through a conversation row's delegate.
     */
    boolean itemSelected = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Positions past the end are skipped.
        if (items != null) {
            if (position > items.size() - 1) { return; }
        }
        // The item is looked up by adapter position, but the click handler below uses the bind-time
        // position for non-conversation rows. The two can differ after a move.
        Object item = items.get(viewHolder.getAdapterPosition());
        // The holder's type decides both the click behaviour and the bind branch, and each branch
        // casts item to match, so it must agree with the item's own type.
        final int holderType = viewHolder.getItemViewType();
        // Every bind replaces the row's click listener.
        viewHolder.itemView.setOnClickListener(view -> {
            // In selection mode only conversation rows respond to taps; other rows do nothing.
            if (selection != null && selection.isActive()) {
                if (holderType == 1) {
                    ConversationListItem item1 = (ConversationListItem) view;
                    Conversation conversation = item1.getConversation();
                    String conversationId = conversation.getConversationJid();
                    // The boolean returned by selection.removeItem becomes the row's selected
                    // state.
                    item1.setItemSelected(selection.removeItem(conversationId));
                }
            } else {
                if (view instanceof ConversationListItem) {
                    ConversationListItem item1 = (ConversationListItem) view;
                    Conversation conversation = item1.getConversation();
                    // Conversation rows look up their index from the conversation at tap time;
                    // indexOfItem returns 0 when it is not found.
                    itemClickListener.onItemLongClick(view, indexOfItem(conversation));
                } else {
                    itemClickListener.onItemLongClick(view, position);
                }
            }
        });

        switch (holderType) {
            case 0:
                SectionHolder holder0 = (SectionHolder) viewHolder;
                holder0.sectionName.setText(context.getString(R.string.chat_contacts));
            break;
            case 1:
                // Each conversation row receives TypingManager's current typing object and the
                // search key before configureItem runs.
                Conversation conversation = (Conversation) item;
                ConversationListItem view = (ConversationListItem) viewHolder.itemView;
                view.setSearchKey(searchKey);
                view.setItemSelected(selection.containsItem(conversation.getConversationJid()));
                view.setMTypingObjectInfo(TypingManager.INSTANCE.getTypingObject());
                view.configureItem(conversation);
                // showDividers here is the value getItemViewType left for this position.
                if (showDividers) {
                    view.dividerView.setVisibility(View.VISIBLE);
                } else {
                    view.dividerView.setVisibility(View.GONE);
                }
                // The delegate toggles selection the same way as a tap in selection mode and tells
                // the listener only when the row ends up selected.
                view.setDelegate((view1) -> {
                    String conversationId = view1.getConversation().getConversationJid();
                    itemSelected = selection.removeItem(conversationId);
                    view1.setItemSelected(itemSelected);
                    if (listener != null) {
                        if (itemSelected) listener.onItemSelectionChanged(view1);
                    }
                });
                break;

            case 2:
                SectionHolder holder = (SectionHolder) viewHolder;
                holder.sectionName.setText(context.getString(R.string.other_contacts));
                break;

            case 4:
                bindContact((ZangiContact) item, (ContactViewHolder) viewHolder, position);
                break;

            case 5:
                SectionHolder sectionHolder = (SectionHolder) viewHolder;
                sectionHolder.sectionName.setText(context.getString(R.string.messages));
                break;

            case 6:
                ZangiMessage message = (ZangiMessage) item;
                bindMessageRow((ChatItemHolder) viewHolder, position,  message);
                break;

            case 7:
                InviteRequestItem itemRequest = (InviteRequestItem) item;
                ScScreenTAbSmsRequestViewItem requestViewItem = (ScScreenTAbSmsRequestViewItem)viewHolder.itemView;

                // Expanded requests show the online status view.
                if(itemRequest.getExpanded()) {
                    requestViewItem.getOnlineStatusView().setVisibility(View.VISIBLE);
                } else {
                    requestViewItem.getOnlineStatusView().setVisibility(View.GONE);
                }
                requestViewItem.getUserName().setText(itemRequest.getTitle());
                if(itemRequest.getTimestamp() == 0L) {
                    requestViewItem.getUserDay().setText("Day");
                } else {
                    requestViewItem.getUserDay().setText(DateTimeUtils.formatShortDate(itemRequest.getTimestamp()));
                }
                // With a null footer the description text is not set here; likewise no avatar is
                // loaded without a count.
                if (itemRequest.getFooter() != null) {
                    requestViewItem.getUserDesc().setText(itemRequest.getFooter());

                }

                if (itemRequest.getCount() != null) {
                    requestViewItem.getUserImageView().loadAvatar(itemRequest.getCount());
                }
                requestViewItem.getAccept().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the signalling service is disconnected, each button only shows a
                        // not-connected toast and leaves the row.
                        if(!Engine.getInstance().getSignallingService().isConnected()) {
                            BaseCallScreenFragment.showCustomToastRes(MainApplication.Companion.getContext(), R.string.not_connected);
                            return;
                        }
                        // Accept reports the request as removed, decline as added and ignore as
                        // changed, each with the same request item.
                        requestListener.get().onComponentRemoved(itemRequest);
                        // This removes the request row itself, then rebinds everything.
                        items.remove(itemRequest);
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onListChanged();
                        }
                    }
                });

                requestViewItem.getDecline().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!Engine.getInstance().getSignallingService().isConnected()) {
                            BaseCallScreenFragment.showCustomToastRes(MainApplication.Companion.getContext(), R.string.not_connected);
                            return;
                        }
                        requestListener.get().onComponentAdded(itemRequest);
                        // Only decline checks that the row is still listed before removing it.
                        if(items.contains(itemRequest)){
                            items.remove(itemRequest);
                        }
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onListChanged();
                        }
                    }
                });

                requestViewItem.getIgnore().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!Engine.getInstance().getSignallingService().isConnected()) {
                            BaseCallScreenFragment.showCustomToastRes(MainApplication.Companion.getContext(), R.string.not_connected);
                            return;
                        }
                        // Apart from this callback, ignore behaves like accept.
                        requestListener.get().onComponentChanged(itemRequest);
                        items.remove(itemRequest);
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onListChanged();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Fetches the conversation fresh from the store and inserts or moves its row; a null jid or a
     * conversation missing from the store does nothing. A one-to-one chat with neither a message
     * nor draft text is skipped, while groups always pass.
     */
    public void updateConversation(String jid, Boolean scrollToSorted) {
        if (jid == null) { return; }

        Conversation c = ZangiEngine.getInstance().getConversationStore().getConversation(jid);
        if (c == null) { return; }

        boolean isValid = false;
        if (c.getZangiMessages() == null && TextUtils.isEmpty(c.getIncompleteText()) && !c.isGroup()) {
            isValid = true;
        }

        if (isValid) { return; }

        insertConversation(c, scrollToSorted);
    }

    private void insertConversation(Conversation c, Boolean scrollToSorted) {
        long dateMilliv = c.getDisplayDate().getTime();
        // A conversation whose display date is 0 ms is never inserted.
        if (dateMilliv == 0L) { return; }

        // index right after the pinned conversations met so far
        int insertIndex = 0;
        // Empty list: the conversation becomes the only row.
        if (items.size() == 0) {
            items.add(0, c);
            notifyItemInserted(0);
            notifyItemChanged(0);
        } else {
            Iterator<Object> it = items.iterator();
            int position = -1;
            boolean handled = false;
            while (it.hasNext()) {
                position++;
                Object obj = it.next();
                // Titles and request rows are skipped but still advance position, so position
                // stays an adapter index.
                if (!(obj instanceof Conversation)) { continue; }

                final Conversation item = (Conversation) obj;
                // Example with scrollToSorted true: for rows P1, P2 (pinned) and U1, U2 (unpinned)
                // with c matching U2 at position 3, insertIndex has counted 2, so U2 moves from 3
                // to 2, giving P1, P2, U2, U1. A pinned match gets insertIndex equal to its own
                // position, so it stays in place.
                if (item.getConversationJid().equals(c.getConversationJid())) {
                    if (scrollToSorted) {
                        it.remove();
                        if(c.isPinned()) {
                            insertIndex = position;
                        }
                        // The object already in the list is re-inserted rather than c.
                        items.add(insertIndex, item);
                        notifyItemMoved(position, insertIndex);
                    } else {
                        // Without scrollToSorted the row keeps its place and is only redrawn.
                        insertIndex = position;
                    }

                    notifyItemChanged(insertIndex);
                    handled = true;
                    break;
                } else if (item.isPinned()) {
                    insertIndex += 1;
                } else if (items.size() - 1 == position) {
                    items.add(insertIndex, c);
                    notifyItemInserted(insertIndex);
                    notifyItemChanged(insertIndex);
                    handled = true;
                    break;
                }
            }

            // This covers a list with no unpinned conversation, such as one holding only pinned
            // conversations or request rows, where c is appended.
            if (!handled) {
                insertIndex = items.size();
                items.add(insertIndex, c);
                notifyItemInserted(insertIndex);
                notifyItemChanged(insertIndex);
            }
        }
    }

    /**
     * Tries equals first, then matches conversation rows by jid; that fallback casts item to
     * Conversation. A return of 0 means either the first row or no match at all.
     */
    public int indexOfItem(Object item) {
        int index = items.indexOf(item);
        if (index < 0) {
            for (int i = 0; i < items.size(); i ++) {
                Object obj = items.get(i);
                if (obj instanceof Conversation) {
                    Conversation itemConversation = (Conversation) obj;
                    Conversation conversation = (Conversation) item;
                    String chatJid = conversation.getConversationJid();
                    String itemChatJid = itemConversation.getConversationJid();
                    if (itemChatJid.equals(chatJid)) {
                        return i;
                    }
                }

            }

            return 0;
        }

        return index;
    }

    /**
     * Fills a search-result message row with a relative time, the message text (with empty
     * localized text) and the chat's name, or its display number for server chats. A message whose
     * chat is no longer stored returns before the name and divider are set.
     */
    private void bindMessageRow(ChatItemHolder holder, int position, ZangiMessage message) {
        TextView dateView = (TextView)holder.dataText;
        String timeText = DateFormatHelper.formatRelative(message.getTime(), context);
        dateView.setText((CharSequence)timeText);

        // bindMessageText may clear the date again when the message has no id, so it must run
        // after the date is set.
        this.bindMessageText(holder, message, message.getMessageType(), "", position);
        Conversation conversation = Engine.getInstance().getConversationStore().getConversation(message.getChat());
        if (conversation == null) { return; }
        if (conversation.isFromServer()) {
            holder.displayName.setText(conversation.getDisplayNumber());
        } else {
            holder.displayName.setText(conversation.getName());
        }

        if (showDividers) {
            holder.searchedMessageDivider.setVisibility(View.VISIBLE);
        } else {
            holder.searchedMessageDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the preview text by message type. The message id set as the tag lets
     * setTextWithSmileys drop late emoji results once the view shows another message.
     */
    private void bindMessageText(ChatItemHolder holder, ZangiMessage message, MessageType messageType, String localizedMediaText, int position) {
        holder.lastMessage.setText("");
        holder.lastMessage.setTag(message.getMsgId());
        // Without a message id the date is cleared, and with empty localized text only service
        // messages (join, kick, leave, rename, avatar change, delete) get text.
        if (message.getMsgId() == null) {
            TextView dateView = (TextView)holder.dataText;
            dateView.setText("");
            if(TextUtils.isEmpty(localizedMediaText)) {
                switch(messageType) {
                    case join:
                    case kick:
                    case leave:
                    case changename:
                    case change_avatar:
                    case delete:
                        MessageTextHelper.setMessageText(context, holder.lastMessage, message);
                        break;

                    default:
                        holder.lastMessage.setText("");
                        break;
                }
            } else {
                this.setTextWithSmileys(message, localizedMediaText, holder.lastMessage);
            }

            return;
        }


        String messageInfo;
        switch(messageType) {
            // Incoming messages use the raw text when unseen or when no localized text is given;
            // outgoing ones only when localized text is empty. From bindMessageRow the localized
            // text is always empty, so the raw text is used.
            case text: {
                messageInfo = localizedMediaText;
                if(message.isIncoming()) {
                    if(!message.isSeen() || TextUtils.isEmpty(messageInfo)) {
                        messageInfo = message.getMsg();
                    }
                } else if (TextUtils.isEmpty(messageInfo)) {
                    messageInfo = message.getMsg();
                }
                this.setTextWithSmileys(message, messageInfo, holder.lastMessage);
                break;
            }
            case file: {
                ZangiFileInfo zangiFileInfo = message.getZangiFileInfo();
                // A file message without file info keeps the empty preview set above.
                if(zangiFileInfo == null) {
                    return;
                }

                // Audio files show the audio label and return; other files show their name, or a
                // generic label when the name is null or empty.
                FileExtensionType fileType = ImageFileUtils.getFileExtensionType(zangiFileInfo.getFileType());
                switch(fileType) {
                    case AUDIO: {
                        holder.lastMessage.setText(R.string.audio_message);
                        return;
                    }
                }

                if(message.getFileName() != null && !message.getFileName().isEmpty()) {
                    holder.lastMessage.setText(message.getFileName());
                } else {
                    holder.lastMessage.setText(R.string.file_message);
                }
                break;
            }
            case image:
            case thumb_image:
                if(message.isGif()) {
                    holder.lastMessage.setText(R.string.gif_message);
                } else {
                    holder.lastMessage.setText(R.string.image_message);
                }
                break;
            case sticker:
                holder.lastMessage.setText(R.string.sticker_message); break;
            case voice:
                holder.lastMessage.setText(R.string.voice_message); break;
            case video:
            case thumb_video:
                holder.lastMessage.setText(R.string.video_message);
                break;
            case location:
                holder.lastMessage.setText(R.string.location_message);
                break;
            case join:
            case kick:
            case leave:
            case changename:
            case change_avatar:
            case delete:
                MessageTextHelper.setMessageText(context, holder.lastMessage, message);
                break;

            default:
                // Other types show the raw text, or nothing when it is null.
                if(message != null) {
                    String messageTxt = message.getMsg();
                    if(messageTxt != null) {
                        holder.lastMessage.setText((CharSequence)messageTxt);
                    } else {
                        holder.lastMessage.setText("");
                    }
                } else {
                    holder.lastMessage.setText("");
                }
        }

    }

    /**
     * With message info present and its smile flag neither 1 nor -1, the text is set on the
     * calling thread: plain when there is no search key, otherwise emoji-parsed and highlighted.
     * Otherwise parsing runs on the app executor. A null text leaves the view unchanged.
     */
    void setTextWithSmileys(ZangiMessage message, String messageText, TextView textView) {
        if (messageText == null) {
            return;
        }

        if ((message.getZangiMessageInfo() != null) && (message.getZangiMessageInfo().getHasSmile() != 1) && (message.getZangiMessageInfo().getHasSmile() != -1)) {
            if (searchKey == null || searchKey == "") {
                textView.setText(messageText);
            } else {
                StringBuilder sb = new StringBuilder();
                SmileGetterItem.Companion.parseEmojisResult(messageText, sb);
                // Html.fromHtml turns the parsed emoji markup into image spans through
                // SmileGetterItem, and replaceImageSpans adjusts them before highlighting.
                Spanned localSpan = Html.fromHtml(sb.toString(), new SmileGetterItem(this.context.getResources(), false), null);
                UIUtils.replaceImageSpans(sb, localSpan);
                AppUtils.setHighlightedText(textView, localSpan, searchKey, TextView.BufferType.SPANNABLE);
            }
        } else {
            // emoji parsing runs off the main thread; the result is applied only if the view still shows this message
            MainApplication.Companion.getExecutor().execute(() -> {

                StringBuilder sb = new StringBuilder();
                SmileGetterItem.Companion.parseEmojisResult(messageText, sb);
                Spanned localSpan;
                localSpan = Html.fromHtml(sb.toString(), new SmileGetterItem(this.context.getResources(), false), null);
                UIUtils.replaceImageSpans(sb, localSpan);
                final Spanned finalLocalSpan = localSpan;

                MainApplication.Companion.getMainHandler().post(() -> {
                    if (textView.getTag() != null && textView.getTag().equals(message.getMsgId())) {
                        AppUtils.setHighlightedText(textView, finalLocalSpan, searchKey, TextView.BufferType.SPANNABLE);
                    }
                });
            });
        }
    }

    /**
     * Loads an avatar only for contacts with an ext id, taking the picture suffix if set, else the
     * first number's full form, else its bare number normalised. With no source found the avatar
     * view is not touched.
     */
    private void bindContact(ZangiContact contact, ContactViewHolder holder, int position) {
        if(contact == null) { return; }

        if(contact.getExtId() != null) {
            String imageSrc = null;
            if(!TextUtils.isEmpty(contact.getPpUriSuffix())) {
                imageSrc = contact.getPpUriSuffix();
            } else {
                List<ContactNumber> numbers = contact.numbers;
                if(numbers != null) {
                    if(numbers.size() > 0) {
                        if(!TextUtils.isEmpty(contact.numbers.get(0).getFullNumber())) {
                            imageSrc = contact.numbers.get(0).getFullNumber();
                        } else if(!TextUtils.isEmpty(contact.numbers.get(0).getNumber())) {
                            imageSrc = PhoneUtils.toNumberWithoutPlus(contact.getNumbers().get(0).getNumber(), PhoneUtils.getArmenianZipCode(), true);
                        }
                    }
                }
            }
            if (imageSrc != null) AvatarImageLoader.INSTANCE.loadImage(context, holder.avatarView, imageSrc, null, false, R.drawable.ic_default_contact_avatar, null);
        }

        if(contact.isZangi()) {
            holder.zangiIconView.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIconView.setVisibility(View.GONE);
        }

        // The name is normalised as a phone number before the search key is highlighted in it.
        String displayName = AppUtils.normalizePhoneNumber(contact.getName());
        AppUtils.setHighlightedText(holder.nameView, displayName, searchKey, TextView.BufferType.SPANNABLE);
        // A holder without a divider view is skipped.
        if (holder.dividerView != null) {
            if (showDividers) {
                holder.dividerView.setVisibility(View.VISIBLE);
            } else {
                holder.dividerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callbacks to the host: selection changes from a row delegate, each published search result,
     * and changes to request rows from addRequestItem and the request buttons.
     */
    public interface ConversationAdapterListener {
        void onItemSelectionChanged(ConversationListItem item);

        void onSearchResults(List<Object> items);

        void onListChanged();
    }
}
