/*
 * Produces album thumbnails for `PhotoEntry` items. It first asks MediaStore for a mini thumbnail
 * by image id; if none comes back and the file exists, it decodes the file scaled to the app's max
 * image size. Any bitmap it gets is then rotated to match the file's EXIF orientation. All of this
 * runs under one per-instance lock, so each loader builds one thumbnail at a time. Errors are
 * logged, and the bitmap built so far is returned, which may be null.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;

import java.io.File;
import java.io.IOException;

public class AlbumThumbnailLoader extends ImageLoader {


    /**
     * Target size passed to the scaled file decode; it is read once when the loader is
     * constructed.
     */
    private int thumbnailSize = ImageFileUtils.getMaxImageSize();
    private final Object lock = new Object();

   public AlbumThumbnailLoader(Context context) {
        super(context, true, false);
        this.setCrossFadeEnabled(true);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // Serializes every `processBitmap` call on this instance, so the MediaStore query, file
        // decode and rotation of different entries never overlap.
        synchronized (lock) {
            PhotoEntry photoEntry = (PhotoEntry) data;
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), photoEntry.imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            // The file fallback runs only when MediaStore returned no thumbnail and the path
            // exists on disk; otherwise the result stays null and the rotation step is skipped.
            if (bitmap == null && new File(photoEntry.path).exists()) {
                try {
                    bitmap = ImageFileUtils.loadScaledBitmap(photoEntry.path ,thumbnailSize);
                }catch (Exception e){
                    Logger.error("AlbumsThumbnailsLoader","Ex = " + e.toString());
                }
            }
            if (bitmap != null){
                try {
                    // If the rotation throws, the unrotated bitmap from the previous step is still
                    // returned.
                    bitmap = applyExifRotation(bitmap, photoEntry.path, photoEntry.imageId);
                }catch (Exception e){
                    Logger.error("AlbumsThumbnailsLoader","Ex = " + e.toString());
                }
            }
            return bitmap;
        }
    }

    private Bitmap applyExifRotation(Bitmap bitmap, String path, int imageId) throws IOException {
        final int exifRotation = getExifRotation(path);
        // With zero degrees the input bitmap is returned as is, with no new bitmap allocated.
        if (exifRotation != 0) {
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(exifRotation);
                // Builds a rotated copy with filtering; for example, 90 degrees on a 160x120
                // bitmap gives a 120x160 result.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        return bitmap;
    }

    /**
     * Maps the file's EXIF orientation tag to clockwise degrees. Only the three pure rotations are
     * recognized; flips, undefined orientation, a missing tag or an unreadable file all give 0.
     */
    public int getExifRotation(String path) {
        int rotate = 0;
        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // The UNDEFINED default matches no case below, so `rotate` stays 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

}
