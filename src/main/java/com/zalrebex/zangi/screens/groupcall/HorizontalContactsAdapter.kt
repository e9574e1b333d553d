/*
 * Shows a list of ContactWrapper entries, one HorizontalAdapterItem per entry, each filled through
 * confige with the contact at its position. Replacing or editing contacts does not notify the
 * RecyclerView, so callers must trigger a refresh themselves.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.items.ItemViewHolder
import java.lang.ref.WeakReference

class HorizontalContactsAdapter(
    private val context: Context
) :
    RecyclerView.Adapter<ItemViewHolder>() {

    var contacts: MutableList<ContactWrapper> = ArrayList()

    override fun getItemCount(): Int {
        return contacts.size
    }

    fun setListener(weakReference: WeakReference<GroupCallListener>?) {
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder always wraps a HorizontalAdapterItem.
        val item = holder.itemView as HorizontalAdapterItem
        item.confige(contacts[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = HorizontalAdapterItem(context)
        return ItemViewHolder(view)
    }
}
