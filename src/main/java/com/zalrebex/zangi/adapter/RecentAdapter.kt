/*
 * Feeds a RecyclerView with recent call conversations and lets the user search them.
 * setRecentGroups stores the full list in filteredGroups and a copy in recentGroups, which holds
 * the rows on screen. RecentFilter searches filteredGroups, and publishResults swaps the matches
 * into recentGroups before a full refresh. bindRecentGroup hands group call types to bindGroupCall
 * and binds the other rows itself, taking the name and avatar from the contacts cache or
 * ProfileService and sending clicks to RecentAdapterListener. Both lists are read and written
 * under one lock object, and a shared live call name can rewrite an outgoing call row after it is
 * bound.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.CallType
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.CallNameHolder
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.recent.RecentItemView
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.UIUtils
import org.jsoup.helper.StringUtil
import java.util.Locale

class RecentAdapter(val context: Context) : RecyclerView.Adapter<RecentAdapter.RecentViewHolder>(), Filterable {

    /**
     * Time of the last accepted row click, from SystemClock.elapsedRealtime. onItemClick uses it
     * to drop clicks less than 500 ms apart.
     */
    private var lastClickTime: Long = 0
    var listener: RecentAdapterListener? = null

    /**
     * Rows currently shown. getItemCount, binding and clicks all index into this list, and
     * publishResults replaces it with each filter result.
     */
    private var recentGroups: ArrayList<RecentConversation> = ArrayList()
    /**
     * Last list given to setRecentGroups. The filter always searches this list, so a query that is
     * narrowed or widened is matched against every conversation again.
     */
    private var filteredGroups: List<RecentConversation> = ArrayList()
    /**
     * Query from the last filtering run. setRecentGroups reapplies it, so a refreshed list keeps
     * the current search.
     */
    private var searchQuery: String? = null

    /**
     * Guards recentGroups and filteredGroups, because performFiltering runs on a Filter worker
     * thread while binding and clicks run on the UI thread.
     */
    private val lock = Any()

    /**
     * Text colors are resolved once from resources in init, so binding does not look them up for
     * every row.
     */
    private var colorMissed: Int = 0
    private var colorIncoming: Int = 0
    private var colorOutgoing: Int = 0

    init {
        initColors()
    }

    private fun initColors() {
        colorMissed = ContextCompat.getColor(context, R.color.screen_recent_missed_text_color)
        colorIncoming = ContextCompat.getColor(context, R.color.screen_recent_outgoing_incoming_color)
        colorOutgoing = ContextCompat.getColor(context, R.color.zangi_out_text_color_in_recent_list)
    }

    override fun getItemCount(): Int {
        synchronized(lock) {
            return recentGroups.size
        }
    }

    override fun getFilter(): Filter = RecentFilter()

    /**
     * Returns null instead of throwing for a position outside the shown list, such as -1 from a
     * holder that is no longer bound.
     */
    fun getRecentGroup(position: Int): RecentConversation? {
        synchronized(lock) {
            return if (position < recentGroups.size && position >= 0) {
                recentGroups[position]
            } else null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        return RecentViewHolder(RecentItemView(parent.context))
    }

    /**
     * Positions at or past the end are ignored. The row is animated out with notifyItemRemoved
     * rather than a full refresh.
     */
    fun removeItem(position: Int) {
        synchronized(lock) {
            if (position < recentGroups.size) {
                recentGroups.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        bindRecentGroup(holder, position)
    }

    @SuppressLint("SetTextI18n")
    private fun bindRecentGroup(holder: RecentViewHolder, position: Int) {
        // The whole bind holds the lock, so it cannot read recentGroups while replaceRecentGroups
        // is swapping in a filter result.
        synchronized(lock) {
            boundPosition = holder.adapterPosition
            val group = recentGroups[position]

            UIUtils.setRtlTextDirection(holder.displayNumberView)
            holder.dateView.text = group.displayName

            if (isOnline(group)) holder.onlineStatusView.visibility = View.VISIBLE
            else holder.onlineStatusView.visibility = View.GONE

            // Visibility, the join button and the name drawable are reset first. bindGroupCall
            // changes all of them, and a holder can be reused between group and one-to-one rows.
            holder.infoImageView.visibility = View.VISIBLE

            holder.joinLayout.visibility = View.GONE
            holder.displayNumberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            holder.dateView.visibility = View.VISIBLE
            // A recycled holder may still observe the live call name for an earlier row. Detaching
            // it here stops that row's updates from overwriting this one.
            holder.callNameObserver?.let { CallNameHolder.getCallName().removeObserver(it) }
            holder.callNameObserver = null

            var callCount = ""
            when (group.type) {
                CallType.MISSED -> {
                    callCount = context.resources.getString(R.string.status_missed)
                    holder.callCountView.setTextColor(colorMissed)
                }
                CallType.OUTGOING -> {
                    callCount = context.resources.getString(R.string.status_outgoing)
                    holder.callCountView.setTextColor(colorIncoming)
                }
                CallType.INCOMING -> {
                    callCount = context.resources.getString(R.string.status_incoming)
                    holder.callCountView.setTextColor(colorIncoming)
                }
                // For an outgoing call whose subject equals the current network's call name, the
                // live call name is shown, or the out_call string when there is none. Otherwise
                // the row shows the subject, or out_call when the subject is empty. Example:
                // subject "Sales", network call name "Sales" and live name "Sales line" show
                // "Sales line".
                CallType.CALL_OUT -> {
                    if (CallNameHolder.getCurrentNetwork().value != null &&
                            CallNameHolder.getCurrentNetwork().value!!.callName == group.subject) {
                        callCount = CallNameHolder.getCallName().value ?: context.resources.getString(R.string.out_call)
                    } else if (TextUtils.isEmpty(group.subject)) {
                        callCount = context.resources.getString(R.string.out_call)
                    } else callCount = group.subject
                    holder.callCountView.setTextColor(colorOutgoing)
                    // This may register an observer that rewrites the text later. Its return value
                    // is the text to show now.
                    callCount = updateCallCountView(holder, group, callCount)
                }
                // Group calls are bound entirely by bindGroupCall, which sets its own text and
                // listeners, so the rest of this method is skipped.
                CallType.GROUP_OUTGOING, CallType.GROUP_INCOMING, CallType.MISSED_GROUP_CALL -> {
                    bindGroupCall(holder, group, position)
                    return
                }
                else -> {
                }
            }

            // A conversation that folds several calls shows its count: count 3 gives the label
            // followed by " (3)". A single call shows the label alone.
            if (group.count > 1) {
                holder.callCountView.text = callCount + String.format(Locale.getDefault(), " (%d)", group.count)
            } else {
                holder.callCountView.text = callCount
            }

            var displayName: String?
            val ppUriSuffix: String?
            val zangiContact: ZangiContact?

            if (group.displayEmail != null && group.displayEmail != "" && AppConstants.pushEnabled) {
                zangiContact = Engine.getInstance().contactService.contactsCache.findContactByNumber(null, group.displayEmail)
            } else {
                zangiContact = Engine.getInstance().contactService.contactsCache.findContactByNumber(group.displayNumber.replace("+", ""), null)
            }

            // A cached contact supplies the name. Its ppUriSuffix is the avatar key unless it is
            // empty, in which case the plus-free number is used.
            if (zangiContact != null) {
                displayName = zangiContact.displayName
                if (zangiContact.ppUriSuffix != null && zangiContact.ppUriSuffix.isNotEmpty()) {
                    ppUriSuffix = zangiContact.ppUriSuffix
                } else {
                    ppUriSuffix = group.displayNumber.replace("+", "")
                }
            } else {
                ppUriSuffix = group.displayNumber.replace("+", "")

                // Without a contact, the profile is looked up by the raw number. If it is missing,
                // it is fetched by the plus-free number and stored under the raw number, so later
                // binds find it directly.
                val profileService = ProfileService.getInstance()
                var profile = profileService.findProfile(group.displayNumber)
                if (profile == null) {
                    profile = profileService.getProfile(ppUriSuffix)
                    profileService.updateProfile(group.displayNumber, profile)
                }
                val phoneNumber = ProfileService.getProfileDisplayName(profile, group.displayNumber)
                displayName = phoneNumber

                // An email row whose name is still only digits and whose profile has no display
                // name shows the email instead, when push is enabled. For example, "+123" with
                // email set becomes the email.
                if (group.displayEmail != null && group.displayEmail != "") {
                    if (StringUtil.isNumeric(phoneNumber.replace("+", "")) && TextUtils.isEmpty(profile?.displayName)) {
                        if (AppConstants.pushEnabled) displayName = group.displayEmail
                    }
                }
            }

            // A contact's avatar is loaded by extId; otherwise the plus-free number is the key.
            if (zangiContact != null) {
                holder.avatarImage.loadAvatar(zangiContact.extId)
            } else if (ppUriSuffix != null && ppUriSuffix.isNotEmpty()) {
                holder.avatarImage.loadAvatar(ppUriSuffix)
            }

            displayName = AppUtils.normalizePhoneNumber(displayName)
            holder.displayNumberView.text = displayName

            // Long clicks report the holder's current adapter position. The other clicks capture
            // the position at bind time.
            holder.itemView.setOnLongClickListener {
                listener?.onItemLongClick(holder.adapterPosition)
                true
            }
            // Row, info and avatar clicks all go to onItemClick, which tells them apart by view
            // id.
            holder.itemView.setOnClickListener { v -> onItemClick(v, position) }
            holder.infoImageView.setOnClickListener { v -> onItemClick(v, position) }
            holder.avatarImage.setOnClickListener { v -> onItemClick(v, position) }
        }
    }

    private var boundPosition: Int? = null

    // Returns the call text to show; the observer may already have replaced it while registering.
    private fun updateCallCountView(holder: RecentViewHolder, group: RecentConversation, callCount: String): String {
        var callText = callCount
        val view = holder.callCountView
        val text = view.context
        // The view's context must be an AppCompatActivity because it serves as the LiveData
        // lifecycle owner. The observer is registered only when the subject is non-empty and
        // equals the current network's call name.
        if (text is AppCompatActivity && CallNameHolder.getCurrentNetwork().value != null &&
                CallNameHolder.getCurrentNetwork().value!!.callName == group.subject && !TextUtils.isEmpty(group.subject)) {
            CallNameHolder.getCallName().observe(text, object : Observer<String> {
                override fun onChanged(value: String?) {
                    // An empty live name falls back to the subject and then to the out_call
                    // string, the same order bindRecentGroup uses. The count suffix is formatted
                    // the same way as in binding.
                    if (!TextUtils.isEmpty(value)) {
                        callText = value!!
                    } else if (!TextUtils.isEmpty(group.subject)) {
                        callText = group.subject
                    } else {
                        callText = context.resources.getString(R.string.out_call)
                    }

                    if (group.count > 1) {
                        view.text = callText + String.format(Locale.getDefault(), " (%d)", group.count)
                    } else {
                        view.text = callText
                    }
                }
            }.also { holder.callNameObserver = it })
        }
        return callText
    }

    /** A row is online when a cached contact with its number is marked online. */
    private fun isOnline(group: RecentConversation): Boolean {
        // Plus signs are removed on both sides, so "+123" and "123" match.
        val number = group.displayNumber.replace("+", "")
        // Scans every cached contact on each bind.
        return ContactCache.getContactWrapperList().any { it.isOnline && it.fullNumber.replace("+", "") == number }
    }

    /**
     * Returns every shown position whose key equals displayNumber. One-to-one rows are keyed by
     * PhoneUtils.toNumberWithoutPlus with getArmenianZipCode, and group rows by their
     * displayNumber unchanged. An empty key never matches.
     */
    fun findPositionsByNumber(displayNumber: String): List<Int> {
        val result = ArrayList<Int>()
        synchronized(lock) {
            for (i in recentGroups.indices) {
                val group = recentGroups[i]
                val jid = if (group.group == null) PhoneUtils.toNumberWithoutPlus(group.displayNumber, PhoneUtils.getArmenianZipCode(), true) else group.displayNumber
                if (!TextUtils.isEmpty(jid) && jid == displayNumber) {
                    result.add(i)
                }
            }
        }
        return result
    }

    /**
     * Copies the list into recentGroups but keeps the caller's list as filteredGroups, then reruns
     * the filter with the saved query. The published filter result replaces recentGroups again.
     */
    @Synchronized
    fun setRecentGroups(zangiRecentGroups: List<RecentConversation>) {
        synchronized(lock) {
            this.recentGroups = ArrayList(zangiRecentGroups)
            this.filteredGroups = zangiRecentGroups
        }
        // Filter.filter runs asynchronously, so the listener below is told before the filtered
        // rows appear.
        filter.filter(searchQuery)
        // The listener receives the full, unfiltered list.
        listener?.onListChanged(zangiRecentGroups, true)
    }

    @SuppressLint("SetTextI18n")
    private fun bindGroupCall(holder: RecentViewHolder, group: RecentConversation, position: Int) {
        // Each group type sets its label with the count in parentheses, even for one call, along
        // with a direction icon and a color.
        if (group.type == CallType.GROUP_INCOMING) {
            holder.callCountView.text = MainApplication.getMainContext().getString(R.string.incoming_group_call) + " (" + group.count + ")"
            holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming, 0, 0, 0)
            holder.callCountView.setTextColor(colorIncoming)
        } else if (group.type == CallType.GROUP_OUTGOING) {
            holder.callCountView.text = MainApplication.getMainContext().getString(R.string.outgoing_group_call) + " (" + group.count + ")"
            holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing, 0, 0, 0)
            holder.callCountView.setTextColor(colorIncoming)
        } else {
            holder.callCountView.text = MainApplication.getMainContext().getString(R.string.missed_in_group_call) + " (" + group.count + ")"
            holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_missing, 0, 0, 0)
            holder.callCountView.setTextColor(colorMissed)
        }

        // If this row's call is the active session and its group call is running, the row shows
        // info and date. Otherwise a first instant call shows only the join button, and every
        // other row shows info and date.
        val findActiveSessionBy = AvSession.findActiveSession()
        if (findActiveSessionBy != null && findActiveSessionBy.callId == group.firstExtra && findActiveSessionBy.isGroupCallActive) {
            holder.infoImageView.visibility = View.VISIBLE
            holder.dateView.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE
        } else if (group.isFirstInstant) {
            holder.infoImageView.visibility = View.GONE
            holder.dateView.visibility = View.GONE
            holder.joinLayout.visibility = View.VISIBLE
        } else {
            holder.infoImageView.visibility = View.VISIBLE
            holder.dateView.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE
        }

        // Without group details, the name is the literal "Group" and the default avatar is set as
        // the background.
        val zangiGroupView = group.group
        if (zangiGroupView != null) {
            holder.displayNumberView.text = zangiGroupView.filedName
            holder.avatarImage.loadAvatar(zangiGroupView.filedUid)
        } else {
            holder.displayNumberView.text = "Group"
            holder.avatarImage.setBackgroundResource(R.drawable.default_contact_avatar)
        }

        // bindRecentGroup clears this group icon when the holder is reused for a one-to-one row.
        holder.displayNumberView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group_icon, 0, 0, 0)
        holder.displayNumberView.compoundDrawablePadding = dpToPx(2)

        holder.itemView.setOnLongClickListener {
            listener?.onItemLongClick(holder.adapterPosition)
            true
        }
        // Group rows skip onItemClick's debounce and permission check. Row clicks pass the
        // bind-time position, while the info and join buttons pass the conversation.
        holder.itemView.setOnClickListener { listener?.onItemClick(position) }
        holder.infoImageView.setOnClickListener { listener?.onCallButtonClick(group) }
        holder.joinLayout.setOnClickListener { listener?.onJoinClick(group) }
    }

    private fun onItemClick(view: View, position: Int) {
        // A click within 500 ms of the last accepted one, or at a position past the end of the
        // shown list, is dropped.
        if (SystemClock.elapsedRealtime() - lastClickTime >= 500 && position < recentGroups.size) {
            lastClickTime = SystemClock.elapsedRealtime()
            val recentGroup = recentGroups[position]
            // The info button and the avatar open details; any other view starts a call.
            if (view.id == R.id.recent_info_button || view.id == R.id.avatar_image) {
                listener?.onInfoClick(position)
            } else {
                // If requestPermission returns true, the call is requested at once. Otherwise the
                // callback requests it only when every permission is granted.
                val shouldCall = PermissionHelper.requestPermission(context, 1001, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(results: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                        if (allGranted) {
                            listener?.onCallRequested(recentGroup)
                        }
                    }
                })
                if (shouldCall) {
                    listener?.onCallRequested(recentGroup)
                }
            }
        }
    }

    /**
     * Callbacks for row actions. Positions are indexes into the shown list, which may be filtered.
     */
    interface RecentAdapterListener {
        fun onItemClick(position: Int)
        fun onItemLongClick(position: Int)
        fun onJoinClick(group: RecentConversation)
        fun onInfoClick(position: Int)
        fun onCallButtonClick(group: RecentConversation)
        fun onCallRequested(group: RecentConversation)
        fun onListChanged(startTransaction: List<RecentConversation>, showHeader: Boolean)
    }

    /**
     * Only asks the RecyclerView to rebind the row at the conversation's index; recentGroups
     * itself is not changed.
     */
    fun removeRecentGroup(zangiRecentGroup: RecentConversation) {
        synchronized(lock) {
            notifyItemChanged(recentGroups.indexOf(zangiRecentGroup))
        }
    }

    /**
     * A null list becomes an empty one. No notification is sent here; publishResults calls
     * notifyDataSetChanged right after.
     */
    fun replaceRecentGroups(recentGroups: ArrayList<RecentConversation>?) {
        synchronized(lock) {
            this.recentGroups = recentGroups ?: ArrayList()
        }
    }

    /**
     * When several rows share the call id, the last match is used. The lock is released before
     * removeRecentGroup takes it again.
     */
    fun removeByCallId(callId: String) {
        var foundItem: RecentConversation? = null
        synchronized(lock) {
            for (item in recentGroups) {
                if (item.firstExtra == callId) { foundItem = item }
            }
        }
        foundItem?.let { removeRecentGroup(it) }
    }

    inner class RecentFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            // The query is not lowercased here. Each comparison lowercases both sides with the
            // default locale.
            val queryLowerCase = constraint?.toString() ?: ""
            val filterList = ArrayList<RecentConversation>()

            // An empty or null query returns the whole stored list, so clearing the search
            // restores every row.
            if (queryLowerCase == "") {
                searchQuery = queryLowerCase
                return Filter.FilterResults().apply {
                    values = filteredGroups
                    count = filteredGroups.size
                }
            }

            synchronized(lock) {
                for (group in filteredGroups) {
                    // Checks run in order, and a row is added at most once. First comes a number
                    // match for rows without email. Next, for queries starting with 0 or +, a
                    // number match after dropping that first character, so "0123" searches "123".
                    // Then come an email match, the cached contact's name, and the profile's
                    // display, first or last name.
                    if (group.displayNumber != null || group.displayEmail != null) {
                        if (searchQuery != null && group.displayNumber.lowercase(Locale.getDefault()).contains(queryLowerCase.lowercase(Locale.getDefault())) &&
                                (group.displayEmail == null || group.displayEmail == "")) {
                            filterList.add(group)
                        } else if ((queryLowerCase.startsWith("0") || queryLowerCase.startsWith("+")) &&
                                (group.displayEmail == null || group.displayEmail == "") &&
                                searchQuery != null && group.displayNumber.lowercase(Locale.getDefault())
                                        .contains(queryLowerCase.substring(1).lowercase(Locale.getDefault()))) {
                            filterList.add(group)
                        } else if (searchQuery != null && group.displayEmail != null &&
                                group.displayEmail.lowercase(Locale.getDefault()).contains(queryLowerCase.lowercase(Locale.getDefault()))) {
                            filterList.add(group)
                        } else {
                            // Here the contact is looked up by plus-free number and email
                            // together, while binding uses one or the other.
                            val contact = Engine.getInstance().contactService.contactsCache
                                    .findContactByNumber(group.displayNumber.replace("+", ""), group.displayEmail)
                            if (contact != null && contact.name != null &&
                                    contact.name.lowercase(Locale.getDefault()).contains(queryLowerCase.lowercase(Locale.getDefault()))) {
                                filterList.add(group)
                            } else {
                                val profile = ProfileService.getInstance().findProfile(group.displayNumber)
                                if (profile != null) {
                                    val displayName = profile.displayName
                                    val first = profile.firstName
                                    val last = profile.lastName
                                    if (searchQuery != null && (
                                                    (displayName != null && displayName.lowercase(Locale.getDefault()).contains(queryLowerCase.lowercase(Locale.getDefault()))) ||
                                                            (first != null && first.lowercase(Locale.getDefault()).contains(queryLowerCase.lowercase(Locale.getDefault()))) ||
                                                            (last != null && last.lowercase(Locale.getDefault()).contains(queryLowerCase.lowercase(Locale.getDefault()))))) {
                                        filterList.add(group)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Saved so setRecentGroups can rerun the same search.
            searchQuery = queryLowerCase
            return Filter.FilterResults().apply {
                values = filterList
                count = filterList.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, filterResults: Filter.FilterResults) {
            // The safe cast yields null when values is not an ArrayList, and replaceRecentGroups
            // turns that into an empty list.
            replaceRecentGroups(filterResults.values as? ArrayList<RecentConversation>)
            notifyDataSetChanged()
        }
    }

    /**
     * Holds the RecentItemView child views and the live call name observer registered for the row,
     * so the next bind can detach that observer.
     */
    class RecentViewHolder(itemView: RecentItemView) : RecyclerView.ViewHolder(itemView) {
        init { itemView.recentInfoLayout }

        val displayNumberView: TextView = itemView.tvDisplayNumber
        val dateView: TextView = itemView.recentDate
        val callCountView: TextView = itemView.tvRecentCallCount
        val infoImageView: ImageView = itemView.recentInfoImg
        val avatarImage: AvatarImageView = itemView.avatarImg
        val joinLayout: FrameLayout = itemView.joinLayout
        val onlineStatusView: View = itemView._isOnlineStatusView
        var callNameObserver: Observer<String>? = null
    }

}
