/*
 * Shows an edit screen on top of SCHobbiesScreen that hides the parent's title, description,
 * continue, keep and skip views and puts a blurred picture behind the content. The picture is
 * built once in init from the user's avatar or a bundled fallback and added as a child. The
 * content view is then raised above it. On each pass the parent's measure and frame logic runs
 * first, then the picture gets a fixed band at the top, the content view is pinned at 35 dp and
 * the collection view's height comes from the skip button's frame.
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

class SCChangeBusinessIncomeScreen(context: Context, backMode: Boolean = false, showSkipView: Boolean = true) : SCHobbiesScreen(context, backMode, showSkipView) {

    /**
     * Assigned only in this class's init, which runs after the parent constructor, so setFrames
     * and setMeasure need it to be set by the time they run.
     */
    lateinit var imageView: ImageView

    init {
        createImageView()
        // addView appends the picture last, so it would draw over the content; raising contentView
        // puts the content back on top.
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
        // The band is dpToPx(500) high and starts dpToPx(200) above the screen's top, so only its
        // lower 300 dp fall on screen; the right edge uses the current width.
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
            // With a skip button frame, height becomes its bottom minus 50 dp, e.g. bottom 900 px
            // and dpToPxFloat(50f) = 100 px give 800 px; without one the parent's height stays.
            frame.size.setHeight(it.bottom - dpToPxFloat(50f))
        }
        return frame
    }

    override fun getContentViewFrame(isStartAnimation: Boolean): Frame {
        val frame = super.getContentViewFrame(isStartAnimation)
        // Replaces the parent's y for both the start-animation and the final state, so the content
        // always starts 35 dp down.
        frame.origin.y = dpToPxFloat(35f)
        return frame
    }

    override fun setFrames(isLayoutChanged: Boolean) {
        super.setFrames(isLayoutChanged)
        val rect = getImageViewRect()
        // Runs after the parent's frames on every layout pass, so the band follows the screen's
        // current width.
        imageView.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    override fun setMeasure() {
        super.setMeasure()
        // Measured with the same width and 500 dp height that the layout band uses.
        imageView.measure(width, dpToPx(500))
    }

}
