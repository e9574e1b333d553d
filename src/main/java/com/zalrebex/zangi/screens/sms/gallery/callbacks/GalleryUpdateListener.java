package com.zalrebex.zangi.screens.sms.gallery.callbacks;

/**
 * Told when a gallery item changes (its selection or its edited file), so a page can redraw it.
 */
public interface GalleryUpdateListener {
    /**
     * isSingle tells whether one element changed; ZangiFileGalleryActivity always passes true.
     */
    void onUpdate(Object element, boolean isSingle);
}
