/*
 * Serves GIF searches and id lookups by forwarding each call, with its callback unchanged, to a
 * GiphyRepository.
 */
package com.zalrebex.zangi.core.giphy

class GiphyManager : GiphySearchApi {
    private val repository: GiphyApi? = GiphyRepository()

    override fun searchGifs(text: String, limit: Int, completion: (List<GiphyResult>) -> Unit) {
        repository?.searchGifs(text, limit, completion)
    }

    fun getGifById(id: String, completion: (GiphyResult?) -> Unit) {
        repository?.getGifById(id, completion)
    }
}
