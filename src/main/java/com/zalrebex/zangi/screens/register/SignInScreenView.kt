package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.PaintManager
import com.zalrebex.zangi.utils.UIUtils

@SuppressLint("ViewConstructor")
class SignInScreenView(context: Context?, val delegate: SignInListener) : View(context) {

    private val buttonWith = dpToPx(296)
    private val buttonHeight = dpToPx(44)
    private var staticLayout: StaticLayout? = null

    /**
     * Written during onDraw and read by onTouchEvent, so the phone link cannot be hit before the
     * first draw has placed it.
     */
    private var previousInfoLeft = 0
    private var previousInfoTop = 0

    private val tvSignInRect = Rect()
    private val tvPreviousInfoRect = Rect()
    private val emailRect = Rect()
    private val googleButtonRect = Rect()
    private val titlePaint = PaintManager.getHeaderPaint28()
    private val descriptionPaint = PaintManager.getTextPaint14()
    private val emailPaint = PaintManager.getWhiteTextPaint14()
    private val previousInfoPaint = PaintManager.getTabIconPaint()
    private val googleTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val titleText = MainApplication.getMainContext().getString(R.string.signi_in_page_title)
    private val previousInfoText = MainApplication.getMainContext().getString(R.string.previous_info_from_login)
    private val emailButtonText = MainApplication.getMainContext().getString(R.string.email)
    private val googleButtonText = MainApplication.getMainContext().getString(R.string.sign_in_with_google)
    private val isPreviousInfoTextSingleLine = true

    // A reported height of 0 falls back to the default toolbar height
    private var toolBarHeight = if (context != null) UIUtils.getActionBarHeight(context).takeIf { it != 0 } ?: dpToPx(56) else dpToPx(56)
    private var emailDrawable: Drawable? = null
    private var googleButtonDrawable: Drawable? = null
    private var googleDrawable: Drawable? = null

    init {
        googleTextPaint.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.tab_icon_active_color)
        googleTextPaint.textSize = dpToPx(14).toFloat()
        emailDrawable = ContextCompat.getDrawable(context ?: MainApplication.getMainContext(), R.drawable.reg_continue_btn_shape)
        googleButtonDrawable = ContextCompat.getDrawable(context ?: MainApplication.getMainContext(), R.drawable.email_btn_shape)
        googleDrawable = ContextCompat.getDrawable(context ?: MainApplication.getMainContext(), R.drawable.ic_google_btn)
        titlePaint.getTextBounds(titleText, 0, titleText.length, tvSignInRect)
        emailPaint.getTextBounds(emailButtonText, 0, emailButtonText.length, emailRect)
        googleTextPaint.getTextBounds(googleButtonText, 0, googleButtonText.length, googleButtonRect)
        previousInfoPaint.getTextBounds(previousInfoText, 0, previousInfoText.length, tvPreviousInfoRect)
    }

    private fun createStaticLayout(str: String, staticLayoutWidth: Int) {
        staticLayout = StaticLayout(
                 str,
                 0,
                str.length,
                 descriptionPaint,
                 staticLayoutWidth,
                 Layout.Alignment.ALIGN_CENTER,
                 1.0f,
                 0.0f,
                false
                )
    }

    private fun drawDescription(canvas: Canvas, startY: Float) {
        val startDrawingYAix = startY + dpToPx(24)
        val staticLayoutXAxis = (width - staticLayout!!.width) / 2
        canvas.save()
        canvas.translate(staticLayoutXAxis.toFloat(), startDrawingYAix)
        staticLayout?.draw(canvas)
        canvas.restore()
    }

    private fun drawEmailButton(canvas: Canvas){
        emailDrawable?.let {
            val top = height / 2 - buttonHeight / 2
            val horizontalMargin = (width - buttonWith) / 2
            it.setBounds(horizontalMargin, top, horizontalMargin + buttonWith, top + buttonHeight)
            it.draw(canvas)

            // Baseline of the centered label: with a 44dp button and 14px text height, a button
            // top of 500 gives (44dp - 14) / 2 + 14 + 500.
            val textY = (buttonHeight - emailRect.height()) / 2 + emailRect.height() + top
            val textX = (this@SignInScreenView.width - emailRect.width()) / 2
            canvas.drawText(emailButtonText, textX.toFloat(), textY.toFloat(), emailPaint)
        }
    }

    private fun drawGoogleButton(canvas: Canvas) {
        googleButtonDrawable?.let {
            val top = height / 2 + dpToPx(8)
            val horizontalMargin = (width - buttonWith) / 2
            it.setBounds(horizontalMargin, top, horizontalMargin + buttonWith, top + buttonHeight)
            it.draw(canvas)

            // The baseline sits half the text height below the button center, raised by 2dp.
            val textY = (buttonHeight) / 2 + top + googleButtonRect.height() / 2 - dpToPx(2)
            val textX = (this@SignInScreenView.width - googleButtonRect.width()) / 2
            canvas.drawText(googleButtonText, textX.toFloat(), textY.toFloat(), googleTextPaint)

            // The 24dp icon is placed left of the label text with a 12dp gap, so it moves with the
            // label width.
            val googleDrawableLeft = textX - dpToPx(12) - dpToPx(24)
            val googleDrawableTop = top + (buttonHeight - dpToPx(24)) / 2
            googleDrawable?.setBounds(googleDrawableLeft, googleDrawableTop, googleDrawableLeft + dpToPx(24), googleDrawableTop + dpToPx(24))
            googleDrawable?.draw(canvas)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            super.onDraw(canvas)
            return
        }

        val startY = toolBarHeight + tvSignInRect.height()
        val startX = ((this.width - tvSignInRect.width()) / 2)

        canvas.drawText(titleText, startX.toFloat(), startY.toFloat(), titlePaint)

        // The description layout is built in onMeasure, so nothing is drawn for it if measuring
        // has not run yet.
        if (staticLayout != null) {
            drawDescription(canvas, startY.toFloat())
        }

        // Only the email button is drawn here, yet the Google button bounds are still checked
        // first in onTouchEvent; they stay at the drawable's bounds from loading until
        // drawGoogleButton sets them.
        drawEmailButton(canvas)
        // The baseline is placed half a toolbar height above the bottom edge, less the text
        // height.
        previousInfoTop = height - tvPreviousInfoRect.height() - toolBarHeight / 2
        previousInfoLeft = (this@SignInScreenView.width - tvPreviousInfoRect.width()) / 2
        canvas.drawText(previousInfoText, previousInfoLeft.toFloat(), previousInfoTop.toFloat(), previousInfoPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val text = MainApplication.getMainContext().getString(R.string.sign_in_page_description)
        // The layout is rebuilt on every measure pass at the button width minus 30dp, whatever
        // size is measured.
        createStaticLayout(text, buttonWith - dpToPx(30))

        setMeasuredDimension(width, height)
    }

    @SuppressLint("ClickableViewAccessibility")
     override fun onTouchEvent(event: MotionEvent?): Boolean {
         if (event == null) return super.onTouchEvent(event)

        if (event.action == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN is handled, so a click fires on touch down and not on release.
            if (googleButtonDrawable?.bounds?.contains(event.x.toInt(), event.y.toInt()) == true) {
                delegate.onGoogleClicked()
                return true
            } else if (emailDrawable?.bounds?.contains(event.x.toInt(), event.y.toInt()) == true) {
                delegate.onEmailClicked()
                return true
            } else {
                // The touch point is shifted so the text baseline area is easier to hit
                val previousInfoRect = Rect(this@SignInScreenView.previousInfoLeft, this@SignInScreenView.previousInfoTop, this@SignInScreenView.previousInfoLeft + this@SignInScreenView.tvPreviousInfoRect.width(), this@SignInScreenView.previousInfoTop + this@SignInScreenView.tvPreviousInfoRect.height())
                if (previousInfoRect.contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(14))){
                    delegate.onPhoneClicked()
                    return true
                }
            }
        }

        return super.onTouchEvent(event)
    }

}
