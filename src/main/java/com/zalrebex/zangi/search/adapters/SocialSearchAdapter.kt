package com.zalrebex.zangi.search.adapters

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.adapter2.HorizontalSearchAdapter
import com.zalrebex.zangi.adapter2.RecentSearchAdapter
import com.zalrebex.zangi.adapter2.SearchResultAdapter
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.components.InviteContact
import com.zalrebex.zangi.socios.components.SectionModel
import com.zalrebex.zangi.socios.components.SociosViewCallbacks
import java.lang.ref.WeakReference

/**
 * The search screen's list, one row per section: the header row shows the search categories in
 * a horizontal list, the footer row the recent queries, and every other row the section's groups
 * (people found). Taps reach the listener through the row adapters.
 */
class SocialSearchAdapter(private val context: Context) : RecyclerView.Adapter<ItemViewHolder>() {

    /**
     * These setters replace the lists without notifying. The caller refreshes the list afterwards.
     */
    private var sections = ArrayList<SectionModel>()
    private var categories = ArrayList<InviteContact>()
    private var listener: WeakReference<SociosViewCallbacks>? = null

    fun setSections(sections: ArrayList<SectionModel>) {
        this.sections = sections
    }

    fun setCategories(categories: ArrayList<InviteContact>) {
        this.categories = categories
    }

    fun setListener(listener: WeakReference<SociosViewCallbacks>) {
        this.listener = listener
    }

    override fun getItemCount(): Int = sections.size

    /**
     * The view type is the section type, so onCreateViewHolder can tell header rows apart.
     */
    override fun getItemViewType(position: Int): Int = sections[position].sectionType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val row = RecyclerView(context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Only the header row scrolls sideways. The footer and result rows are vertical.
        val orientation = if (viewType == SectionModel.headerType()) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
        row.layoutManager = LinearLayoutManager(context, orientation, false)
        // Turned off so the inner list does not scroll on its own inside the outer list.
        row.isNestedScrollingEnabled = false
        return ItemViewHolder(row)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val section = sections[position]
        val row = holder.itemView as RecyclerView
        // Each bind sets a new row adapter. The same weak listener reference is given to every row
        // adapter.
        row.adapter = when (section.sectionType) {
            SectionModel.headerType() -> HorizontalSearchAdapter(context, categories).also { it.listener = listener }
            // The footer's labels are copied into a new list.
            SectionModel.footerType() -> RecentSearchAdapter(context, ArrayList(section.labels)).also { it.listener = listener }
            else -> SearchResultAdapter(context, section.groups).also { it.listener = listener }
        }
    }
}
