/*
 * Numbers the kinds of stored message content and maps a message to its kind. The companion
 * receives a lookup map from each numeric value to its constant.
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage

enum class MessageContentType(val value: Int) {
    none(0),
    image(1),
    video(2),
    voice(3),
    file(4),
    gif(5),
    gifTemp(6),
    thumbnail(7),
    profileImages(8),
    profileVideos(9),
    profileThumb(10);

    companion object MessageContentTypeLookup : ValueMap<Int, MessageContentType>(MessageContentType.values().associateBy(MessageContentType::value)) {

        fun getContentType(message: ZangiMessage?): MessageContentType {
            // A null message or a message with a null type maps to none.
            if (message?.type == null) {
                return MessageContentType.none
            }

            // The GIF check runs before messageType is read, so a GIF message maps to gif whatever
            // its type.
            if (message.isGif()) {
                return MessageContentType.gif
            }

            // Thumbnail image and video types share the kind of their full media. gifTemp,
            // thumbnail and the profile kinds are never returned by this method.
            return when (message.messageType) {
                MessageType.image,
                MessageType.thumb_image -> {
                    MessageContentType.image
                }
                MessageType.video,
                MessageType.thumb_video -> {
                    MessageContentType.video
                }
                MessageType.file -> {
                    MessageContentType.file
                }
                MessageType.voice -> {
                    MessageContentType.voice
                }
                else -> {
                    MessageContentType.none
                }
            }
        }
    }
}
