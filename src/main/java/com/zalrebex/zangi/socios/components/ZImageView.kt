/*
 * Shows one bitmap centred in the view and can frame it with two rounded-rectangle strokes and a
 * rounded fill drawn over it. The bitmap comes from one of two sources. setZImageId turns a
 * drawable resource into a bitmap at once. The path setter uses the image cache if it already
 * holds the file; otherwise it hands the file to BitmapLoadTask on the application executor. That
 * task decodes, crops, rotates and caches the bitmap, then posts ImageSetRunnable to the main
 * thread to show it. onLayout computes the three rectangles from padding and border width, and
 * dispatchDraw only reads them.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.utils.ImageLoader
import kotlin.jvm.internal.Ref

class ZImageView(context: Context) : ZView(context) {
    private val bgFrame: RectF = RectF()
    private val borderFrame: RectF = RectF()
    /**
     * Inset 5 dp on every side inside borderFrame, so the second stroke sits just within the
     * first.
     */
    private val borderFrame1: RectF = RectF()
    var imageName: String? = null
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val bgPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var borderPaint1: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // The drawable id last shown; setting it loads that drawable as setZImageId does.
    var zImageId: Int
        get() = zImageDrawableId
        @JvmName("assignZImageId") set(value) = setZImageId(value)

    var borderColor: Int
        get() = this.borderPaint.color
        set(color) {
            this.borderPaint.color = color
            this.invalidate()
        }

    var borderColor1: Int
        get() = this.borderPaint1.color
        set(color) {
            this.borderPaint1.color = color
            this.invalidate()
        }

    var borderWith: Float
        get() = this.borderPaint.strokeWidth
        set(width) {
            this.borderPaint.strokeWidth = width
            this.invalidate()
        }

    var borderWith1: Float
        get() = this.borderPaint1.strokeWidth
        set(width) {
            this.borderPaint1.strokeWidth = width
            this.invalidate()
        }

    /**
     * Assignments whose hashCode equals the current one's are ignored, so setting the same bitmap
     * again triggers no redraw.
     */
    var image: Bitmap? = null
        set(value) {
            val oldImageHash = image?.hashCode()
            val newImageHash = value?.hashCode()
            if (oldImageHash != newImageHash) {
                field = value
                invalidate()
            }
        }

    /**
     * Starts at -1 from init; setZImageId(0) clears the image but leaves this id unchanged.
     */
    var zImageDrawableId = 0

    /**
     * A null or empty value is stored but leaves the current image in place.
     */
    var path: String? = null
        set(value) {
            field = value
            if (value != null && value!!.isNotEmpty()) {
                var rotate = false
                var orientation: Int = ImageFileUtils.getExifOrientation(value)
                // Orientation values above 2 mark the bitmap for rotation; the rotation itself
                // happens only in BitmapLoadTask, before caching.
                if (orientation > 2) {
                    rotate = true
                }
                // Holder shared with BitmapLoadTask, which writes the decoded bitmap into it for
                // ImageSetRunnable to read on the main thread.
                var bitmap = Ref.ObjectRef<Bitmap?>()
                bitmap.element = ImageLoader.getCache()?.getBitmapFromCache(value)
                // A cache hit is shown immediately and synchronously, because cached bitmaps were
                // already rotated before they were stored.
                if (bitmap.element != null) {
                    if (rotate) {
                        image = bitmap.element
                    } else {
                        image = bitmap.element
                    }
                } else {
                    MainApplication.getExecutor().execute(BitmapLoadTask(value!!, bitmap, rotate, orientation))
                }
            }
        }

    init {
        bgPaint.color = Color.TRANSPARENT
        borderPaint.color = Color.TRANSPARENT
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = dpToPxFloat(0F)
        borderPaint1.color = Color.TRANSPARENT
        borderPaint1.style = Paint.Style.STROKE
        borderPaint1.strokeWidth = dpToPxFloat(0F)
        zImageDrawableId = -1
    }

    val width_2: Float
        get() = frame.width

    val height_2: Float
        get() = frame.height

    /**
     * Children are drawn first, then the strokes, the bitmap and finally bgFrame on top; bgPaint
     * starts transparent, so the fill is invisible until it is given a colour.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // Without an image the border strokes are skipped too.
        if (image == null) return

        val x: Float
        val y: Float

        // Centres the bitmap: a 100 px frame with a 60 px image gives x = 20, and an image wider
        // than the frame gets a negative offset, so it is clipped equally on both sides.
        x = (width_2 - image!!.width) / 2
        y = (height_2 - image!!.height) / 2

        canvas?.drawRoundRect(borderFrame, _cornerRadius, _cornerRadius, borderPaint)
        canvas?.drawRoundRect(borderFrame1, _cornerRadius, _cornerRadius, borderPaint1)
        canvas?.drawBitmap(image!!, x, y, paint)
        canvas?.drawRoundRect(bgFrame, _cornerRadius, _cornerRadius, bgPaint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        frame.origin.x = left.toFloat()
        frame.origin.y = top.toFloat()
        // Here size.width holds the width and size.height the height, as in ZItemView.
        frame.size.width = (right - left).toFloat()
        frame.size.height = (bottom - top).toFloat()

        // Rectangles are in the view's own coordinates: with a 100x100 frame and borderWith 4,
        // bgFrame spans 4 to 96 on both axes.
        bgFrame.left = 0F + borderWith
        bgFrame.top = 0F + borderWith
        bgFrame.right = width_2 - borderWith
        bgFrame.bottom = height_2 - borderWith
        // borderFrame starts paddingLeft left of the centre and is paddingLeft + paddingRight
        // wide: width 100 with 20 px padding on each side gives 30 to 70, and zero padding
        // collapses it to a point.
        borderFrame.left = (width_2 / 2) - paddingLeft.toFloat()
        borderFrame.top = (height_2 / 2) - paddingTop.toFloat()
        borderFrame.right = borderFrame.left + paddingRight.toFloat() + paddingLeft.toFloat()
        borderFrame.bottom = borderFrame.top + paddingBottom.toFloat() + paddingTop.toFloat()
        borderFrame1.left = borderFrame.left + dpToPxFloat(5f)
        borderFrame1.top = borderFrame.top + dpToPxFloat(5f)
        borderFrame1.right = borderFrame.right - dpToPx(5).toFloat()
        borderFrame1.bottom = borderFrame.bottom - dpToPx(5).toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The resource id is recorded before the conversion, so zImageDrawableId reflects the request
     * even if no bitmap could be made.
     */
    fun setZImageId(id: Int) {
        if (id == 0) {
            image = null
            return
        }

        var drawable: Drawable?

        drawable = ContextCompat.getDrawable(context, id)
        zImageDrawableId = id
        if (Build.VERSION.SDK_INT < 21) {
            // Below API 21 the drawable is wrapped and mutated before use.
            drawable = DrawableCompat.wrap(drawable!!).mutate()
        }
        // A BitmapDrawable's own bitmap is shown directly; every other drawable is rasterised into
        // a new bitmap.
        if (drawable is BitmapDrawable) {
            image = drawable.bitmap
        } else {
            try {
                // A size of at least 1x1 keeps createBitmap valid for drawables whose intrinsic
                // size is -1; if ARGB_8888 runs out of memory, RGB_565 uses 2 bytes per pixel
                // instead of 4.
                image = Bitmap.createBitmap(maxOf(drawable!!.intrinsicWidth, 1), maxOf(drawable!!.intrinsicHeight, 1), Bitmap.Config.ARGB_8888)
            } catch (e: OutOfMemoryError) {
                try {
                    image =
                        Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable!!.intrinsicHeight, Bitmap.Config.RGB_565)
                } catch (e2: OutOfMemoryError) {
                    // keep the current image
                }
            }

            if (image != null) {
                val canvas = Canvas(image!!)
                // The drawable is scaled to fill the whole bitmap.
                drawable?.setBounds(0, 0, canvas.width, canvas.height)
                drawable?.draw(canvas)
            }
        }
        // Redraws even when the image setter skipped its own invalidate.
        invalidate()
    }


    /**
     * Runs on an executor thread, so it only writes into bitmapRef and never touches view state
     * directly.
     */
    private inner class BitmapLoadTask(
        private val filePath: String,
        private val bitmapRef: Ref.ObjectRef<Bitmap?>,
        private val rotate: Boolean,
        private val orientation: Int,
    ) : Runnable {

        override fun run() {
            try {
                ImageFileUtils.cropCenterWithConfig(BitmapFactory.decodeFile(filePath), dpToPx(65), dpToPx(65), 180, Bitmap.Config.ARGB_8888)
                // Decodes the full file and crops its centre to a 65 dp square; the 180 is passed
                // to cropCenterWithConfig as it stands.
                bitmapRef.element = ImageFileUtils.cropCenterWithConfig(BitmapFactory.decodeFile(filePath), dpToPx(65), dpToPx(65), 180, Bitmap.Config.ARGB_8888)
            } catch (e: OutOfMemoryError) {
                try {
                    // Retries with RGB_565 and dithering, which halves the pixel memory of the
                    // first attempt.
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = false
                    options.inPreferredConfig = Bitmap.Config.RGB_565
                    options.inDither = true
                    bitmapRef.element = ImageFileUtils.cropCenterWithConfig(
                        BitmapFactory.decodeFile(filePath, options),
                        dpToPx(65),
                        dpToPx(65),
                        180,
                        Bitmap.Config.RGB_565
                    )
                } catch (e2: OutOfMemoryError) {
                    // no bitmap could be decoded; nothing is shown
                }
            }
            // If decoding fails, nothing is cached or posted and the view keeps its previous
            // image.
            if (bitmapRef.element != null) {
                if (rotate) {
                    bitmapRef.element = ImageFileUtils.rotateBitmap(bitmapRef.element!!, orientation)
                }
                ImageLoader.getCache()?.addBitmapToCache(filePath, bitmapRef.element!!)
                // The image setter invalidates the view, so it is posted to the main thread.
                MainApplication.getMainHandler().post(ImageSetRunnable())
            }
        }

        private inner class ImageSetRunnable : Runnable {
            override fun run() {
                // Drops the result if path has changed during loading; the bitmap stays in the
                // cache either way.
                if (filePath == path) image = bitmapRef.element
            }
        }
    }

}
