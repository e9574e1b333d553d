/*
 * Plain holder for an image's bucket, key and file name, all nullable.
 */
package com.zalrebex.zangi.core.model.sms

class ImageSystemMessage {

    var bucket: String? = null
    var key: String? = null
    var filename: String? = null
}
