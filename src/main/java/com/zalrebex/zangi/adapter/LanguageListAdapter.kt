/*
 * Shows a fixed list of ListItemState entries as LanguageListItemLayout rows, passing each row its
 * title, subtitle, selected flag and whether it is the last row. A tap reports the row index to
 * the owning fragment. This happens only if that fragment implements IndexSelectionListener.
 */
package com.zalrebex.zangi.adapter

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.items.ListItemState
import com.zalrebex.zangi.screens.ui.LanguageListItemLayout

class LanguageListAdapter(private val fragment: Fragment, private val languages: List<ListItemState>):
    RecyclerView.Adapter<ItemViewHolder>() {


    private var listener: IndexSelectionListener? = null
        private get() {
            return field
        }

    init {
        // Any other fragment leaves listener null, so taps then do nothing.
        if (fragment is IndexSelectionListener) {
            this.listener = fragment
        }
    }

    override fun getItemCount(): Int {
        return this.languages.size
    }


    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        val layout = holder.itemView as LanguageListItemLayout

        val b = this.languages[position].selected
        // With three languages, only position 2 gets isLast true.
        val isLast = position == languages.size - 1

        layout.configure(this.languages[position].title, this.languages[position].subtitle, isLast, b)

        layout.invalidate()

        // Captures the bound position; this adapter never changes languages, so the index stays
        // valid for this list.
        layout?.setOnClickListener {
            listener?.onIndexSelected(position)
        }
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ItemViewHolder {
        // Built with the application context; rows fill the parent's width and take their
        // content's height.
        val layout = LanguageListItemLayout(MainApplication.getMainContext())
        layout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        return ItemViewHolder(layout)
    }


    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clears the fragment reference once the RecyclerView lets go of this adapter; init is the
        // only place that sets it.
        if (listener != null)
            listener = null
    }
}
