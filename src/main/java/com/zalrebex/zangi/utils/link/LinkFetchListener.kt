package com.zalrebex.zangi.utils.link

/** Told once a link's page was read (success) or could not be read (info null). */
interface LinkFetchListener {
    /**
     * Called on the fetcher's worker thread. success is true exactly when info is non-null.
     */
    fun onFetched(info: LinkInfo?, success: Boolean)
}
