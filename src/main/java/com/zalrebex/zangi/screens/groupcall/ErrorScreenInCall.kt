/*
 * Draws a full-screen in-call error panel directly on a Canvas: a dimmed avatar background, the
 * group name near the top, a centered info message, and a close button with its label near the
 * bottom. The avatar arrives asynchronously. loadBackground posts an avatar load task, and its
 * listener copies the bitmap on a worker thread. The main thread then resizes the copy and stores
 * it, which triggers a redraw. Setting infoMessage requests a layout, onMeasure rebuilds the
 * wrapped text, and onDraw places it. The close drawable's bounds are set while drawing and read
 * back by onTouchEvent, so a tap can only hit the button after a draw.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.PaintManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.CallingFragmentActivity
import java.lang.ref.WeakReference

/**
 * screenWith and screenHeight are in dp, and every use passes them through dpToPx. Text and button
 * positions come from them rather than from the view's measured size; only the background uses
 * width and height.
 */
@SuppressLint("ViewConstructor")
class ErrorScreenInCall(context: Context, private val screenWith: Int, private val screenHeight: Int, private val groupName: String?, avatarNumber: String?) : View(context) {
    private val topTextPaint = PaintManager.getWhiteBoldPaint18()
    private val centerTextPaint = PaintManager.getWhiteTextPaint19()
    private val closeTextPaint = PaintManager.getWhiteTextPaint14()

    var infoMessage: String? = null
        set(value) {
            field = value
            // Assigning null does not request a layout, so the old wrapped text stays until
            // another measure pass rebuilds it.
            if (field != null) {
                requestLayout()
            }
        }
    private var staticLayout: StaticLayout? = null

    private val closeDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.end_btn)

    /**
     * The pending avatar load, kept so that a new load can cancel it first.
     */
    private var task: AvatarImageView.Companion.AvatarLoadTask? = null

    private var backgroundBitmap: Bitmap? = null
    /**
     * srcRect and dstRect are recomputed from the current bitmap on every draw.
     */
    private var srcRect: Rect? = null
    private var dstRect: Rect? = null

    init {
        loadBackground(avatarNumber, true)
    }

    /**
     * Wraps the message to the given width with each line centered; a null message gives a
     * zero-length span.
     */
    private fun createStaticLayout(textPaint: TextPaint, source: String?, width: Int) {
        staticLayout = StaticLayout(source, 0, source?.length ?: 0, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
    }

    private fun drawCenterText(canvas: Canvas) {
        // The layout is built 40dp narrower than the screen, so this centers it with 20dp on each
        // side. For example, a 360dp screen at density 2 is 720px, the layout is 640px and x is
        // 40.
        val x = (dpToPx(screenWith) - (staticLayout?.width ?: 0)) / 2
        val y = (dpToPx(screenHeight) - (staticLayout?.height ?: 0)) / 2
        canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        staticLayout?.draw(canvas)
        canvas.restore()
    }

    private fun drawCloseButton(canvas: Canvas) {
        val closeText = context.getString(R.string.close)
        val close = Rect()
        closeTextPaint.getTextBounds(closeText, 0, closeText.length, close)
        val textX = (dpToPx(screenWith) - close.width()) / 2
        // The label's baseline sits 16dp above the bottom of the screen.
        val textY = dpToPx(screenHeight) - dpToPx(16)
        canvas.drawText(closeText, textX.toFloat(), textY.toFloat(), closeTextPaint)

        val buttonX = (dpToPx(screenWith) - dpToPx(57)) / 2
        // The 57dp button is stacked above the label, with its bottom 13dp above the top of the
        // label's text bounds.
        val buttonY = textY - dpToPx(57) - close.height() - dpToPx(13)
        // These bounds are also the hit area that onTouchEvent checks.
        closeDrawable?.setBounds(buttonX, buttonY, buttonX + dpToPx(57), buttonY + dpToPx(57))
        closeDrawable?.draw(canvas)
    }

    private fun drawTopText(canvas: Canvas) {
        // A null name is drawn as a single space.
        val groupName = groupName ?: " "
        val groupNameRect = Rect()
        topTextPaint.getTextBounds(groupName, 0, groupName.length, groupNameRect)

        val x: Float
        val truncatedGroupName: String?
        if (groupNameRect.width() > dpToPx(screenWith) - dpToPx(40)) {
            x = dpToPx(20).toFloat()
            truncatedGroupName = TextUtils.ellipsize(groupName, topTextPaint, (dpToPx(screenWith) - dpToPx(40)).toFloat(), TextUtils.TruncateAt.END).toString()

        } else {
            x = ((dpToPx(screenWith) - groupNameRect.width()) / 2).toFloat()
            truncatedGroupName = groupName
        }

        // Baseline of the name, 72dp from the top.
        val y = dpToPx(72).toFloat()
        canvas.drawText(truncatedGroupName, x, y, topTextPaint)
    }

    private fun loadBackground(number: String?, useCache: Boolean = false) {
        // Without a number no load starts, and the background stays empty.
        if (number == null) {
            return
        }
        task?.cancel()
        val params = AvatarImageView.Companion.AvatarLoadParams()
        params.key = number
        params.useCache = useCache
        params.contextRef = WeakReference(context)
        params.sizeType = AvatarSizeType.BIG
        params.listener = object : AvatarAndNameImage.BitmapReadyListener {
            override fun onBitmapReady(bitmap: Bitmap, clear: Boolean) {
                setBitmapToView(bitmap, clear)
            }
        }
        task = AvatarImageView.Companion.AvatarLoadTask(params)
        // The task runs on AvatarImageView's shared queue, and its result comes back through the
        // listener above.
        AvatarImageView.queue.post(task!!)
    }

    private fun setBackgroundBitmap(bitmap: Bitmap?) {
        // A bitmap is stored and redrawn only when its hash code differs. Passing null when a
        // bitmap is set clears it; passing null when none is set does nothing.
        if (backgroundBitmap?.hashCode() != bitmap?.hashCode()) {
            backgroundBitmap = bitmap
            invalidate()
        }
    }

    private fun setBitmapToView(b: Bitmap?, clear: Boolean) {
        if (b != null) {
            // clear asks for the background to be removed rather than replaced.
            if (clear) {
                setBackgroundBitmap(null)
            } else {
                val runnable = object : Runnable {
                    override fun run() {
                        // The copy is made off the main thread and is mutable. It falls back to
                        // ARGB_8888 when the source has no config.
                        val bitmap = b.copy(b.config ?: Bitmap.Config.ARGB_8888, true)
                        MainApplication.getMainHandler().post(object : Runnable {
                            override fun run() {
                                // Only the copy is passed, with 15, to resizeBitmap on the main
                                // thread before it becomes the background, so the listener's
                                // bitmap is not modified here.
                                ZangiEngine.getInstance().socketService.resizeBitmap(bitmap, 15)
                                setBackgroundBitmap(bitmap)
                            }
                        })
                    }
                }
                Thread(runnable).start()
            }
        } else {
            setBackgroundBitmap(null)
        }
    }

    // Scales the bitmap to cover the view and centers the overflowing side.
    private fun viewAndBitmapRelation(bitmap: Bitmap?, width: Int, height: Int) {
        if (bitmap == null) {
            return
        }

        var dstWidth = width
        var dstHeight = height
        val widthRatio = width.toDouble() / bitmap.width.toDouble()
        val heightRatio = height.toDouble() / bitmap.height.toDouble()
        srcRect = Rect(0, 0, bitmap.width, bitmap.height)
        // A larger width ratio means that scaling to the width overflows vertically, so the
        // rectangle is shifted up by half the excess.
        dstRect = if (widthRatio > heightRatio) {
            var dstTop = 0 * widthRatio.toInt()
            val realWidth = (widthRatio * bitmap.height).toInt()
            if (realWidth > dstHeight) {
                val add = (realWidth - dstHeight) / 2
                dstTop -= add
                dstHeight = realWidth - add
            }
            Rect(0, dstTop, (widthRatio * bitmap.width).toInt(), dstHeight)
        } else {
            // Example: a 1080x1920 view and a 500x500 bitmap give ratios 2.16 and 3.84. The scaled
            // width is 1920 and the excess is 840, so dst is Rect(-420, 0, 1500, 1920), a
            // 1920px-wide image centered horizontally.
            var dstLeft = 0 * heightRatio.toInt()
            val realHeight = (heightRatio * bitmap.width).toInt()
            if (realHeight > dstWidth) {
                val add = (realHeight - dstWidth) / 2
                dstLeft -= add
                dstWidth = realHeight - add
            }
            Rect(dstLeft, 0, dstWidth, (heightRatio * bitmap.height).toInt())
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (canvas != null) {
            backgroundBitmap?.let {
                // Recomputed on each draw so the rectangles follow the current size and bitmap.
                viewAndBitmapRelation(it, width, height)
                dstRect?.let { dst ->
                    canvas.drawBitmap(it, srcRect, dst, null)
                    // The overlay colour covers the whole canvas, but only when a background
                    // bitmap is drawn.
                    canvas.drawColor(ContextCompat.getColor(context, R.color.calling_bg_layer_color))
                }
            }

            // Text and button are drawn last so they sit above the background and overlay.
            drawTopText(canvas)
            drawCenterText(canvas)
            drawCloseButton(canvas)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The message layout is rebuilt on every measure at the screen width minus 40dp; the
        // view's own size still comes from the default measurement.
        createStaticLayout(centerTextPaint, infoMessage, dpToPx(screenWith) - dpToPx(40))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return super.onTouchEvent(event)

        closeDrawable?.let {
            // Only an ACTION_DOWN inside the button's last drawn bounds counts. It finishes the
            // calling activity if one exists and consumes the event even when none does.
            if (it.bounds.contains(event.x.toInt(), event.y.toInt()) && event.action == MotionEvent.ACTION_DOWN) {
                if (CallingFragmentActivity.getInstance() != null) {
                    CallingFragmentActivity.getInstance()?.finish()
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
