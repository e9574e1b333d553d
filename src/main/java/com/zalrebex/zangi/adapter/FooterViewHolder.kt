/*
 * A footer row that shows a spinner while its value is an empty string and the value's text once
 * it is anything else.
 */
package com.zalrebex.zangi.adapter

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.utils.SimpleTextView

class FooterViewHolder(itemView: FooterView) : RecyclerView.ViewHolder(itemView) {

    init {
        val footerText = itemView.footerText
    }

    private val footerSizeText: SimpleTextView? = itemView.footerSizeText
    private val progressBar: ProgressBar? = itemView.progressBar

    /**
     * For example, "" shows the spinner, while a size string hides it and shows that string
     * through toString.
     */
    fun bindFooterState(cache: Any) {
        if (cache == "") {
            footerSizeText?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
        } else {
            footerSizeText?.visibility = View.VISIBLE
            progressBar?.visibility = View.GONE
        }
        footerSizeText?.text = cache.toString()
    }
}
