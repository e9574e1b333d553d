/*
 * Shows contacts in a RecyclerView whose rows are built entirely in code and found again by fixed
 * view ids, and filters them by a text query. updateContacts and the filter's publishResults both
 * swap the shared contactList under lock and then redraw every row. An empty query refills
 * filteredContacts from the contact cache, and every non-empty query searches only that copy, so
 * an empty query has to run first. getFilter turns scrolling off on the attached layout manager
 * and publishResults turns it back on. multiSelectMode is read both when a row is built and when
 * it is bound, so it should be set before rows are created.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ContactEntry
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.contacts.CustomLayoutManager
import com.zalrebex.zangi.screens.widget.CustomCheckBox

class ContactListAdapter(private var context: Context?) : RecyclerView.Adapter<ContactListAdapter.ContactViewHolder>(), Filterable {
    /**
     * Monitor for every locked read and swap of contactList; it guards the reference only, since
     * readers get the list object itself.
     */
    private val lock = Any()
    /**
     * Rows currently shown, replaced as a whole by replaceContactList rather than edited in place
     * by this class.
     */
    private var contactList: MutableList<ContactEntry> = ArrayList<ContactEntry>()
    private var onItemClickListener: OnContactClickListener? = null
    /**
     * Decides both the name column's layout rules in createNameLayout and which branch
     * onBindViewHolder takes.
     */
    private var multiSelectMode = false
    // Source list for searches; filled when the query is empty
    private val filteredContacts = ArrayList<ContactEntry>()
    /**
     * Optional; when set, its scrolling is turned off as a filter is requested and back on once
     * results are published.
     */
    private var layoutManager:CustomLayoutManager? = null

    /**
     * Receives a row tap together with that row's checkbox, its adapter position and its contact.
     */
    interface OnContactClickListener {
        fun onItemClick(checkBox: CustomCheckBox, position: Int, contact: ZangiContact)
    }

    /**
     * Returns the live list reference, not a copy, so a caller sees later in-place changes but not
     * a later swap.
     */
    private fun getContactListSynchronized():List<ContactEntry> {
        synchronized(lock) { return contactList }
    }

    private fun replaceContactList(newList: List<ContactEntry>) {
        // Stores the caller's list object itself, so later changes the caller makes to it show up
        // in the adapter without a copy.
        synchronized(lock) { contactList = newList as MutableList<ContactEntry> }
    }

    /**
     * Rows that already exist keep the name layout they were built with, because createNameLayout
     * reads this flag only at creation; their binding follows the new value at the next bind.
     */
    fun setMultiSelectMode(multiSelectMode: Boolean) {
        this.multiSelectMode = multiSelectMode
    }

    fun setOnItemClickListener(onItemClick: OnContactClickListener) {
        this.onItemClickListener = onItemClick
    }

    override fun getItemCount(): Int {
        return getContactListSynchronized().size
    }

    /**
     * Looks up each child by the fixed ids the adapter's create methods assign; the !! makes a
     * missing child fail when the holder is created rather than at bind time.
     */
    class ContactViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: AvatarImageView = itemView.findViewById<AvatarImageView>(AVATAR_ID)!!
        val contactNameView: TextView = itemView.findViewById<TextView>(CONTACT_NAME_ID)!!
        val checkBox: CustomCheckBox = itemView.findViewById<CustomCheckBox>(CHECKBOX_ID)!!
        val iconView: TextView = itemView.findViewById<TextView>(ICON_ID)!!
        val containerLayout: LinearLayout = itemView.findViewById<LinearLayout>(CONTAINER_ID)!!

        /**
         * Ids are small constants shared by every row; they only need to be unique within one row,
         * because each lookup starts at that row's itemView.
         */
        companion object {
            private var CONTAINER_ID = 1
            private var AVATAR_ID = 2
            private var CONTACT_NAME_ID = 3
            private var CHECKBOX_ID = 5
            private var ICON_ID = 6

            fun getAvatarId(): Int {
                return AVATAR_ID
            }

            fun getCheckBoxId(): Int {
                return CHECKBOX_ID
            }

            fun getContactNameId(): Int {
                return CONTACT_NAME_ID
            }

            fun getContainerId(): Int {
                return CONTAINER_ID
            }

            fun getIconId(): Int {
                return ICON_ID
            }
        }


    }

    /**
     * Replaces the whole list and redraws all rows, without working out which rows changed.
     */
    fun updateContacts(newList: List<ContactEntry>) {
        replaceContactList(newList)
        notifyDataSetChanged()
    }

    /**
     * viewType is ignored: every row gets the same tree of container, then avatar layout holding
     * avatar, name column, checkbox and icon.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val containerLayout = createItemContainer()
        return ContactViewHolder(containerLayout)
    }

    /**
     * RelativeLayout that hosts all four row parts; horizontal padding comes from a dimension
     * resource and vertical padding is 4dp on each side.
     */
    private fun createAvatarLayout(): RelativeLayout {
        val layout = RelativeLayout(context)
        val params =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val leftPadding: Int = context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt()
        val topPadding: Int = dpToPx(4)
        val rightPadding: Int = context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt()
        val bottomPadding: Int = dpToPx(4)
        layout.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
        layout.setLayoutParams(params)
        val view = createAvatarView()
        layout.addView(view)
        return layout
    }

    /**
     * Sized to the small avatar size on both axes and not clickable, so it does not take the tap
     * meant for the row container.
     */
    private fun createAvatarView(): AvatarImageView {
        val view = AvatarImageView(context!!)
        view.setId(ContactViewHolder.getAvatarId())
        val params = RelativeLayout.LayoutParams(
            AvatarManager.getAvatarSize(AvatarSizeType.SMALL),
            AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        )
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.rightMargin = context!!.resources.getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()
        view.setLayoutParams(params)
        view.setClickable(false)
        view.setSaveEnabled(true)
        return view
    }

    /**
     * Not clickable or focusable, so its checked state changes only through binding and whoever
     * handles the row tap.
     */
    private fun createCheckBox(): CustomCheckBox {
        val view = CustomCheckBox(context!!)
        view.setId(ContactViewHolder.getCheckBoxId())
        val params =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        // END rules follow the layout direction on API 17 and above; older versions fall back to
        // the fixed RIGHT rule. The same split recurs in the other create methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        view.setLayoutParams(params)
        view.setClickable(false)
        view.setFocusable(false)
        view.setFocusableInTouchMode(false)
        view.setVisibility(View.VISIBLE)
        return view
    }

    /**
     * Name column sits after the avatar and before the icon in multi-select mode or before the
     * checkbox otherwise, so a long name stops short of the trailing view.
     */
    private fun createNameLayout(): LinearLayout {
        val layout = LinearLayout(context)
        val params =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val id = ContactViewHolder.getAvatarId()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, id)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, id)
        }
        if (multiSelectMode) {
            val iconId = ContactViewHolder.getIconId()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                params.addRule(RelativeLayout.START_OF, iconId)
            else
                params.addRule(RelativeLayout.LEFT_OF, iconId)
        } else {
            val checkBoxId = ContactViewHolder.getCheckBoxId()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                params.addRule(RelativeLayout.START_OF, checkBoxId)
            else
                params.addRule(RelativeLayout.LEFT_OF, checkBoxId)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        val margin = dpToPx(5)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            params.marginStart = margin
        else
            params.leftMargin = margin
        layout.setLayoutParams(params)
        layout.setOrientation(LinearLayout.VERTICAL)
        val view = createTitleView()
        layout.addView(view)
        return layout
    }

    /**
     * One line, ellipsized at the end, so a long name never makes the row taller.
     */
    private fun createTitleView(): TextView {
        val view = TextView(context)
        view.setId(ContactViewHolder.getContactNameId())
        val params =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.setLayoutParams(params)
        view.setTextColor(ContextCompat.getColor(context!!, R.color.primary_text_color_in_settings_page))
        view.setTextSize(16f)
        view.gravity = Gravity.START
        view.maxLines = 1
        view.ellipsize = TextUtils.TruncateAt.END
        return view
    }

    /**
     * Badge pinned to the end edge and created GONE, so it takes no space until made visible.
     */
    private fun createIconView(): TextView {
        val view = TextView(context)
        view.setId(ContactViewHolder.getIconId())
        val params =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        view.setLayoutParams(params)
        view.setBackground(ContextCompat.getDrawable(context!!,R.drawable.zangi_number_icon_grey))
        view.setGravity(Gravity.CENTER)
        view.setPadding(dpToPx(10), 0, dpToPx(10), dpToPx(0))
        view.setText(context!!.resources.getString(R.string.titel_zangi_lowCase))
        view.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        view.setTextSize(10f)
        view.setVisibility(View.GONE)
        return view
    }

    /**
     * Full-width, wrap-height outer row; its id lets the holder find it to attach the click
     * listener.
     */
    private fun createItemContainer(): LinearLayout {
        val containerLayout = LinearLayout(context)
        containerLayout.setId(ContactViewHolder.getContainerId())
        containerLayout.setOrientation(LinearLayout.VERTICAL)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        containerLayout.setLayoutParams(layoutParams)
        buildItemViews(containerLayout)
        return containerLayout
    }

    /**
     * The name layout is added before the checkbox and icon it points at, which works because
     * RelativeLayout resolves START_OF by id regardless of child order.
     */
    private fun buildItemViews(containerLayout: LinearLayout) {
        val avatarLayout = createAvatarLayout()
        val checkBox = createCheckBox()
        val namelayout = createNameLayout()

        avatarLayout.addView(namelayout)
        avatarLayout.addView(checkBox)
        avatarLayout.addView(createIconView())

        containerLayout.addView(avatarLayout)
    }

    /**
     * The multi-select branch reads the list through the lock and hides the checkbox; the other
     * branch reads contactList directly and leaves the checkbox as created.
     */
    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        if (multiSelectMode) {
            if (position > getContactListSynchronized().size)
                return

            var contact = getContactListSynchronized()[position].contact
            holder.checkBox.setVisibility(View.GONE)
            val jid = contact.getDisplayName()
            holder.contactNameView.setText(jid)
            // Measures the hidden checkbox only for its natural width; the name gets twice that as
            // right padding, e.g. a 24px checkbox gives 48px of padding.
            holder.checkBox.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            holder.contactNameView.setPadding(0, 0, holder.checkBox.measuredWidth * 2, 0);
            holder.contactNameView.gravity = Gravity.CENTER_VERTICAL
            // Set even though the checkbox is GONE, keeping it in step with the entry for the
            // listener that receives this checkbox.
            holder.checkBox.isCheked = getContactListSynchronized()[position].isSelected
            if (contact.numbers != null && contact.numbers!!.size > 0)
                contact.numbers!![0].fullNumber
            holder.avatarView.loadAvatar(contact.getExtId())

            var c = getContactListSynchronized()[position].contact
            if (c.isZangi) {
                holder.iconView.setVisibility(View.GONE)
            } else {
                holder.iconView.setVisibility(View.GONE)
            }
            // Captures this bind's position and looks the entry up again on tap, so the list must
            // still hold that index when the row is tapped.
            holder.containerLayout.setOnClickListener {
                if (onItemClickListener != null) {
                    var contact = contact
                    // Stores the tapped entry and its contact in ContactsManager before the
                    // listener runs.
                    ContactsManager.setCurrentItem((getContactListSynchronized()[position]))
                    ContactsManager.setCurrentContact(contact)
                    onItemClickListener?.onItemClick(
                        holder.checkBox,
                        position,
                        getContactListSynchronized()[position].contact
                    )
                }
            }
        } else {
            var contact = contactList[position].contact
            // Tags the checkbox handed to the listener with the position it was bound at.
            holder.checkBox.setTag(position)
            // Falls back from name to displayName to first plus last name; e.g. name and
            // displayName both null with "Ann" and "Lee" gives "Ann Lee".
            var name = contact.name ?: contact.displayName ?: (contact.firstName + " " + contact.lastName)
            holder.contactNameView.setText(name)
            holder.checkBox.isCheked = contactList[position].isSelected
            holder.avatarView.loadAvatar(contact.getExtId())

            holder.containerLayout.setOnClickListener {
                if (onItemClickListener != null) {
                    if (false) {
                        if (multiSelectMode) {
                            var jidL = contact
                            if (Engine.getInstance().contactService.getContactById(jidL.extId) != null) {
                                val zangiContact =
                                    Engine.getInstance().contactService.getContactById(jidL.extId)
                                ContactsManager.setCurrentItem(contactList[position])
                                ContactsManager.setCurrentContact(zangiContact)
                            }
                        }
                    } else {
                        if (multiSelectMode) {
                            if (Engine.getInstance().contactService.findContactByNumber(null) != null) {
                                val zangiContact =
                                    Engine.getInstance().contactService.findContactByNumber(null)
                                ContactsManager.setCurrentItem(contactList[position])
                                ContactsManager.setCurrentContact(zangiContact)
                            }
                        }
                    }
                    // Runs on every tap while a listener is set, after whichever ContactsManager
                    // step above applies.
                    onItemClickListener?.onItemClick(holder.checkBox, position, contact)
                }
            }
        }
    }

    /**
     * performFiltering runs on a Filter worker thread and publishResults on the UI thread, as
     * android.widget.Filter arranges.
     */
    inner class ContactFilter : Filter() {
        @SuppressLint("DefaultLocale")
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val charString = constraint.toString()
            val filterResults = FilterResults()
            val filteredList = ArrayList<ContactEntry>()

            // An empty query rebuilds the search source: each cached contact is wrapped in a new
            // ContactEntry, and the same new objects go into both the result and filteredContacts.
            if (charString == "") {
                val allContacts = Engine.getInstance().contactService.getContactsCache().getSortedContacts()
                filteredContacts.clear()
                for (zangiContact in allContacts) {
                    val contactsModel = ContactEntry()
                    contactsModel.setContact(zangiContact)
                    filteredList.add(contactsModel)
                    filteredContacts.add(contactsModel)
                }
            } else {
                // Non-empty queries scan only filteredContacts, so they find nothing until an
                // empty query has filled it.
                for (contactsModel in filteredContacts) {
                    val zangiContact = contactsModel.contact

                    // A contact matches on its name first, e.g. query "AN" matches "Dana"; only if
                    // that fails are its numbers and emails checked, and the first hit adds the
                    // entry once.
                    zangiContact?.let {
                        // Both the name and the query are lower-cased, so the match ignores case.
                        if (!TextUtils.isEmpty(zangiContact.name) && zangiContact.name!!.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(contactsModel)
                            return@let
                        }

                        val phoneNumbers = zangiContact.numbers
                        if(phoneNumbers != null && phoneNumbers.size > 0) {
                            for (phoneNumber in phoneNumbers) {
                                val number = phoneNumber.number
                                val email = phoneNumber.email
                                // Number and email checks are case-sensitive substring matches on
                                // the raw query, unlike the name check; && binds tighter than ||,
                                // so each side is null-checked on its own.
                                if (number != null && number.contains(charString) || (email != null && email.contains(charString))) {
                                    filteredList.add(contactsModel)
                                    break
                                }
                            }
                        }
                    }
                }
            }

            // The list is swapped into the adapter on the UI thread in publishResults.
            filterResults.values = filteredList
            filterResults.count = filteredList.size
            return filterResults
        }

        /**
         * Swaps the result list in under the lock, redraws all rows, then re-enables the scrolling
         * that getFilter turned off.
         */
        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            @Suppress("UNCHECKED_CAST")
            replaceContactList(filterResults.values as List<ContactEntry>)
            notifyDataSetChanged()
            layoutManager?.setScrollEnabled(true)
        }
    }

    /**
     * Each call disables scrolling at once and returns a new ContactFilter, so scrolling stays off
     * until a filter publishes results.
     */
    override fun getFilter(): Filter {
        layoutManager?.setScrollEnabled(false)
        return ContactFilter()
    }

    /**
     * Passing null stops the adapter from toggling scrolling.
     */
    fun setLayoutManager(layoutManager: CustomLayoutManager?) {
        this.layoutManager = layoutManager
    }
}
