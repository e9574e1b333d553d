/*
 * Shows a fixed list of BenefitItem entries, each in a ZMemberBenefitsViewItem configured with the
 * item's icon and text. All rows share one view type, so every holder is created the same way and
 * only the configure call differs per row.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.components.BenefitItem
import com.zalrebex.zangi.socios.components.ZMemberBenefitsViewItem

class MemberBenefitsAdapter(private val context: Context, list: List<BenefitItem>) : RecyclerView.Adapter<ItemViewHolder>() {
    private val items: List<BenefitItem> = list

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val itemView: ZMemberBenefitsViewItem = holder.itemView as ZMemberBenefitsViewItem
        itemView.configure(items.get(position).icon, items.get(position).text)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val layout: FrameLayout = ZMemberBenefitsViewItem(context)
        // -1 is MATCH_PARENT, so each row spans the parent's width at a fixed height of
        // 120.dpToPx().
        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(-1, 120.dpToPx())
        layout.setLayoutParams(params)
        return ItemViewHolder(layout)
    }
}
