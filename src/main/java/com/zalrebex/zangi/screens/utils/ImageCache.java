package com.zalrebex.zangi.screens.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.utils.Logger;

/**
 * Bitmap memory cache sized in kilobytes; the LruCache is static, so a new instance replaces it
 * for every holder.
 */
public class ImageCache {
    private int cacheSize;
    /**
     * Heap limit in KB, taken once at class load.
     */
    final static int maxMemoryKb = ((int) (Runtime.getRuntime().maxMemory() / 1024));

    private static LruCache<String, Bitmap> memoryCache;
    private static final String logTag = "k";

    private ImageCache(float memCacheSizePercent) {
        initCache(memCacheSizePercent);
    }

    // find or create cache fragment to get stored cache data between Activity recreation (e.g. on screen orientation change)
    public static ImageCache getInstance(FragmentManager activity, float memCacheSizePercent) {
        RetainedCacheFragment mRetainedFragment = getRetainedFragment(activity);
        ImageCache mImageCache = (ImageCache) mRetainedFragment.getRetained();
        if (mImageCache == null) {
            mImageCache = new ImageCache(memCacheSizePercent);
            mRetainedFragment.setRetained(mImageCache);
        }
        return mImageCache;
    }

    /**
     * Initializes the memory cache.
     *
     * @param memCacheSizePercent float between 0.05 and 0.8 (inclusive) to set how much memory should be allocated to this cache.
     */
    private void initCache(float memCacheSizePercent) {
        cacheSize = percentToCacheSize(memCacheSizePercent);
        // The computed size is also saved to config under IMAGE_CACHE_SIZE.
        NotificationHelper.getInstance().getConfigService().putInt("IMAGE_CACHE_SIZE", cacheSize);
        Logger.info(logTag, "Image cache size=" + cacheSize);

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                int bitmapSizeInKB = sizeOfBitmap(bitmap) / 1024;
                // Bitmaps under 1 KB count as 1, so every entry adds to the total and the limit
                // stays bounded by count too.
                return bitmapSizeInKB == 0 ? 1 : bitmapSizeInKB;
            }
        };
    }

    /**
     * Adds a bitmap (drawable) to the memory cache.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }

        // Add to memory cache
        if (memoryCache != null && memoryCache.get(key) == null) {
            memoryCache.put(key, bitmap);
            Logger.info(logTag, "!!!!!addBitmapToCache mMemoryCache.size =" + memoryCache.size());
        }
    }

    public void removeBitmapFromCache(String key) {
        if (memoryCache != null) {
            memoryCache.remove(key);
        }
    }

    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
            Logger.info(logTag, "!!!!!Clear Cache, end size=" + memoryCache.size());
        }

    }

    /**
     * Reads a bitmap from the memory cache
     */
    public Bitmap getBitmapFromCache(String data) {
        if (memoryCache != null) {
            final Bitmap memoryValue = memoryCache.get(data);
            if (memoryValue != null) {
                return memoryValue;
            }
        }
        return null;
    }

    /**
     * @return Size of bitmap in bytes
     */
    public static int sizeOfBitmap(Bitmap bitmap) {
        // Row bytes include padding; a 100x100 ARGB_8888 bitmap has 400 per row, giving 40000
        // bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Converts the memCacheSize.
     *
     * @param percent float between 0.05 and 0.8 (inclusive)
     * @return memory cache size in kB
     */
    public static int percentToCacheSize(float percent) {
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        // Gets us measurement in kB.
        return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

    /**
     * Retrieves or creates a retained fragment for holding a cache object across configuration changes.
     */
    public static RetainedCacheFragment getRetainedFragment(FragmentManager activity) {
        // Search for the retained fragment in the list of fragments attached to the provided
        // fragment manager.
        RetainedCacheFragment mRetainedFragment = (RetainedCacheFragment) activity.findFragmentByTag(logTag);
        // A new fragment is added under the cache tag, so later lookups within the same manager
        // find it.
        if (mRetainedFragment == null) {
            mRetainedFragment = new RetainedCacheFragment();
            FragmentTransaction fm = activity.beginTransaction();
            fm.add(mRetainedFragment, logTag);
            fm.commitAllowingStateLoss();
        }
        return mRetainedFragment;
    }

    /**
     * This fragment will survive configuration changes and can be used to hold data across configuration changes.
     */
    public static class RetainedCacheFragment extends Fragment {
        // Store the cache object
        private Object retained;

        /**
         * Get a cache object from a previous Activity.
         */
        public Object getRetained() {
            return retained;
        }

        /**
         * Store a cache object for later retrieval.
         */
        public void setRetained(Object retainedObject) {
            retained = retainedObject;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }
    }
}
