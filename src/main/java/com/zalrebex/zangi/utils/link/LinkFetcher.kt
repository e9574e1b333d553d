package com.zalrebex.zangi.utils.link

import com.zalrebex.zangi.core.utils.Logger
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads a link's page off the main thread and takes its preview from the Open Graph tags, falling
 * back to the title, the description meta tag and the page's images.
 */
class LinkFetcher {
    /**
     * A single thread runs fetches one at a time in call order, so a slow page can hold the next
     * ones back for up to TIMEOUT_MS.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun fetch(listener: LinkFetchListener, url: String) {
        executor.execute {
            val info = try {
                read(if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url")
            } catch (e: Exception) {
                Logger.error(TAG, "fetch $url: ${e.message}")
                null
            }
            // Called on the executor thread, not the main thread. On any failure it gets null and
            // false.
            listener.onFetched(info, info != null)
        }
    }

    private fun read(url: String): LinkInfo {
        val doc = Jsoup.connect(url).userAgent("Mozilla").timeout(TIMEOUT_MS).followRedirects(true).get()
        // Uses the address after redirects, so the host comes from the final page.
        val page = URL(doc.location().ifEmpty { url })
        val info = LinkInfo()
        info.host = page.protocol + "://" + page.host
        info.rootUrl = info.host
        info.thumbUrl = meta(doc, "og:title") ?: doc.title().ifEmpty { null }
        info.url = meta(doc, "og:description") ?: meta(doc, "description")
        info.fileName = meta(doc, "og:url") ?: doc.location()
        info.videoUrl = meta(doc, "og:video:url") ?: meta(doc, "og:video") ?: if (meta(doc, "og:type")?.startsWith("video") == true) doc.location() else null
        meta(doc, "og:image")?.let { info.imageUrls.add(it) }
        // The list keeps the og image first, then twitter, then page images, with no duplicates.
        meta(doc, "twitter:image")?.let { if (it !in info.imageUrls) info.imageUrls.add(it) }
        for (img in doc.select("img[src]")) {
            // absUrl resolves relative sources against the page and returns empty when it cannot,
            // which is skipped.
            val src = img.absUrl("src")
            if (src.isNotEmpty() && src !in info.imageUrls) info.imageUrls.add(src)
        }
        return info
    }

    private fun meta(doc: Document, name: String): String? {
        // The property attribute is checked first, then name, since pages put these tags under
        // either one.
        val element = doc.selectFirst("meta[property=$name]") ?: doc.selectFirst("meta[name=$name]")
        // Blank content counts as missing, so the caller's fallback is used.
        return element?.attr("content")?.trim()?.ifEmpty { null }
    }

    companion object {
        private const val TAG = "LinkFetcher"
        private const val TIMEOUT_MS = 15000
    }
}
