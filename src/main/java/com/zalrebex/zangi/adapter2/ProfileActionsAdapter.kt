/*
 * Renders a list of ProfileActionInfo rows whose view type is the ordinal of each row's
 * ProfileActionType. The CONTACT_CALL_AND_CHAT_AND_ACTIONS_TYPE row becomes a call, chat and video
 * strip whose three buttons call methods on the weakly held FragmentCallback. Every other row is a
 * title and description card, and a tap on it goes to the weakly held ProfileActionsCallback with
 * the row's type and position. onCreateViewHolder and onBindViewHolder must agree on this split,
 * because binding casts the item view to the class that the type implies.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.components.ProfileActionInfo
import com.zalrebex.zangi.socios.components.ProfileActionType
import com.zalrebex.zangi.socios.components.SCProfileActionsView
import com.zalrebex.zangi.socios.fragments.FragmentCallback
import com.zalrebex.zangi.socios.fragments.ProfileActionsCallback
import com.zalrebex.zangi.socios.utils.SCCallAndVideoActionsItemsView
import java.lang.ref.WeakReference

class ProfileActionsAdapter(private val context: Context, list: List<ProfileActionInfo>) : RecyclerView.Adapter<ItemViewHolder>() {
    val items: List<ProfileActionInfo> = list
    /**
     * Receives the strip's button taps; the buttons do nothing while it is unset or after it has
     * been collected.
     */
    var actionsFragment: WeakReference<FragmentCallback>? = null
    /**
     * Receives taps on ordinary action rows, under the same weak-reference rule.
     */
    var listenerRef: WeakReference<ProfileActionsCallback>? = null
    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val type = this.items.get(position).type
        // A row without a type falls back to the base adapter's view type 0, and binding treats it
        // as an ordinary action card.
        return if (type != null) type.ordinal else super.getItemViewType(position)
    }

    override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
        val itemView: View = viewHolder.itemView
        val type = this.items.get(position).type
        if (type != null) {
            if (type == ProfileActionType.CONTACT_CALL_AND_CHAT_AND_ACTIONS_TYPE) {
                // The call, chat and video buttons map, in that order, to clearData,
                // showEmptyState and refreshData on the fragment callback.
                val callInfo = itemView as SCCallAndVideoActionsItemsView
                callInfo.callTextView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (actionsFragment != null && actionsFragment!!.get() != null) {
                            actionsFragment!!.get()?.clearData()
                        }
                    }
                })
                callInfo.chatTextView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (actionsFragment != null && actionsFragment!!.get() != null) {
                            actionsFragment!!.get()?.showEmptyState()
                        }
                    }
                })
                callInfo.videoTextView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (actionsFragment != null && actionsFragment!!.get() != null) {
                            actionsFragment!!.get()?.refreshData()
                        }
                    }
                })
                // The strip has no title or description, so binding stops here.
                return
            }
        }
        (itemView as SCProfileActionsView).titleTextView.setText(this.items.get(position).titleText)
        itemView.descriptionTextView.setText(this.items.get(position).descriptionText)
        // Only the final position is flagged: with five items, position 4 gets true and positions
        // 0 to 3 get false.
        itemView.isLastItem = position == this.items.size - 1
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (listenerRef != null) {
                    var callback: ProfileActionsCallback? = listenerRef!!.get()
                    if (callback != null) {
                        callback = listenerRef!!.get()
                        // position is the value captured at bind time, while the type is read
                        // again from items when the tap happens.
                        callback?.onActionSelected(items.get(position).type, position)
                    }
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val layout: View
        if (viewType == ProfileActionType.CONTACT_CALL_AND_CHAT_AND_ACTIONS_TYPE.ordinal) {
            val view: ViewGroup = SCCallAndVideoActionsItemsView(this.context)
            layout = view
            val params2: FrameLayout.LayoutParams = FrameLayout.LayoutParams(-1, 70.dpToPx())
            // The strip is 70.dpToPx() tall with 4.dpToPx() added to its existing top padding,
            // while action cards are 90.dpToPx() tall; both span the full width, since -1 is
            // MATCH_PARENT.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + 4.dpToPx(), view.getPaddingRight(), view.getPaddingBottom())
            view.setLayoutParams(params2)
        } else {
            val view2: ViewGroup = SCProfileActionsView(this.context)
            layout = view2
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(-1, 90.dpToPx())
            view2.setLayoutParams(params)
        }
        return ItemViewHolder(layout)
    }
}
