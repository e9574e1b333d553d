/*
 * Holds one optional sticker bucket, exposed as a read-only property.
 */
package com.zalrebex.zangi.bottomPanel

import com.zalrebex.zangi.core.model.sticker.StickerBucket

class StickerBucketHolder(
    val bucket: StickerBucket?,
    selectedExpand: Boolean
) {

}
