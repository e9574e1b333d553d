/*
 * Draws an icon on a background square with a text label under it straight onto a host canvas, and
 * reports taps on that area. It is not a View: the host calls measure to lay out the label, then
 * setBounds to place the item, then draw on each frame, and passes touch events to handleTouch.
 * measure fills layout and maxLineWidth, setBounds turns them into the label offset, and draw
 * reads bounds, offsets and alpha. A tap inside the bounds sends the item's AttachType to a
 * listener held by weak reference.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.Layout.Alignment
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View.MeasureSpec
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.utils.DialogUtils
import java.lang.ref.WeakReference
import java.text.Bidi

class ImageTextView(
    context: Context, text: CharSequence,
    icon: Drawable?, iconBackground: Drawable?,
    tag: AttachType, delegate: ImageTextViewListener
) {
    /**
     * Pixels removed from each side of the icon inside the background square, so the icon sits
     * inset by this much.
     */
    @JvmField var inset = 0
    private var mirrored = false
    private var text: CharSequence = ""
    private var textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var layout: Layout? = null
    private var iconSize = 0
    private var textX = 0
    /**
     * Width in pixels of the widest label line, set by measure and read by setBounds to centre the
     * label under the icon.
     */
    private var maxLineWidth = 0
    /**
     * Smallest allowed negative textOffsetX, so a wide label extends at most this far left of
     * bounds.left.
     */
    private var margin = 0
    /**
     * Held weakly so this item does not keep the listener alive; once it is collected, taps are
     * still consumed but not reported.
     */
    private var delegateRef: WeakReference<ImageTextViewListener>? = null
    private var tag = AttachType.CAMERA
    private var icon: Drawable? = null
    private var iconBackground: Drawable? = null
    /**
     * Applied to both drawables on every draw; while animating it moves by 15 per draw.
     */
    private var alpha = 0
    private var visible = false
    private var textOffsetX = 0
    private var textOffsetY = 0
    private var bounds = Rect()
    private var rtlEnabled = false
    private var animating = false
    fun getInset(): Int {
        return inset
    }

    fun setInset(v: Int) {
        inset = v
    }

    fun setMirrored(v: Boolean) {
        mirrored = v
    }

    fun setVisible(v: Boolean) {
        visible = v
    }

    fun setTextOffsetY(v: Int) {
        textOffsetY = v
    }

    fun setAlpha(v: Int) {
        alpha = v
    }

    fun setBold(value: Boolean) {
        textPaint.isFakeBoldText = value
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
    }

    /**
     * The size is given in dp and stored in pixels; the label only picks it up when measure
     * rebuilds the layout.
     */
    fun setTextSize(size: Int) {
        val newSize = dpToPx(size).toFloat()
        if (newSize == textPaint.textSize) {
            return
        }
        textPaint.textSize = newSize
    }

    fun setText(value: CharSequence) {
        text = value
    }

    fun setAnimating(anim: Boolean) {
        animating = anim
    }

    /**
     * Bidi baseLevel 0 means a left-to-right paragraph; text with no strong direction counts as
     * left-to-right. Any exception clears layout and maxLineWidth, so draw then shows no label.
     */
    private fun buildLayout(width: Int, alignment: Alignment) {
        try {
            // Right-to-left text is always aligned to the opposite side
            val directionality = Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel
            if (directionality == 0) {
                layout = StaticLayout(
                    text, 0, text.length, textPaint, width,
                    alignment, 1.0f, 0.0f, false
                )
            } else {
                layout = StaticLayout(
                    text, 0, text.length, textPaint, width,
                    Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false
                )
            }
        } catch (ex: Exception) {
            layout = null
            maxLineWidth = 0
        }
    }

    fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width constrains the label; the height spec is read but not used.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        MeasureSpec.getSize(heightMeasureSpec)
        buildLayout(width, Alignment.ALIGN_NORMAL)
        maxLineWidth = 0
        for (line in 1..(layout?.lineCount ?: 0)) {
            maxLineWidth = Math.max(maxLineWidth, layout!!.getLineWidth(layout!!.lineCount - line).toInt())
        }
        // Multi-line labels are rebuilt exactly as wide as the widest line and centred, so each
        // line centres within that block; single lines keep the full-width layout.
        if((layout?.lineCount ?: 0) > 1) {
            buildLayout(maxLineWidth, Alignment.ALIGN_CENTER)
        }
    }

    fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        bounds.left = left
        bounds.right = right
        bounds.top = top
        bounds.bottom = bottom
        // Centres the label block on the icon; for iconSize 56 and maxLineWidth 80 this gives (56
        // - 80) / 2 = -12, which becomes -8 if margin is 8.
        textOffsetX = (iconSize - maxLineWidth) / 2
        if (textOffsetX < -margin) {
            textOffsetX = -margin
        }
    }

    fun draw(canvas: Canvas) {
        val x = bounds.left + textX
        // Each draw applies the current alpha first and then steps it, so the host must keep
        // redrawing and clear animating to stop the fade.
        if (animating) {
            if (!visible) {
                iconBackground?.alpha = alpha
                icon?.alpha = alpha
                alpha -= 15
            } else {
                iconBackground?.alpha = alpha
                icon?.alpha = alpha
                alpha += 15
            }
        } else {
            iconBackground?.alpha = alpha
            icon?.alpha = alpha
        }
        // The background fills the full bounds height at iconSize width; with top 0, bottom 56 and
        // inset 12, the icon spans 12 to 44 vertically.
        iconBackground?.setBounds(x, bounds.top, x + iconSize, bounds.bottom)
        iconBackground?.draw(canvas)
        icon?.setBounds(
            x + inset, bounds.top + inset,
            x + iconSize - inset, bounds.bottom - inset
        )
        icon?.draw(canvas)
        // save and restore keep the label translation from leaking into the host's later drawing.
        canvas.save()
        if (visible) {
            if (rtlEnabled && !mirrored) {
                // The label starts at bounds.left plus textOffsetX, and textOffsetY below the
                // icon's bottom edge; with no icon it is measured from 0.
                canvas.translate(
                    bounds.left + textOffsetX.toFloat(),
                    (icon?.bounds?.bottom?.toFloat() ?: 0f) + textOffsetY.toFloat()
                )
            } else {
                canvas.translate(
                    bounds.left + textOffsetX.toFloat(),
                    (icon?.bounds?.bottom?.toFloat() ?: 0f) + textOffsetY.toFloat()
                )
            }
            layout?.draw(canvas)
        }
        canvas.restore()
    }

    /**
     * Reacts only to ACTION_DOWN, and not while a dialog is showing; edge points are excluded by
     * the strict comparisons.
     */
    fun handleTouch(event: MotionEvent?): Boolean {
        if (event != null) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (DialogUtils.getCurrentDialog() != null && DialogUtils.getCurrentDialog()!!.isShowing) return false
                val x = event.x
                val y = event.y
                if (y > bounds.top && y < bounds.bottom && x > bounds.left && x < bounds.right) {
                    delegateRef?.get()?.onImageTextViewTap(tag)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Identifies which item was tapped when the listener is called.
     */
    enum class AttachType {
        CAMERA, GALLERY, LOCATION, FILE, CONTACT, CANCEL, PREVIEW, ORIGINAL_FILE, SEND
    }

    /**
     * Runs after the property initializers and replaces their defaults: the direction is read
     * once, and the label gets a 10dp gap, 11dp size and black color.
     */
    init {
        rtlEnabled = LayoutDirectionManager.isRtl
        textOffsetY = dpToPx(10)
        iconSize = context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_icons_background_size)
        margin = context.resources?.getDimension(R.dimen.bottom_sheet_gallery_view_margin)?.toInt() ?: 0
        this.tag = AttachType.CAMERA
        this.icon = icon
        this.iconBackground = iconBackground
        setText(text)
        setTextSize(11)
        setTextColor(ContextCompat.getColor(context, R.color.color_black))
        delegateRef = WeakReference(delegate)
        this.tag = tag
    }
}
