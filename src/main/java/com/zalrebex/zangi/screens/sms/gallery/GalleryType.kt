package com.zalrebex.zangi.screens.sms.gallery

/**
 * Holds the kinds of pick the gallery is opened for.
 */
class GalleryType private constructor() {
    /**
     * What the gallery lets the user pick: photos, videos, both, or one photo for a profile
     * picture.
     */
    enum class GallerySelectType {
        SELECT_IMAGE,
        SELECT_VIDEO,
        SELECT_IMAGE_AND_VIDEO,
        /**
         * Makes the first tapped photo the picker's result and hides the Send button.
         */
        SELECT_IMAGE_FOR_PROFILE
    }
}
