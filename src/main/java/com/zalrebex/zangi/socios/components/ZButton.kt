/*
 * A label-based button that can draw one bitmap over its content, either centred, raised above
 * centre, or at a fixed left inset. zImageId turns a drawable resource into that bitmap. onLayout
 * sets bgFrame, which dispatchDraw reads for the left-inset case. Clicks registered through
 * addTarget run after a short delay on the view's handler. Touch down and up each start the view's
 * property animator.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.isHide

open class ZButton(
    context: Context
) : ZLabel(context) {
    /**
     * Read only when isBringImageToCenter is false; changing it does not redraw by itself.
     */
    var imgIsLeft = false
    var isBringImageToCenter: Boolean = false
        set(value) {
            field = value;invalidate()
        }
    /**
     * Delay in milliseconds before an addTarget callback runs.
     */
    private val duration = 125
    var image: Bitmap? = null
        set(value) {
            // Equal hash codes skip both the assignment and the redraw; null hashes to 0, so
            // setting null over null does nothing.
            if (field.hashCode() != value.hashCode()) {
                field = value
                invalidate()
            }
        }
    // The setter only loads the drawable into image; the id itself is not stored
    var zImageId: Int? = null
        set(integer) {
            // A value of 0 is ignored completely, including the redraw; null passes this check,
            // loads nothing and only redraws.
            if (integer != 0) {
                integer?.let {
                    var drawable = ContextCompat.getDrawable(context, it)
                    // Below API 21 the drawable is wrapped and mutated so it gets its own state;
                    // the !! throws if the resource lookup returned null.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        drawable = DrawableCompat.wrap(drawable!!).mutate()
                    }

                    // A BitmapDrawable's bitmap is used directly; any other drawable is drawn into
                    // a new ARGB_8888 bitmap at its intrinsic size.
                    when (drawable) {
                        is BitmapDrawable -> image = drawable.bitmap
                        else -> {
                            image = Bitmap.createBitmap(
                                drawable!!.intrinsicWidth,
                                drawable.intrinsicHeight,
                                Bitmap.Config.ARGB_8888
                            )
                            val canvas = Canvas(image!!)
                            // Bounds cover the whole bitmap so the drawable fills it.
                            drawable.setBounds(0, 0, canvas.width, canvas.height)
                            drawable.draw(canvas)
                        }
                    }
                }
                invalidate()
            }
        }

    /**
     * Clears the text, keeps the font id but sets its size to 35dp, centres the text, raises the
     * view on API 21+ and applies the default button background.
     */
    init {
        text = ""
        zFont =
            ZFont(
                zFont.fontId,
                dpToPxFloat(35f)
            )
        zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.center

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.elevation = dpToPxFloat(3.5f)
        }
        background = ContextCompat.getDrawable(context, R.drawable.sc_default_button_drawable)
    }

    override var textColor: Int
        get() = super.textColor
        set(color) {
            super.textColor = color
            invalidate()
        }

    fun setHidden(hidden: Boolean) {
        this.hidden(hidden)
    }

    fun isHidden(): Boolean {
        return isHide()
    }

    fun setUnderLineHidden(value: Boolean) {
        // Replaces all paint flags: true gives underline plus anti-alias, false gives anti-alias
        // only.
        this.paint.flags = if (value) Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG else Paint.ANTI_ALIAS_FLAG
        invalidate()
    }

    fun isUnderLineHidden(): Boolean {
        // True only when the flags are exactly ANTI_ALIAS_FLAG, which is the state after
        // setUnderLineHidden(false).
        return paint.flags == Paint.ANTI_ALIAS_FLAG
    }


    // AddTarget
    fun addTarget(selector: () -> Unit) {
        // Replaces any earlier listener, so only the last selector runs; if the view has no
        // handler yet, nothing is posted and the selector is skipped.
        setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                handler?.postDelayed(object : Runnable {
                    override fun run() {
                        selector()
                    }
                }, duration.toLong())

            }
        })
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (image == null) {
            return
        }

        if (isBringImageToCenter) {
            // The image is raised by half its height: for height 100 and image height 30, top =
            // (100 - 60) / 2 = 20 instead of 35.
            val left = (width - image!!.width) / 2
            val top = ((height - (image!!.height * 2)) / 2)
            canvas?.drawBitmap(image!!, left.toFloat(), top.toFloat(), paint)
        } else if (!imgIsLeft) {
            // Centred on both axes: for height 100 and image height 30, top = 35.
            val left = (width - image!!.width) / 2
            val top = (height - image!!.height) / 2
            canvas?.drawBitmap(image!!, left.toFloat(), top.toFloat(), paint)
        } else {
            // Vertical centring applies only when gravity is exactly CENTER_VERTICAL or CENTER;
            // combined values such as CENTER_VERTICAL or START fall through to bgFrame.top, which
            // onLayout sets to 0.
            val left = dpToPx(26)
            val top = when (gravity) {
                Gravity.CENTER_VERTICAL, Gravity.CENTER -> (height - image!!.height) / 2.toFloat()
                else -> bgFrame.top
            }
            canvas?.drawBitmap(image!!, left.toFloat(), top, paint)
        }

    }

    /**
     * super is not called here; only bgFrame is updated, and it spans the whole view.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        bgFrame.left = 0f
        bgFrame.top = 0f
        bgFrame.right = width.toFloat()
        bgFrame.bottom = (bottom - top).toFloat()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // When disabled, the event is not consumed and no click is delivered.
        if (!isEnabled) {
            return false
        }

        when (event?.action) {
            // Starts the property animator with its current duration; no target values are set
            // here.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> animate().setDuration(animate().duration).start()

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                animate().setDuration(animate().duration).start()

            }

        }
        return super.onTouchEvent(event)
    }

    override fun resolveDefaultSize(i: Int): Int {
        return super.resolveDefaultSize(i)
    }

    var borderWidth = 0
    var borderColor = 0


}
