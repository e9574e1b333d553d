/*
 * Holds one text row whose subText must exist at construction, because the !! below throws
 * otherwise.
 */
package com.zalrebex.zangi.adapter

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.utils.SimpleTextView

class SubTextViewHolder(itemView: SubView) : RecyclerView.ViewHolder(itemView) {

    private val subText: SimpleTextView = itemView.subText!!

    fun bindText(text: String) {
        subText.text = text
    }
}
