/*
 * Builds a home screen as a vertical list of CollectionSection entries, where each section's
 * viewType chooses a title TextView, a horizontal ScChildRecyclerView of profile cards, or a
 * nested vertical RecyclerView. onCreateViewHolder creates the view for a type, stores the newest
 * child recycler of each kind in topChildRecycler, bottomChildRecycler or outerRecycler, and tells
 * childListener onShow, onHide or onRefresh. onBindViewHolder then sets the section title or gives
 * the child recycler a new adapter over the section's items, passing listener down so taps on
 * cards reach one UserProfileListener. The notify methods reach into the stored recyclers to
 * refresh a single card.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.listener.ProfileCallbacks
import com.zalrebex.zangi.listener.UserProfileListener
import com.zalrebex.zangi.screens.safeMarginStart
import com.zalrebex.zangi.socios.components.CollectionSection
import com.zalrebex.zangi.socios.components.ScChildRecyclerView
import com.zalrebex.zangi.utils.UIUtils

import java.lang.ref.WeakReference

class ScHomeAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Points at the last recycler created for a typeInviteToSocios section; it is replaced each
     * time one is created and stays null until then.
     */
    var topChildRecycler: ScChildRecyclerView? = null

    /**
     * Points at the last recycler created for an items section, replaced on each creation in the
     * same way.
     */
    var bottomChildRecycler: ScChildRecyclerView? = null

    var outerRecycler: RecyclerView? = null
        private set

    /**
     * Not called here; it is handed to every child adapter made in onBindViewHolder, so their card
     * events all go to this listener.
     */
    var listener: WeakReference<UserProfileListener>? = null

    var childListener: WeakReference<ProfileCallbacks>? = null

    /**
     * Callers can read and change the list's contents but cannot swap the list; item count and
     * view types come straight from it.
     */
    var sections = ArrayList<CollectionSection>()
        private set

    init {
        GenderType.instance.initialize()
    }
    override fun getItemCount(): Int {
        return sections.size
    }

    override fun getItemViewType(position: Int): Int {
        // The section's own viewType picks the holder; !! throws if it is null.
        return sections?.get(position)?.viewType!!
    }

    /**
     * Refreshes one card in the newest items-type child recycler only; does nothing if none exists
     * or it has no adapter yet.
     */
    fun notifyBottomItemChanged(position: Int) {
        bottomChildRecycler?.adapter?.notifyItemChanged(position)
    }

    fun notifyTopItemChanged(position: Int) {
        topChildRecycler?.adapter?.notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // typeReserved6 and viewType build identical header TextViews: 16 dp text, 17 dp bottom
        // margin, 16 dp side margins and alignment set by UIUtils.setRtlTextAlignment.
        if (viewType == CollectionSection.types.typeReserved6) {
            val view = TextView(context)
            val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.bottomMargin = 17.dpToPx()
            layoutParams.leftMargin = 16.dpToPx()
            layoutParams.rightMargin = 16.dpToPx()
            view.layoutParams = layoutParams
            UIUtils.setRtlTextAlignment(view)
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            return ItemViewHolder(view)
        } else if (viewType == CollectionSection.types.typeInviteToSocios) {
            // A new 230 dp tall horizontal recycler is made per call and overwrites the stored
            // reference, so notifyTopItemChanged reaches only the newest one.
            topChildRecycler = ScChildRecyclerView(context)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 230.dpToPx())
            topChildRecycler?.layoutParams = layoutParams
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            topChildRecycler?.layoutManager = layoutManager
            topChildRecycler?.setHasFixedSize(true)
            // Fired when the view is created, not each time it is bound or scrolled into view.
            childListener?.get()?.onShow()
            return ItemViewHolder(topChildRecycler!!)
        } else if (viewType == CollectionSection.types.viewType) {
            val view = TextView(context)
            val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.bottomMargin = 17.dpToPx()
            layoutParams.leftMargin = 16.dpToPx()
            layoutParams.rightMargin = 16.dpToPx()
            view.layoutParams = layoutParams
            UIUtils.setRtlTextAlignment(view)
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            return ItemViewHolder(view)
        } else if (viewType == CollectionSection.types.items) {
            bottomChildRecycler = ScChildRecyclerView(context)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 230.dpToPx())
            bottomChildRecycler?.layoutParams = layoutParams
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            bottomChildRecycler?.layoutManager = layoutManager
            bottomChildRecycler?.setHasFixedSize(true)
            childListener?.get()?.onHide()
            return ItemViewHolder(bottomChildRecycler!!)
        } else {
            // Any type not matched above gets a vertical RecyclerView with wrap-content height and
            // a 20 dp start margin.
            outerRecycler = RecyclerView(context)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            outerRecycler?.layoutParams = layoutParams
            layoutParams.safeMarginStart(20.dpToPx())
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            outerRecycler?.layoutManager = layoutManager
            outerRecycler?.setHasFixedSize(true)
            childListener?.get()?.onRefresh()
            return ItemViewHolder(outerRecycler!!)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view: View = holder.itemView
        // Branching on the holder's type keeps each cast below matched to the view created for
        // that type.
        val type = holder.itemViewType
        if (type == CollectionSection.types.typeReserved6) {
            val textView = view as TextView
            textView.text = sections?.get(position)?.title
        } else if (type == CollectionSection.types.typeInviteToSocios) {
            val childRecycler = view as ScChildRecyclerView
            // A new ScHomeChildAdapter is built on every bind over the section's items list; !!
            // throws if the section has no items.
            val adapter = ScHomeChildAdapter(context, sections?.get(position)?.items!!)
            adapter.listener = listener
            childRecycler.adapter = adapter
        } else if (type == CollectionSection.types.viewType) {
            val textView = view as TextView
            textView.text = sections?.get(position)?.title
        } else  if(type == CollectionSection.types.items){
            val childRecycler = view as ScChildRecyclerView
            val adapter = ScHomeChildAdapter(context, sections?.get(position)?.items!!)
            adapter.listener = listener
            childRecycler.adapter = adapter
        } else if (type == CollectionSection.types.typeZOtherHaveList) {
            val childRecycler = view as RecyclerView
            // typeZOtherHaveList binds a HomeFeedAdapter; other fallback types leave the nested
            // recycler without a new adapter.
            val adapter = HomeFeedAdapter(context, sections?.get(position)?.items!!)
            adapter.listener = listener
            childRecycler?.adapter = adapter
        }
    }
}
