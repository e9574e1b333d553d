package com.zalrebex.zangi.screens.sms.gallery.callbacks;

import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;

import java.util.ArrayList;

/**
 * Where the gallery's photo albums come from.
 */
public interface GalleryDataSource {
    ArrayList<AlbumEntry> getAlbums();
}
