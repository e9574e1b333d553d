/*
 * Turns the gender picker inherited from SCSelectGenderScreen into an edit screen. It hides the
 * arrow, continue button, keep view and skip button, and places a blurred image behind the
 * content. On each layout pass the parent's setFrames and setMeasure run first, and only then is
 * the image view measured and positioned. The content view and the gender label are moved up to
 * fixed offsets.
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

class SCChangeGenderScreen(context: Context) : SCSelectGenderScreen(context) {
    lateinit var imageView: ImageView

    init {
        arrowView?.visibility = View.GONE

        createImageView()
        // The image view is added as the last child, so it would otherwise draw over the content.
        // bringToFront moves the content view to the end of the child order so it draws on top.
        contentView.bringToFront()
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sc_trans_white_logo))

        // Below API 17 the logo drawable set above stays in place. On newer versions the avatar is
        // blurred and replaces it, or the bundled picture is used when no avatar is available.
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
        // The image starts 200dp above the top edge and spans 500dp. Only its lower 300dp is
        // visible, from y = 0 to y = 300dp.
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

    override fun getContentViewFrame(portrait: Boolean): Frame {
        val frame = super.getContentViewFrame(portrait)

        frame.origin.y = minY
        return frame
    }

    override fun getGenderLabelFrame(): Frame {
        val frame = super.getGenderLabelFrame()
        frame.origin.y = dpToPxFloat(26f)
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
