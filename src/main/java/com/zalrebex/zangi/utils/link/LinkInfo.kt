package com.zalrebex.zangi.utils.link

/**
 * What a link's page says about itself, in the fields LinkPreviewManager hands on to the message:
 * url the page's description, thumbUrl its title, fileName its canonical address; imageUrls its
 * preview pictures, best first; host and rootUrl its scheme and host ("https://example.com").
 */
class LinkInfo {
    var url: String? = null
    var thumbUrl: String? = null
    var fileName: String? = null
    var videoUrl: String? = null
    /**
     * Starts empty, never null. LinkFetcher adds og:image first, then twitter:image, then the
     * page's images.
     */
    var imageUrls: MutableList<String> = ArrayList()
    var host: String? = null
    var rootUrl: String? = null
}
