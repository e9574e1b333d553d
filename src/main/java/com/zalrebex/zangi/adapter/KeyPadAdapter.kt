/*
 * Lists ContactDescription entries as KeyPadItemView rows. Each row is drawn with the current
 * search text and with the showLetters flag fixed at construction. Taps are reported by adapter
 * position to an optional listener.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.screens.KeyPadItemView
import com.zalrebex.zangi.screens.utils.ContactDescription

class KeyPadAdapter(private val context: Context, private val showLetters: Boolean): RecyclerView.Adapter<KeyPadAdapter.KeyPadViewHolder>() {

    private var contacts = ArrayList<ContactDescription>()
    private var listener: KeyPadClickListener? = null
    fun setListener(listener: KeyPadClickListener?) {
        this.listener = listener
    }

    /**
     * Read only at bind time, so changing it alone does not redraw rows on screen.
     */
    private var searchText: String = ""

    override fun getItemCount(): Int {
        return contacts.size
    }

    fun getListener(): KeyPadClickListener? {
        return listener
    }

    fun setSearchText(searchText: String) {
        this.searchText = searchText
    }

    /**
     * Keeps the caller's list object itself and redraws all rows, which also applies the latest
     * search text.
     */
    fun setContacts(listKeypadContacts: ArrayList<ContactDescription>) {
        this.contacts = listKeypadContacts
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyPadViewHolder {
        val view = KeyPadItemView(context, showLetters)
        return KeyPadViewHolder(view)
    }

    override fun onBindViewHolder(holder: KeyPadViewHolder, position: Int) {
        val view = holder.itemView as KeyPadItemView
        // Reads adapterPosition at tap time rather than the bound position, so it follows later
        // moves; it can be RecyclerView.NO_POSITION (-1) while an update is pending.
        view.setOnClickListener {
            getListener()?.onItemClick(holder.adapterPosition)
        }
        view.configItem(contacts[position],position, this.searchText)
    }

    class KeyPadViewHolder(itemView: KeyPadItemView): RecyclerView.ViewHolder(itemView) {
        init {
            itemView.avatarImageView
            itemView.name
            itemView.number
        }
    }

    interface KeyPadClickListener {
        fun onItemClick(position: Int)
    }

}
