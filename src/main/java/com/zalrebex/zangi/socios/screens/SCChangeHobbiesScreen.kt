/*
 * Edit-screen variant of SCHobbiesScreen for hobbies. It hides the titles and the continue, keep
 * and skip controls, and draws a blurred image behind the content view. The collection height runs
 * from the content's top to the hidden skip button's frame bottom. The scroll callbacks shrink or
 * restore that height by adjusting a margin as the keypad appears and disappears. Each override of
 * setFrames and setMeasure delegates to the parent first, then sizes and places the image.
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
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.utils.BlurUtils

class SCChangeHobbiesScreen(context: Context, collectionMultipleSelection: Boolean = false, useCallback: Boolean = true) : SCHobbiesScreen(context, collectionMultipleSelection, useCallback) {
    lateinit var imageView: ImageView

    /**
     * Space subtracted twice from the collection height while scrolled up, and reset to zero on
     * scroll down. getCollectionViewFrame reads it, so a change only takes effect the next time
     * frames are computed.
     */
    private var collectionViewBottomMargin: Float = 0F

    init {
        createImageView()
        // The image view is the newest child and would draw over the content. This puts the
        // content view back on top.
        contentView.bringToFront()
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sc_trans_white_logo))

        // Before API 17 the logo drawable remains. From API 17 on, the avatar is blurred and used
        // instead, falling back to the bundled picture when the avatar is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            var bitmap = UserProfileHelper.getAvatarBitmap()
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.picture)
            }
            bitmap = BlurUtils.blur(context, bitmap!!)
            imageView.setImageDrawable(BitmapDrawable(resources, bitmap))
        }

        addView(imageView)
    }

    private fun getImageViewRect(): Rect {
        val rect = Rect()
        rect.left = 0
        // The image spans 500dp starting 200dp above the view, so only its bottom 300dp is
        // visible.
        rect.top = -dpToPx(200)

        rect.right = width
        rect.bottom = rect.top + dpToPx(500)

        return rect
    }

    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.visibility = View.GONE
    }

    override fun createKeepView() {
        super.createKeepView()
        keepView.visibility = View.GONE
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

    override fun getCollectionViewFrame(): Frame {
        val frame = super.getCollectionViewFrame()

        // Worked example: if the skip bottom is 1000, the content y is 100 and the margin is 100,
        // the height is 1000 - 100 - 5dp - 200. That is 700 minus 5dp.
        frame.size.height = skipButton.frame.bottom - contentView.frame.y - dpToPx(5) - 2 * collectionViewBottomMargin
        return frame
    }

    override fun getContentViewFrame(portrait: Boolean): Frame {
        val frame = super.getContentViewFrame(portrait)

        frame.origin.y = dpToPxFloat(35f)
        return frame
    }

    override fun scrollDownCallback() {
        super.scrollDownCallback()
        collectionViewBottomMargin = 0F
    }

    override fun scrollUpCallback() {
        super.scrollUpCallback()
        // Example: keypadHeight 900 with dpToPx(screenRealHeight) 1440 gives 900 - 800 = 100. A
        // keypad shorter than that quotient yields a negative margin, which makes the collection
        // taller.
        collectionViewBottomMargin = keypadHeight - dpToPx(screenRealHeight) / 1.8F
    }

    override fun setFrames(compute: Boolean) {
        super.setFrames(compute)

        val imageViewRect = getImageViewRect()
        imageView.layout(imageViewRect.left, imageViewRect.top, imageViewRect.right, imageViewRect.bottom)
    }

    override fun setMeasure() {
        super.setMeasure()
        imageView.measure(width, dpToPx(500))
    }
}
