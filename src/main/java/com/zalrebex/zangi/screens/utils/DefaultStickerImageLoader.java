/*
 * Shows the thumbnail of a message's sticker in either an ImageView or a ReplyImageView, using the
 * placeholder, cache, resources and context inherited from ImageLoader. Every entry point appends
 * ".png" to the message's info string, asks StickerServiceImpl for that thumbnail file, and stops
 * when the service's isSticker check on that name is true. If the file exists, the bitmap comes
 * from the cache or is decoded off the main thread by a BitmapWorkerTask. That task is keyed by
 * the bare info string, which processBitmap turns back into the same file name. If the file is
 * missing, a download is requested instead. The entry points differ in view sizing, progress
 * handling, the download check and whether they return the file's bounds.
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
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.screens.widget.ReplyImageView;

import java.io.File;

public class DefaultStickerImageLoader extends ImageLoader {
    /**
     * Base of the download folder; every download request appends the context's density folder
     * suffix to it.
     */
    private final String stickerFolder;

    public DefaultStickerImageLoader(Context context) {
        super(context, true);
        stickerFolder = "missdefaultstickers";
    }

    /**
     * Any view that is not an ImageView is cast to ReplyImageView, so callers must pass one of the
     * two. A null object shows the placeholder, or the default resource when there is no
     * placeholder, and leaves the layout height untouched.
     */
    @Override
    public void loadImage(Object object, View view, int defaultImage) {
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
            return;
        }

        // Set before the isSticker check, so an isSticker hit or a download request leaves the
        // view sized to the default image; only an existing file replaces this height further
        // down.
        view.getLayoutParams().height = getResourceHeight(defaultImage);
        if (isImageView) {
            ((ImageView) view).setImageResource(defaultImage);
        } else {
            ((ReplyImageView) view).setBitmapToView(null);
        }

        // The object must be a ZangiMessage. Its info string is the cache key and the task key,
        // while the file and download names add ".png": info "abc" gives "abc.png".
        ZangiMessage message = (ZangiMessage) object;
        String data = message.getMsgInfo();

        File file = StickerServiceImpl.getInstance().getThumbnailFile(message.getMsgInfo() + ".png", context);

        if (StickerServiceImpl.getInstance().isSticker(message.getMsgInfo() + ".png")) {
            return;
        }

        if (file.exists()) {
            Bitmap bitmap = null;
            // With no cache, every call for an existing file goes through cancelPotentialWork and
            // may start a fresh decode.
            if (cache != null) {
                bitmap = cache.getBitmapFromCache(data);
            }
            if (bitmap != null) {
                if (isImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    ((ReplyImageView) view).setBitmapToView(bitmap);
                }
            } else if (cancelPotentialWork(data, view, defaultImage)) {
                // A new task starts only when cancelPotentialWork returns true. The AsyncDrawable
                // built from the placeholder and the task is set on the view before the task is
                // queued on the application's main executor with the info string.
                if (isImageView) {
                    ImageView imageView = (ImageView) view;
                    final BitmapWorkerTask task = new BitmapWorkerTask(imageView, defaultImage);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder, task);
                    imageView.setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), data);
                }
            }

            // Reads only the PNG header, so this is the file's pixel height; it is applied on both
            // the cache-hit and the task path.
            view.getLayoutParams().height = getFileHeight(file);
        } else {
            // Missing sticker files are fetched from the density-specific folder
            String downloadPath = stickerFolder;
            downloadPath = downloadPath + ImageFileUtils.getDensityFolderSuffix(context);
            // For info "abc" this requests "abc.png" from the stickerFolder value followed by the
            // density suffix, tagged with the message id.
            StickerServiceImpl.getInstance().downloadSticker(downloadPath, data.toString() + ".png", message.getMsgId());
        }
    }

    /**
     * Bounds-only decode, so no bitmap is allocated; outHeight is -1 if the resource cannot be
     * decoded.
     */
    public int getResourceHeight(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return options.outHeight;
    }

    /**
     * Same lookup as loadImage but never changes the layout height. It returns the thumbnail
     * file's bounds whenever the file exists, whether the bitmap came from the cache or a task was
     * started, and null for a null object, an isSticker hit or a download request.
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

        File file = StickerServiceImpl.getInstance().getThumbnailFile(message.getMsgInfo() + ".png", context);

        if (StickerServiceImpl.getInstance().isSticker(message.getMsgInfo() + ".png")) {
            return null;
        }

        if (file.exists()) {
            Bitmap bitmap = null;
            if (cache != null) {
                bitmap = cache.getBitmapFromCache(data);
            }
            if (bitmap != null) {
                if (isImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    ((ReplyImageView) view).setBitmapToView(bitmap);
                }
            } else if (cancelPotentialWork(data, view, defaultImage)) {
                if (isImageView) {
                    ImageView imageView = (ImageView) view;
                    final BitmapWorkerTask task = new BitmapWorkerTask(imageView, defaultImage);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder, task);
                    imageView.setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), data);
                }
            }
        } else {
            String downloadPath = stickerFolder;
            downloadPath = downloadPath + ImageFileUtils.getDensityFolderSuffix(context);
            StickerServiceImpl.getInstance().downloadSticker(downloadPath, data.toString() + ".png", message.getMsgId());
            return null;
        }
        return decodeFileBounds(file);
    }

    /**
     * With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth, outHeight
     * and outMimeType; on a decode failure outWidth and outHeight are -1.
     */
    BitmapFactory.Options decodeFileBounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /**
     * Resource counterpart of decodeFileBounds, built from the same kind of decode that
     * getResourceHeight uses.
     */
    public BitmapFactory.Options decodeResourceBounds(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return options;
    }


    /**
     * Accepts only an ImageView. Unlike the other entry points, it checks the message's
     * isNeedToDownload flag before the file check, so a flagged message requests a download even
     * when its thumbnail file already exists.
     */
    public BitmapFactory.Options showImageWithProgress(ProgressBar progress, Object object, ImageView view, int defaultImage) {
        if (object == null) {
            if (placeholder != null) {
                view.setImageBitmap(placeholder);
            } else {
                view.setImageResource(defaultImage);
            }
            return null;
        }

        // The bar is hidden again only when the method reaches its end with an existing file. The
        // isSticker and download returns leave it visible, and a null object never touches it.
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        view.setImageResource(defaultImage);

        ZangiMessage message = (ZangiMessage) object;
        String data = message.getMsgInfo();

        File file = StickerServiceImpl.getInstance().getThumbnailFile(message.getMsgInfo() + ".png", context);

        if (StickerServiceImpl.getInstance().isSticker(message.getMsgInfo() + ".png")) {
            return null;
        }

        if (message.isNeedToDownload()) {
            String downloadPath = stickerFolder;
            downloadPath = downloadPath + ImageFileUtils.getDensityFolderSuffix(context);
            StickerServiceImpl.getInstance().downloadSticker(downloadPath, data.toString() + ".png", message.getMsgId());
            return null;
        } else {
            if (file.exists()) {
                Bitmap bitmap = null;
                if (cache != null) {
                    bitmap = cache.getBitmapFromCache(data);
                }
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else if (cancelPotentialWork(data, view, defaultImage)) {
                    final BitmapWorkerTask task = new BitmapWorkerTask(view, defaultImage);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder, task);
                    view.setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), data);
                }
            } else {
                String downloadPath = stickerFolder;
                downloadPath = downloadPath + ImageFileUtils.getDensityFolderSuffix(context);
                StickerServiceImpl.getInstance().downloadSticker(downloadPath, data.toString() + ".png", message.getMsgId());
                return null;
            }
        }
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        return decodeFileBounds(file);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        File file =  StickerServiceImpl.getInstance().getThumbnailFile(data.toString() + ".png", context);
        if (file == null) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());

    }


    /**
     * Same bounds-only decode as decodeFileBounds, returning just the height, which is -1 when the
     * file cannot be decoded.
     */
    public int getFileHeight(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outHeight;
    }

}
