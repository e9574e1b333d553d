/*
 * Decodes gallery bucket images for ImageLoader. processBitmap takes a BucketInfo and loads its
 * file scaled to the larger of its width and height. It returns null for any other input or when
 * reading the file fails.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.screens.sms.gallery.model.BucketInfo;
import com.zalrebex.zangi.screens.utils.ImageLoader;

import java.io.IOException;

public class MediaItemBitmapLoader extends ImageLoader {

    public MediaItemBitmapLoader(Context context, int maxImageSize) {
        super(context, maxImageSize);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap bitmap = null;
        if (data instanceof BucketInfo) {
            BucketInfo bucket = (BucketInfo) data;
            if (bucket != null) {
                try {
                    // Example: a bucket 1200 wide and 800 high is loaded with a size limit of
                    // 1200.
                    bitmap = ImageFileUtils.loadScaledBitmap(bucket.getPath(), Math.max(bucket.getWidth(), bucket.getHeight()));
                } catch (IOException e) {

                }
            }
        }
        return bitmap;
    }
}
