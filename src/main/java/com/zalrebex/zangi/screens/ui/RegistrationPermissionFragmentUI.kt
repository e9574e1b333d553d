/*
 * Builds the contact-permission screen in code: a title, an image, a description and a continue
 * button, stacked and centered horizontally in a FrameLayout. init creates each child, sets its
 * id, text, colors and style, and adds it to the frame. onMeasure then gives every child an exact
 * fixed size, and onLayout places each child at a fixed offset from the top, computed from the
 * same size constants. heightView is recomputed on every layout pass from the available height and
 * is public so other code can read it.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

class RegistrationPermissionFragmentUI(context: Context) : FrameLayout(context) {
    var heightView = 0
    /**
     * Every size here goes through dpToPx. The title, description and button share VIEW_WIDTH, and
     * VIEW_HEIGHT is the unit for the vertical offsets used in onLayout.
     */
    val PARENT_TOP_MARGIN = dpToPx(0)
    val VIEW_WIDTH = dpToPx(296)
    val VIEW_HEIGHT = dpToPx(50)
    val TOP_MARGIN = dpToPx(15)
    val IMAGE_SIZE = dpToPx(150)

    var titleTextView: TextView? = null
    var continueBtn: TextView? = null
    var imageView: ImageView? = null
    var permissionDesc: TextView? = null

    init {
        createTitleTextView()
        createImageView()
        createPermissionDesc()
        createContinueBtn()
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.text = context.resources.getString(R.string.continue_txt)
        continueBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        continueBtn?.textSize = 14f
        continueBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        continueBtn?.gravity = Gravity.CENTER
        addView(continueBtn)
    }

    fun createImageView() {
        imageView = ImageView(context)
        imageView?.id = R.id.permission_image
        addView(imageView)
    }

    fun createPermissionDesc() {
        permissionDesc = TextView(context)
        permissionDesc?.id = R.id.permission_desc
        permissionDesc?.text = context.resources.getString(R.string.permission_contact)
        permissionDesc?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        permissionDesc?.textSize = 14f
        permissionDesc?.gravity = Gravity.CENTER
        addView(permissionDesc)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.header_tv
        titleTextView?.text = context.resources.getString(R.string.permission_contact_title)
        titleTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        titleTextView?.textSize = 28f
        titleTextView?.gravity = Gravity.CENTER
        // The style is applied after the size and color are set, so any text size or color it
        // defines replaces those values.
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.registrationTitleStyle)
        addView(titleTextView)
    }

    protected override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val height = b - t
        val width = r - l

        heightView = 0

        // Each child is centered by putting its left edge at half the spare width; with a width of
        // 1080 px and VIEW_WIDTH at 888 px, l1 is 96.
        val l1 = (width - VIEW_WIDTH) / 2

        if (titleTextView != null) {
            val t1 = PARENT_TOP_MARGIN
            titleTextView!!.layout(l1, t1, l1 + VIEW_WIDTH, t1 + VIEW_HEIGHT + dpToPx(30))
        }

        val l2 = (width - IMAGE_SIZE) / 2

        if (imageView != null) {
            // The image starts exactly where the title's box ends, VIEW_HEIGHT plus 30 dp from the
            // top.
            val t2 = PARENT_TOP_MARGIN + VIEW_HEIGHT + dpToPx(30)
            imageView!!.layout(l2, t2, l2 + IMAGE_SIZE, t2 + IMAGE_SIZE)
        }

        val l3 = (width - VIEW_WIDTH) / 2

        if (permissionDesc != null) {
            // The description starts at the image's bottom edge, VIEW_HEIGHT + 30 dp + IMAGE_SIZE,
            // and ends at five VIEW_HEIGHT units plus the image.
            val t3 = PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + dpToPx(30)

            permissionDesc!!.layout(l3, t3, l3 + VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT * 5 + IMAGE_SIZE)
        }

        if (continueBtn != null) {
            val l4 = (width - VIEW_WIDTH) / 2
            // The button starts 10 dp below the description's bottom edge, and its bottom works
            // out to that top plus 44 dp, the same height onMeasure gives it.
            val t4 = PARENT_TOP_MARGIN + VIEW_HEIGHT * 5 + IMAGE_SIZE + dpToPx(10)

            continueBtn!!.layout(l4, t4, l4 + VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT * 4 + IMAGE_SIZE + dpToPx(44) + VIEW_HEIGHT + dpToPx(10))
        }
        // This is half of the height left after three VIEW_HEIGHT units, the image, 30 dp and 44
        // dp. In dp, a 700 dp height gives (700 − 374) / 2 = 163, and any height under 374 dp
        // makes the value negative.
        heightView = (height - (PARENT_TOP_MARGIN + VIEW_HEIGHT * 3 + IMAGE_SIZE + dpToPx(30) + dpToPx(44))) / 2
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        if (titleTextView != null) {
            // Every child is measured with EXACTLY specs, so its text or image content never
            // changes these sizes.
            val wms = MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY)
            val hms = MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY)
            titleTextView!!.measure(wms, hms)
        }
        if (imageView != null) {
            val wms = MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY)
            val hms = MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY)
            imageView!!.measure(wms, hms)
        }
        if (permissionDesc != null) {
            val wms = MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY)
            val hms = MeasureSpec.makeMeasureSpec(VIEW_HEIGHT * 2, MeasureSpec.EXACTLY)
            permissionDesc!!.measure(wms, hms)
        }
        if (continueBtn != null) {
            val wms = MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY)
            val hms = MeasureSpec.makeMeasureSpec(dpToPx(44), MeasureSpec.EXACTLY)
            continueBtn!!.measure(wms, hms)
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
