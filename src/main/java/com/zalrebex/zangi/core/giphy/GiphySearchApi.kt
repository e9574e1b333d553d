/*
 * Search-only contract, which GiphyManager implements by forwarding to its repository.
 */
package com.zalrebex.zangi.core.giphy

interface GiphySearchApi {
    fun searchGifs(text: String, limit: Int, completion: (List<GiphyResult>) -> Unit)
}
