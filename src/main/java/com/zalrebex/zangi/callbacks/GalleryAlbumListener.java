/*
 * Single no-argument callback, named updateGalleryAlbom, invoked to refresh an album.
 */
package com.zalrebex.zangi.callbacks;

public interface GalleryAlbumListener {
    void updateGalleryAlbom();
}
