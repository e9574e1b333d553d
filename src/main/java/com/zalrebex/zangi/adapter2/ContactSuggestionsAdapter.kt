package com.zalrebex.zangi.adapter2

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.fragments.ContactSuggestionsDelegate

import java.lang.ref.WeakReference

/**
 * Lists contact suggestions with a switch each and reports toggles to the delegate.
 */
class ContactSuggestionsAdapter(private val context: Context, val suggestions: List<com.zalrebex.zangi.socios.components.ContactSuggestion>) : RecyclerView.Adapter<ItemViewHolder>() {

    /**
     * Weak so the adapter does not keep the delegate alive; once it is collected, toggles are not
     * reported.
     */
    var fragmentReference: WeakReference<ContactSuggestionsDelegate>? = null

    override fun getItemCount(): Int {
        return suggestions.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Holders must come from onCreateViewHolder, or this cast fails.
        val sugView = holder.itemView as com.zalrebex.zangi.socios.components.ZContactSuggestionViewItem

        sugView.configure(suggestions[position])

        // The listener captures this bind's position; if items move without a rebind it points at
        // the old index.
        sugView.switcherView?.setOnCheckedChangeListener { _, checked ->
            suggestions[position].selected = checked
            this.fragmentReference?.get()?.onSettingChanged(suggestions[position], position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

        val itemView = com.zalrebex.zangi.socios.components.ZContactSuggestionViewItem(context)
        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dpToPx(85)
        )
        itemView.layoutParams = params
        return ItemViewHolder(itemView)
    }
}
