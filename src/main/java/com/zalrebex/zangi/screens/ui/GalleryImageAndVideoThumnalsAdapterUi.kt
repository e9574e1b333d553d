/*
 * Draws one 120dp square gallery thumbnail cell with three stacked children: the image, a
 * full-size overlay view with a drawable background, and a 25dp check icon in the top-right
 * corner. The icon starts out GONE and the overlay starts out VISIBLE. The cell ignores the sizes
 * its parent offers, so every child gets a fixed size and a fixed position. The setters only
 * replace the stored references and never add or remove child views.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

class GalleryImageAndVideoThumnalsAdapterUi(context: Context) : FrameLayout(context) {
    private val IMAGE_SIZE = dpToPx(120)
    private val SELECTED_ICON_SIZE = dpToPx(25)
    private var thumbImages: ImageView? = null
    private var selectedIcon: ImageView? = null
    private var selectedView: View? = null

    fun getThumbImages(): ImageView? = thumbImages

    fun setThumbImages(thumbImages: ImageView?) {
        this.thumbImages = thumbImages
    }

    fun getSelectedIcon(): ImageView? = selectedIcon

    fun setSelectedIcon(selectedIcon: ImageView?) {
        this.selectedIcon = selectedIcon
    }

    fun getSelectedView(): View? = selectedView

    fun setSelectedView(selectedView: View?) {
        this.selectedView = selectedView
    }

    /**
     * Children are drawn in the order they are added, so the icon sits above the overlay, which
     * sits above the image. Each create call adds a new child, so calling one again leaves the old
     * view in place.
     */
    init {
        createThumbImage()
        createSelectedView()
        createSelectedIcon()
    }

    fun createThumbImage() {
        thumbImages = ImageView(context)
        thumbImages?.id = R.id.thumbImage
        thumbImages?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(thumbImages)
    }

    fun createSelectedView() {
        selectedView = View(context)
        selectedView?.id = R.id.selected_image
        selectedView?.background = ContextCompat.getDrawable(context, R.drawable.def_imade_tumb)
        selectedView?.visibility = View.VISIBLE
        addView(selectedView)
    }

    fun createSelectedIcon() {
        selectedIcon = ImageView(context)
        selectedIcon?.id = R.id.selected_icon
        selectedIcon?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        selectedIcon?.setImageResource(R.drawable.check_box_checked)
        selectedIcon?.visibility = View.GONE
        addView(selectedIcon)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        thumbImages?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))
        selectedView?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))
        selectedIcon?.measure(MeasureSpec.makeMeasureSpec(SELECTED_ICON_SIZE, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(SELECTED_ICON_SIZE, MeasureSpec.EXACTLY))
        // The parent's measure specs are ignored, so the cell is always 120 by 120dp.
        setMeasuredDimension(IMAGE_SIZE, IMAGE_SIZE)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // After FrameLayout places the children by its own rules, the lines below overwrite those
        // positions with fixed ones.
        super.onLayout(changed, left, top, right, bottom)
        thumbImages?.layout(0, 0, IMAGE_SIZE, IMAGE_SIZE)
        selectedView?.layout(0, 0, IMAGE_SIZE, IMAGE_SIZE)
        // With 10dp insets, the icon spans 85dp to 110dp across and 10dp to 35dp down.
        selectedIcon?.layout(IMAGE_SIZE - SELECTED_ICON_SIZE - dpToPx(10),
                dpToPx(10), IMAGE_SIZE - dpToPx(10),
                SELECTED_ICON_SIZE + dpToPx(10))
    }
}
