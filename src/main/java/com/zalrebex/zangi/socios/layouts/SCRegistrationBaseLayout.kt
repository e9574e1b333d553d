package com.zalrebex.zangi.socios.layouts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.socios.components.ZButton
import com.zalrebex.zangi.socios.components.ZButtonWithShadow
import com.zalrebex.zangi.socios.components.ZFont
import com.zalrebex.zangi.socios.components.ZImageView
import unnamed.SCBaseView
import java.lang.ref.WeakReference

/**
 * Base registration screen with back, continue and skip buttons, whose taps are all forwarded to
 * registrationDelegate.
 */
open class SCRegistrationBaseLayout(context: Context) : SCBaseView(context) {

    lateinit var backBtn: ZImageView
    lateinit var nextBtn: ZButtonWithShadow
    lateinit var skipBtn: ZButton
    protected lateinit var progressBar: ProgressBar

    var OK: Boolean = false
    /**
     * Held weakly, so this view never keeps the delegate alive; once it is collected, every tap is
     * silently dropped.
     */
    var registrationDelegate: WeakReference<RegistrationDelegate>? = null

    init {
        // Taps on empty background go to the delegate as onBackgroundClick.
        setOnClickListener {
            registrationDelegate?.get()?.onBackgroundClick()
        }

        createBackBtn()
        createNextBtn()
        createSkipBtn()
    }

    private fun createBackBtn() {
        this.backBtn = ZImageView(context)
        this.backBtn.id = R.id.sc_back_image_view_id
        this.backBtn.setZImageId(R.drawable.sc_ic_left_black_24dp)
        this.backBtn.setOnClickListener {
            registrationDelegate?.get()?.onBackBtnClick()
        }

        addView(this.backBtn)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createNextBtn() {
        this.nextBtn = ZButtonWithShadow(context)
        this.nextBtn.text = resources.getString(R.string.sc_continue_text)
        this.nextBtn.isEnabled = true
        this.nextBtn.zFont = ZFont(R.font.sc_muli_regular, dpToPxFloat(16f))
        this.nextBtn.setTextColor(ContextCompat.getColor(context, R.color.sc_whitecolor))
        this.nextBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.sc_brown_button_drawable))
        this.nextBtn.gravity = Gravity.CENTER
        this.nextBtn.addTarget {
            registrationDelegate?.get()?.onContinueButtonClicked()
        }
        addView(this.nextBtn)
    }

    private fun createSkipBtn() {
        this.skipBtn = ZButton(context)
        this.skipBtn.zFont = ZFont(R.font.sc_muli_regular, dpToPxFloat(16f))
        this.skipBtn.text = resources.getString(R.string.sc_skip_text)
        this.skipBtn.textColor = ContextCompat.getColor(context, R.color.sc_graycolor)
        this.skipBtn.setUnderLineHidden(true)
        this.skipBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.sc_transparent_button_drawable))
        this.skipBtn.addTarget {
            registrationDelegate?.get()?.onSkipButtonClicked()
        }
        addView(this.skipBtn)
    }

    private fun getBackBtnFrame(): Frame {
        val frame = Frame()
        frame.size.width = dpToPxFloat(100f)
        frame.size.height = dpToPxFloat(30f)
        // Offsets the origin by half of backBtn's current frameWidth, so that its center lands
        // 32dp from the left edge.
        frame.origin.x = dpToPx(32) - (this.backBtn.frame.width) / 2
        frame.origin.y = (dpToPx(16)).toFloat()
        return frame
    }

    private fun getNextBtnFrame(): Frame {
        val frame = Frame()
        when {
            // The height set in either branch is overwritten below by the fixed 56dp, so
            // screenRealHeight has no effect on the final size.
            screenRealHeight >= 540 -> {
                frame.size.height = this.skipBtn.frame.origin.y - dpToPx(35)
            }
            else -> {
                frame.size.height = this.skipBtn.frame.origin.y - dpToPx(25)
            }
        }
        frame.size.height = dpToPxFloat(56f)
        frame.size.width = dpToPxFloat(250f)
        // Centers horizontally in contentView, e.g. a 360px content width with a 250px button
        // gives x = 55.
        frame.origin.x = this.contentView.frame.width / 2 - frame.width / 2
        // placed above the skip button
        frame.origin.y = this.skipBtn.frame.origin.y - dpToPx(35) - frame.size.height
        return frame
    }

    private fun getProgressBarFrame(): Rect {
        val frame = Rect()
        // Centers progressBar inside nextBtn, using the sizes from the last layout pass; before
        // layout all of them are 0.
        frame.left = nextBtn.width / 2 - progressBar.width / 2
        frame.top = nextBtn.height / 2 - progressBar.height / 2
        frame.right = frame.left + progressBar.width
        frame.bottom = frame.top + progressBar.height
        return frame
    }

    private fun getSkipBtnFrame(): Frame {
        val frame = Frame()
        // This starting y is always replaced by one of the branches below.
        frame.origin.y = dpToPxFloat(500f)
        frame.size.width = dpToPxFloat(250f)
        frame.size.height = dpToPxFloat(30f)
        frame.origin.x = this.frame.width / 2 - frame.width / 2
        when {
            screenRealHeight >= 540 -> {
                // Measured from the bottom of this view: the button's bottom edge sits 115dp above
                // it on tall screens and 25dp above it otherwise.
                frame.origin.y = this.frame.height - dpToPx(115) - frame.height
            }
            else -> {
                frame.origin.y = this.frame.height - dpToPx(25) - frame.height
            }
        }
        return frame
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // screenRealHeight is recomputed on every layout before the frame getters that compare it
        // against 540 run.
        this.screenRealHeight = BaseScreen.getConfigurationService().statusBarHeight / dpToPx(1)

        var frame = getBackBtnFrame()
        this.backBtn.frame = frame

        // skipBtn is laid out before nextBtn because getNextBtnFrame positions nextBtn relative to
        // skipBtn's frame.
        frame = getSkipBtnFrame()
        this.skipBtn.layout(frame)

        frame = getNextBtnFrame()
        this.nextBtn.layout(frame)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the incoming measure specs and passes the raw frame size in their place.
        val specW = this.frame.size.width.toInt()
        val specH = this.frame.size.height.toInt()
        super.onMeasure(specW, specH)

        var frame = getBackBtnFrame()
        this.backBtn.measure(frame)

        frame = getNextBtnFrame()
        this.nextBtn.measure(frame)

        frame = getSkipBtnFrame()
        this.skipBtn.measure(frame)

        setMeasuredDimension(specW, specH)
    }
}
