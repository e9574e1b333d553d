/*
 * Loads thumbnails for file-path keys by decoding each file scaled to the app's max image size; an
 * `IOException` prints its stack trace and yields null.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.utils.ImageFileUtils;

import java.io.IOException;

public class FileThumbnailLoader extends ImageLoader {

    public FileThumbnailLoader(Context context) {
        super(context, true, true);

    }

    @Override
    protected Bitmap processBitmap(Object data) {
        String path = (String) data;
        try {
            return ImageFileUtils.loadScaledBitmap(path, ImageFileUtils.getMaxImageSize());


        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }


}
