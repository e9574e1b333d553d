/*
 * A small image view for reply previews that loads a contact avatar, an image thumbnail, a typed
 * image or a sticker. Each loader first looks up BitmapCache with a key built from its input. Only
 * on a miss does it cancel the previous task of that kind, build load parameters that hold weak
 * references to this view and its context, and post a new task to the shared AvatarImageView
 * queue. Avatar loads use task, while the other three loaders share simpleTask, so starting one of
 * those cancels whichever of them was posted last.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context

import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.SimpleImageView

import java.lang.ref.WeakReference

class ReplyImageView(context: Context) : SimpleImageView(context) {

    fun loadContactAvatarWithNumber(number: String, width: Int, height: Int) {
        // The cache key is the number followed by the avatar size for avatarSizeType, so each size
        // of the same contact is cached separately.
        bitmap = BitmapCache.getBitmap("$number${AvatarManager.getAvatarSize(avatarSizeType)}")
        if (bitmap == null) {
            task?.cancel()
            val b = AvatarImageView.Companion.AvatarLoadParams().apply {
                useCache = true
                key = number
                // Weak references let the view and context be garbage-collected while the task
                // waits in the queue.
                this.viewRef = WeakReference(this@ReplyImageView)
                this.contextRef = WeakReference(context)
                sizeType = avatarSizeType
            }
            task = AvatarImageView.Companion.AvatarLoadTask(b)
            AvatarImageView.getQueue().post(task!!)
        }
    }

    fun loadImageThumb(path: String?, width: Int, height: Int) {
        // A null path falls back to an empty cache key, while the load parameters still receive
        // the null path.
        bitmap = BitmapCache.getBitmap(path ?: "")
        if (bitmap == null) {
            simpleTask?.cancel()
            val b = SimpleImageView.SimpleImageHelper.LoadParams().apply {
                this.saveToCache = true
                this.path = path
                this.width = width
                this.height = height
                // Thumbnails are requested as circles, center-cropped to the given width and
                // height.
                this.circle = true
                this.scaleType = SimpleImageView.SimpleImageHelper.ScaleType.CENTER_CROP
                this.contextRef = WeakReference(context)
                this.viewRef = WeakReference(this@ReplyImageView)
            }
            simpleTask = SimpleImageView.SimpleImageHelper.LoadTask(b)
            AvatarImageView.getQueue().post(simpleTask!!)
        }
    }

    fun loadImageWithType(type: String, width: Int, height: Int) {
        // The type string serves both as the cache key and as the url to load.
        bitmap = BitmapCache.getBitmap(type)
        if (bitmap == null) {
            simpleTask?.cancel()
            val b = SimpleImageView.SimpleImageHelper.LoadParams().apply {
                this.saveToCache = true
                this.width = width
                this.height = height
                this.url = type
                this.contextRef = WeakReference(context)
                this.viewRef = WeakReference(this@ReplyImageView)
            }
            simpleTask = SimpleImageView.SimpleImageHelper.LoadTask(b)
            AvatarImageView.getQueue().post(simpleTask!!)
        }
    }

    fun loadStickerWithId(stickerInfo: String, width: Int, height: Int) {
        // The sticker string serves both as the cache key and as the resourceName to load.
        bitmap = BitmapCache.getBitmap(stickerInfo)
        if (bitmap == null) {
            simpleTask?.cancel()
            val b = SimpleImageView.SimpleImageHelper.LoadParams().apply {
                this.saveToCache = true
                this.width = width
                this.height = height
                this.resourceName = stickerInfo
                this.contextRef = WeakReference(context)
                this.viewRef = WeakReference(this@ReplyImageView)
            }
            simpleTask = SimpleImageView.SimpleImageHelper.LoadTask(b)
            AvatarImageView.getQueue().post(simpleTask!!)
        }
    }
}
