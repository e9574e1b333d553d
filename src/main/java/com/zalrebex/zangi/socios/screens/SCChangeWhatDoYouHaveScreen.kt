/*
 * Shows the same hidden header and blurred avatar background as SCChangeStatusScreen over
 * SCHobbiesScreen's collection, but without a keypad margin. The list runs from the content top
 * down to 5dp above the bottom of the hidden skip button. The init block also turns off the list's
 * vertical scroll bar.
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

class SCChangeWhatDoYouHaveScreen(
    context: Context,
    showSkipButton: Boolean = false,
    showKeepSwitcherButton: Boolean = true
) :
    SCHobbiesScreen(context, showSkipButton, showKeepSwitcherButton) {
    lateinit var imageView: ImageView

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.visibility = GONE
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.visibility = GONE
    }

    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.visibility = GONE
    }

    override fun createKeepView() {
        super.createKeepView()
        keepView.visibility = GONE
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.visibility = GONE
    }

    override fun getCollectionViewFrame(): Frame {
        val frame = super.getCollectionViewFrame()
        // For example, a skip bottom of 1500, a content y of 70 and 5dp = 10 px at density 2 give
        // a list 1420 px tall.
        frame.size.height = skipButton.frame.bottom - contentView.frame.y - dpToPx(5)
        return frame
    }

    override fun getContentViewFrame(showKeepView: Boolean): Frame {
        val frame = super.getContentViewFrame(showKeepView)
        // Pins the content 35dp below the top, whatever origin the base frame chose.
        frame.origin.y = 35F.dpToPxFloat()
        return frame
    }

    private fun getImageViewRect(): Rect {
        val rect = Rect()
        rect.left = 0
        // The image starts 200dp above the top and is 500dp tall; at density 2 that means top -400
        // and bottom 600.
        rect.top = -(dpToPx(200))
        rect.right = width
        rect.bottom = rect.top + dpToPx(500)
        return rect
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sc_trans_white_logo))
        // Blurred avatar as background, falling back to the default picture
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            var bitmap = UserProfileHelper.getAvatarBitmap()
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.picture)
            }
            bitmap = BlurUtils.blur(context, bitmap!!)
            // Passing resources lets the drawable scale for the screen density.
            val drawable = BitmapDrawable(resources, bitmap)
            imageView.setImageDrawable(drawable)
        }
        // The image is added after the base views, so init has to bring contentView to the front
        // afterwards.
        addView(imageView)
    }

    override fun setFrames(showKeepView: Boolean) {
        super.setFrames(showKeepView)
        val imageViewRect = getImageViewRect()
        // Runs after the base layout, so the image's rect uses the view's current width.
        imageView.layout(imageViewRect.left, imageViewRect.top, imageViewRect.right, imageViewRect.bottom)
    }

    override fun setMeasure() {
        super.setMeasure()
        // Measured to the same 500dp height that getImageViewRect uses.
        imageView.measure(width, dpToPx(500))
    }

    init {
        createImageView()
        contentView.bringToFront()
        collectionView.recyclerView.isVerticalScrollBarEnabled = false
    }
}
