/*
 * Shows an edit screen based on SCBusinessScreen that hides the parent's title, description,
 * continue, keep and skip views and shows a blurred picture behind the content. The picture is
 * made once in init from the user's avatar, or a bundled picture when there is no avatar, and
 * added as a child below the content view. Each layout pass lets the parent measure and place its
 * views first, then puts the picture in a fixed band at the top. The content view is pinned 35 dp
 * from the top.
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

class SCChangeCompanyScreen(context: Context) : SCBusinessScreen(context) {

    /**
     * Assigned in this class's init, which runs only after the parent constructor; setFrames and
     * setMeasure depend on it being set.
     */
    lateinit var imageView: ImageView

    init {
        createImageView()
        // addView put the picture above the other children; this raises contentView so it draws
        // over the picture again.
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
        // A band dpToPx(500) high starting dpToPx(200) above the top edge, so its lower 300 dp
        // show, as wide as the screen currently is.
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

    override fun getContentViewFrame(isStartAnimation: Boolean): Frame {
        val frame = super.getContentViewFrame(isStartAnimation)
        // Overrides the parent's y for both the animation start and the final state.
        frame.origin.y = dpToPxFloat(35f)
        return frame
    }

    override fun setFrames(isLayoutChanged: Boolean) {
        super.setFrames(isLayoutChanged)
        // Placed after the parent's frames so the band uses this pass's width.
        val rect = getImageViewRect()
        imageView.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    override fun setMeasure() {
        super.setMeasure()
        // Same width and 500 dp height as the band placed in setFrames.
        imageView.measure(width, dpToPx(500))
    }
}
