/*
 * Spaces RecyclerView rows. In non-compact mode it puts 21dp under SCUserInfoRecylerTxtSection
 * rows and 35dp under others, adds 26dp above such a row when its isVideoSel is set, and adds 22dp
 * on the right. Compact mode only sets 35dp at the bottom.
 */
package com.zalrebex.zangi.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.socios.components.SCUserInfoRecylerTxtSection

class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
    private var compact = false

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!compact) {
            val holder = parent.getChildViewHolder(view)
            if (holder.itemView is SCUserInfoRecylerTxtSection) {
                outRect.bottom = dpToPx(21)
            } else {
                outRect.bottom = dpToPx(35)
            }
            if (holder.itemView is SCUserInfoRecylerTxtSection) {
                if ((holder.itemView as SCUserInfoRecylerTxtSection).isVideoSel) {
                    outRect.top = dpToPx(26)
                }
            }
            outRect.right = dpToPx(22)
        } else {
            outRect.bottom = dpToPx(35)
        }
    }
}
