/*
 * Lays out InviteContact entries as fixed-size selectable cells, each showing the contact's avatar
 * resource and name. A tap reports the contact and its count to the weakly held
 * SociosViewCallbacks, and taps are ignored while no listener is set or after it has been
 * collected. The list passed in is kept as is, so later edits by the caller need notify calls.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.components.HorizontalSelectSearchItem
import com.zalrebex.zangi.socios.components.InviteContact
import com.zalrebex.zangi.socios.components.SociosViewCallbacks
import java.lang.ref.WeakReference
import java.util.ArrayList

class HorizontalSearchAdapter(private val context: Context, arrayList: ArrayList<InviteContact>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val arrayListMembers: ArrayList<InviteContact> = arrayList
    var listener: WeakReference<SociosViewCallbacks>? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout: FrameLayout = HorizontalSelectSearchItem(context)
        // Every cell is 85.dpToPx() by 95.dpToPx(), whatever the size of the parent.
        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(85.dpToPx(), 95.dpToPx())
        layout.setLayoutParams(params)
        return ItemViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return arrayListMembers.size
    }

    /**
     * All rows share view type 0, so any recycled HorizontalSelectSearchItem can be rebound to any
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        val member: InviteContact = arrayListMembers.get(position)
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: InviteContact = arrayListMembers.get(position)
        val horizontalSelectSearchItem = holder.itemView as HorizontalSelectSearchItem
        horizontalSelectSearchItem.itemIcon?.setImageResource(item.avatarResId)
        horizontalSelectSearchItem.text?.setText(item.name)
        // The listener is looked up when the tap happens rather than at bind time, so a listener
        // set after binding still receives the event.
        horizontalSelectSearchItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (listener != null && listener!!.get() != null) {
                    listener!!.get()?.onContactInvited(item, item.count)
                }
            }
        })
    }
}
