package com.zalrebex.zangi.items.conversationAdapterItems

/**
 * What tapping a media message's centre button does: nothing, cancel the running transfer,
 * start the upload or download, play the video, or play the GIF.
 */
enum class ConversationItemAction {
    NONE,
    CANCEL,
    /**
     * One value serves both directions; the message decides whether it is an upload or a download.
     */
    UPDOWN,
    PLAY,
    GIF
}
