/*
 * Shows a language-choice screen built on SCHobbiesScreen, with the inherited buttons and titles
 * hidden and a blurred picture behind the content. The constructor adds the image view and then
 * raises contentView above it. setMeasure and setFrames size and place that image after the parent
 * has handled its own views. Scroll callbacks store a margin that getCollectionViewFrame later
 * reads, so the list height depends on whether the keypad is up.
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

class SCChangeLanguageScreen : SCHobbiesScreen {
    lateinit var imageView: ImageView
    private var collectionViewBottomMargin: Float = 0f

    constructor(context: Context, showKeep: Boolean = false, showSkip: Boolean = true) : super(context, showKeep, showSkip) {
        // Runs after the parent constructor. bringToFront then moves contentView to the end of the
        // child list, so it draws over the image added here.
        createImageView()
        contentView.bringToFront()
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sc_trans_white_logo))
        // Below API 17 the plain logo drawable stays. Otherwise the user's avatar, or the bundled
        // picture when there is none, is blurred and replaces it.
        if (Build.VERSION.SDK_INT >= 17) {
            var bitmap = UserProfileHelper.getAvatarBitmap()
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.picture)
            }
            val drawable = BlurUtils.blurBitmap(context, bitmap!!)
            imageView.setImageDrawable(BitmapDrawable(resources, drawable))
        }

        addView(imageView)
    }

    private fun getImageViewRect(): Rect {
        val rect = Rect()
        rect.left = 0
        // The image starts 200dp above the view and is 500dp tall, so only its lower 300dp falls
        // inside the view.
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
        // The list ends 5dp above the bottom of the hidden skip button's frame, measured from the
        // content view's top. The margin is subtracted twice, so a 100px margin shortens the list
        // by 200px.
        frame.size.height = skipButton.frame.bottom - contentView.frame.y - dpToPx(5) - 2 * collectionViewBottomMargin
        return frame
    }

    override fun getContentViewFrame(animated: Boolean): Frame {
        val frame = super.getContentViewFrame(animated)
        frame.origin.y = dpToPxFloat(35f)

        return frame
    }

    override fun scrollDownCallback() {
        super.scrollDownCallback()
        // With the keypad gone the list again reaches its full height.
        collectionViewBottomMargin = 0f
    }

    override fun scrollUpCallback() {
        super.scrollUpCallback()
        // Example: with keypadHeight 900 and dpToPx(screenRealHeight) 1440, the margin is 900 -
        // 800 = 100.
        collectionViewBottomMargin = keypadHeight - dpToPx(screenRealHeight) / 1.8f
    }

    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)
        val rect = getImageViewRect()
        imageView.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    override fun setMeasure() {
        super.setMeasure()
        // Uses the same width and 500dp height as the rect that setFrames lays out.
        imageView.measure(width, dpToPx(500))
    }
}
