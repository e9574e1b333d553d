package com.zalrebex.zangi.screens.sms.gallery

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ColorChangeListener
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ColorPaletteSeekBar
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingImageView
import com.zalrebex.zangi.screens.sms.gallery.imageedit.PagingViewPager

/**
 * Screen of the image and video editor: the pager of selected items, the thumbnail strip with the
 * gallery button, the cancel/send bar, and the drawing tools (colour palette, stroke width, done,
 * cancel, rotate) that the activity shows while drawing or cropping. Taps on the buttons go to
 * the delegate with the button's id.
 */
class ImageEditActivityUi(context: Context) : FrameLayout(context), ColorChangeListener {

    /**
     * Gets the id of the tapped bar button: bottom_bar_cancle, bottom_bar_confirm,
     * cancel_draw_btn, rotate_btn or done_draw_btn.
     */
    interface Delegate {
        fun clickFunctionality(id: Int)
    }

    private var delegate: Delegate? = null

    /**
     * One paint that the palette and the width bar both change; the preview dot is redrawn from
     * it.
     */
    val drawPaint: Paint = DrawingImageView.getPaint(context)

    var mViewPager: PagingViewPager? = null
    var mRecyclerView: RecyclerView? = null
    var galleryButton: ImageView? = null
    var bottomBar: LinearLayout? = null
    var tvConfirm: TextView? = null
    var sendAsSingleMessage: CheckBox? = null
    var mColorPaletteSeekBar: ColorPaletteSeekBar? = null
    var mStrokeWidthSeekBar: SeekBar? = null
    var mStrokeWidthShow: View? = null
    var mDrawButtonsMenu: LinearLayout? = null
    var rotateImageBtn: TextView? = null

    /**
     * Taps made before setDelegate are dropped.
     */
    private val clickListener = OnClickListener { v -> delegate?.clickFunctionality(v.id) }

    /**
     * Children are stacked in the order they are added, so the draw tools, added last, cover the
     * pager and the bottom bar when shown.
     */
    init {
        setBackgroundColor(Color.BLACK)
        createViewPager()
        createRecyclerView()
        createGalleryButton()
        createBottomBar()
        createDrawTools()
    }

    fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    fun getSendAsSingleMessage(): Boolean = sendAsSingleMessage?.isChecked == true

    private fun createViewPager() {
        mViewPager = PagingViewPager(context)
        addView(mViewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun createRecyclerView() {
        mRecyclerView = RecyclerView(context)
        mRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Sits just above the 56dp bottom bar and leaves 64dp free at the end for the 56dp-wide
        // gallery button.
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(64), Gravity.BOTTOM)
        lp.bottomMargin = dpToPx(56)
        lp.rightMargin = dpToPx(64)
        addView(mRecyclerView, lp)
    }

    private fun createGalleryButton() {
        galleryButton = ImageView(context)
        galleryButton?.id = R.id.gallery_button
        galleryButton?.setImageResource(R.drawable.ic_send_gallery)
        galleryButton?.scaleType = ImageView.ScaleType.CENTER
        val lp = LayoutParams(dpToPx(56), dpToPx(64), Gravity.BOTTOM or Gravity.END)
        lp.bottomMargin = dpToPx(56)
        addView(galleryButton, lp)
    }

    private fun createBottomBar() {
        bottomBar = LinearLayout(context)
        bottomBar?.orientation = LinearLayout.HORIZONTAL
        bottomBar?.gravity = Gravity.CENTER_VERTICAL
        bottomBar?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_black_transparent_40))

        val cancel = createBarText(R.id.bottom_bar_cancle, R.string.cancel)
        bottomBar?.addView(cancel, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        sendAsSingleMessage = CheckBox(context)
        sendAsSingleMessage?.setText(R.string.send_as_single_message)
        sendAsSingleMessage?.setTextColor(Color.WHITE)
        bottomBar?.addView(sendAsSingleMessage, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        tvConfirm = createBarText(R.id.bottom_bar_confirm, R.string.send)
        bottomBar?.addView(tvConfirm, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(56), Gravity.BOTTOM))
    }

    private fun createBarText(id: Int, text: Int): TextView {
        val textView = TextView(context)
        textView.id = id
        textView.setText(text)
        textView.setTextColor(Color.WHITE)
        textView.textSize = 16f
        textView.gravity = Gravity.CENTER
        textView.setOnClickListener(clickListener)
        return textView
    }

    private fun createDrawTools() {
        mColorPaletteSeekBar = ColorPaletteSeekBar(context)
        mColorPaletteSeekBar?.setListener(this)
        mColorPaletteSeekBar?.visibility = View.GONE
        val paletteLp = LayoutParams(dpToPx(240), dpToPx(40), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        paletteLp.topMargin = dpToPx(80)
        addView(mColorPaletteSeekBar, paletteLp)

        mStrokeWidthSeekBar = SeekBar(context)
        // Progress is the stroke width in pixels, up to MAX_STROKE_WIDTH dp; at 3x density the bar
        // runs 0..120.
        mStrokeWidthSeekBar?.max = dpToPx(MAX_STROKE_WIDTH)
        mStrokeWidthSeekBar?.progress = drawPaint.strokeWidth.toInt()
        mStrokeWidthSeekBar?.visibility = View.GONE
        mStrokeWidthSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags are applied. setStrokeWidthChange sets the progress itself, and this
                // check keeps that from calling back into it.
                if (fromUser) {
                    setStrokeWidthChange(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        val strokeLp = LayoutParams(dpToPx(240), dpToPx(40), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        // Below the palette (80dp margin plus 40dp height), level with the width dot.
        strokeLp.topMargin = dpToPx(124)
        addView(mStrokeWidthSeekBar, strokeLp)

        mStrokeWidthShow = View(context)
        mStrokeWidthShow?.visibility = View.GONE
        // The dot's view is MAX_STROKE_WIDTH dp square and is scaled down to the stroke size in
        // updateStrokeWidthShow.
        val showLp = LayoutParams(dpToPx(MAX_STROKE_WIDTH), dpToPx(MAX_STROKE_WIDTH), Gravity.TOP or Gravity.END)
        showLp.topMargin = dpToPx(124)
        showLp.rightMargin = dpToPx(8)
        addView(mStrokeWidthShow, showLp)
        // Shows the paint's starting colour and width before any change.
        updateStrokeWidthShow()

        mDrawButtonsMenu = LinearLayout(context)
        mDrawButtonsMenu?.orientation = LinearLayout.HORIZONTAL
        mDrawButtonsMenu?.visibility = View.GONE
        mDrawButtonsMenu?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_black_transparent_40))
        mDrawButtonsMenu?.addView(createBarText(R.id.cancel_draw_btn, R.string.cancel), LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        rotateImageBtn = createBarText(R.id.rotate_btn, R.string.rotate)
        rotateImageBtn?.visibility = View.GONE
        mDrawButtonsMenu?.addView(rotateImageBtn, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        mDrawButtonsMenu?.addView(createBarText(R.id.done_draw_btn, R.string.done_btn), LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(mDrawButtonsMenu, LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(56), Gravity.BOTTOM))
    }

    /** Colour picked on the palette: strokes drawn from now on use it. */
    override fun setColorChange(color: Int) {
        drawPaint.color = color
        updateStrokeWidthShow()
    }

    /**
     * Width in pixels. Negative values are ignored and zero is allowed. The bar is moved too, so
     * this can be called from code.
     */
    fun setStrokeWidthChange(width: Int) {
        if (width < 0) {
            return
        }
        drawPaint.strokeWidth = width.toFloat()
        mStrokeWidthSeekBar?.progress = width
        updateStrokeWidthShow()
    }

    /** A dot in the current colour, as wide as the current stroke. */
    private fun updateStrokeWidthShow() {
        val dot = GradientDrawable()
        dot.shape = GradientDrawable.OVAL
        dot.setColor(drawPaint.color)
        // At least 1 px, so a zero-width stroke still gives the drawable a size.
        val size = Math.max(drawPaint.strokeWidth.toInt(), 1)
        dot.setSize(size, size)
        mStrokeWidthShow?.background = dot
        // The background fills the full view, so the view is scaled to stroke / max. For example,
        // a 30 px stroke with a 120 px max gives 0.25, which is a 30 px dot. coerceAtLeast keeps
        // the divisor from being zero.
        mStrokeWidthShow?.scaleX = size.toFloat() / dpToPx(MAX_STROKE_WIDTH).coerceAtLeast(1)
        mStrokeWidthShow?.scaleY = mStrokeWidthShow?.scaleX ?: 1f
    }

    companion object {
        /**
         * Largest stroke width in dp. It sets both the width bar's range and the size of the dot's
         * view.
         */
        private const val MAX_STROKE_WIDTH = 40
    }
}
