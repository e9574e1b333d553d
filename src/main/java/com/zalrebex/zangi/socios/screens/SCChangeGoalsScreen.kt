/*
 * Reuses the SCHobbiesScreen selection list as an edit screen for goals. It hides both title
 * labels and the continue, keep and skip controls, and puts a blurred image behind the content.
 * The content view is pinned 35dp from the top. The collection is stretched down to just above
 * where the hidden skip button's frame ends. setFrames and setMeasure let the parent lay out its
 * views first, then handle the image view.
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

class SCChangeGoalsScreen(context: Context, collectionMultipleSelection: Boolean = false, useCallback: Boolean = true) : SCHobbiesScreen(context, collectionMultipleSelection, useCallback) {
    lateinit var imageView: ImageView

    init {
        createImageView()
        // The image view was just added as the last child and would otherwise cover the content.
        // Bringing the content view to the front restores its drawing order.
        contentView.bringToFront()
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sc_trans_white_logo))

        // On versions before API 17 the logo drawable stays. Otherwise a blurred copy of the
        // avatar, or of the bundled picture when there is no avatar, replaces it.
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
        // The top edge is 200dp above the view and the bottom is 500dp below that. This leaves
        // 300dp of the image on screen.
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

        // The skip button is hidden, but its frame bottom still marks the lower limit. For
        // example, with the content at y = 100 and the skip bottom at 900, the height is 800 minus
        // 5dp.
        frame.size.height = skipButton.frame.bottom - contentView.frame.y - dpToPx(5)
        return frame
    }

    override fun getContentViewFrame(portrait: Boolean): Frame {
        val frame = super.getContentViewFrame(portrait)

        frame.origin.y = dpToPxFloat(35f)
        return frame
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
