package com.zalrebex.zangi.ui.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.components.ActionItem
import com.zalrebex.zangi.socios.components.SCProfileInformationTableViewCell
import com.zalrebex.zangi.socios.model.ProfileOption

/**
 * Rows of the profile info page: one information cell per item, shown in its edit form while the
 * page is in edit mode and the item allows it. The social buttons item has no cell of its own.
 */
class InfoPageAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: ArrayList<ActionItem>? = null
    private var editMode = false

    fun getItems(): ArrayList<ActionItem>? = items

    /**
     * No notify is sent from here or from setEditMode, so callers must refresh the list themselves
     * after changing either.
     */
    fun setItems(list: ArrayList<ActionItem>) {
        items = list
    }

    fun setEditMode(value: Boolean) {
        editMode = value
    }

    /**
     * Type 1 marks the social buttons item and gets a blank View. Every other item is type 0, an
     * information cell.
     */
    override fun getItemViewType(position: Int): Int =
        if (items?.get(position)?.viewType == ProfileOption.Z_SOCIAL_BUTTONS_ITEM_VIEW) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View = if (viewType == 1) View(context) else SCProfileInformationTableViewCell(context)
        itemView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null list binds nothing and leaves the row as it was.
        val item = items?.get(position) ?: return
        (holder.itemView as? SCProfileInformationTableViewCell)
            ?.configure(item, editMode && item.editForm, item.isHidden)
    }

    override fun getItemCount(): Int = items?.size ?: 0
}
