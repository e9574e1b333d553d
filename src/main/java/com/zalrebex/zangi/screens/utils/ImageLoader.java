/*
 * Loads bitmaps into views off the main thread, with the actual bitmap produced by a subclass's
 * processBitmap. A load first checks a static ImageCache shared by all loaders and keyed by
 * String.valueOf(data); on a miss it cancels any task for other data bound to the view, puts an
 * AsyncDrawable holding the placeholder and a weak link to a new BitmapWorkerTask on the view, and
 * runs the task on the application executor. The task waits while work is paused, decodes, caches
 * the bitmap, and on the main thread shows it, calls the callback or shows a fallback resource,
 * but only while the view still points at that same task. initCache must run before caching takes
 * effect.
 */
package com.zalrebex.zangi.screens.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.callbacks.ValueCallback;
import com.zalrebex.zangi.core.services.EngineService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.managers.IconCache;
import com.zalrebex.zangi.screens.widget.ReplyImageView;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

public abstract class ImageLoader {
    private static final String TAG = "l";
    protected final Context context;
    protected Resources resources;
    protected int imageSize;
    /**
     * Static and shared by every loader instance; null until initCache, and lookups treat null as
     * a miss.
     */
    protected static ImageCache cache;
    private boolean crossFadeEnabled = true;
    /**
     * Guarded by pauseWorkLock; worker tasks block while it is true.
     */
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();
    /**
     * Gates cache reads in the boolean loadImage overload and cache writes in the worker; the
     * callback overload reads the cache regardless.
     */
    private boolean memoryCacheEnabled = true;

    /**
     * Null unless setPlaceholderResource was called, in which case pending views show an empty
     * AsyncDrawable.
     */
    protected Bitmap placeholder;

    /**
     * Unlike the boolean constructors, this one needs a non-null context, leaves
     * memoryCacheEnabled at true, and is the only one that sets imageSize.
     */
    protected ImageLoader(Context context, int imageSize) {
        resources = context.getResources();
        this.imageSize = imageSize;
        this.context = context;
    }

    /**
     * Requires initCache to have run, since the cache is used without a null check.
     */
    public void removeFromCache(Object data) {
        cache.removeBitmapFromCache(String.valueOf(data));
    }

    public void setMemoryCacheEnabled(boolean memoryCacheEnabled) {
        this.memoryCacheEnabled = memoryCacheEnabled;
    }

    /**
     * Returns false only when the view's bound task is already loading equal data, so the caller
     * starts no duplicate. Example: a view loading "a" asked for "a" returns false; asked for "b",
     * the old task is cancelled with interruption and true is returned. A task whose data is still
     * null counts as different.
     */
    public static boolean cancelPotentialWork(Object data, View view, int resourceId) {
        BitmapWorkerTask bitmapWorkerTask = null;
        bitmapWorkerTask = getBitmapWorkerTask(view);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    protected static EngineService getEngineService() {
        return Engine.getInstance().getEngineService();
    }

    public void loadImage(Object data, final View imageView, int resId, ValueCallback cb) {
        // Null data never starts a load: the placeholder is preferred, else the given resource for
        // an ImageView, else the ReplyImageView is cleared.
        if (data == null) {
            if (placeholder != null) {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(placeholder);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(placeholder);
                }
            } else {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageResource(resId);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(null);
                }
            }
            return;
        }
        Bitmap bitmap = null;
        if (cache != null) {
            bitmap = cache.getBitmapFromCache(String.valueOf(data));
        }
        if (bitmap != null) {
            // Any view that is not an ImageView is cast to ReplyImageView; such views get a cached
            // bitmap or null but never a background load.
            if (imageView instanceof ImageView) {
                final ImageView innerImageView = (ImageView) imageView;
                innerImageView.setImageBitmap(bitmap);
            } else {
                ((ReplyImageView) imageView).setBitmapToView(bitmap);
            }
        } else if (cancelPotentialWork(data, imageView, resId)) {
            if (imageView instanceof ImageView) {
                final ImageView innerImageView = (ImageView) imageView;
                final BitmapWorkerTask task = new BitmapWorkerTask(innerImageView, resId, cb);

                // Set before execution so cancelPotentialWork can compare data even before
                // doInBackground starts.
                task.data = data;
                // Binding the task to the view through this drawable is what later lets the task
                // tell whether the view still wants its result.
                final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder, task);
                innerImageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(MainApplication.Companion.getExecutor(), data);
            } else {
                ((ReplyImageView) imageView).setBitmapToView(null);
            }
        }
    }

    /**
     * Returns null for a null or non-ImageView view, a drawable that is not an AsyncDrawable (for
     * example after displayBitmap replaced it), or a cleared weak reference.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(View imageView) {
        BitmapWorkerTask bitmapWorkerTask = null;
        if (imageView != null && imageView instanceof ImageView) {
            ImageView innerImageView = (ImageView) imageView;
            final Drawable drawable = innerImageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                bitmapWorkerTask = asyncDrawable.getBitmapWorkerTask();
            }
        }
        return bitmapWorkerTask;
    }

    protected ImageLoader(Context context, boolean memoryCache) {
        this(context, memoryCache, true);
    }

    protected ImageLoader(Context context, boolean memoryCache, boolean log) {
        if (context == null) {
            context = MainApplication.Companion.getMainContext();
        }
        this.resources = context.getResources();
        this.context = context;
        this.memoryCacheEnabled = memoryCache;
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            // Only unpausing wakes the waiting tasks; each rechecks the flag and its cancellation
            // in its wait loop.
            if (!pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    protected abstract Bitmap processBitmap(Object data);

    /**
     * Holds the task weakly, so the drawable does not keep a task reachable after it ends.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    public static ImageCache getCache() {
        return cache;
    }

    public void loadImage(Object data, final View imageView, int resId) {
        loadImage(data, imageView, resId, null);
    }

    /**
     * Without a callback and restricted to ImageView; ignoreCache drops the cached entry, even
     * with the memory cache disabled, and forces a fresh load. The task's data is assigned only
     * when doInBackground runs.
     */
    public void loadImage(Object data, ImageView imageView, int resId, boolean ignoreCache) {
        if (data == null) {
            if (placeholder != null) {
                imageView.setImageBitmap(placeholder);
            } else {
                imageView.setImageResource(resId);
            }
            return;
        }
        Bitmap bitmap = null;
        if (cache != null && memoryCacheEnabled) {
            bitmap = cache.getBitmapFromCache(String.valueOf(data));
        }
        if (cache != null && ignoreCache) {
            cache.removeBitmapFromCache(String.valueOf(data));
            bitmap = null;
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(data, imageView, resId)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, resId);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholder, task);
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(MainApplication.Companion.getExecutor(), data);
        }
    }

    public void setPlaceholderResource(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        // The placeholder comes from IconCache; the options built above are not passed to it.
        placeholder = IconCache.INSTANCE.loadBitmap(context, resId);
    }

    /**
     * Adds a cache to this worker
     */
    public static void initCache(FragmentManager fragmentManager, float percent) {
        // Only the first call creates the cache; later calls keep it and ignore their percent
        // argument.
        if (cache == null) {
            cache = ImageCache.getInstance(fragmentManager, percent);
        }
    }

    public void setCrossFadeEnabled(boolean enabled) {
        this.crossFadeEnabled = enabled;
    }

    protected void showResource(ImageView imageView, int resourceId) {
        imageView.setImageResource(resourceId);
    }

    private void displayBitmap(final ImageView imageView, final Bitmap bitmap) {
        // Cross-fades over 100 ms from the current drawable, normally the placeholder
        // AsyncDrawable, to the new bitmap. Either branch unbinds the task from the view.
        if (crossFadeEnabled) {
            final TransitionDrawable drawable = new TransitionDrawable(new Drawable[] { imageView.getDrawable(),
                    new BitmapDrawable(resources, bitmap) });
            drawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(drawable);
            drawable.startTransition(100);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Two passes over the same descriptor: the first reads only the dimensions, the second decodes
     * at the computed sample size.
     */
    public static Bitmap decodeSampledBitmap(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * Starts from the smaller rounded side ratio, then grows it. Example: a 2000x100 image for
     * 100x100 gives ratios 1 and 20, so 1; 200000 pixels against a cap of 20000 raise it through 2
     * (50000) and 3 (22222) to 4 (12500). An image within the requested size returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            inSampleSize = (halfHeight < halfWidth) ? halfHeight : halfWidth;
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            // Grow the sample size until the decoded pixel count is at most twice the requested one
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Inner class so it reaches the enclosing loader's processBitmap, cache, pause lock and
     * display logic. The view and callback are held weakly, so a pending task does not keep them
     * alive.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private Object data;
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<Integer> resourceReference;
        private final WeakReference<ValueCallback> callbackReference;

        public BitmapWorkerTask(ImageView imageView, int resID) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            resourceReference = new WeakReference<Integer>(resID);
            callbackReference = null;
        }

        public BitmapWorkerTask(ImageView imageView, int resID, ValueCallback cb) {
            this.imageViewReference = new WeakReference<ImageView>(imageView);
            this.resourceReference = new WeakReference<Integer>(resID);
            this.callbackReference = new WeakReference<ValueCallback>(cb);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // Data is recorded here as well, which covers tasks from the boolean overload that
            // were started without it.
            data = params[0];
            final String dataString = String.valueOf(data);
            Bitmap bitmap = null;

            synchronized (pauseWorkLock) {
                // cancel(true) interrupts the waiting thread; the caught interrupt lets the loop
                // recheck isCancelled and exit.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Skips the decode when cancelled or when the view has been collected or rebound to
            // another task.
            if (!isCancelled() && getAttachedImageView() != null) {
                bitmap = processBitmap(params[0]);
            }
            // The bitmap is cached even if the view no longer wants it, so a later request for the
            // same data hits the cache.
            if (bitmap != null && cache != null && memoryCacheEnabled) {
                Logger.info(TAG, "Bitmap added to cache with key = " + dataString);
                cache.addBitmapToCache(dataString, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task is treated as having no bitmap.
            if (isCancelled()) {
                bitmap = null;
            }
            final ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                displayBitmap(imageView, bitmap);
            } else {

                // Without a bitmap, a callback bound to the still-current task gets the data;
                // otherwise the fallback resource is shown if it is non-zero.
                final ValueCallback cb = getCallback();
                if (cb != null) {
                    cb.onValue(data);
                } else {
                    final int resourceID = getResourceId();
                    if (imageView != null && resourceID != 0 && resourceReference.get() != null) {
                        showResource(imageView, resourceID);
                    }
                }
            }
        }

        @Override
        @TargetApi(11)
        protected void onCancelled(Bitmap value) {
            super.onCancelled(value);
            // Wakes other tasks waiting on the pause lock so they recheck their state.
            synchronized (pauseWorkLock) {
                pauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the view only while its drawable still refers to this task; if the view was
         * given another load meanwhile, returns null.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }

        /**
         * Same binding check as getAttachedImageView, so a stale task never calls the callback.
         */
        private ValueCallback getCallback() {
            if (callbackReference != null && callbackReference.get() != null) {
                final ValueCallback result = callbackReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageViewReference.get());
                if (this == bitmapWorkerTask) {
                    return result;
                }
            }
            return null;
        }

        /**
         * Returns 0, meaning show nothing, when the reference is gone or the view is bound to
         * another task.
         */
        private int getResourceId() {
            if (resourceReference.get() != null) {
                final int result = resourceReference.get().intValue();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageViewReference.get());
                if (this == bitmapWorkerTask) {
                    return result;
                }
            }
            return 0;
        }
    }
}
