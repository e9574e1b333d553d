/*
 * Binds an editable list of contact phone numbers to NumbersAdapterView rows, each with a label
 * and a delete control. Clicks on delete and label are passed, with the row position, to the
 * ContactItemListener set through setClickListener. setLabelType and removeItem change the shared
 * items list in place and notify the RecyclerView. lastAnimatedPosition makes a row animate only
 * when bound at a position higher than any animated before.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.addcontact.ContactItemListener
import com.zalrebex.zangi.addcontact.ContactLabels.LabelType
import com.zalrebex.zangi.addcontact.NumbersAdapterView
import com.zalrebex.zangi.core.utils.AddContactNumbersItem
import java.util.ArrayList

class ContactNumbersAdapter(
        @JvmField val items: ArrayList<AddContactNumbersItem>?,
        private val context: Context,
        private var withLabels: Boolean) : RecyclerView.Adapter<ContactNumberViewHolder>() {

    /**
     * Starts at -1 so the row at position 0 animates.
     */
    private var lastAnimatedPosition = -1
    private var clickListener: ContactItemListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactNumberViewHolder {
        val view = NumbersAdapterView(context, withLabels)
        return ContactNumberViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: ContactNumberViewHolder, position: Int) {
        // items is null only when getItemCount returns 0, in which case no row is bound.
        val item = items!![position]
        val view = holder.itemView
        animateItem(view, position)

        holder.contactNumber.setText(item.number)
        holder.contactNumber.requestFocus()
        // Only the last row asks the listener to open the keypad. Example: with 3 items that is
        // position 2, so a newly appended number receives focus and the keyboard.
        if (items.size >= 1 && position == items.size - 1) {
            holder.contactNumber.requestFocus()
            clickListener?.openKeyPad(holder.contactNumber)
        }
        holder.label.setText(item.type)

        // The lambda captures the position at bind time; removeItem refreshes every row, so
        // shifted rows get their new positions.
        holder.deleteButton.setOnClickListener {
            // The listener is read at click time, so one set after binding still receives the
            // click.
            getClickListener()?.onClick(position, holder.deleteButton)
        }
        holder.label.setOnClickListener {
            getClickListener()?.onClick(position, holder.label)
        }

    }

    fun setClickListener(clickListener: ContactItemListener?) {
        this.clickListener = clickListener
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    private fun animateItem(view: View, position: Int) {
        // Example: after rows 0 to 5 have been shown, scrolling back to row 1 does not replay the
        // animation.
        if (position > lastAnimatedPosition) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
            view.startAnimation(animation)
            lastAnimatedPosition = position
        }
    }

    fun setLabelType(position: Int, labelType: LabelType) {
        val item = items!![position]
        // The enum is stored as its type string; notifyItemChanged rebinds just this row to show
        // the new label.
        item.type = LabelType.toTypeString(labelType)
        notifyItemChanged(position)
    }

    fun getItems(): ArrayList<AddContactNumbersItem>? {
        return items
    }

    fun getClickListener(): ContactItemListener? {
        return clickListener
    }

    /**
     * Example: with 4 rows shown, lastAnimatedPosition is 3. Removing row 1 lowers it to 2, so the
     * 3 remaining rows at 0 to 2 rebind without animating.
     */
    fun removeItem(position: Int) {
        items?.removeAt(position)
        lastAnimatedPosition--
        notifyDataSetChanged()
    }
}
