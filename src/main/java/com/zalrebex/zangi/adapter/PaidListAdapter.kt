/*
 * Binds PaidListInfoItem values to code-built PaidAndCreditListItemView rows, handing each row the
 * current search query and display text. showCredit comes from the layout direction at
 * construction and goes into every new row view. setItems redraws all rows, while setSearchQuery
 * and setDisplayText only store values used from the next bind on.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.PaidAndCreditListItemView

class PaidListAdapter (private val context: Context) : RecyclerView.Adapter<PaidListAdapter.PaidListViewHolder>() {
    private var items: List<PaidListInfoItem>? = null
    private var searchQuery: String? = null

    /**
     * Fixed at construction from whether the layout is right-to-left; later direction changes do
     * not reach rows built by this adapter.
     */
    private val showCredit: Boolean = LayoutDirectionManager.isRtl()
    private var displayText: String = ""

    fun setItems(items: List<PaidListInfoItem>?) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    fun getItems(): List<PaidListInfoItem>? = items

    /**
     * Stores the query without redrawing, so rows already bound keep the old one.
     */
    fun setSearchQuery(query: String?) {
        this.searchQuery = query
    }

    fun setDisplayText(text: String) {
        this.displayText = text
    }


    override fun onBindViewHolder(holder: PaidListViewHolder, position: Int) {
        // With a null list getItemCount is 0, so this bind runs only while items is set.
        val item = items?.get(position)
        (holder.itemView as PaidAndCreditListItemView).configurationPaidItem(item, searchQuery, displayText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaidListViewHolder {
        // Every row is a PaidAndCreditListItemView, which the cast in onBindViewHolder relies on.
        val view = PaidAndCreditListItemView(context, showCredit)
        return PaidListViewHolder(view)
    }

    class PaidListViewHolder(itemView: PaidAndCreditListItemView) : RecyclerView.ViewHolder(itemView)
}
