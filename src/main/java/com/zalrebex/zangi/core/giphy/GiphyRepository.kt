/*
 * Adapts the Giphy SDK client to GiphyApi, turning its responses into GiphyResult values. Searches
 * go to trending when the text is empty and to search otherwise, and both hand their response to
 * handleSearchResult, which maps every item. A lookup by id goes through GiphyItemCallback, which
 * yields null when the item or its downsized image is missing. All sizes and bounds come from the
 * downsized rendition.
 */
package com.zalrebex.zangi.core.giphy

import android.net.Uri
import com.giphy.sdk.core.models.enums.MediaType
import com.giphy.sdk.core.network.api.CompletionHandler
import com.giphy.sdk.core.network.api.GPHApiClient
import com.giphy.sdk.core.network.engine.DefaultNetworkSession
import com.giphy.sdk.core.network.response.GenericResponse
import com.giphy.sdk.core.network.response.ListMediaResponse
import com.giphy.sdk.core.network.response.MediaResponse
import com.giphy.sdk.core.threading.ApiTask

class GiphyRepository : GiphyApi {
    private val apiKey = "YOUR_GIPHY_API_KEY"
    // With the setting giphy.server (a base URL), the client asks that server instead of the SDK's own.
    private val client = System.getProperty("giphy.server")?.let { server ->
        GPHApiClient(apiKey, object : DefaultNetworkSession() {
            // Each query keeps the SDK's path, method and parameters and swaps only the base URL
            // for the configured server.
            override fun <T : GenericResponse> queryStringConnection(serverUrl: Uri, path: String, method: String, responseClass: Class<T>,
                    queryStrings: Map<String, String>?, requestProperties: Map<String, String>?): ApiTask<T> =
                super.queryStringConnection(Uri.parse(server), path, method, responseClass, queryStrings, requestProperties)
        })
    } ?: GPHApiClient(apiKey)

    override fun searchGifs(text: String, limit: Int, giphyResult: (List<GiphyResult>) -> Unit) {
        // An empty text lists trending GIFs instead of searching, and limit is passed as the
        // result limit in both cases.
        if(text.isEmpty()) {
            client.trending(MediaType.gif, null, limit, null, object : CompletionHandler<ListMediaResponse> {
                override fun onComplete(result: ListMediaResponse?, e: Throwable?) {
                    // The error e is not forwarded; only the result reaches the mapping.
                    handleSearchResult(result, giphyResult)
                }
            })
        } else {
            client.search(text, MediaType.gif, null, limit, null, null, object : CompletionHandler<ListMediaResponse> {
                override fun onComplete(result: ListMediaResponse?, e: Throwable?) {
                    handleSearchResult(result, giphyResult)
                }
            })
        }
    }

    /**
     * A null response or null data gives an empty list, and either way the callback is called
     * exactly once.
     */
    fun handleSearchResult(response: ListMediaResponse?, giphyResult: (List<GiphyResult>) -> Unit) {
        val resultList = mutableListOf<GiphyResult>()
        response?.data?.let { list ->
            for(item in list) {
                val id = item.images.downsizedStill.mediaId
                // The mp4 slot gets the downsized GIF URL, while thumb gets the downsized still's
                // URL.
                val mp4 = item.images.downsized.gifUrl
                val thumb = item.images.downsizedStill.gifUrl
                val width = item.images.downsized.width.toFloat()
                val height = item.images.downsized.height.toFloat()
                // The bounds use the downsized size too, so a 200 by 150 item gives width 200f,
                // height 150f and Frame(0f, 0f, 200f, 150f).
                val thumbW = item.images.downsized.width.toFloat()
                val thumbH = item.images.downsized.height.toFloat()
                val bounds = Frame(0f, 0f, thumbW, thumbH)
                resultList.add(GiphyResult(id, mp4, thumb, width, height, bounds))
            }
        }

        giphyResult(resultList)
    }

    override fun getGifById(id: String, giphyResult: (GiphyResult?) -> Unit) {
        // Every path in the callback calls giphyResult once, with a GiphyResult or with null.
        client.gifById(id, GiphyItemCallback(giphyResult))
    }

    private class GiphyItemCallback(val giphyResult: (GiphyResult?) -> Unit) : CompletionHandler<MediaResponse> {
        override fun onComplete(result: MediaResponse?, e: Throwable?) {
            // A null response gives null, and the error e is never inspected.
            if (result == null) {
                giphyResult(null)
                return
            }
            val item = result.data
            // A missing item or downsized image is reported as a null result.
            if (item?.images?.downsized == null) {
                giphyResult(null)
                return
            }
            // id and thumb come out null when downsizedStill is missing, and the result is still
            // built.
            val id = item?.images?.downsizedStill?.mediaId
            val mp4 = item?.images?.downsized?.gifUrl
            val thumb = item?.images?.downsizedStill?.gifUrl
            val frameW = (item?.images?.downsized?.width)?.toFloat()?: 0f
            val frameH = (item?.images?.downsized?.height)?.toFloat()?: 0f
            // The item and its downsized image are present here, so the forced non-null calls
            // hold.
            val width = item!!.images!!.downsized!!.width!!.toFloat()
            val height = item.images!!.downsized!!.height!!.toFloat()
            // frameW and frameH become the result's width and height and equal the bounds size;
            // for example, 480 by 270 gives Frame(0f, 0f, 480f, 270f).
            val bounds = Frame(0f, 0f, width, height)
            giphyResult(GiphyResult(id, mp4, thumb, frameW, frameH, bounds))
        }
    }
}
