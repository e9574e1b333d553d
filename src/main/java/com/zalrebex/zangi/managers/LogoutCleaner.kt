package com.zalrebex.zangi.managers

import android.content.Context
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.LinkPreviewManager

/** Drops what the signed-out account left in memory: avatars, pictures, link previews, premium. */
object LogoutCleaner {

    @JvmStatic
    fun clean(context: Context) {
        BitmapCache.clearCache()
        ImageLoader.getCache()?.clearCache()
        LinkPreviewManager.clear()
        DateTimeUtils.resetCache()
        // Reset so that a next account signed in during the same process is not treated as
        // premium.
        PremiumManager.isPremium = false
    }
}
