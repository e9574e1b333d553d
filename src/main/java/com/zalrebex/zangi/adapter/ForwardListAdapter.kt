/*
 * Backs a list of forward targets whose rows are ForwardListItem views, with one view type per
 * ForwardItemType. A row click reaches onItemClick and then handleItemSelection, which decides
 * which number strings of a contact or conversation to select or deselect. selectNumber and
 * deselectNumber then scan the whole dataSource, so every row holding the same number or
 * conversation JID changes together. Selection lives in each ForwardItem's isSelected flag and
 * items list, and in the shared selectedItems list. Checkboxes on screen are updated through the
 * weakly held layout manager, and SelectionListener is notified after each change.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import androidx.appcompat.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ForwardListItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ForwardItem
import java.lang.ref.WeakReference

class ForwardListAdapter(private val context: Context, dataSource: List<ForwardItem>) : RecyclerView.Adapter<ItemViewHolder>(), ForwardListItem.OnItemClickListener {
    private var dataSource = dataSource
    private var delegate: WeakReference<SelectionListener>? = null
    /**
     * Holds the selected rows in the order they were selected; deselectItem indexes into this
     * list, not into dataSource. Entries are added only through addSelectedItem and leave when
     * their items list becomes empty.
     */
    @JvmField val selectedItems = ArrayList<ForwardItem>()
    /**
     * Used only to reach row views that are currently attached. If it is unset or collected,
     * checkbox updates are skipped and only the data changes.
     */
    private var layoutManager: WeakReference<LinearLayoutManager>? = null

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * The ordinal is turned back into a type in onCreateViewHolder through values()[viewType], so
     * both sides depend on the enum order.
     */
    override fun getItemViewType(position: Int): Int {
        val item = dataSource[position]
        return item.type.ordinal
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as ForwardListItem
        item.configureItem(dataSource[position], position)
    }
    /**
     * Must be called before selection changes if the visible checkboxes should follow them.
     */
    fun setLayoutManager(manager: WeakReference<LinearLayoutManager>?) { layoutManager = manager }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val item = ForwardListItem(context, ForwardItem.ForwardItemType.values()[viewType])
        // Set once at creation, because the same adapter handles the view for its whole life.
        item.delegate = WeakReference(this)
        return ItemViewHolder(item)
    }

    /**
     * selectedItems and the flags on the old items are left as they are.
     */
    fun setDataSource(list: List<ForwardItem>) {
        dataSource = list
        notifyDataSetChanged()
    }

    override fun onItemClick(position: Int, item: ForwardListItem) {
        // item.type is the type the view was created with. PERSONAL, CONTACT, FAVORITE and CHAT
        // rows all go to handleItemSelection, CREATE_CONTACT only notifies the listener, and any
        // other type is ignored.
        when (item.type) {
            ForwardItem.ForwardItemType.PERSONAL_TYPE -> {
                handleItemSelection(position, item, dataSource[position])
            }
            ForwardItem.ForwardItemType.CONTACT_TYPE, ForwardItem.ForwardItemType.FAVORITE_TYPE, ForwardItem.ForwardItemType.CHAT_TYPE -> {
                handleItemSelection(position, item, dataSource[position])
            }
            ForwardItem.ForwardItemType.CREATE_CONTACT_TYPE -> {
                delegate?.get()?.onCreateContactClicked()
            }
            else -> {
            }
        }
    }

    fun getDelegate(): WeakReference<SelectionListener>? = delegate

    fun setDelegate(d: WeakReference<SelectionListener>?) { delegate = d }

    fun getSelectedItems() : ArrayList<ForwardItem> = selectedItems

    /**
     * Skips the item if an equal item is already selected, or if any selected item already holds
     * one of its number strings. Example: if A is selected with items ["+1"], then B with items
     * ["+1","+2"] is not added. selectNumber fills info.items before calling this, so a row that
     * is selected again is caught by the equality check.
     */
    private fun addSelectedItem(item: ForwardItem) {
        var flag = true
        for (info in selectedItems) {
            if (info == item) {
                flag = false
                break
            } else {
                for (num in item.items) {
                    if (info.items.contains(num)) {
                        flag = false;
                        break
                    }
                }
            }
        }
        if (flag) {
            selectedItems.add(item)
        }
    }

    /**
     * Marks every row that holds the number. Contact rows match on any of their contact numbers,
     * and conversation rows match on conversationJid. Each matching row gets the number added to
     * items once, is checked if visible, and is offered to addSelectedItem. A row with a contact
     * is never tested against a conversation. A null number does nothing.
     */
    private fun selectNumber(number: String?) {
        if (number == null) return

        for (info in dataSource) {
            if (info.contact != null) {
                if (info.contact?.numbers != null && info.contact!!.numbers.size > 0) {
                    for (num in info.contact!!.numbers) {
                        if (num.number == number) {
                            info.isSelected = true
                            var flag2 = true
                            for (num2 in info.items) {
                                if (num2 == number) {
                                    flag2 = false; break
                                }
                            }
                            if (flag2) info.items.add(number)
                            // The view is looked up by its data source index, which is its
                            // adapter position.
                            var id = dataSource.indexOf(info);
                            (layoutManager?.get()?.findViewByPosition(id) as ForwardListItem?)?.isChecked = true
                            addSelectedItem(info)
                        }
                    }
                }
            } else if (info.conversation != null) {
                if (info.conversation?.conversationJid == number) {
                    info.isSelected = true
                    var flag2 = true
                    for (num2 in info.items) {
                        if (num2 == number) {
                            flag2 = false; break
                        }
                    }
                    if (flag2) info.items.add(number)
                    var id =  dataSource.indexOf(info);
                    (layoutManager?.get()?.findViewByPosition(id) as ForwardListItem?)?.isChecked = true
                    addSelectedItem(info)
                }
            }
        }
    }

    fun deselectItem(position: Int) {
        // Returns quietly when the list is empty or the position is past the end, such as 3 with
        // two entries.
        if (selectedItems.size == 0 || position > selectedItems.size - 1) return
        val info = selectedItems[position]
        // Works on a copy, because deselectNumber removes entries from info.items during the
        // loop.
        val numbers = info.items.clone() as ArrayList<String>
        for (number in numbers) {
            deselectNumber(number)
        }
        // Rebinding the row refreshes it even when it was off screen, or when no layout manager
        // was set.
        val index = dataSource.indexOf(info)
        if (index >= 0) notifyItemChanged(index)
    }

    /**
     * Removes the number from every matching row. A row is unchecked and dropped from
     * selectedItems only when its items list becomes empty. Example: items ["a","b"] minus "a"
     * leaves ["b"], so the row stays selected.
     */
    private fun deselectNumber(number: String?) {
        if (number == null) return
        for (info in dataSource) {
            if (info.contact != null) {
                if (info.contact?.numbers != null && info.contact!!.numbers.size > 0) {
                    for (num in info.contact!!.numbers) {
                        if (num.number == number) {
                            info.items.remove(number)
                            if (info.items.size == 0) {
                                info.isSelected = false
                                var id = dataSource.indexOf(info);
                                (layoutManager?.get()?.findViewByPosition(id) as ForwardListItem?)?.isChecked = false
                                selectedItems.remove(info)
                            }
                        }
                    }
                }
            } else if (info.conversation != null) {
                if (info.conversation?.conversationJid == number) {
                    info.items.remove(number)
                    if (info.items.size == 0) {
                        info.isSelected = false
                        var id = dataSource.indexOf(info)
                        (layoutManager?.get()?.findViewByPosition(id) as ForwardListItem?)?.isChecked = false
                        selectedItems.remove(info)
                    }
                }
            }
        }
    }

    /**
     * Keeps entries with at least one non-empty number, fullNumber or email. A null list gives an
     * empty list.
     */
    private fun filterValidNumbers(list: java.util.ArrayList<ContactNumber>?): java.util.ArrayList<ContactNumber> {
        val result = java.util.ArrayList<ContactNumber>()
        if (list == null) return result
        list.forEach {
            if (!TextUtils.isEmpty(it.number) || !TextUtils.isEmpty(it.fullNumber) || !TextUtils.isEmpty(it.email))
                result.add(it)
        }
        return result
    }

    fun handleItemSelection(position: Int, item: ForwardListItem, info: ForwardItem) {
        if (item.type == ForwardItem.ForwardItemType.CONTACT_TYPE || item.type == ForwardItem.ForwardItemType.FAVORITE_TYPE) {
            // Overwrites the contact's own numbers with the filtered list, so blank entries are
            // not counted in the size checks below.
            if (info.contact?.numbers != null && info.contact?.numbers is java.util.ArrayList<*>?) {
                info.contact?.let {
                    it.numbers = filterValidNumbers(info.contact?.numbers as java.util.ArrayList<ContactNumber>?)
                }
            }
            if (info.contact?.numbers != null && info.contact!!.numbers!!.size > 1) {
                // Every number is already selected, so this click clears them all. It loops over a
                // copy because deselectNumber removes from info.items.
                if (info.contact?.numbers!!.size == info.items.size) {
                    val numbers = info.items.clone() as ArrayList<String>
                    for (number in numbers) {
                        deselectNumber(number)
                    }
                    delegate?.get()?.onSelectionChanged(position, item.isChecked)
                    return
                } else {
                    // With nothing selected, the flags are reset and control falls through to the
                    // picker below.
                    if (info.items.size == 0) {
                        info.isSelected = false
                        item.isChecked = false
                    } else if (info.items.size + 1 == info.contact!!.numbers.size) {
                        val iterator = info.items.iterator()
                        if (iterator.hasNext()) {
                            val number = iterator.next()
                            var flag = true
                            for (contactNumber in info.contact!!.numbers) {
                                if (number == contactNumber.number) {
                                    flag = false
                                }
                            }
                            if (flag) {
                                selectNumber(number)
                                delegate?.get()?.onSelectionChanged(position, item.isChecked)
                            } else {
                                deselectNumber(number)
                                delegate?.get()?.onSelectionChanged(position, item.isChecked)
                            }
                        }
                        return
                    }
                }
                // Only numbers returned by getOnlyZangiNumbersList are offered. If there are none,
                // the method returns without notifying. One number is selected directly, and
                // several numbers open a picker dialog.
                if (!info.isSelected) {
                    val listZangiNumbers = info.contact!!.getOnlyZangiNumbersList()
                    if (listZangiNumbers.isNullOrEmpty()) return

                    if (listZangiNumbers.size > 1) {
                        val title = TextView(context)
                        val layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        title.textSize = 20f
                        title.layoutParams = layoutParams
                        title.setTextColor(ContextCompat.getColor(context, R.color.color_black))
                        title.setPadding(
                            dpToPx(20),
                            dpToPx(12),
                            0,
                            0
                        )
                        title.setTypeface(null, Typeface.BOLD)
                        title.setText(R.string.indicator_messages)
                        val builder: AlertDialog.Builder =
                            DialogUtils.createBuilder(context)
                                .setCustomTitle(title)
                        val adapter = AledtDialogAdapter(context, info.contact,
                            AledtDialogAdapter.ContactSelectionMode.ZANGI_CONTACTS
                        )
                        // The listener is notified only after a number is picked from the dialog,
                        // using item.isChecked as it is at that moment.
                        builder.setAdapter(adapter) { dialog, which ->
                            if (adapter.zangiNumbers[which].number != null) {
                                selectNumber(adapter.zangiNumbers[which].number)
                            }
                            delegate?.get()?.onSelectionChanged(position, item.isChecked)
                        }
                        val dialog: AlertDialog = builder.create()
                        dialog.show()
                        dialog.window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
                    } else if (listZangiNumbers.size == 1) {
                        selectNumber(listZangiNumbers[0].number)
                        delegate?.get()?.onSelectionChanged(position, item.isChecked)
                        return
                    }
                    return
                }
                // Reached when the row is selected with some numbers, but neither all of them nor
                // all but one. The same first-number toggle as above applies.
                val iterator = info.items.iterator()
                if (iterator.hasNext()) {
                    val number = iterator.next()
                    var flag = true
                    for (contactNumber in info.contact!!.numbers) {
                        if (number == contactNumber.number) {
                            flag = false
                        }
                    }
                    if (flag) {
                        selectNumber(number)
                        delegate?.get()?.onSelectionChanged(position, item.isChecked)
                    } else {
                        deselectNumber(number)
                        delegate?.get()?.onSelectionChanged(position, item.isChecked)
                    }
                }
                return
            }

            // A single-number contact toggles on isSelected. After filtering, a contact left with
            // no numbers changes nothing and notifies no one.
            if (info.contact!!.numbers != null && info.contact!!.numbers.size == 1) {
                if (info.isSelected) {
                    deselectNumber(info.contact!!.numbers[0].number)
                } else {
                    selectNumber(info.contact!!.numbers[0].number)
                }
                delegate?.get()?.onSelectionChanged(position, item.isChecked)
            }
        } else {
            // For rows that are not contact or favorite rows, the data follows the view's current
            // isChecked, and the conversation JID is selected or deselected to match.
            info.isSelected = item.isChecked
            if (info.isSelected) {
                selectNumber(info.conversation?.conversationJid)
            } else {
                deselectNumber(info.conversation?.conversationJid)
            }
            delegate?.get()?.onSelectionChanged(position, item.isChecked)
        }
    }


    /**
     * onSelectionChanged receives the adapter position and the view's isChecked state at the time
     * of the call. onCreateContactClicked fires only for CREATE_CONTACT rows.
     */
    interface SelectionListener {
        fun onSelectionChanged(index: Int, selected: Boolean)
        fun onCreateContactClicked()
    }
}
