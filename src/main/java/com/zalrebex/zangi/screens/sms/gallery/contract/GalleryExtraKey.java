package com.zalrebex.zangi.screens.sms.gallery.contract;

/**
 * Keys of the extras handed with a gallery page: an album's photos or videos, or one video.
 */
public enum GalleryExtraKey {
    /**
     * Value is an ArrayList<PhotoEntry>; without it the page is empty.
     */
    PHOTOS,
    /**
     * Value is an ArrayList<VideoEntry>; without it the page is empty.
     */
    VIDEOS,
    VIDEO_ITEM
}
