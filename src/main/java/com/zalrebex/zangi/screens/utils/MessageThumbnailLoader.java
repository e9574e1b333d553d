/*
 * Loads message image thumbnails keyed by download id. It reads "<temp dir><id>.jpg" when that
 * file exists, and otherwise asks the transport service for the message's stored thumbnail. Above
 * API 19 the file is decoded in full only after a bounds-only pass shows enough memory, and
 * nothing is cropped. On 19 and below, every result is cropped to a rounded center using box sizes
 * computed from the display. The latest result is also kept for `getThumbnail`.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.utils.AppUtils;

import java.io.File;

public class MessageThumbnailLoader extends ImageLoader {

    /**
     * Overwritten by every `processBitmap` call, null results included, so it reflects only the
     * most recent load on this instance.
     */
    private Bitmap thumbnail;
    private final int largeWidth;
    private final int largeHeight;

    private final int smallWidth;
    private final int smallHeight;
    private int cornerRadius;

    public MessageThumbnailLoader(Context context) {
        super(context, true, true);
        int[] activityDisplaySize = AppUtils.getActivityDisplaySize();
        // Box sizes come from the shorter display side. At 1080x1920 that is 1080, giving a large
        // box of 810x550 ((810/16)*11 with integer division) and a small box of 604x800
        // ((604/12)*16).
        largeWidth = Math.min(activityDisplaySize[0], activityDisplaySize[1]) * 75 / 100;
        largeHeight = (largeWidth / 16) * 11;
        smallWidth = Math.min(activityDisplaySize[0], activityDisplaySize[1]) * 56 / 100;
        smallHeight = (smallWidth / 12) * 16;
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.corner_radius);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        String imageDownloadId = (String) data;
        File localImage = new File(StoragePaths.INSTANCE.getTempDir() + imageDownloadId + ".jpg");
        Bitmap thumbnail = null;

        if (Build.VERSION.SDK_INT > 19) {
            if (localImage.exists()) {
                BitmapFactory.Options checkBiteMapOption = new BitmapFactory.Options();
                // The first pass reads only the image dimensions, with no pixel memory allocated,
                // so the memory check can run before the real decode.
                checkBiteMapOption.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localImage.getAbsolutePath(), checkBiteMapOption);
                // If memory is judged too low, the thumbnail stays null; the message's stored
                // thumbnail is not tried as a fallback.
                if (ImageFileUtils.hasEnoughMemory(checkBiteMapOption)) {
                    thumbnail = BitmapFactory.decodeFile(localImage.getAbsolutePath());
                }
            } else {
                ZangiMessage m = com.zalrebex.zangi.ZangiEngine.getInstance().getTransportService().getMessageById(imageDownloadId);
                if (m != null) {
                    thumbnail = m.getThumbnail(context);
                } else {
                    thumbnail = null;
                }
            }
        } else {
            if (localImage.exists()) {
                thumbnail = BitmapFactory.decodeFile(localImage.getAbsolutePath());
                // Below API 20, both the file result and the message thumbnail are passed through
                // the rounded center crop with the precomputed box sizes.
                thumbnail = ImageFileUtils.cropRoundedCenter(thumbnail, largeWidth, largeHeight, smallWidth, smallHeight, cornerRadius);
            } else {
                ZangiMessage m = com.zalrebex.zangi.ZangiEngine.getInstance().getTransportService().getMessageById(imageDownloadId);
                if (m != null) {
                    thumbnail = m.getThumbnail(context);
                    thumbnail = ImageFileUtils.cropRoundedCenter(thumbnail, largeWidth, largeHeight, smallWidth, smallHeight, cornerRadius);
                } else {
                    thumbnail = null;
                }
            }
        }
        // The result is stored before being returned, so `getThumbnail` sees the same bitmap the
        // loader hands back.
        this.thumbnail = thumbnail;
        return thumbnail;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
