/*
 * Saves a loaded link preview from an ImageRequest onto a chat message and refreshes that
 * message's row in the conversation view. applyLinkInfo first makes sure a ZangiMessageInfo row
 * exists, then copies the request fields into the message and writes them through MessageDao and
 * the transport service. hasLink goes to -1 while the work runs, 0 when the result can't be
 * cached, and 1 when it is finished. If the request is still in progress, the row is refreshed and
 * hasLink stays -1.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.text.TextUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.dataaccess.dao.MessageDao
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.utils.ImageRequest

class LinkInfoApplier(
    private val view: ConversationItemView,
    private val message: ZangiMessage,
    private val position: Int,
) {

    /**
     * A separate DAO for each applier, used for the single-column preview updates.
     */
    private val messageDao = MessageDao(MainApplication.getMainContext())

    // Stores the loaded link preview on the message, persists it and refreshes the item.
    fun applyLinkInfo(item: ImageRequest) {
        var zangiMessageInfo = message.zangiMessageInfo

        // A message with no info row gets one filled with -1 placeholders, which is inserted and
        // linked to the message before any preview data is written.
        if (zangiMessageInfo == null) {
            zangiMessageInfo = ZangiMessageInfo()
            zangiMessageInfo.hasSmile = -1
            zangiMessageInfo.hasLink = -1
            zangiMessageInfo.msgId = message.msgId
            zangiMessageInfo.lWidth = -1f
            zangiMessageInfo.width = -1f
            Engine.getInstance().transportService.insertMessageInfo(zangiMessageInfo)
            message.zangiMessageInfo = zangiMessageInfo
            Engine.getInstance().transportService.updateMessage(message)
        } else {
            zangiMessageInfo.hasLink = -1
        }

        // A result that can't be cached marks the link as having no preview and stops there, so no
        // message fields change.
        if (!item.isCacheable) {
            zangiMessageInfo.hasLink = 0
            Engine.getInstance().transportService.updateMessageInfo(zangiMessageInfo)
            return
        }

        // Fields are copied as mapped here (fileName, thumbUrl, url, isEnabled); an empty value is
        // stored as the view's noneText.
        message.cannonicalUrl = if (TextUtils.isEmpty(item.fileName)) view.noneText else item.fileName
        message.title = if (TextUtils.isEmpty(item.thumbUrl)) view.noneText else item.thumbUrl ?: ""
        message.description = if (TextUtils.isEmpty(item.url)) view.noneText else item.url
        message.isVideoUrl = item.isEnabled

        messageDao.updateCanonicalUrl(message)
        messageDao.updateTitle(message)
        messageDao.updateDescription(message)
        messageDao.updateVideoUrl(message)

        val image = item.bitmap
        if (image != null) {
            message.aspectRatio = ImageFileUtils.getBitmapOrientation(image)
            messageDao.updateAspectRatio(message)
            // The image path is the link image directory plus msgId and ".jpg", for example msgId
            // 42 gives "<dir>42.jpg".
            message.imageUrl = StoragePaths.getLinkImageDir() + message.msgId + ".jpg"
            Engine.getInstance().transportService.updateMessage(message)
        } else if (item.inProgress.get()) {
            Engine.getInstance().transportService.updateMessage(message)
            Engine.getInstance().transportService.updateMessageInfo(zangiMessageInfo)
            val postData = Engine.getInstance().transportService.getMessageById(message.msgId)
            if (postData != null) {
                view.updateLinkItem(postData, position)
            }
            return
        } else if (item.localPath != null) {
            message.description = view.faildText
            message.title = view.faildText
            message.cannonicalUrl = view.faildText
            Engine.getInstance().transportService.updateMessage(message)
        } else {
            Engine.getInstance().transportService.updateMessage(message)
        }

        zangiMessageInfo.hasLink = 1
        Engine.getInstance().transportService.updateMessageInfo(zangiMessageInfo)

        // If mActivity is null, nothing is refreshed, although hasLink is already saved as 1.
        view.mActivity?.runOnUiThread {
            val postData = Engine.getInstance().transportService.getMessageById(message.msgId)
            if (postData != null) {
                view.updateLinkItem(postData, position)
            }
        }
    }
}
