package com.zalrebex.zangi.socios.fragments

/**
 * Told when a toolbar search is closed and when its results start or stop loading.
 */
interface SearchListener {
    fun onSearchCancelled() {}

    /**
     * Only this member must be implemented; onSearchCancelled has an empty default, so listeners
     * may ignore cancelling.
     */
    fun onLoadingChanged(isLoading: Boolean)
}
