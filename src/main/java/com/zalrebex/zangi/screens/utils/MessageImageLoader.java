/*
 * Shows downloadable sticker images for messages in an ImageView or a ReplyImageView, with the
 * placeholder, cache, resources and context inherited from ImageLoader. Each entry point passes
 * the message's info string to StickerServiceImpl.getStickerDownload and works from the
 * StickerPathInfo it returns. getImageFileName(true) serves as the file name, the cache key and
 * the task key. The sticker id plus the context's density suffix is the download folder. An
 * existing file is shown from the cache or through a BitmapWorkerTask whose processBitmap resolves
 * that name with getStickerFile; a missing file leads to a download request.
 */
package com.zalrebex.zangi.screens.utils;

import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl.StickerPathInfo;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.screens.widget.ReplyImageView;

import java.io.File;

public class MessageImageLoader extends ImageLoader {


    /**
     * Calls the three-argument ImageLoader constructor and enables cross-fade, the same setup
     * StickerAssetLoader and VideoThumbnailLoader use.
     */
    public MessageImageLoader(Context context) {
        super(context, true, false);
        setCrossFadeEnabled(true);
    }

    /**
     * Accepts only an ImageView and shows the progress bar before the lookup. The bar is hidden
     * again only on the final path, so every null return after that point leaves it visible. The
     * checks run in order: the isSticker name check, then isDownloaded for the folder and name,
     * then the file state.
     */
    public BitmapFactory.Options showImageWithProgress(ProgressBar progress, Object object, ImageView imageView, int defaultImage) {
        if (object == null) {
            if (placeholder != null) {
                imageView.setImageBitmap(placeholder);
            } else {
                imageView.setImageResource(defaultImage);
            }
            return null;
        }

        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        imageView.setImageResource(defaultImage);

        ZangiMessage message = (ZangiMessage) object;
        String data = message.getMsgInfo();

        StickerPathInfo stickerPathInfo = StickerServiceImpl.getInstance().getStickerDownload(data);

        File file = StickerServiceImpl.getInstance().getStickerFile(stickerPathInfo.getImageFileName(true), context);

        // A zero-length file counts as missing: a file left at 0 bytes is downloaded again rather
        // than decoded, unless one of the next two checks returns first.
        boolean needTodownload = !file.exists()||file.length()==0;
        if (StickerServiceImpl.getInstance().isSticker(stickerPathInfo.getImageFileName(true))) {
            return null;
        }
        if (StickerServiceImpl.getInstance().isDownloaded(stickerPathInfo.getStickerId() + ImageFileUtils.getDensityFolderSuffix(context),stickerPathInfo.getImageFileName(true))) {
            return null;
        }
        if (needTodownload){
            StickerServiceImpl.getInstance().downloadSticker(stickerPathInfo.getStickerId() + ImageFileUtils.getDensityFolderSuffix(context), stickerPathInfo.getImageFileName(true), message.getMsgId());
            return null;
        } else {
            Bitmap bitmap = null;
            if (cache != null) {
                bitmap = cache.getBitmapFromCache(stickerPathInfo.getImageFileName(true));
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (cancelPotentialWork(stickerPathInfo.getImageFileName(true), imageView, defaultImage)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView, defaultImage);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder, task);
                imageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerPathInfo.getImageFileName(true));
            }
        }
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        // Reached only with an existing, non-empty file, so the options hold its bounds; they are
        // returned even when the bitmap came from the cache.
        return decodeFileBounds(file);
    }

    public int getResourceHeight(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return options.outHeight;
    }

    /**
     * Works like showImageWithProgress without the progress bar or the isDownloaded check, and
     * treats any existing file as present, even an empty one. It returns the file's bounds, or
     * null for a null object, an isSticker hit or a download request.
     */
    public BitmapFactory.Options showImageAndGetOptions(Object object, View view, int defaultImage) {
        boolean isImageView = view instanceof ImageView;
        if (object == null) {
            if (placeholder != null) {
                if (isImageView) {
                    ((ImageView) view).setImageBitmap(placeholder);
                } else {
                    ((ReplyImageView) view).setBitmapToView(placeholder);
                }
            } else {
                if (isImageView) {
                    ((ImageView) view).setImageResource(defaultImage);
                } else {
                    ((ReplyImageView) view).setBitmapToView(null);
                }
            }
            return null;
        }

        if (isImageView) {
            ((ImageView) view).setImageResource(defaultImage);
        } else {
            ((ReplyImageView) view).setBitmapToView(null);
        }

        ZangiMessage message = (ZangiMessage) object;
        String data = message.getMsgInfo();

        StickerPathInfo stickerPathInfo = StickerServiceImpl.getInstance().getStickerDownload(data);

        File file = StickerServiceImpl.getInstance().getStickerFile(stickerPathInfo.getImageFileName(true), context);

        if (StickerServiceImpl.getInstance().isSticker(stickerPathInfo.getImageFileName(true))) {
            return null;
        }

        if (file.exists()) {
            Bitmap bitmap = null;
            if (cache != null) {
                bitmap = cache.getBitmapFromCache(stickerPathInfo.getImageFileName(true));
            }
            if (bitmap != null) {
                if (isImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    ((ReplyImageView) view).setBitmapToView(bitmap);
                }
            } else if (cancelPotentialWork(stickerPathInfo.getImageFileName(true), view, defaultImage)) {
                // On a cache miss, a ReplyImageView is cleared and no decode is started for it;
                // only an ImageView gets a task.
                if (isImageView) {
                    ImageView imageView = (ImageView) view;
                    final BitmapWorkerTask task = new BitmapWorkerTask(imageView, defaultImage);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder, task);
                    imageView.setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerPathInfo.getImageFileName(true));
                } else {
                    ((ReplyImageView) view).setBitmapToView(null);
                }

            }
        } else {
            StickerServiceImpl.getInstance().downloadSticker(stickerPathInfo.getStickerId() + ImageFileUtils.getDensityFolderSuffix(context), stickerPathInfo.getImageFileName(true), message.getMsgId());
            return null;
        }
        return decodeFileBounds(file);
    }

    /**
     * Bounds-only decode: decodeFile returns no bitmap and fills outWidth, outHeight and
     * outMimeType, which are -1 for the size when decoding fails.
     */
    public BitmapFactory.Options decodeFileBounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Override
    public void loadImage(Object object, View view, int defaultImage) {
        if (object == null) {
            if (placeholder != null) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(placeholder);
                } else {
                    ((ReplyImageView) view).setBitmapToView(placeholder);
                }
            } else {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageResource(defaultImage);
                } else {
                    ((ReplyImageView) view).setBitmapToView(null);
                }
            }
            return;
        }

        // Set before the isSticker check, so an isSticker hit or a download request keeps the
        // default image's height; only an existing file replaces it below.
        view.getLayoutParams().height = getResourceHeight(defaultImage);

        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(defaultImage);
        } else {
            ((ReplyImageView) view).setBitmapToView(null);
        }

        ZangiMessage message = (ZangiMessage) object;
        String data = message.getMsgInfo();

        StickerPathInfo stickerPathInfo = StickerServiceImpl.getInstance().getStickerDownload(data);

        File file = StickerServiceImpl.getInstance().getStickerFile(stickerPathInfo.getImageFileName(true), context);

        if (StickerServiceImpl.getInstance().isSticker(stickerPathInfo.getImageFileName(true))) {
            return;
        }

        if (file.exists()) {
            Bitmap bitmap = null;
            if (cache != null) {
                bitmap = cache.getBitmapFromCache(stickerPathInfo.getImageFileName(true));
            }
            if (bitmap != null) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    ((ReplyImageView) view).setBitmapToView(bitmap);
                }
            } else if (cancelPotentialWork(stickerPathInfo.getImageFileName(true), view, defaultImage)) {
                if (view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    final BitmapWorkerTask task = new BitmapWorkerTask(imageView, defaultImage);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder, task);
                    imageView.setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerPathInfo.getImageFileName(true));

                } else {
                    ((ReplyImageView) view).setBitmapToView(null);
                }

            }
            view.getLayoutParams().height = getFileHeight(file);
        } else {
            StickerServiceImpl.getInstance().downloadSticker(stickerPathInfo.getStickerId() + ImageFileUtils.getDensityFolderSuffix(context), stickerPathInfo.getImageFileName(true), message.getMsgId());
            return;
        }
    }

    /**
     * Resource counterpart of decodeFileBounds; getResourceHeight reads the outHeight of the same
     * kind of decode.
     */
    public BitmapFactory.Options decodeResourceBounds(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return options;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        File file = StickerServiceImpl.getInstance().getStickerFile(data.toString(), context);

        if (file == null) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        return bitmap;
    }

    /**
     * Returns only the height from a bounds-only decode, which is -1 when the file cannot be
     * decoded.
     */
    public int getFileHeight(File file) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outHeight;
    }

}
