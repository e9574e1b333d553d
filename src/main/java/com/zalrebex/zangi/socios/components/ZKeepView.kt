/*
 * Lays out a single row with a check box on the left, a text label beside it and an info icon at
 * the right edge. Tapping the icon shows a long toast with the explanation text. Tapping the label
 * toggles the check box only while the box is clickable, and it is created non-clickable. Each
 * child's frame comes from a getter, and setFrames and setMeasure both use those getters, so the
 * applied layout always matches the measured one.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat

class ZKeepView(context: Context): ZView(context) {

    /**
     * All three children are assigned in init, before any layout call.
     */
    lateinit var checkBox: ZCheckBox
    lateinit var infoImageView: ZImageView
    lateinit var textLabel: ZLabel

    init {
        createCheckBox()
        createText()
        createInfoImageView()
    }


    private fun createCheckBox() {
        checkBox = ZCheckBox(context)
        checkBox.id = R.id.sc_keep_this_private_check_box_id
        // Because of this, the label's tap handler never toggles the box until isClickable is set
        // to true elsewhere.
        checkBox.isClickable = false
        checkBox.gravity = Gravity.CENTER
        super.addView(checkBox)
    }

    private fun createInfoImageView() {
        infoImageView = ZImageView(context)
        infoImageView.id = R.id.sc_info_image_view_id
        infoImageView.setZImageId(R.drawable.ic_sc_info_btn)
        infoImageView.setOnClickListener {
            Toast.makeText(context, resources.getString(R.string.sc_keep_view_info_text), Toast.LENGTH_LONG).show()
        }
        super.addView(infoImageView)
    }

    private fun createText() {
        textLabel = ZLabel(context)
        textLabel.textColor = ContextCompat.getColor(context,R.color.sc_text_black_color)
        val font = SociosFonts.fontId
        textLabel.text = resources.getString(R.string.sc_keep_this_private_text)
        textLabel.zFont = ZFont(font,dpToPxFloat(14F))
        textLabel.gravity = Gravity.CENTER
        textLabel.setOnClickListener {
            if (checkBox.isClickable) {
                checkBox.isChecked = !checkBox.isChecked
            }
        }
        super.addView(textLabel)
    }

    private fun getCheckBoxFrame(): Frame {
        val frame: Frame = Frame()
        // In Frame, size.width is the width and size.height the height; here both are 30 dp.
        frame.size.width = dpToPxFloat(30F)
        frame.size.height = dpToPxFloat(30F)
        frame.origin.x = 0F
        frame.origin.y = 0F
        return frame
    }

    private fun getInfoImageViewFrame(): Frame {
        val frame: Frame = Frame()
        frame.size.width = dpToPxFloat(30F)
        frame.size.height = dpToPxFloat(30F)
        frame.origin.y = 0F

        // Right-aligned with a 2 dp margin: a 300 px wide view at density 1 puts the icon at x =
        // 300 - 30 - 2 = 268.
        frame.origin.x = super.frame.width - frame.width - dpToPx(2).toFloat()

        return frame
    }

    private fun getTextLabelFrame(): Frame {
        val frame: Frame = Frame()
        frame.size.width = dpToPxFloat(140F)
        frame.size.height = dpToPxFloat(30F)
        // The label starts at 30 + 16 = 46 dp and ends at 186 dp, so it reaches the info icon when
        // the view is narrower than 218 dp.
        frame.origin.x = getCheckBoxFrame().right + dpToPx(16).toFloat()
        frame.origin.y = 0F
        return frame
    }

    override fun setFrames(value: Boolean) {
        // super.setFrames runs first because the info icon's frame is computed from this view's
        // own frame width.
        super.setFrames(value)
        var frame = getCheckBoxFrame()
        checkBox.frame = frame

        frame = getInfoImageViewFrame()
        infoImageView.frame = frame

        frame = getTextLabelFrame()
        textLabel.frame = frame
    }

    override fun setMeasure() {
        super.setMeasure()

        var frame = getCheckBoxFrame()
        checkBox.measure(frame)

        frame = getInfoImageViewFrame()
        infoImageView.measure(frame)

        frame = getTextLabelFrame()
        textLabel.measure(frame)
    }

}
