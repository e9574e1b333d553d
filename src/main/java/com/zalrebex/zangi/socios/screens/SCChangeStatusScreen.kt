/*
 * Edits a status choice on top of SCHobbiesScreen. It hides the inherited title, description,
 * continue, keep and skip views and puts a blurred avatar image behind the content. The keypad
 * callbacks store a margin that getCollectionViewFrame subtracts twice, so the list gets shorter
 * while the keypad is up.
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

class SCChangeStatusScreen(context: Context, showSkipButton: Boolean = false, showKeepSwitcherButton: Boolean = true) :
    SCHobbiesScreen(context, showSkipButton, showKeepSwitcherButton) {
    lateinit var imageView: ImageView

    /**
     * Margin in pixels, set by the scroll callbacks and reset to zero when the keypad goes down.
     */
    private var collectionViewBottomMargin: Float = 0F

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
        // The skip button is hidden, but its frame still sets the list's lower edge. For example,
        // a bottom of 1500, a contentView y of 70, 5dp = 10 px and a margin of 200 give 1500 - 70
        // - 10 - 400 = 1020.
        frame.size.height = skipButton.frame.bottom - contentView.frame.y - dpToPx(5) - 2 * collectionViewBottomMargin
        return frame
    }

    override fun getContentViewFrame(showKeepView: Boolean): Frame {
        val frame = super.getContentViewFrame(showKeepView)
        // Puts the content 35dp from the top; getCollectionViewFrame subtracts this offset through
        // contentView.frame.y.
        frame.origin.y = 35F.dpToPxFloat()
        return frame
    }

    private fun getImageViewRect(): Rect {
        val rect = Rect()
        rect.left = 0
        // Starts 200dp above the view's top and spans 500dp, so only the lower 300dp shows.
        rect.top = -(dpToPx(200))
        rect.right = width
        rect.bottom = rect.top + dpToPx(500)
        return rect
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // On API levels below 17 this logo is what stays shown.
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
        addView(imageView)
    }

    override fun scrollDownCallback() {
        super.scrollDownCallback()
        // With the keypad down, the list gets back its full height.
        collectionViewBottomMargin = 0F
    }

    override fun scrollUpCallback() {
        super.scrollUpCallback()
        // Shrinks the collection view while the keypad is shown
        collectionViewBottomMargin = keypadHeight.toFloat() - (dpToPx(screenRealHeight) / 1.8F)
    }

    override fun setFrames(showKeepView: Boolean) {
        super.setFrames(showKeepView)
        val imageViewRect = getImageViewRect()
        imageView.layout(imageViewRect.left, imageViewRect.top, imageViewRect.right, imageViewRect.bottom)
    }

    override fun setMeasure() {
        super.setMeasure()
        // Uses the full width and the same 500dp height that getImageViewRect lays out.
        imageView.measure(width, dpToPx(500))
    }

    init {
        createImageView()
        // addView put the image above the earlier children, so contentView is raised again to keep
        // the image in the background.
        contentView.bringToFront()
    }

}
