/*
 * Shows contacts as a list of tappable rows, each with an avatar, a name and a checkbox, and
 * filters that list by a typed query. Every row view is built in code and given a fixed id, and
 * `ViewHolder` finds its children again by those ids. The shown list lives in `items`; `setItems`
 * and the filter's `publishResults` replace it through `replaceItems` under `lock`, and
 * `getItemCount` reads it through that lock as well. Filtering with an empty query rebuilds
 * `allItems` from the contacts cache, and later non-empty queries search a copy of it. `getFilter`
 * turns scrolling off on `layoutManager` when one is set, and `publishResults` turns it back on.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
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
import com.zalrebex.zangi.screens.contacts.CustomLayoutManager
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.utils.AvatarImageLoader

/**
 * Building any row dereferences `context` with `!!`, so the adapter needs a non-null context
 * before the first view holder is created.
 */
internal class ContactsAdapter2(private val context: Context?) : RecyclerView.Adapter<ContactsAdapter2.ViewHolder>(), Filterable {
    /**
     * When this is null, tapping a row does nothing.
     */
    private var onItemClickListener: ContactCheckListener? = null
    /**
     * Read when a row is built, so a change affects only rows created afterwards. It decides
     * whether the name column ends at the icon view or at the checkbox.
     */
    private var showIcon = false
    /**
     * When set, scrolling is off from the `getFilter` call until the results are published.
     */
    private var layoutManager: CustomLayoutManager? = null

    /**
     * Always replaced as a whole through `replaceItems` and never changed in place by this
     * adapter.
     */
    private var items: List<ContactEntry> = ArrayList()
    /**
     * Every empty-query run replaces the contents of this list. Non-empty queries see only what
     * those runs have put here.
     */
    private val allItems = ArrayList<ContactEntry>()
    /**
     * Guards swaps and reads of the `items` reference only. `allItems` uses its own monitor.
     */
    private val lock = Any()

    /**
     * Reads through the lock so the count matches the most recent list that was swapped in.
     */
    override fun getItemCount(): Int = itemsLocked.size

    /**
     * Returns the list reference current under the lock. The list itself is not copied.
     */
    private val itemsLocked: List<ContactEntry>
        get() = synchronized(lock) {
            this.items
        }

    fun setOnItemClickListener(onItemClick: ContactCheckListener) {
        this.onItemClickListener = onItemClick
    }

    /**
     * Does not touch `allItems`, so searches still match against the list built by the last
     * empty-query run, not against this one.
     */
    fun setItems(list: List<ContactEntry>) {
        replaceItems(list)

        // A full refresh is needed because the size and every position may differ from the old
        // list.
        notifyDataSetChanged()
    }

    /**
     * `viewType` is ignored because every row has the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val container = createItemView()
        return ViewHolder(container)
    }

    private fun createItemView(): LinearLayout {
        val container = LinearLayout(context)
        // `ViewHolder` finds the container by this id, and `onBindViewHolder` puts the tap
        // listener on it.
        container.id = ViewHolder.containerId
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        addRow(container)

        return container
    }

    /**
     * The name column is added before the checkbox and the icon. Its place still comes from
     * RelativeLayout rules that name those sibling ids, so the order of these calls does not
     * decide where it sits.
     */
    private fun addRow(container: LinearLayout) {
        val section = createAvatarRow()
        val checkBox = createCheckBox()
        section.addView(createNameLayout())
        section.addView(checkBox)
        section.addView(createZangiIcon())
        container.addView(section)
    }

    /**
     * Returns the RelativeLayout with the avatar already inside it. The same dimension pads both
     * sides, and 4dp pads the top and bottom.
     */
    private fun createAvatarRow(): RelativeLayout {
        val section = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        section.setPadding(context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(), dpToPx(4), context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(), dpToPx(4))
        section.layoutParams = params
        val avatar = ImageView(context)
        avatar.id = ViewHolder.avatarId
        // The avatar is square, with both sides set to the small avatar size.
        val avatarLp = RelativeLayout.LayoutParams(AvatarManager.getAvatarSize(AvatarSizeType.SMALL), AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
        avatarLp.addRule(RelativeLayout.CENTER_VERTICAL)
        avatarLp.rightMargin = context!!.resources.getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()
        avatar.layoutParams = avatarLp
        // Not clickable, so a tap on the avatar reaches the row container.
        avatar.isClickable = false
        avatar.isSaveEnabled = true
        section.addView(avatar)
        return section
    }

    private fun createCheckBox(): CustomCheckBox {
        val checkBox = CustomCheckBox(context!!)
        checkBox.id = ViewHolder.checkboxId
        val checkBoxLp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        checkBoxLp.addRule(RelativeLayout.CENTER_IN_PARENT)
        // START/END rules exist only from API 17 (JELLY_BEAN_MR1). Older devices get the matching
        // LEFT/RIGHT rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBoxLp.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            checkBoxLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        checkBox.layoutParams = checkBoxLp
        // The checkbox takes neither clicks nor focus, so the container gets the tap. Its checked
        // state comes from binding.
        checkBox.isClickable = false
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        checkBox.visibility = RelativeLayout.VISIBLE
        return checkBox
    }

    /**
     * Lays out the name column between the avatar and either the icon view (`showIcon`) or the
     * checkbox, with a 5dp start margin.
     */
    private fun createNameLayout(): LinearLayout {
        val nameLayout = LinearLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.END_OF, ViewHolder.avatarId)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, ViewHolder.avatarId)
        }
        if (showIcon) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.START_OF, ViewHolder.iconId)
            } else {
                layoutParams.addRule(RelativeLayout.LEFT_OF, ViewHolder.iconId)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.START_OF, ViewHolder.checkboxId)
            } else {
                layoutParams.addRule(RelativeLayout.LEFT_OF, ViewHolder.checkboxId)
            }
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = dpToPx(5)
        } else {
            layoutParams.leftMargin = dpToPx(5)
        }
        nameLayout.layoutParams = layoutParams

        nameLayout.orientation = LinearLayout.VERTICAL

        // One line, ellipsized at the end, so a long name cannot push the row taller.
        val contactName = TextView(context)
        contactName.id = ViewHolder.contactNameId
        contactName.layoutParams = LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        contactName.setTextColor(ContextCompat.getColor(context!!, R.color.primary_text_color_in_settings_page))
        contactName.textSize = 16f
        contactName.gravity = Gravity.START
        contactName.maxLines = 1
        contactName.ellipsize = TextUtils.TruncateAt.END

        nameLayout.addView(contactName)

        return nameLayout
    }

    /**
     * Builds a pill-shaped text label pinned to the end edge. It starts GONE.
     */
    private fun createZangiIcon(): TextView {
        val zangiIcon = TextView(context)
        zangiIcon.id = ViewHolder.iconId
        val iconLp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            iconLp.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            iconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        iconLp.addRule(RelativeLayout.CENTER_IN_PARENT)
        zangiIcon.layoutParams = iconLp
        zangiIcon.background = ContextCompat.getDrawable(context!!, R.drawable.zangi_number_icon_grey)
        zangiIcon.gravity = Gravity.CENTER
        zangiIcon.setPadding(dpToPx(10), 0, dpToPx(10), dpToPx(0))
        zangiIcon.text = context!!.resources.getString(R.string.titel_zangi_lowCase)
        zangiIcon.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        zangiIcon.textSize = 10f
        zangiIcon.visibility = View.GONE
        return zangiIcon
    }

    /**
     * Reads `items` directly, and each entry must carry a contact because of the `!!`. The name
     * falls back from `name` to `displayName` to first and last name joined by a space. For
     * example, with both of the first two null, firstName "Ann" and lastName "Lee" give "Ann Lee".
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = items[position].contact!!
        // The position is stored on the checkbox, and the checkbox is what the listener receives.
        holder.checkBox.tag = Integer.valueOf(position)

        var contactName: String? = contact.name

        if (contactName == null) {
            contactName = contact.displayName
            if (contactName == null) {
                contactName = contact.firstName + " " + contact.lastName
            }
        }

        holder.contactName.text = contactName
        // Set on every bind, because recycled rows keep whatever state the last contact left on
        // them.
        holder.checkBox.isCheked = items[position].isSelected
        // The first number keys the avatar image. A contact with no numbers uses an empty key,
        // with the default avatar drawable as the fallback.
        if (contact.numbers != null && contact.numbers!!.isNotEmpty()) {
            AvatarImageLoader.loadImage(context, holder.avatar, contact.numbers!![0].number,
                    contactName, false, R.drawable.ic_default_contact_avatar, null)
        } else {
            AvatarImageLoader.loadImage(context, holder.avatar, "",
                    contactName, false, R.drawable.ic_default_contact_avatar, null)
        }

        // A new listener replaces the old one on each bind, so it holds this bind's position and
        // contact.
        holder.container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (onItemClickListener != null) {
                    if (false) {
                        if (showIcon) {
                            if (Engine.getInstance().contactService.getContactById(contact.extId) != null) {
                                val selecteditem = Engine.getInstance().contactService.getContactById(contact.extId)
                                ContactsManager.setCurrentItem(items[position])
                                ContactsManager.setCurrentContact(selecteditem)
                            }
                        }
                    } else {
                        if (showIcon) {
                            if (Engine.getInstance().contactService.findContactByNumber(null) != null) {
                                val selecteditem = Engine.getInstance().contactService.findContactByNumber(null)
                                ContactsManager.setCurrentItem(items[position])
                                ContactsManager.setCurrentContact(selecteditem)
                            }
                        }
                    }
                    if (onItemClickListener != null) {
                        // The listener gets the row's checkbox, the bound position and the
                        // contact.
                        onItemClickListener!!.onItemClick(holder.checkBox, position, contact)
                    }
                }
            }
        })
    }

    /**
     * Each call makes a new filter and turns scrolling off until `publishResults` runs.
     */
    override fun getFilter(): Filter {
        if (layoutManager != null) {
            layoutManager!!.setScrollEnabled(false)
        }

        return ContactsFilter()!!
    }

    /**
     * Stores the caller's list itself inside the lock, so readers of `itemsLocked` see either the
     * old list or the new one.
     */
    private fun replaceItems(list: List<ContactEntry>) {
        synchronized(lock) {
            items = list as MutableList<ContactEntry>
        }
    }

    /**
     * Called when a row is tapped, with that row's checkbox, position and contact.
     */
    internal interface ContactCheckListener {
        fun onItemClick(checkBox: CustomCheckBox, position: Int, contact: ZangiContact)
    }

    /**
     * Looks each child up once by its fixed id, so binding does not need to search again.
     */
    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView
        val contactName: TextView
        val checkBox: CustomCheckBox
        val container: LinearLayout

        init {
            container = itemView.findViewById<View>(CONTAINER_ID) as LinearLayout
            avatar = itemView.findViewById<View>(AVATAR_ID) as ImageView
            contactName = itemView.findViewById<View>(CONTACT_NAME_ID) as TextView
            checkBox = itemView.findViewById<View>(CHECKBOX_ID) as CustomCheckBox
            val zangiIcon = itemView.findViewById<View>(ICON_ID) as TextView
        }

        // Ids given to the row views that are built in code
        companion object {

            /**
             * `findViewById` searches only inside the row's own subtree, so these small ids need
             * to be unique only within one row.
             */
            private val AVATAR_ID = 2
            private val CONTACT_NAME_ID = 3
            private val CHECKBOX_ID = 5
            private val ICON_ID = 6
            private val CONTAINER_ID = 1

            /**
             * Public copies of the ids that the adapter assigns while it builds rows.
             */
            val checkboxId = CHECKBOX_ID
            val contactNameId = CONTACT_NAME_ID
            val iconId = ICON_ID
            val avatarId = AVATAR_ID
            val containerId = CONTAINER_ID
        }
    }

    /**
     * An inner class, so it reads `allItems` and `layoutManager` and calls `replaceItems` on the
     * adapter that created it.
     */
    internal inner class ContactsFilter : Filter() {
        // An empty query reloads every contact from the cache; otherwise the full list is matched by name, number or e-mail
        @SuppressLint("DefaultLocale")
        override fun performFiltering(s: CharSequence): Filter.FilterResults {
            var tempResult: ContactEntry?
            val t_s = s.toString()!!
            val results = Filter.FilterResults()
            val filteredResult = ArrayList<ContactEntry>()
            // Only an exactly empty query takes this path. A query of a single space goes to the
            // matching branch.
            if (t_s == "") {
                // Makes new `ContactEntry` objects, so selection flags set on earlier entries are
                // not carried over.
                for (localContact in Engine.getInstance().contactService.contactsCache.getContactList()) {
                    tempResult = ContactEntry()
                    tempResult!!.setContact(localContact)
                    filteredResult.add(tempResult)
                }
                // `performFiltering` runs off the main thread. Clearing and refilling under the
                // lock keeps a concurrent snapshot from seeing a half-filled list.
                synchronized(allItems) {
                    allItems.clear()
                    allItems.addAll(filteredResult)
                }
            } else {
                // Copies under the lock, then iterates the copy without holding it.
                for (item in synchronized(allItems) { ArrayList(allItems) }) {
                    val localContact = item.contact
                    if (localContact != null) {
                        // A name match adds the contact and skips its numbers, so it is added only
                        // once.
                        if (!TextUtils.isEmpty(localContact.name)) {
                            // The name and the query are both lowercased, so "ann" and "Ann"
                            // both match "Ann Lee". Numbers and e-mails are compared as typed.
                            var name = localContact.name!!.toLowerCase()
                            if (name != null && name.indexOf(t_s.toLowerCase()) > -1) {
                                filteredResult.add(item)
                                continue
                            }
                        }
                        val entries = localContact.numbers
                        // A contact with no numbers can match only by name.
                        if (entries == null || entries.size <= 0) {
                            continue
                        }
                        // The first number or e-mail that matches adds the contact and ends the
                        // loop, so each contact appears at most once.
                        for (phone in entries) {
                            val number = phone.number
                            val email = phone.email
                            var isOk = false
                            // This is a plain substring test on the stored text. The query
                            // "5551234" matches "+15551234" but not "555-1234".
                            if (number != null && number.indexOf(t_s) > -1) {
                                isOk = true
                            } else if (email != null && email.indexOf(t_s) > -1) {
                                isOk = true
                            }

                            if (isOk) {
                                filteredResult.add(item)
                                break
                            }
                        }
                    }
                }
            }
            // The results carry the filtered list. `publishResults` puts it into `items` on the
            // main thread before refreshing.
            results.values = filteredResult
            // The count is the size of the filtered list. An empty query gives one entry per
            // cached contact.
            results.count = filteredResult.size
            return results
        }

        /**
         * Runs on the main thread after `performFiltering`.
         */
        override fun publishResults(s: CharSequence, filterResults: Filter.FilterResults) {
            @Suppress("UNCHECKED_CAST")
            (filterResults.values as? List<ContactEntry>)?.let { replaceItems(it) }
            // The refresh runs and scrolling comes back on even when the values are not a list and
            // `items` is left as it was.
            notifyDataSetChanged()
            if (layoutManager != null) {
                layoutManager!!.setScrollEnabled(true)
            }
        }
    }
}
