/*
 * Shows an edit screen based on SCDescriptionScreen that hides the parent's arrow, title,
 * description label, continue, keep and skip views and shows a blurred picture behind the content.
 * In init the user's avatar, or a bundled picture when there is none, is blurred and added as a
 * child, and the content view is raised above it. The description field is capped at 14 lines,
 * padded and given a 12-em width. Each layout pass runs the parent's measure and frame steps first
 * and then places the picture in a fixed band at the top, with the content pinned 35 dp down.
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

class SCChangeDescriptionScreen(context: Context) : SCDescriptionScreen(context) {

    /**
     * Set only in this class's init, after the parent constructor; setFrames and setMeasure need
     * it assigned.
     */
    lateinit var imageView: ImageView

    init {
        // The safe call leaves this as a no-op when the parent has no arrow view.
        arrowView?.visibility = GONE
        createImageView()
        // The picture was added last and would draw over the content; this puts contentView back
        // in front.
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
        // A band dpToPx(500) tall starting dpToPx(200) above the top edge, so its lower 300 dp
        // appear across the current width.
        rect.top = -dpToPx(200)
        rect.right = width
        rect.bottom = rect.top + dpToPx(500)
        return rect
    }


    override fun createContinueButton() {
        super.createContinueButton()
        continueButton?.visibility = GONE
    }

    override fun createDescriptionField() {
        // Set before the parent call so the 14-line limit is already in place when the parent
        // builds the field.
        maxLineCount = 14
        super.createDescriptionField()
        // The offsets are added to this screen's own padding values, not the field's: 8 dp more on
        // the left and 12 dp more at the bottom.
        descriptionField.setPadding(
            paddingLeft + dpToPx(8),
            paddingTop,
            paddingRight,
            paddingBottom + dpToPx(12)
        )
        // setEms fixes the field's width at 12 ems of its text size.
        descriptionField.setEms(12)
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
        // Overrides the parent's y in both the start-animation and the final state.
        frame.origin.y = dpToPxFloat(35f)
        return frame
    }

    override fun setFrames(isLayoutChanged: Boolean) {
        super.setFrames(isLayoutChanged)
        // Runs after the parent's frames so the band uses this pass's width.
        val rect = getImageViewRect()
        imageView.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    override fun setMeasure() {
        super.setMeasure()
        // Same width and 500 dp height as the band placed in setFrames.
        imageView.measure(width, dpToPx(500))
    }
}
