/*
 * Shows the account screen from SCMyAccountFragmentView with its arrow, buttons and titles hidden
 * and a blurred picture behind the content. The constructor adds the image view and then raises
 * contentView above it. setMeasure and setFrames size and place the image after the parent's own
 * pass. The content view is pinned to the parent's minY.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.socios.utils.BlurUtils

class SCChangeMyAccountFragmentView : SCMyAccountFragmentView {

    lateinit var imageView: ImageView

    constructor(context: Context) : super(context){
        arrowView.visibility = View.GONE
        createImageView()
        // bringToFront moves contentView to the end of the child list, so it draws over the image
        // added just before.
        contentView.bringToFront()
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sc_trans_white_logo))
        if (Build.VERSION.SDK_INT >= 17) {
            var bitmap = UserProfileHelper.getAvatarBitmap()
            // Without an avatar the logo resource is decoded instead. If that decode also yields
            // null, the unblurred logo drawable set above is kept.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.sc_trans_white_logo)
            }
            if (bitmap != null) {
                val drawable = BlurUtils.blurBitmap(context, bitmap)
                imageView.setImageDrawable(BitmapDrawable(resources, drawable))
            }
        }

        addView(imageView)
    }

    private fun getImageViewRect(): Rect {
        val rect = Rect()
        rect.left = 0
        // The image spans from 200dp above the view to 300dp below its top, a 500dp height, and
        // stays the full width of the view.
        rect.top = -dpToPx(200)
        rect.right = width
        rect.bottom = rect.top + dpToPx(500)
        return rect
    }

    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.visibility = View.GONE
    }


    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.visibility = View.GONE
    }


    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.visibility = View.GONE
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.visibility = View.GONE
    }

    override fun getContentViewFrame(animated: Boolean): Frame {
        val frame = super.getContentViewFrame(animated)
        // Replaces whatever vertical origin the parent computed with the parent's minY, while
        // keeping the other frame values.
        frame.origin.y = minY
        return frame
    }

    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)
        val rect = getImageViewRect()
        imageView.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    override fun setMeasure() {
        super.setMeasure()
        // Uses the same width and 500dp height as the rect placed in setFrames.
        imageView.measure(width, dpToPx(500))
    }
}
