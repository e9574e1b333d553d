package com.zalrebex.zangi.utils

import android.content.Context
import android.view.View
import com.zalrebex.zangi.callbacks.ValueCallback
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.screens.utils.GroupAvatarLoader
import com.zalrebex.zangi.screens.utils.ImageLoader

/**
 * Avatars of contacts (keyed by number or profile picture key) and groups (keyed by the group's
 * file uid), through the shared bitmap cache of the screens' image loaders.
 */
object AvatarImageLoader {

    /**
     * Shows key's avatar in view: the cached bitmap, else one loaded in the background, else
     * defaultRes. name is the display name the caller knows; the loaders take initials from the
     * contact or group itself.
     */
    @JvmStatic
    @JvmOverloads
    fun loadImage(context: Context?, view: View?, key: String?, name: String?, isGroup: Boolean, defaultRes: Int, callback: ValueCallback? = null) {
        // Nothing happens without a context or a view, and the callback is not called.
        if (context == null || view == null) return
        val loader: ImageLoader = if (isGroup) GroupAvatarLoader(context, defaultRes) else ContactAvatarLoader(context, defaultRes)
        // An empty key is passed as null, so "" and null both end in defaultRes.
        loader.loadImage(if (key.isNullOrEmpty()) null else key, view, defaultRes, callback)
    }

    /** Drops key's avatar from the cache, so the next load reads it again. */
    @JvmStatic
    fun removeBitmap(key: String?) {
        if (key == null) return
        // When there is no cache, nothing is removed.
        ImageLoader.getCache()?.removeBitmapFromCache(key)
    }

    /**
     * Both of these aliases behave exactly like removeBitmap.
     */
    @JvmStatic
    fun removeFromCache(key: String?) = removeBitmap(key)

    @JvmStatic
    fun remove(key: String?) = removeBitmap(key)
}
