package com.zalrebex.zangi.screens.sms.gallery.contract;

/**
 * The gallery pages a gallery host shows on request: an album's photo or video thumbnails, or the
 * page that sends the picked files.
 */
public enum GalleryScreen {
    IMAGE_THUMBNAILS,
    VIDEO_THUMBNAILS,
    /**
     * Shows no page; the host sends the selection instead.
     */
    SEND_FILE
}
