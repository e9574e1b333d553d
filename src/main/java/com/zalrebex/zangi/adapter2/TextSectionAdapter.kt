/*
 * Shows TextItem2 entries as plain TextViews, each styled on bind with its own text, size in sp,
 * colour, font and leading icon, all from the item. Rows at odd positions are indented from the
 * start edge. onCreateViewHolder only sets a default font and a fixed height, and binding
 * overrides the rest.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.components.TextItem2
import java.util.ArrayList

class TextSectionAdapter(private val context: Context) : RecyclerView.Adapter<ItemViewHolder>() {

    var items: List<TextItem2> = ArrayList()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, i: Int) {
        val itemView: TextView = holder.itemView as TextView
        itemView.text = items[i].text
        // Sizing in sp lets the text scale with the user's font-size setting.
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, items[i].textSize)
        itemView.setTextColor(ContextCompat.getColor(context, items[i].colorResId))
        itemView.typeface = ResourcesCompat.getFont(context, items[i].fontResId)
        // The icon goes on the left at its intrinsic size, and 0 means no drawable on the other
        // three sides.
        itemView.setCompoundDrawablesWithIntrinsicBounds(items[i].iconResId, 0, 0, 0)
        itemView.compoundDrawablePadding = dpToPx(8)

        // Odd rows are indented
        if (i % 2 == 0) {
            // Both branches set the left padding because a recycled view may still hold the other
            // indentation; for example, position 3 gets dpToPx(32) and position 4 gets 0.
            itemView.setPadding(0, itemView.paddingTop, itemView.paddingRight, itemView.paddingBottom)
        } else {
            itemView.setPadding(dpToPx(32), itemView.paddingTop, itemView.paddingRight, itemView.paddingBottom)
        }

        itemView.gravity = Gravity.CENTER_VERTICAL
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ItemViewHolder {
        val itemView = TextView(context)
        // This default font is always replaced in onBindViewHolder by the item's fontResId.
        itemView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        itemView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dpToPx(50)
        )
        return ItemViewHolder(itemView)
    }

}
