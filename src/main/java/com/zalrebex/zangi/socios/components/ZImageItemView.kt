/*
 * Builds a selectable item view with a rounded, bordered image on top, a centered text label below
 * it and a small check badge that is visible only while isChecked is true. The init block creates
 * the three children, and layout is frame-based: setMeasure and setFrames both use the computed
 * frame getters. The image frame depends on this view's width, while the badge and label frames
 * are derived from the image's current bounds. configure fills the view from an ItemModel,
 * changeColor recolors the image and its border, and setSmallImageGravity moves the badge, with
 * the font, model and gravity changes requesting a new layout.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat

class ZImageItemView(context: Context) : ZView(context) {

    lateinit var generalImage: ZImageView
    lateinit var smallImageItem: ZImageView
    var isChecked = false
        set(value) {
            field = value
            smallImageItem.visibility = if (value) View.VISIBLE else View.GONE
        }
    lateinit var textLabel: ZLabel
    var position: Int = 0
    var genderType: Gender = Gender.NONE

    init {

        // Children are added in call order, so the badge is the last child added.
        createGenderImage()
        createTextLabel()
        createSmallImageView()

    }

    /**
     *
     * initialize & create the general (gender) image
     */

    private fun createGenderImage() {

        generalImage = ZImageView(context).apply {

            borderColor = ContextCompat.getColor(context, R.color.sc_backgroundcolor)
            borderWith = dpToPxFloat(1.0f)
            cornerRadius = dpToPxFloat(100.0f)

        }

        addView(generalImage)

    }

    /**
     *
     * initialize & create small image view
     */

    private fun createSmallImageView() {

        smallImageItem = ZImageView(context).apply {

            setZImageId(R.drawable.ic_icon_feather_check)

        }
        isChecked = false

        addView(smallImageItem)

    }

    /**
     * initialize & create textView
     */
    private fun createTextLabel() {

        textLabel = ZLabel(context).apply {

            text = ""

        }

        addView(textLabel)

    }

    private val generalImageFrame: Frame
        get() {
            val frame = Frame()
            frame.size.width = dpToPxFloat(58.0f)
            frame.size.height = dpToPxFloat(58.0f)
            // Centers the 58dp image horizontally: with a 100dp-wide view, x = (100 - 58) / 2 =
            // 21dp.
            frame.origin.x = (this.frame.size.width - frame.width) / 2
            frame.origin.y = 0F
            return frame
        }

    private val smallImageItemFrame: Frame
        get() {

            val frame = Frame()

            frame.size.width = dpToPxFloat(26.0f)
            frame.size.height = dpToPxFloat(26.0f)

            // Both placements use the badge's current laid-out width and height rather than the
            // 26dp frame size; any gravity other than TOP or BOTTOM leaves the origin unset.
            if (this._smallImageGravity == Gravity.TOP) {

                // For example, an image right edge at 79dp with a 26dp badge gives x = 79 - 13 -
                // 13 = 53dp, and y sits 3dp below the image top.
                frame.origin.x =
                        generalImage.right.toFloat() - smallImageItem.width.div(2) - dpToPx(13)
                frame.origin.y = (generalImage.top + dpToPx(3)).toFloat()

            } else if (this._smallImageGravity == Gravity.BOTTOM) {

                // Centers the badge horizontally on the image's right edge and aligns its bottom
                // with the image bottom.
                frame.origin.x = generalImage.right.toFloat() - smallImageItem.width.div(2)
                frame.origin.y = generalImage.bottom.toFloat() - smallImageItem.height

            }

            return frame

        }

    private val textLabelFrame: Frame
        get() {

            val frame = Frame()

            // The label spans the full view width, is 36dp tall and starts 8dp below the image.
            frame.size.width = this.frame.width
            frame.size.height = dpToPxFloat(36.0f)
            frame.origin.x = 0F
            frame.origin.y = (generalImage.frame.bottom + dpToPx(8)).toFloat()

            return frame

        }

    fun changeColor(state: Boolean, resourceId: Int) {
        // A null drawable makes the !! throw, so resourceId must resolve to a drawable.
        val drawable = AppCompatResources.getDrawable(this@ZImageItemView.context, resourceId)
        val wrappedDrawable = DrawableCompat.wrap(drawable!!)

        // true gives a gold tint and gold border, false gives a green tint and the
        // background-colored border.
        if (state) {
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.sc_goldcolor))
            generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_goldcolor)
        } else {
            generalImage.borderColor = ContextCompat.getColor(context, R.color.sc_backgroundcolor)
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.sc_item_color_green))
        }
        // The image view keeps the resource id, and shows the tinted wrappedDrawable drawn at its
        // own size.
        generalImage.setZImageId(resourceId)
        // The drawable needs a positive intrinsic width and height, because createBitmap rejects
        // zero or negative sizes.
        val tinted = Bitmap.createBitmap(wrappedDrawable.intrinsicWidth, wrappedDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        wrappedDrawable.setBounds(0, 0, tinted.width, tinted.height)
        wrappedDrawable.draw(Canvas(tinted))
        generalImage.image = tinted
    }

    fun configure(model: ItemModel) {
        textLabel.text = model.title
        textLabel.zFont = ZFont(model.font, dpToPxFloat(14.0f))
        // The image is set from the resource id without a tint, unlike changeColor.
        generalImage.setZImageId(model.imageId)
        textLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.center
        position = model.position
        requestLayout()
    }

    /**
     * font of the text label
     * requestLayout when the font is changed
     */

    var zFont: ZFont
        get() = textLabel.zFont
        set(value) {
            textLabel.zFont = value
            requestLayout()
        }


    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)

        // The image frame is assigned first because the badge and label getters read
        // generalImage's bounds.
        generalImage.frame = generalImageFrame
        smallImageItem.frame = smallImageItemFrame

        textLabel.frame = textLabelFrame
    }

    override fun setMeasure() {
        super.setMeasure()

        // Each child is measured with the same frames that setFrames later assigns, so measured
        // and placed sizes agree.
        generalImage.measure(generalImageFrame)
        smallImageItem.measure(smallImageItemFrame)

        textLabel.measure(textLabelFrame)
    }

    /**
     * sets the view click listener
     */

    fun addTarget(selector: () -> Unit) {
        // Each call replaces the previous click listener.
        setOnClickListener(SelectorClickListener(selector))
    }

    private class SelectorClickListener(private val selector: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View?) {
            selector()
        }
    }

    /**
     * returns MeasureSpec.getSize(spec) for every measure mode
     */

    private fun resolveDefaultSize(spec: Int): Int {

        return MeasureSpec.getSize(spec)
    }

    private var _smallImageGravity = Gravity.TOP

    /**
     * Any int is stored, but only Gravity.TOP and Gravity.BOTTOM change where the badge is placed.
     */
    fun setSmallImageGravity(gravity: Int){
        _smallImageGravity = gravity
        requestLayout()

    }

    fun getSmallImageGravity() = _smallImageGravity

}
