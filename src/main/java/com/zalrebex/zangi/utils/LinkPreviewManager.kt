/*
 * Turns the first link found in a piece of text into a preview: a web URL is resolved by the link
 * fetcher, and a preview image is then downloaded, resized and saved as a JPEG on one background
 * MessageThread. Control runs from detectLinks through fetchPreview into
 * LinkResolveCallback.onFetched, which picks an image URL with pickImageUrl, derives a fallback
 * with resolveUrl and posts an ImageLoadTask; a failed load is retried once with that fallback.
 * The same ImageRequest object travels the whole path and is handed to the caller's callback at
 * the end. Requests made with cacheable true are kept in items so reloadItems can run them again,
 * itemsById is read under lock, and defaultUrl is the shared marker for "no image".
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.URLSpan
import android.text.util.Linkify
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.utils.link.LinkFetchListener
import com.zalrebex.zangi.utils.link.LinkFetcher
import com.zalrebex.zangi.utils.link.LinkInfo
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

object LinkPreviewManager {

    private val fetcher = LinkFetcher()

    /**
     * Sentinel for "no image found": pickImageUrl and resolveUrl return it and onFetched compares
     * against it, so it must never equal a real image URL.
     */
    private var defaultUrl: String? = "NONE"
    /**
     * Every image load and thumbnail save is posted here, so they run one at a time in posting
     * order, off the caller's thread.
     */
    private val fetchThread: MessageThread = MessageThread("UrlDetectItem")
    /**
     * Held around each itemsById lookup made from the worker thread and from the fetch result.
     */
    private val lock = Any()
    /**
     * Only requests created by detectLinks with cacheable true are added; reloadItems replays
     * them.
     */
    private val items = ArrayList<ImageRequest>()
    private val itemsById = HashMap<String, ImageRequest>()
    /**
     * Matches runs of 9 to 20 digits, with or without a leading plus, e.g. "+123456789" becomes a
     * tel: link.
     */
    private val phonePattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")
    private val emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}\$", Pattern.CASE_INSENSITIVE)

    /**
     * Drops the stored requests only; tasks already posted to fetchThread still run and still call
     * their callbacks.
     */
    fun clear()
    {
        items.clear()
        itemsById.clear()
    }

    /**
     * Re-runs the fetch for every stored request, reusing its label as the URL, its key and
     * callback, and the same ImageRequest, so earlier results on that object are overwritten.
     */
    fun reloadItems() {
        for (item in items) {
            fetchPreview(MainApplication.getMainContext(), item.label, item.key, true, item, item.callback);
        }
    }

    fun getFetchThread(): MessageThread {
        return fetchThread
    }

    fun findItem(noteId: String?): ImageRequest? {
        return null
    }

    /**
     * Only spans[0] is looked at. A web URL starts an asynchronous fetch; a tel: or mailto: link,
     * or no link at all, calls back at once on the caller's thread with no fetch. For "call
     * +123456789" the callback gets an ImageRequest with cacheable true, for plain text one with
     * cacheable false.
     */
    fun detectLinks(context: Context?, text: String, key: String?, cacheable: Boolean, callback: ((ImageRequest) -> Unit)? = null) {
        val spannable = SpannableString(text)
        Linkify.addLinks(spannable, Linkify.WEB_URLS)
        Linkify.addLinks(spannable, phonePattern, "tel:");
        Linkify.addLinks(spannable, emailPattern, "mailto:");
        val spans  = spannable.getSpans(0, spannable.length, URLSpan::class.java)

        if (spans.isNotEmpty() && !spans[0].url.startsWith("tel:") && !spans[0].url.startsWith("mailto:")) {
            var url = spans[0].url

           val newItem = ImageRequest();
            // Set to true whatever the cacheable argument is; that argument only decides whether
            // the request is stored in items and is passed on to the load.
            newItem.cacheable = true;
            // Cleared by ImageLoadTask once its load finishes, whether or not a bitmap was
            // obtained.
            newItem.inProgress.set(true);
            newItem.label = url;
            newItem.key = key;
            newItem.callback = callback;
            if (cacheable) {
                items.add(newItem);
            }
            // Keeps every span found, not only the one fetched.
            newItem.tag = spans;

            fetchPreview(context, url, key, cacheable, newItem, callback);
        } else {
            // Here cacheable is reused as "the first link is a phone number or email", and no
            // bitmap is set.
            val newItem = ImageRequest()
            if (spans.size > 0) {
                newItem.cacheable = spans[0].url.startsWith("tel:")
                if (!newItem.cacheable) {
                    newItem.cacheable = spans[0].url.startsWith("mailto:")
                }
            } else {
                newItem.cacheable = false
            }
            callback?.invoke(newItem);
        }
    }

    /**
     * If url or context is null nothing is fetched and the callback is never invoked.
     */
    private fun fetchPreview(context: Context?, url: String?, key: String?, cacheable: Boolean, newItem: ImageRequest, callback: ((ImageRequest) -> Unit)?) {
        url?.let { unwrappedUrl ->
            context?.let { unwrappedContext ->
            fetcher.fetch(LinkResolveCallback(newItem, unwrappedContext, key, cacheable, callback), unwrappedUrl)
        }
        }
    }

    private fun resolveUrl(info: LinkInfo?, foundImageUrl: String?): String? {
        if (info == null || foundImageUrl == null) return defaultUrl

        var resolved: String? = foundImageUrl
        val shortUrl = when {
            foundImageUrl.startsWith("https://") -> {
                (foundImageUrl.replace("https://", "")).let { url ->
                    if (url.startsWith("www.")) url.replace("www.", "") else url
                }
            }
            foundImageUrl.startsWith("http://") -> {
                (foundImageUrl.replace("http://", "")).let { url ->
                    if (url.startsWith("www.")) url.replace("www.", "") else url
                }
            }
            foundImageUrl.startsWith("www.") -> {
                foundImageUrl.replace("www.", "")
            }
            else -> null
        }

        if (shortUrl != null) {
            // Trailing empty segments are dropped, so "cdn.test/" splits to one part and takes the
            // size-1 branch.
            val split = shortUrl.split("/".toRegex()).dropLastWhile { p -> p.isEmpty() }.toTypedArray()
            resolved = when (split.size) {
                1 -> { "${info.host}/${split[0]}" }
                else -> { "${info.host}/${split[1]}" }
            }
        }

        return resolved
    }

    /**
     * Returns the first image URL that is not .webp, .jp2, .jxr or .pjpg, removing skipped entries
     * from info.imageUrls itself before recursing. A null info, null list or a list emptied this
     * way gives defaultUrl. Relative URLs get rootUrl prepended with no separator added:
     * ["a.webp", "/logo.png"] yields rootUrl + "/logo.png".
     */
    private fun pickImageUrl(info: LinkInfo?): String? {
        return info?.imageUrls?.let { images ->
                if (images.isEmpty()) {
                    return defaultUrl
                }
                var imageUrl = images[0]

                if (imageUrl.endsWith(".webp") || imageUrl.endsWith(".jp2") ||
                        imageUrl.endsWith(".jxr") || imageUrl.endsWith(".pjpg")) {
                    images.removeAt(0)
                    return pickImageUrl(info)
                }

                return if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                    "${info.rootUrl}$imageUrl"
                } else {
                    imageUrl
                }
            } ?: defaultUrl
    }

    /**
     * Called from onFetched with a fallback baseUrl, and from ImageLoadTask with a null baseUrl
     * when it retries, which limits the chain to one retry.
     */
    private fun enqueueImageLoad(
        context: WeakReference<Context>?,
        url: String?,
        baseUrl: String?,
        key: String?,
        newItem: ImageRequest,
        cacheable: Boolean,
        enabled: Boolean, callback: ((ImageRequest) -> Unit)?) {

        fetchThread.post(ImageLoadTask(context, url, baseUrl, key, newItem, cacheable, enabled, callback))
    }

    /**
     * Downloads one image, fits it to a thumbnail or a wide preview size, writes it to <key>.jpg
     * under linkImageDir, stores it on the request and calls back on fetchThread.
     */
    private class ImageLoadTask internal constructor(
        private val context: WeakReference<Context>?,
        private val url: String?,
        private val baseUrl: String?,
        private val key: String?,
        private val newItem: ImageRequest,
        private val cacheable: Boolean,
        private val enabled: Boolean,
        private val callback: ((ImageRequest) -> Unit)?
    ) : Runnable {

        override fun run() {
            // A null URL ends the task with no callback and inProgress left set.
            if (url == null) {
                return
            }
            var status = true
            var bitmap: Bitmap? = null
            try {
                val fixedURL = url.replace("maxresdefault.jpg", "default.jpg")
                var connection = URL(fixedURL).openConnection() as HttpURLConnection
                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // A 301, 302 or 303 reaching this point is followed once by hand, sending the
                    // received Set-Cookie back as Cookie; the status of the second connection is
                    // not checked, so a failure there surfaces when its stream is read below.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    ) {
                        val redirectUrl = connection.getHeaderField("Location")
                        val headerField = connection.getHeaderField("Set-Cookie")
                        connection = URL(redirectUrl).openConnection() as HttpURLConnection
                        connection.setRequestProperty("Cookie", headerField)
                        connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8")
                        connection.addRequestProperty("User-Agent", "Mozilla")
                        connection.addRequestProperty("Referer", "google.com")
                    }
                }

                val inputStream = connection.inputStream
                bitmap = BitmapFactory.decodeStream(inputStream)

                // A stream that does not decode to an image is turned into an exception so it
                // takes the same failure path as a network error.
                bitmap = bitmap ?: throw NullPointerException()

                // A context that has been collected also counts as a failure, because the weak
                // reference does not keep it alive.
                val backgroundColor = ResourcesCompat.getColor(
                        context?.get()?.resources ?: throw NullPointerException(),
                        R.color.link_image_background_color_when_transparent, null)

                // Images up to 400 px on both sides go into a square of simple_link_thumb_size;
                // larger ones get a width of 75% of the shorter display side plus 4 dp and a
                // height of width / 16 * 11 in integer maths. With a 1080 px short side and 4 dp
                // equal to 8 px: 810 + 8 = 818 wide, 818 / 16 = 51, times 11 gives 561 high.
                if (bitmap.width <= 400 && bitmap.height <= 400) {
                    val linkThumbSize = MainApplication.getMainContext().resources.getDimensionPixelOffset(R.dimen.simple_link_thumb_size)
                    bitmap = ImageFileUtils.fitBitmap(bitmap, linkThumbSize, linkThumbSize, backgroundColor, linkThumbSize, false)
                } else {
                    val displaySize = AppUtils.getActivityDisplaySize()
                    val minDisplaySize = Math.min(displaySize[0], displaySize[1]) * 75 / 100 + AppUtils.scaleDpToPx(4)
                    bitmap = ImageFileUtils.fitBitmap(bitmap, minDisplaySize, minDisplaySize / 16 * 11, backgroundColor, 0, true)
                }
                //saveBitmap
                key?.let { u ->
                    try {
                        val dstPath = File(StoragePaths.linkImageDir)
                        if (!dstPath.exists()) {
                            dstPath.mkdirs()
                        }
                        val d = File(dstPath, "${u}.jpg")
                        val dst = FileOutputStream(d)
                        val b = bitmap ?: throw NullPointerException()
                        b.compress(Bitmap.CompressFormat.JPEG, 85, dst)
                        dst.flush()
                        dst.close()
                    } catch (er: java.lang.Exception) {}
                }

                inputStream.close()
            } catch (ex: Exception) {
                status = false
            }
            // On failure with a fallback, the fallback becomes the URL and baseUrl becomes null;
            // this task returns without touching the request, leaving the callback to the retry.
            if (!status && this.baseUrl != null) {
                enqueueImageLoad(this.context, this.baseUrl, null, this.key, this.newItem, this.cacheable, this.enabled, this.callback)
                return
            }
            // Reached after success, or after failure with no fallback left, in which case bitmap
            // is null.
            this.newItem.bitmap = bitmap
            this.newItem.inProgress.set(false);
            synchronized(lock) {
                // When the label is registered in itemsById, its key and callback are used to save
                // the thumbnail again, so the caller is called here and once more by
                // ThumbnailSaveTask.
                itemsById[this.newItem.label]?.let {
                    // save thumbnail as JPG to file system
                    fetchThread.post(ThumbnailSaveTask(newItem, it.key, it.callback))
                }
            }
            // Runs on fetchThread, so a callback that touches views has to switch to the main
            // thread itself.
            this.callback?.invoke(this.newItem);
        }
    }

    /**
     * Writes the request's bitmap to <key>.jpg on fetchThread, then calls back; with a null key or
     * bitmap it skips the write but still calls back.
     */
    private class ThumbnailSaveTask internal constructor(
        private val newItem: ImageRequest,
        private val key: String?,
        private val callback: ((ImageRequest) -> Unit)?
    ) : Runnable {
        override fun run() {
            key?.let { unwrappedKey ->
                newItem.bitmap?.let { bitmap ->
                    try {
                        val dstPath = File(StoragePaths.linkImageDir)
                        if (!dstPath.exists()) {
                            dstPath.mkdirs()
                        }
                        val d = File(dstPath, "${unwrappedKey}.jpg")
                        val dst = FileOutputStream(d)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, dst)
                        dst.flush()
                        dst.close()
                    } catch (er: java.lang.Exception) {}
                }
            }
            this.callback?.invoke(this.newItem)
            findItem(newItem.label)?.bitmap = null
        }
    }

    /**
     * Carries the request and its settings from detectLinks into the fetch result.
     */
    private class LinkResolveCallback internal constructor(
        private val newItem: ImageRequest,
        private val context: Context?, private val key: String?,
        private val cacheable: Boolean,
        private val callback: ((ImageRequest) -> Unit)?
        ) :LinkFetchListener {
        /**
         * The success flag is not consulted; a null info leads to the no-image branch. Fields are
         * copied from info even when they are null.
         */
        override fun onFetched(info: LinkInfo?, success: Boolean) {
            newItem.url = info?.url
            newItem.thumbUrl = info?.thumbUrl
            newItem.fileName = info?.fileName
            val videoUrl = info?.videoUrl
            // Only a non-empty video URL containing "watch" sets enabled; nothing here sets it
            // back to false.
            if (!TextUtils.isEmpty(videoUrl) && videoUrl?.contains("watch") ?: false) {
                newItem.enabled = true
            }
            val foundImageUrl = pickImageUrl(info)
            if (foundImageUrl != defaultUrl) {
                // The resolved fallback rides along as baseUrl, so a failed download is retried
                // once at that address.
                enqueueImageLoad(WeakReference<Context>(this.context), foundImageUrl, resolveUrl(info, foundImageUrl), key, newItem, cacheable, newItem.enabled, callback)
            } else {
                // With no usable image, localPath holds the sentinel, inProgress stays set and the
                // callback runs on whatever thread delivered this result.
                newItem.localPath = defaultUrl
                // save thumbnail as JPG to file system
                synchronized(lock) {
                    itemsById[newItem.label]?.let {
                        fetchThread.post(ThumbnailSaveTask(newItem, it.key, it.callback))
                    }
                }
                callback?.invoke(newItem);
            }
        }
    }
}
