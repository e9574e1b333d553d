/*
 * Declares the callbacks a recent-conversations screen uses to report search state, filter and
 * load conversation lists, refresh, and toggle a progress indicator.
 */
package com.zalrebex.zangi.screens.recent

import com.zalrebex.zangi.core.model.recent.RecentConversation

interface RecentSearchListener {
    fun isSearchActive(): Boolean
    fun filterRecent(filterItems: List<RecentConversation>, query: String, fromStartSearch: Boolean): List<RecentConversation>
    fun setRecentItems(items: List<RecentConversation>, filter: String)
    fun refresh()
    fun setProgressVisible(visible: Boolean)
    fun isEmpty2(): Boolean
}
