/*
 * Shows a mixed list of letter sections, action rows, collapsible request, pending and member
 * groups, and contacts in a RecyclerView, and filters it by name. The constructor, replaceContacts
 * and the filter's publishResults all route a new list through setContacts, which also rebuilds
 * the index names. onCreateViewHolder gives every type the same view with a default click for
 * action rows, and onBindViewHolder styles that view by type and wires taps to the weakly held
 * listener. The three collapse flags are shared state: a header tap flips one and rebinds
 * everything, so the rows under it redraw hidden at zero height. Filtering always starts from the
 * engine's contact cache, not from the adapter's current list, so each result replaces the list
 * instead of narrowing it.
 */
package com.zalrebex.zangi.adapter2

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.SectionIndexer
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.show
import com.zalrebex.zangi.socios.screens.SCContactTabAdapterItem
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * RecyclerView adapter over ContactWrapper rows whose view type comes from each wrapper. SECTION_TYPE
 * is a letter header, FIND_TYPE and INVITE_TYPE are action rows, HEADER_REQUEST_TYPE,
 * HEADER_PANDING_TYPE and IS_MY_REFER_TYPE are collapsible group headers and REQUEST_TYPE_LIST,
 * PANDING_TYPE_LIST and IS_MY_REFER_FRIEND_LIST are the rows under them.
 */
class ContactListAdapter(item: ArrayList<ContactWrapper>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SectionIndexer, Filterable {

    /**
     * Collapse state of each group, all expanded at first; header clicks flip them and list-row
     * binding reads them.
     */
    private var pendingCollapsed = false
    private var requestCollapsed = false
    private var membersCollapsed = false
    /**
     * Has no initializer, so it must be assigned in init; used for the find and invite row labels.
     */
    private var context: Context

    /**
     * One entry per row, each the row's name, so it is always as long as the list set last;
     * getSections returns it.
     */
    private var sections: Array<String?> = arrayOf()
    /**
     * Lowercased constraint from the last filtering run, or an empty string after replaceContacts.
     */
    private var lastFilter: String? = null
    /**
     * Null only before init runs; getItemCount tolerates null, but getItemViewType and binding
     * dereference it with !!.
     */
    private var contacts: ArrayList<ContactWrapper>? = null
    private val appContext = MainApplication.getContext()
    /**
     * Every callback goes through listener?.get()?, so once the listener is collected or unset,
     * taps do nothing.
     */
    private var listener: WeakReference<ContactActionListener>? = null
    /**
     * Shared by replaceContacts and the filter's scan of the cache, so these two do not run at the
     * same time.
     */
    private val lock = Object()

    /**
     * A null list throws NullPointerException at list!! after contacts is already set to null;
     * replaceContacts checks for null first. Example: three rows named A, Anna, Bob give sections
     * [A, Anna, Bob].
     */
    fun setContacts(list: ArrayList<ContactWrapper>?) {
        contacts = list
        // Indcate sections(index bar) names
        sections = arrayOfNulls(list!!.size)
        for (i in list.indices) {
            sections[i] = list[i].name
        }
    }

    /**
     * These setters only store the flag; rows change only after a rebind such as
     * notifyDataSetChanged.
     */
    fun setMembersCollapsed(collapsed: Boolean) {
        membersCollapsed = collapsed
    }

    fun setPendingCollapsed(collapsed: Boolean) {
        pendingCollapsed = collapsed
    }

    fun setRequestCollapsed(collapsed: Boolean) {
        requestCollapsed = collapsed
    }

    /**
     * setContacts runs first, then context is filled from the same application context that
     * appContext holds.
     */
    init {
        setContacts(item)
        context = MainApplication.getContext()
    }

    override fun getFilter():Filter {
        // A new inner filter on each call, so its results are written back into this adapter
        // instance.
        return ContactFilter()
    }

    fun getListener(): WeakReference<ContactActionListener>? {
        return listener
    }

    fun isMembersCollapsed(): Boolean {
        return membersCollapsed
    }

    fun isPendingCollapsed(): Boolean {
        return pendingCollapsed
    }

    fun isRequestCollapsed(): Boolean {
        return requestCollapsed
    }

    /**
     * Exposed so the inner filter synchronizes on the same object as replaceContacts.
     */
    fun getLock(): Object {
        return lock
    }

    fun getContacts(): ArrayList<ContactWrapper>? {
        return contacts
    }

    fun setLastFilter(filter: String?) {
        lastFilter = filter
    }

    override fun getItemCount(): Int = contacts?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        // Each wrapper carries its own view type, so the row at a position decides which bind
        // branch runs.
        return contacts!![position].itemViewType
    }

    // Indexer
    override fun getPositionForSection(sectionIndex: Int): Int {
        // Every section maps to position 0, so jumping through the index bar always goes to the
        // top.
        return 0
    }

    override fun getSections(): Array<String?>? {
        return sections
    }

    override fun getSectionForPosition(position: Int): Int {
        // Positions map one to one to sections, matching the one-name-per-row sections array;
        // position 5 gives section 5.
        return position
    }

    fun setListener(listener: WeakReference<ContactActionListener>?) {
        this.listener = listener
    }

    /**
     * z true, meaning collapsed, shows the up arrow; false shows the down arrow.
     */
    private fun setArrowIcon(item: SCContactTabAdapterItem, z: Boolean) {
        if (z) {
            item.arrowDownButton?.background = ContextCompat.getDrawable(
                appContext, R.drawable.ic_sc_arrow_up_light
            )
        } else {
            item.arrowDownButton?.background = ContextCompat.getDrawable(
                appContext, R.drawable.ic_arrow_down_blue
            )
        }
    }

    fun replaceContacts(list: ArrayList<ContactWrapper>?) {
        // The filter is reset even when the list is null, and a null list leaves the current rows
        // and sections in place.
        lastFilter = ""
        if (list == null) return
        synchronized(lock) { setContacts(list) }
    }

    // OnCreateViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored here: every type gets the same view class, and the type is stored on
        // the view later in bind.
        val v1: View = SCContactTabAdapterItem(MainApplication.getContext())
        v1.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        // Views are recycled only within their type. So FIND_TYPE and INVITE_TYPE rows keep this
        // handler, while other clickable types replace it in bind.
        v1.setOnClickListener {
            // Reads the type that bind stored on the view, so the handler follows whatever row is
            // bound at tap time.
            val sCContactTabAdapterItem = it as SCContactTabAdapterItem
            when (sCContactTabAdapterItem.viewType) {
                ContactWrapper.FIND_TYPE -> {
                    listener?.get()?.onSendRequest()
                }
                ContactWrapper.INVITE_TYPE -> {
                    listener?.get()?.onInviteToSocios()
                }
                else -> {}
            }
        }

        return ItemViewHolder(v1)
    }

    // onBindViewHolder
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Throws if contacts is null; the position must be within the list set last.
        val wrapper: ContactWrapper = contacts!![position]
        val h1 = holder.itemViewType
        val b = holder.itemView as SCContactTabAdapterItem
        // Set for every row before the branch; viewType is what the create-time click handler
        // checks.
        b.isSingleLetter = false
        b.viewType = h1

        when (h1) {
            ContactWrapper.CONTACT_TYPE -> {
                if (wrapper.isOnline) {
                    b.onlineStatusView?.show()
                } else {
                    b.onlineStatusView?.hide()
                }

                b.textView.text = wrapper.realName
                b.itemDescription?.setVisibility(View.GONE)
                val contactObj = wrapper.contactObj
                // The avatar is loaded only when both the contact object and its extId are
                // present.
                if (contactObj != null && contactObj.extId != null) {
                    b.imageView.loadAvatar(contactObj.extId!!)
                }
                // Plain contacts show no accept or decline buttons.
                b.declineOrCancel?.setVisibility(View.GONE)
                b.accept?.setVisibility(View.GONE)
                // Replaces the create-time handler with one that captures this row's wrapper.
                b.setOnClickListener {
                    listener?.get()?.onContactClick(wrapper)
                }
            }
            ContactWrapper.SECTION_TYPE -> {
                b.letterTextView.text = wrapper.realName
                b.isSingleLetter = true
                b.arrowDownButton?.setVisibility(View.GONE)
                // Letter sections drop the ripple background and ignore taps.
                b.setBackgroundDrawable(null)

                b.isClickable = false
            }
            ContactWrapper.FIND_TYPE -> {
                // Invite Friend and Find
                b.isInviteFreandAndFind = true
                // No click listener is set here, so the create-time handler sends FIND taps to
                // onSendRequest and INVITE taps to onInviteToSocios.
                b.IMAGE_SIZE = 45.dpToPx()
                b.isSingleLetter = false
                b.configureItem(
                    context.getString(R.string.sc_contact_request),
                    R.drawable.ic_sc_single_neutral_actions_add_small_green
                )
            }
            ContactWrapper.INVITE_TYPE -> {
                // Invite Freand and Find
                b.isInviteFreandAndFind = true
                b.IMAGE_SIZE = 45.dpToPx()
                b.isSingleLetter = false
                b.configureItem(
                    context.getString(R.string.sc_invite_to_socios),
                    R.drawable.ic_sc_logo_socios_big_green
                )
            }
            ContactWrapper.HEADER_REQUEST_TYPE -> {
                // Request
                val requestCount = "Request ( ${ContactCache.getRequestCount()} )"
                b.letterTextView.text = requestCount

                b.isSingleLetter = true
                b.setBackgroundDrawable(null)
                b.setOnClickListener {
                    // The flag is flipped first so the arrow shows the new state: collapsing shows
                    // the up arrow. notifyDataSetChanged then rebinds every row under the new
                    // flag.
                    setRequestCollapsed(!isRequestCollapsed())
                    setArrowIcon(b, isRequestCollapsed())
                    notifyDataSetChanged()
                }
            }
            ContactWrapper.REQUEST_TYPE_LIST -> {
                // Requests
                if (!requestCollapsed) {
                    // Height is set back to 70dp because a recycled view of this type may have
                    // been zeroed while the group was collapsed.
                    b.ROOT_VIEW_HEIGHT = 70.dpToPx()
                    b.show()
                    b.textView.text = wrapper.realName
                    if (wrapper.isOnline) {
                        b.onlineStatusView?.show()
                    } else {
                        b.onlineStatusView?.hide()
                    }
                    b.isRequest = true
                    val contactObj = wrapper.contactObj
                    if (contactObj != null) {
                        if (contactObj.extId != null) {
                            b.imageView.loadAvatar(contactObj.extId!!)
                        }
                    }
                    b.setOnClickListener {
                        listener?.get()?.onContactClick(wrapper)
                    }
                    // Accept and decline pass this row's wrapper to the listener.
                    b.accept?.setOnClickListener {
                        listener?.get()?.onAcceptRequest(wrapper)
                    }
                    b.declineOrCancel?.setOnClickListener {
                        listener?.get()?.onDeclineRequest(wrapper)
                    }
                } else {
                    b.ROOT_VIEW_HEIGHT = 0
                    b.hide()
                }
            }
            ContactWrapper.HEADER_PANDING_TYPE -> {
                // Pending
                val pendingCount = "Pending ( ${ContactCache.getPendingCount()} )"
                b.letterTextView.text = pendingCount

                b.isSingleLetter = true
                b.setBackgroundDrawable(null)
                b.setOnClickListener {
                    setPendingCollapsed(!isPendingCollapsed())
                    setArrowIcon(b, isPendingCollapsed())
                    notifyDataSetChanged()
                }
            }
            ContactWrapper.PANDING_TYPE_LIST -> {
                // Pendings
                if (!pendingCollapsed) {
                    // Same collapse handling as request rows, keyed on pendingCollapsed.
                    b.ROOT_VIEW_HEIGHT = 70.dpToPx()
                    b.show()
                    if (wrapper.isOnline) {
                        b.onlineStatusView?.show()
                    } else {
                        b.onlineStatusView?.hide()
                    }
                    b.textView.text = wrapper.realName
                    // Pending rows show the description and relabel the second button Cancel,
                    // which calls onCancelInvite instead of onDeclineRequest.
                    b.itemDescription?.setVisibility(View.VISIBLE)
                    b.declineOrCancel?.text = appContext?.resources?.getString(R.string.cancel)
                    val contactObj = wrapper.contactObj
                    if (contactObj != null) {
                        if (contactObj.extId != null) {
                            b.imageView.loadAvatar(contactObj.extId!!)
                        }
                    }
                    b.setOnClickListener {
                        listener?.get()?.onContactClick(wrapper)
                    }
                    b.declineOrCancel?.setOnClickListener {
                        listener?.get()?.onCancelInvite(wrapper)
                    }
                } else {
                    b.ROOT_VIEW_HEIGHT = 0
                    b.hide()
                }
            }
            ContactWrapper.IS_MY_REFER_TYPE -> {
                // Members
                b.letterTextView.text = "${appContext?.resources?.getString(R.string.sc_members_first_line)} ( ${ContactCache.getReferCount()} )"

                b.isSingleLetter = true
                b.setBackgroundDrawable(null)
                b.setOnClickListener {
                    setMembersCollapsed(!isMembersCollapsed())
                    setArrowIcon(b, isMembersCollapsed())
                    notifyDataSetChanged()
                }
            }
            ContactWrapper.IS_MY_REFER_FRIEND_LIST -> {
                // Referals
                if (!membersCollapsed) {
                    // Same collapse handling as the other groups, keyed on membersCollapsed.
                    b.ROOT_VIEW_HEIGHT = 70.dpToPx()
                    b.show()
                    if (wrapper.isOnline) {
                        b.onlineStatusView?.show()
                    } else {
                        b.onlineStatusView?.hide()
                    }
                    b.textView.text = wrapper.realName
                    b.itemDescription?.setVisibility(View.GONE)
                    val contactObj = wrapper.contactObj
                    if (contactObj != null) {
                        if (contactObj.extId != null) {
                            b.imageView.loadAvatar(contactObj.extId!!)
                        }
                    }
                    // Member rows, like plain contacts, show no request buttons.
                    b.declineOrCancel?.setVisibility(View.GONE)
                    b.accept?.setVisibility(View.GONE)
                    b.setOnClickListener {
                        listener?.get()?.onContactClick(wrapper)
                    }
                } else {
                    b.ROOT_VIEW_HEIGHT = 0
                    b.hide()
                }
            }
        }
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, which
     * swaps the list in.
     */
    inner class ContactFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val s1 = constraint.toString()

            val filterString = s1.lowercase(Locale.getDefault())
            val filterableItemList =
                ArrayList<ContactWrapper>()
            // An empty constraint returns the cache's full list unchanged, with sections and
            // headers.
            if (constraint == "") {
                val fullList = ZangiEngine.getInstance().getContactService().getContactsCache().getContactWrapperList()
                setLastFilter(filterString)
                val filterResults = FilterResults()
                filterResults.values = fullList
                filterResults.count = fullList?.size ?: 0
                return filterResults
            } else {
                // Matching is a case-insensitive substring test in the default locale, so "an"
                // matches both Anna and Joanne. Section rows are skipped, so filtered results have
                // no letter headers.
                synchronized(getLock()) {
                    val list =
                        ZangiEngine.getInstance().getContactService().getContactsCache()
                            .getContactWrapperList()
                    for (contactWrapper in list) {
                        val contact = contactWrapper.contactObj
                        if (contactWrapper.itemViewType == ContactWrapper.SECTION_TYPE) {
                            continue
                        }
                        if (contact != null) {
                            if (contact.name != null) {
                                if (contact.name?.lowercase(Locale.getDefault())?.contains(filterString) == true) {
                                    filterableItemList.add(contactWrapper)
                                }
                            }
                        } else {
                            if(filterString.isEmpty()) {
                                filterableItemList.add(contactWrapper)
                            }
                        }
                    }
                }
            }
            // Records the lowercased constraint that produced these results.
            setLastFilter(filterString)
            val filterResults = FilterResults()
            filterResults.values = filterableItemList
            filterResults.count = filterableItemList.size
            return filterResults
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            // Null values keep the current list, but the view is still refreshed.
            if (filterResults.values != null) {
                setContacts(filterResults.values as ArrayList<ContactWrapper>)
            }
            notifyDataSetChanged()
        }
    }
}
