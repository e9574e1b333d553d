/*
 * Keeps a process-wide LRU cache of bitmaps keyed by string, with a budget of one sixth of the
 * maximum heap, counted in kilobytes.
 */
package com.zalrebex.zangi.core.utils

import android.graphics.Bitmap
import android.util.LruCache

object BitmapCache {
    /** The cache under the name some callers use (BitmapCache.instance.remove). */
    @JvmField
    val instance: BitmapCache = this

    private val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    /**
     * Example: a 192 MB max heap is 196608 KB, giving a 32768 KB budget. A 1000×1000 ARGB_8888
     * bitmap of 4,000,000 bytes counts as 3906 KB of it.
     */
    private val cacheSize = maxMemoryKb / 6
    private val bitmapCache = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int {
            return bitmap.byteCount / 1024
        }
    }

    fun clearCache() {
        bitmapCache.evictAll()
    }

    fun remove(key: String?) = removeBitmap(key)

    fun removeBitmap(key: String?) {
        if (key == null) {
            return
        }
        bitmapCache.remove(key)
    }

    fun putBitmap(key: String, bitmap: Bitmap) {
        // An existing entry is kept, not replaced, and the lookup also marks it as most recently
        // used.
        if (getBitmap(key) == null) {
            bitmapCache.put(key, bitmap)
        }
    }

    fun getBitmap(key: String): Bitmap? {
        return bitmapCache.get(key)
    }
}
