/*
 * Shows a list of name/number pairs for picking a contact, with a filter that narrows the list and
 * resizes the host ListView to fit up to three rows. The constructor list is kept in
 * mStringFilterList as the unfiltered source, while groupChatMembers holds whatever the last
 * filter pass published, and getCount, getItem and getView all read it. Row taps and a
 * NotificationCenter message both report through delegate, so a listener must be set for either to
 * have any effect.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.content.Intent
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.utils.AppUtils
import java.util.Locale

class FilterableContactsAdapter(
    private var context: Context?,
    private var groupChatMembers: List<Pair<String, String>>,
    private val contactsListView: ListView?
) : BaseAdapter(), Filterable {

    private var valueFilter: ContactFilter? = null
    /**
     * Holds the unfiltered list; every filter pass searches this list, so clearing the query
     * restores all entries.
     */
    private var mStringFilterList: List<Pair<String, String>> = groupChatMembers
    private val avatarInitialLoader: ContactAvatarLoader = ContactAvatarLoader(context, R.drawable.ic_default_contact_avatar)

    var delegate: ContactSelectionListener? = null

    /**
     * Registers on creation: when the notification delivers an Intent with a "number" extra, that
     * number goes to delegate.onNumberSelected; a missing extra is ignored.
     */
    init {
        NotificationCenter.addObserver(this, NotificationId.ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION) {
            val number = (it as Intent).getStringExtra("number")
            if (number != null) {
                delegate?.onNumberSelected(number)
            }
        }
    }

    override fun getCount(): Int {
        // Counts the currently published list, which shrinks after filtering.
        return groupChatMembers.size
    }

    override fun getFilter(): Filter {
        // Created on first request and reused afterwards, so every caller shares one filter
        // instance.
        if (valueFilter == null) {
            valueFilter = ContactFilter()
        }
        return valueFilter!!
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        var convertView = view
        val holder: ViewHolder
        // Reuses recycled rows: a new row stores its ViewHolder in the tag, and a reused row reads
        // it back instead of calling findViewById again.
        if (convertView == null) {
            convertView = inflater?.inflate(R.layout.filterable_contact_row, parent, false)
            holder = ViewHolder()
            holder.profileImage = convertView?.findViewById<View>(R.id.profile_pic) as? ImageView
            holder.nameText = convertView?.findViewById<View>(R.id.contact_name) as? TextView
            convertView?.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        convertView?.let {
                    it.setOnClickListener {

                        // The reported number drops the first character of the stored one, so
                        // "x123" becomes "123", while the full pair goes to onContactSelected
                        // first.
                        val pair = groupChatMembers[position]?.second
                        var temp: String? = null
                        if (pair != null) {
                            val arr = pair.length
                            temp = pair.substring(1, arr)
                        }

                        delegate?.onContactSelected(groupChatMembers[position])
                        delegate?.onNumberSelected(temp)
                    }
                }


        val contactName = groupChatMembers[position].first
        val contactNumber = groupChatMembers[position].second

        // Falls back to showing the number when the name is empty.
        if (contactName.isEmpty()) {
            holder.nameText!!.text = contactNumber
        } else {
            holder.nameText!!.text = contactName
        }

        // Avatars are keyed by the number, not the name.
        avatarInitialLoader.loadImage(contactNumber, holder.profileImage, R.drawable.ic_default_contact_avatar)
        return convertView!!
    }

    override fun getItem(position: Int): Pair<String, String>? {
        return groupChatMembers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ViewHolder {
        var profileImage: ImageView? = null
        var nameText: TextView? = null
    }

    private inner class ContactFilter : Filter() {

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null or empty query publishes the whole source list unchanged.
            if (constraint != null && constraint.isNotEmpty()) {
                val filterList = ArrayList<Pair<String, String>>()

                for (i in 0 until mStringFilterList.size) {
                    val contactName = mStringFilterList[i].first
                    val contactNumber = mStringFilterList[i].second

                    // Entries without a name match on the number; all comparisons uppercase both
                    // sides in the default locale, so "ann" matches "Ann".
                    if (contactName.isEmpty()) {
                        if (contactNumber.uppercase(Locale.getDefault()).contains(constraint.toString().uppercase(Locale.getDefault()))) {
                            filterList.add(mStringFilterList[i])
                        }
                    }else {
                        if ((contactName.uppercase(Locale.getDefault()) +
                                    contactName.uppercase(Locale.getDefault()))
                                .contains(constraint.toString().uppercase(Locale.getDefault()))
                        ) {
                            filterList.add(mStringFilterList[i])
                        }
                    }
                }
                results.count = filterList.size
                results.values = filterList
            } else {
                results.count = mStringFilterList.size
                results.values = mStringFilterList
            }
            return results
        }

        override fun publishResults(
            constraint: CharSequence,
            results: FilterResults
        ) {
            // Swaps in the filtered list; the ListView height follows the number of matches.
            groupChatMembers = results.values as List<Pair<String, String>>
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // Gives 40dp per row up to three rows: 0 matches hide the list, 2 give 80dp, and 5 are
            // capped at 120dp so the list scrolls.
            when (groupChatMembers.size) {
                0 -> {
                    params.height = AppUtils.scaleDpToPx(0)
                }
                1 -> {
                    params.height = AppUtils.scaleDpToPx(40)
                }
                2 -> {
                    params.height = AppUtils.scaleDpToPx(80)
                }
                else -> {
                    params.height = AppUtils.scaleDpToPx(120)
                }
            }

            contactsListView?.layoutParams = params
            notifyDataSetChanged()
        }
    }

    /**
     * Callers receive the selected pair through onContactSelected and a number string through
     * onNumberSelected.
     */
    interface ContactSelectionListener {
        fun onContactSelected(contact: Any?)
        fun onNumberSelected(number: String?)
    }
}
