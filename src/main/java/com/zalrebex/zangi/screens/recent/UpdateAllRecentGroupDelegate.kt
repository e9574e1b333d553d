package com.zalrebex.zangi.screens.recent

import com.zalrebex.zangi.core.model.recent.RecentConversation

/**
 * What the recent list's background load asks of its screen: whether the screen is still there,
 * how to filter the loaded list by the search text, and where the result goes.
 */
interface UpdateAllRecentGroupDelegate {
    fun onLoadStarted(forceRefresh: Boolean)
    fun isDestroyed(): Boolean
    fun isScreenDetached(): Boolean
    /**
     * It receives the full loaded list and the search text; the list it returns is the filtered
     * result.
     */
    fun filterRecentGroups(allLst: List<RecentConversation>, searchText: String?, isCancelled: Boolean): List<RecentConversation>
    fun onRecentGroupsLoaded(result: List<RecentConversation>, searchText: String?)
    fun onLoadCancelled()
}
