/*
 * Lays out a row with a bold title label and a regular info label, and mirrors their places when
 * the app's layout direction is right-to-left. configure stores both texts and requests layout.
 * setMeasure first sets each label's text alignment through createLayout, then measures the label
 * against its computed frame. setFrames assigns those same frames, read from the view's current
 * frame.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseScreen
import java.text.Bidi

class ZSubscriptionItemView(context: Context): ZView(context) {

    lateinit var titleLabel: ZLabel
    lateinit var infoLabel: ZLabel

    /**
     * Screen width from the configuration service. Half of it is the wrap width in setMeasure and
     * the title width in right-to-left layout.
     */
    val dpWidth: Float = (BaseScreen.getConfigurationService().screenWidth).toFloat()
    val dpHeight: Float = (BaseScreen.getConfigurationService().navigationBarHeight).toFloat()

    init {
        createTitleLabel()
        createInfoLabel()
    }

    private fun createTitleLabel() {
        titleLabel = ZLabel(context)

        titleLabel.zFont = (
                ZFont(
                        R.font.sc_muli_bold_roman,
                        14f.dpToPxFloat()))

        addView(titleLabel)
    }

    private fun createInfoLabel() {
        infoLabel = ZLabel(context)

        infoLabel.zFont = (
                ZFont(
                        R.font.sc_muli_regular,
                        14f.dpToPxFloat()))

        addView(infoLabel)
    }

    private fun getTitleLabelFrame(): Frame {
        val frameBounds = Frame.BoundsFactory.create()

        // Right-to-left puts the title on the right, with half of dpWidth as its width rather than
        // half the frame. For example, dpWidth 1080 and frame width 1000 give width 540 at x 460.
        if (LayoutDirectionManager.isRtl()) {
            frameBounds.size.width = dpWidth / 2
            frameBounds.size.height = frame.height

            frameBounds.origin.x = frame.width - frameBounds.size.width
            frameBounds.origin.y = 0F
        } else {
            frameBounds.origin.x = 0F
            frameBounds.origin.y = 0F

            frameBounds.size.width = frame.width / 2
            frameBounds.size.height = frame.height
        }
        return frameBounds
    }

    private fun getInfoLabelFrame(): Frame {
        val frameBounds = Frame.BoundsFactory.create()

        if (LayoutDirectionManager.isRtl()) {
            frameBounds.origin.x = 0F
            frameBounds.origin.y = 0F

            frameBounds.size.width = frame.width / 2
            frameBounds.size.height = frame.height
        } else {
            // Left-to-right puts the info label in a fixed 85dp column flush with the right edge.
            // Its top is copied from the title's frame, which setFrames assigns first.
            frameBounds.size.width = 85F.dpToPxFloat()
            frameBounds.size.height = frame.height

            frameBounds.origin.x = frame.width - frameBounds.size.width
            frameBounds.origin.y = titleLabel.frame.y
        }
        return frameBounds
    }

    // Sets the label text alignment by the text direction and returns the text height for the given width
    private fun createLayout(spaceToFit: Int, label: ZLabel): Int {
        val height: Int
        // With a default left-to-right level, Bidi takes the base level from the first strong
        // character, so empty or digit-only text counts as left-to-right.
        val direction = Bidi(label.text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel
        // Left-to-right text follows the app's direction, while right-to-left text is always
        // aligned left. The height wraps the text at spaceToFit with no extra spacing or padding.
        if (direction == Bidi.DIRECTION_LEFT_TO_RIGHT) {
            if (LayoutDirectionManager.isRtl()) {
                label.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.right
            } else {
                label.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.left
            }
            height = StaticLayout(label.text, 0, label.text.toString().length, label.paint, spaceToFit, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).height
        } else {
            label.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.left
            height = StaticLayout(label.text, 0, label.text.toString().length, label.paint, spaceToFit, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false).height
        }
        return height
    }

    /*
        Public
     */
    fun configure(titleText: String, infoText: String) {
        titleLabel.text = titleText
        infoLabel.text = infoText
        requestLayout()
    }

    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)
        titleLabel.frame = getTitleLabelFrame()
        infoLabel.frame = getInfoLabelFrame()
    }

    override fun setMeasure() {
        super.setMeasure()

        createLayout((dpWidth / 2).toInt(), titleLabel)
        titleLabel.measure(getTitleLabelFrame())

        createLayout((dpWidth / 2).toInt(), infoLabel)
        infoLabel.measure(getInfoLabelFrame())
    }
}
