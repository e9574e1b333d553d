/*
 * Shows an edit screen built on SCHobbiesScreen with the parent's title, description, continue,
 * keep and skip views hidden and a blurred picture set behind the content. init blurs the user's
 * avatar, or a bundled picture when there is none, and adds it as a child under the content view.
 * Layout runs the parent's measure and frame steps first and then places the picture in a fixed
 * band at the top. The content view is pinned 35 dp down, and the collection view's height is cut
 * to end just above the skip button's bottom.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.utils.BlurUtils

class SCChangeBusinessJobScreen(context: Context, backMode: Boolean = false, showSkipView: Boolean = true) : SCHobbiesScreen(context, backMode, showSkipView) {

    /**
     * Set only in this class's init, after the parent constructor has run; setFrames and
     * setMeasure read it and need it assigned.
     */
    lateinit var imageView: ImageView

    init {
        createImageView()
        // The picture was added last and so draws on top; bringing contentView to the front keeps
        // the content visible above it.
        contentView.bringToFront()
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sc_trans_white_logo))

        // Blurred copy of the avatar, falling back to the default picture
        if (Build.VERSION.SDK_INT >= 17 ) {
            var bitmap = UserProfileHelper.getAvatarBitmap()
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(
                    resources,
                    R.drawable.picture
                )
            }
            val blurredBitmap = BlurUtils.blur(context, bitmap!!)
            imageView.setImageDrawable(
                BitmapDrawable(resources, blurredBitmap)
            )
        }
        addView(imageView)
    }

    private fun getImageViewRect() : Rect {
        val rect = Rect()
        rect.left = 0
        // The band is dpToPx(500) tall and begins dpToPx(200) above the top edge, leaving 300 dp
        // of it on screen across the full current width.
        rect.top = -dpToPx(200)
        rect.right = width
        rect.bottom = rect.top + dpToPx(500)
        return rect
    }


    override fun createContinueButton() {
        super.createContinueButton()
        continueButton?.visibility = GONE
    }

    override fun createKeepView() {
        super.createKeepView()
        keepView?.visibility = GONE
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton?.visibility = GONE
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel?.visibility = GONE
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel?.visibility = GONE
    }

    override fun getCollectionViewFrame(): Frame {
        val frame = super.getCollectionViewFrame()
        skipButton?.frame?.let {
            // Height spans from the content view's y to 5 dp above the skip button's bottom, e.g.
            // bottom 1000, y 70 and dpToPx(5) 10 give 920; with no skip frame the parent's height
            // is kept.
            frame.size.setHeight(it.bottom - contentView.frame.y - dpToPx(5))
        }
        return frame
    }

    override fun getContentViewFrame(isStartAnimation: Boolean): Frame {
        val frame = super.getContentViewFrame(isStartAnimation)
        // Fixes the content's y at 35 dp whatever isStartAnimation is, overriding the parent's
        // value.
        frame.origin.y = dpToPxFloat(35f)
        return frame
    }

    override fun setFrames(isLayoutChanged: Boolean) {
        super.setFrames(isLayoutChanged)
        // Computed after the parent's frames so it uses the width from this layout pass.
        val rect = getImageViewRect()
        imageView.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    override fun setMeasure() {
        super.setMeasure()
        // Uses the same width and 500 dp height as the layout band.
        imageView.measure(width, dpToPx(500))
    }
}
