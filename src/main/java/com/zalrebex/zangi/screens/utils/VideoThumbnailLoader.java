/*
 * Produces video thumbnails for ImageLoader's tasks by asking MediaStore for the mini-kind
 * thumbnail of a VideoEntry's video id.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

public class VideoThumbnailLoader extends ImageLoader {

    public VideoThumbnailLoader(Context context) {
        super(context, true, false);
        setCrossFadeEnabled(true);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        final VideoEntry videoEntry = (VideoEntry) data;
        ContentResolver crThumb = context.getContentResolver();
        // The data must be a VideoEntry; passing null options requests the thumbnail with default
        // decoding.
        return MediaStore.Video.Thumbnails.getThumbnail(crThumb, videoEntry.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }

}
