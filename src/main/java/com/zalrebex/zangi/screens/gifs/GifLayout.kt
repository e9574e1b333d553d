/*
 * A RecyclerView layout manager whose only override gives new children full-width, content-height
 * layout params.
 */
package com.zalrebex.zangi.screens.gifs

import androidx.recyclerview.widget.RecyclerView

class GifLayout : RecyclerView.LayoutManager() {

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }
}
