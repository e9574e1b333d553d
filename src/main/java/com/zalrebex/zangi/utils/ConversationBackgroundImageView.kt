/*
 * Draws a conversation's chat background as one bitmap, scaled to cover the display and cropped
 * evenly on the overflowing axis. setBitmapByConversation picks the source: a solid color fill,
 * the shared default background from ChatScreenManager, or a custom image taken from its cache or
 * delivered through a BitmapCallback. Every source goes through setBitmap, which stores the bitmap
 * and posts invalidate to the main handler, so it can be called from any thread. onDraw then works
 * out the source and destination rectangles again from the current display size on each draw.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.callbacks.BitmapCallback
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationScreen

class ConversationBackgroundImageView(context: Context): View(context) {

    private val paint = Paint()
    private var bitmap: Bitmap? = null
    private var srcRect: Rect? = null
    private var dstRect: Rect? = null

    /**
     * Taken once from the default display when the view is constructed.
     */
    var rotation: Int = 0
    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        rotation = display.rotation
    }

    private fun setBitmap(img: Bitmap?) {
        if (img == null) {
            // With no image, the default background is loaded and used instead, so a failed custom
            // load still shows something if the default exists.
            ChatScreenManager.loadDefaultBackground()
            bitmap = ChatScreenManager.background
        } else
            bitmap = img
        // Posting keeps invalidate on the main thread even when a bitmap arrives through a
        // callback.
        MainApplication.getMainHandler().post(object : Runnable {
            override fun run() {
                invalidate()
            }
        })
    }

    // Scales the bitmap to cover the given area, cropping the overflow equally on both sides
    private fun viewAndBitmapRelation(bitImg: Bitmap?, w: Int, h: Int) {
        if (null == bitImg) {
            return
        }
        // Each ratio is the scale needed to fit one axis; the larger one is used so the image
        // covers both axes.
        val wByHRelation = w.toDouble() / bitImg.width
        val hByWRelation = h.toDouble() / bitImg.height
        // The whole bitmap is always the source; cropping comes only from a destination larger
        // than the view.
        srcRect = Rect(0, 0, bitImg.width, bitImg.height)

        if (wByHRelation > hByWRelation) {
            var top: Int
            var bottom: Int
            // Example: a 100x200 bitmap in a 300x400 area gives ratios 3.0 and 2.0, so needHForImg
            // is 600, dif is 100 and dstRect is (0, -100, 300, 500).
            val needHForImg: Int = (bitImg.height * wByHRelation).toInt()
            if (needHForImg > h) {
                val dif = (needHForImg - h) / 2
                top = 0 - dif
                bottom = needHForImg - dif
            } else {
                // Falls back to exactly the view height when the truncated scaled height does not
                // exceed it.
                top = 0
                bottom = h
            }
            dstRect = Rect(0, top, (bitImg.width * wByHRelation).toInt(), bottom)
        } else {
            var left: Int
            var right: Int
            val needWForImg: Int = (bitImg.width * hByWRelation).toInt()
            if (needWForImg > w) {
                val dif = (needWForImg - w) / 2
                left = 0 - dif
                right = needWForImg - dif
            } else {
                left = 0
                right = w
            }
            dstRect = Rect(left, 0, right, (bitImg.height * hByWRelation).toInt())
        }
    }

    override fun onDraw(canvas: Canvas) {
        // With nothing loaded yet, only the default View drawing runs.
        if (bitmap == null) {
            super.onDraw(canvas)
            return
        }
        if (canvas != null) {
            // This save is paired with the restore at the end, which keeps the canvas state
            // balanced for later drawing.
            canvas.save()
        }
        // Sizes come from the activity's display rather than from this view's own bounds. When the
        // activity reference is gone, the AppUtils screen size is used.
        val display = ChatScreenManager.activityRef?.get()?.windowManager?.defaultDisplay
        val width = display?.width ?: AppUtils.getScreenSize().x
        val height = display?.height ?: AppUtils.getScreenSize().y
        viewAndBitmapRelation(bitmap, width, height)
        // Local copies let the null checks smart-cast, since the properties are mutable.
        val currentBitmap = bitmap
        val currentDstRect = dstRect
        if (null != currentBitmap && null != currentDstRect && null != canvas) {
            canvas.drawBitmap(currentBitmap, srcRect, currentDstRect, paint)
        }
        if (canvas != null) {
            canvas.restore()
        }
    }

    fun setBitmapByConversation(conversation: Conversation?) {
        // Without a conversation the shared background is used. setBitmap loads the default if
        // that is still null.
        if (conversation == null) {
            setBitmap(ChatScreenManager.background)
            return
        }
        var backgroundPath = conversation.backgroundPath
        val backgroundType: ConversationScreen.BackgroundType
        // A path equal to ChatScreenManager.backgroundPath counts as the default. Paths starting
        // with "def" mean a plain color fill, not an image.
        if (backgroundPath != null && backgroundPath.isNotEmpty() && conversation.backgroundPath != ChatScreenManager.backgroundPath) {
            if (backgroundPath.startsWith("def")) {
                backgroundType = ConversationScreen.BackgroundType.NO_BG
            } else {
                backgroundType = ConversationScreen.BackgroundType.CUSTOM_BG
            }
        } else {
            backgroundType = ConversationScreen.BackgroundType.DEF_BG
        }
        when (backgroundType) {
            ConversationScreen.BackgroundType.NO_BG -> {
                // The bitmap is display-sized and starts transparent. The force-unwraps assume the
                // activity reference is still set.
                setBitmap(
                    Bitmap.createBitmap(
                        ChatScreenManager.activityRef!!.get()!!.windowManager.defaultDisplay.width,
                        ChatScreenManager.activityRef!!.get()!!.windowManager.defaultDisplay.height,
                        Bitmap.Config.ARGB_8888
                    )
                )
                // Paints the tab background color into the bitmap that setBitmap just stored.
                val canvas = Canvas(bitmap!!)
                canvas.drawColor(
                    ContextCompat.getColor(
                        this.context,
                        R.color.extra_tab_bg_color
                    )
                )
                return
            }
            ConversationScreen.BackgroundType.DEF_BG -> {
                // Both calls end in the default background, because setBitmap(null) loads it on
                // demand.
                if (ChatScreenManager.background != null) setBitmap(ChatScreenManager.background) else setBitmap(
                    null
                )
                return
            }
            ConversationScreen.BackgroundType.CUSTOM_BG -> {
                // Looks up the cache by background path. On a miss, loadConversationBackground
                // hands the result to the callback, and a null result falls back to the default
                // background.
                var bitmap =
                    ChatScreenManager.getCachedBackground(conversation.backgroundPath ?: "")
                if (bitmap == null) {
                    ChatScreenManager.loadConversationBackground(conversation, object : BitmapCallback {
                        override fun onBitmapReady(bitmap: Bitmap?) {
                            setBitmap(bitmap)
                        }
                    })
                } else {
                    setBitmap(bitmap)
                }
                return
            }
            else -> {}
        }
    }
}
