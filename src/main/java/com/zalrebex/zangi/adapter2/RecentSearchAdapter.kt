/*
 * Feeds a RecyclerView with recent search strings, each shown as a fixed-height SCSearchRecentItem
 * row. onCreateViewHolder builds and sizes the row, and onBindViewHolder sets its text and
 * attaches a click handler that hands the string to the weakly held listener through
 * onTitleChanged.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.safeMarginEnd
import com.zalrebex.zangi.socios.components.SCSearchRecentItem
import com.zalrebex.zangi.socios.components.SociosViewCallbacks

import java.lang.ref.WeakReference

class RecentSearchAdapter(
        private val context: Context,
        var recentItems: ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Held weakly so the adapter does not keep the callback owner alive; if it is unset or
     * collected, taps are ignored.
     */
    var listener: WeakReference<SociosViewCallbacks>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = SCSearchRecentItem(context)
        // Rows fill the parent's width at 60 dp high, with a 20 dp end margin set through
        // safeMarginEnd.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60.dpToPx())
        layoutParams.safeMarginEnd(20.dpToPx())
        view.layoutParams = layoutParams
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return recentItems.size
    }

    /**
     * Every row reports view type 0, so all rows share one recycling pool.
     */
    override fun getItemViewType(position: Int): Int {
        val topic = recentItems[position]
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: String? = recentItems[position]
        val view = holder.itemView
        val itemView = view as SCSearchRecentItem
        itemView.recentText?.text = item
        // Captured at bind time, so a tap reports the text this row was bound with rather than
        // reading the list again later.
        val clickedText = item
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                listener?.get().let {
                    if (it != null) {
                        it.onTitleChanged(clickedText ?: "")
                    }
                }
            }
        })
    }
}
