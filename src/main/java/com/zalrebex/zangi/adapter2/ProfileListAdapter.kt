/*
 * Binds a list of EventItem2 entries into fixed-height SCProfileItemView rows, each with an image,
 * name, optional description, date and menu icon. The image comes from the item's owner when
 * present, or else from a drawable resource. Taps on the menu icon and on the image are passed
 * with the row position to a delegate held by weak reference. editMode is applied only during
 * binding, so the menu icon changes only for rows that get rebound after the flag is set.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.components.EventItem2
import com.zalrebex.zangi.socios.fragments.ProfileListDelegate
import com.zalrebex.zangi.socios.screens.SCProfileItemView
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class ProfileListAdapter(private val context: Context) : RecyclerView.Adapter<ItemViewHolder>() {
    var items: List<EventItem2> = ArrayList()
    var editMode = false
    var delegate: WeakReference<ProfileListDelegate>? = null

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val itemView: SCProfileItemView = holder.itemView as SCProfileItemView
        val item = items[position]
        // With an owner, the image is configured from it together with allDay and endTime2;
        // without one, iconResId is loaded as a plain drawable.
        if (item.owner != null) {
            itemView.configureImage(item.owner!!, item.allDay, item.endTime2)
        } else {
            itemView.imageView.setImageDrawable(ContextCompat.getDrawable(context, item.iconResId))
        }
        itemView.menuImageView.setOnClickListener {
            // The delegate is held weakly, so once it has been collected, or if it was never set,
            // the tap does nothing.
            val objRef = delegate
            if (objRef != null) {
                val profileFragment = objRef.get()
                profileFragment?.onMediaClicked(position)
            }
        }

        itemView.imageView.setOnClickListener {
            val objRef = delegate
            if (objRef != null) {
                val profileFragment = objRef.get()
                profileFragment?.onMediaSelected(position)
            }
        }

        itemView.nameView.text = item.name

        // isEmpty treats null and "" the same, and GONE hides the description and frees its space
        // in the row.
        if (TextUtils.isEmpty(item.description)) {
            itemView.descriptionView.visibility = View.GONE
        } else {
            itemView.descriptionView.visibility = View.VISIBLE
            itemView.descriptionView.text = item.description
        }


        // A positive start time is shown formatted, otherwise the stored date text
        var dateString: String? = item.endTime

        // A start time of 0 or null keeps endTime as the shown text; if endTime is also null, the
        // date view ends up empty.
        if (item.startTime != null && item.startTime!! > 0) {
            dateString = formatDate(item.startTime!!)
        }


        itemView.dateView.text = dateString

        // The menu icon, and so the onMediaClicked path, is reachable only in edit mode.
        if (editMode) {
            itemView.menuImageView.visibility = View.VISIBLE
        } else {
            itemView.menuImageView.visibility = View.GONE

        }
    }

    fun formatDate(timestamp: Long): String? {
        val date = Date(timestamp)
        // Date(timestamp) reads the value as milliseconds since the epoch, and the output follows
        // the default locale's month names and the default time zone.
        val format = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        return format.format(date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = SCProfileItemView(context)
        // Every row spans the parent's width at a fixed height of dpToPx(310).
        itemView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(310)
        )
        return ItemViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
