/*
 * Shows a list of RowItem entries as either section header views or goal item views, choosing the
 * kind from whether the row has a subtitle. The nullable items list is shared with the caller, and
 * a null list shows as empty. When selectionMode is on, tapping a goal item toggles its checked
 * state. Each tap swaps the border colour and image and writes the result into the item's visible
 * flag, so the list itself carries the selection. selectionMode is read at tap time, so switching
 * it takes effect without a rebind.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.components.RowItem
import com.zalrebex.zangi.socios.components.ScProfileGoalsTextSection
import com.zalrebex.zangi.socios.components.ZCollectionItemView
import java.util.ArrayList

class GoalsAdapter(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: ArrayList<RowItem>? = null
    var selectionMode = false

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView: View = if (viewType == 0) {
            ScProfileGoalsTextSection(context)
        } else {
            val item = ZCollectionItemView(context, true, false)
            item.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(92)
            )
            // Adds 23 on every side on top of the existing padding to shrink the image inside the
            // fixed-height cell; with no prior padding, that leaves roughly 46 of the 92 height
            // units for the image.
            item.generalImage.setPadding(item.generalImage.paddingLeft+dpToPx(23), item.generalImage.paddingTop+dpToPx(23),
                item.generalImage.paddingRight+dpToPx(23), item.generalImage.paddingBottom+dpToPx(23))
            item
        }

        return ItemViewHolder(itemView)
    }

    // Rows with a subtitle are section headers (type 0), the rest are goal items (type 1)
    override fun getItemViewType(position: Int): Int {
        val item = items?.get(position)
        val res = item?.subtitle
        // Any non-null subtitle, even an empty one, maps to type 0; only a null subtitle or a
        // missing item gives 1.
        return res?.let { 0 } ?: 1
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so nothing is bound until items is assigned.
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView: View = holder.itemView
        // The type is recomputed from the data with the same rule used at creation, so the casts
        // below match the view built in onCreateViewHolder.
        val type = getItemViewType(position)
        if (type == 0) {
            val sectionHeader = itemView as ScProfileGoalsTextSection
            sectionHeader.configItem(items?.get(position))
        } else {
            val goalItem = itemView as ZCollectionItemView
            goalItem.configItem(items?.get(position))
            // Setting the listener on every bind replaces the one left on a recycled view from an
            // earlier row.
            itemView.setOnClickListener {
                if (!selectionMode) {
                    return@setOnClickListener
                }
                val value = goalItem.isChecked
                // A checked item turns unchecked with a green border, its iconRes image and
                // visible=false; an unchecked item turns checked with a brown border, its colorRes
                // image and visible=true; a missing item falls back to image id 0.
                if (value) {
                    goalItem.generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_item_color_green)
                    goalItem.generalImage.setZImageId(items?.get(position)?.iconRes ?: 0)
                    items?.get(position)?.visible = false
                    goalItem.isChecked = false
                } else {
                    goalItem.generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_brown_color)
                    goalItem.generalImage.setZImageId(items?.get(position)?.colorRes ?: 0)
                    items?.get(position)?.visible = true
                    goalItem.isChecked = true
                }
            }
        }
    }
}
