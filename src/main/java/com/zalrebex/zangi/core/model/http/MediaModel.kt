/*
 * Describes one media item; numeric fields default to -1 and strings to empty when unset.
 */
package com.zalrebex.zangi.core.model.http

class MediaModel {
    var media = false

    var userId: Int? = -1
    var name: String? = ""
    var caption: String? = ""
    var location: String? = ""
    var type: Int? = -1
    var createdAt: Long? = -1L
}
