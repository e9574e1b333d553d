/*
 * Lists MediaTransferState entries as picture cells, video cells or text sections. getItemViewType
 * picks the kind from the failed and completed flags, and createCell builds the matching
 * ConfigurableCell. onCreateViewHolder gives picture and video cells their delegate, and getCell
 * casts the view back by the holder's stored type so onBindViewHolder can call configureCell. The
 * delegates are read only when a cell is created, so they must be set before the list first lays
 * out; later changes reach only cells created afterwards.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.socios.components.MediaTransferState
import com.zalrebex.zangi.socios.components.SCUserInfoPictureGalleryCell
import com.zalrebex.zangi.socios.components.SCUserInfoRecylerTxtSection
import com.zalrebex.zangi.socios.components.SCUserInfoVideoGalleryCell
import com.zalrebex.zangi.socios.components.SelectionListener
import com.zalrebex.zangi.socios.utils.ConfigurableCell
import java.lang.ref.WeakReference
import java.util.ArrayList

class UserInfoAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: ArrayList<MediaTransferState>? = null
    /**
     * Both delegates are weak references, handed as-is to the picture and video cells
     * respectively.
     */
    var pictureDelegate: WeakReference<SelectionListener>? = null
    var videoDelegate: WeakReference<SelectionListener>? = null

    private fun createCell(viewType: Int): ConfigurableCell? {
        return when (viewType) {
            0 -> {
                SCUserInfoPictureGalleryCell(context)
            }
            1 -> {
                SCUserInfoVideoGalleryCell(context)
            }
            2 -> {
                SCUserInfoRecylerTxtSection(context)
            }
            else -> null
        }
    }
    override fun getItemCount(): Int = items?.size ?: 0

    // 0 = picture cell, 1 = video cell, 2 = text section, -1 = no item
    override fun getItemViewType(position: Int): Int {
        val item = items?.get(position)
        // failed is checked first, so a failed item is a text section even if completed;
        // failed=false with completed=true gives 0, and both false gives 1.
        if (item != null && item.failed) {
            return 2
        }

        return if (item == null) {
            -1
        } else if (item.completed) 0 else 1
    }

    override  fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = createCell(viewType)
        if (viewType == 0) {
            val cell = itemView as SCUserInfoPictureGalleryCell
            cell.delegate = pictureDelegate
        } else if (viewType == 1) {
            val cell = itemView as SCUserInfoVideoGalleryCell
            cell.delegate = videoDelegate
        } else {
            val cell = itemView as SCUserInfoRecylerTxtSection
        }
        return ItemViewHolder(itemView as View)
    }

    fun getCell(holder: RecyclerView.ViewHolder): ConfigurableCell {
        // holder.itemViewType is the type the holder was created with, so the cast matches the
        // view built in onCreateViewHolder; every type other than 0 or 1 is treated as a text
        // section.
        val itemHolder = when (holder.itemViewType) {
            0 -> {
                holder.itemView as SCUserInfoPictureGalleryCell
            }
            1 -> {
                holder.itemView as SCUserInfoVideoGalleryCell
            }
            else -> {
                holder.itemView as SCUserInfoRecylerTxtSection
            }
        }
        return itemHolder
    }
    override  fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val cell: ConfigurableCell = getCell(holder)
        // The cell receives both the item and its position, and gets null for the item when the
        // list is null.
        cell.configureCell(items?.get(i), i)
    }
}
