/*
 * Turns a GIF id into a local file path for a single weakly held EventHandler. If
 * <animationsDir>/<id>.gif already exists, the path is reported at once. Otherwise GiphyManager
 * looks up the GIF, ImageCache downloads it and then fetches its thumbnail, and the handler is
 * told the result. Every failure along that chain reports null. The caller's payload is passed
 * back unchanged in every case, so the handler can tell which request answered.
 */
package com.zalrebex.zangi.core.giphy

import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File
import java.lang.ref.WeakReference

class ImageLoader : EventSink {
    /**
     * Only the last handler given to addListener is kept. It is held weakly, so once the handler
     * is collected, events are dropped silently.
     */
    internal var delegate: WeakReference<EventHandler>? = null
        private set
    private val requestQueue = GiphyManager()

    override fun sendEvent(id: String, payload: Any?) {
        // For id "abc" this gives the absolute animationsDir path followed by "/abc.gif".
        val absolutePath = File(StoragePaths.animationsDir).absolutePath + "/" + id + ".gif"
        val file = File(absolutePath)
        if (file.exists()) {
            if (delegate != null) {
                val local = delegate!!.get()
                local?.onEvent(absolutePath, payload)
            }

        } else {
            requestQueue.getGifById(
                id
            ) { gifObject ->
                if (gifObject == null) {
                    if (delegate != null) {
                        val local = delegate!!.get()
                        local?.onEvent(null, payload)
                    }
                } else {
                    // The thumbnail is requested only after the GIF download succeeds, so one
                    // success callback means both files were handled.
                    ImageCache.downloadGif(id, gifObject.urlGif ?: "", object : ImageCache.Listener {
                        override fun onImageReady(file: File, width: Int, height: Int) {
                            ImageCache.getGifThumb(
                                id,
                                gifObject.urlThumb ?: "",
                                object : ImageCache.Listener {
                                    override fun onImageReady(file: File, width: Int, height: Int) {
                                        if (delegate != null) {
                                            val local = delegate!!.get()
                                            // On success the handler gets the path of the file
                                            // passed to the thumbnail listener, not the file from
                                            // the GIF download.
                                            local?.onEvent(file.path, payload)
                                        }
                                    }

                                    override fun onError(message: String) {
                                        if (delegate != null) {
                                            val local = delegate!!.get()
                                            local?.onEvent(null, payload)
                                        }
                                    }
                                })
                        }

                        override fun onError(message: String) {
                            if (delegate != null) {
                                val local = delegate!!.get()
                                local?.onEvent(null, payload)
                            }
                        }
                    })
                }
            }
        }
    }

    override fun addListener(delegate: EventHandler) {
        this.delegate = WeakReference(delegate)
    }
}
