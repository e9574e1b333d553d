package com.zalrebex.zangi.items.conversationAdapterItems

import android.graphics.Bitmap
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * A bitmap the message bitmap loader finished for one cell of a group of media messages: key is
 * the cell's index in the group, id the message's database id, thumbExists whether its thumbnail
 * file is on disk.
 */
class MessageResult(
    val bitmap: Bitmap?,
    var message: ZangiMessage?,
    val key: Int,
    val id: Long,
    val thumbPath: String?,
    val thumbExists: Boolean
)
