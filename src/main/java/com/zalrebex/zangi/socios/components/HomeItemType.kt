package com.zalrebex.zangi.socios.components

/**
 * View types of the home update feed: a member's new focus text, a member's new picture, and the
 * loading row shown while the next page is fetched.
 */
object HomeItemType {
    /**
     * These are used as RecyclerView view types, so the values must stay distinct.
     */
    const val TEXT = 1
    const val IMAGE = 2
    const val LOADING = 3
}
