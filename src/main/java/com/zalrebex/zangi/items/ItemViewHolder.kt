/*
 * A plain RecyclerView holder that adds nothing beyond wrapping the item view.
 */
package com.zalrebex.zangi.items

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
