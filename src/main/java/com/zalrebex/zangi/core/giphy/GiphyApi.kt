/*
 * Contract for searching GIFs or fetching one GIF by its id.
 */
package com.zalrebex.zangi.core.giphy

interface GiphyApi {
    fun searchGifs(text: String, limit: Int, giphyResult: (List<GiphyResult>) -> Unit)
    fun getGifById(id: String, giphyResult: (GiphyResult?) -> Unit)
}
