/*
 * Shows credit entries, each in a PaidAndCreditListItemView, and passes the current searchQuery
 * and displayLabel on every bind. setCreditItems replaces the whole list and redraws.
 * setSearchQuery only stores the query, so the new value appears when rows are next rebound.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.PaidAndCreditListItemView

class CreditListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var creditItems: List<CreditListInoItem>? = null
    private var searchQuery: String? = null
    /**
     * Read once per adapter: right-to-left layouts get true, which is passed to every item view
     * created.
     */
    private val showAvatar: Boolean = LayoutDirectionManager.isRtl()
    var displayLabel: String = ""

    fun setCreditItems(items: List<CreditListInoItem>?) {
        this.creditItems = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return creditItems?.size ?: 0
    }

    fun getCreditItems(): List<CreditListInoItem>? {
        return creditItems
    }

    fun setSearchQuery(searchQuery: String?) {
        this.searchQuery = searchQuery
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = PaidAndCreditListItemView(context, showAvatar)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only PaidAndCreditListItemView rows.
        val item = creditItems?.get(position)
        (holder.itemView as PaidAndCreditListItemView).configurationCreditItem(item, searchQuery, displayLabel)
    }
}
