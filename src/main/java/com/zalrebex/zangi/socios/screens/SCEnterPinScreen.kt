/*
 * Builds and lays out the registration step where a code is entered: a centered four-digit numeric
 * field, two messages, a countdown label and a hidden resend button, all added to innerView by the
 * init block. The base view's continue button and description label are hidden, and its title and
 * skip button get new text. Each frame getter stacks its view below the previous one using that
 * view's current frame or laid-out height, so setFrames must place views top to bottom. Scroll
 * callbacks set margin fields that pull the stack upward, and getContentViewFrame clamps the
 * scroll offset.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.TextAlignment
import com.zalrebex.zangi.socios.components.ZTextField
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCEnterPinScreen(context: Context): SCBaseRegistrationView(context) {
    /**
     * Four digits at most because of its length filter; scrollUpCallback also reads its frame's y
     * to derive textFieldTopMargin.
     */
    lateinit var textField: ZTextField
    lateinit var wasSendTitle: TextView
    private lateinit var shouldBeDeliveredTitle: TextView
    /**
     * Shows a fixed starting value of 50 until other code changes its text.
     */
    lateinit var timerLabel: TextView
    /**
     * Starts GONE, and its frame has the same top as the timer label's.
     */
    lateinit var resendEmail: TextView

    /**
     * Pixel offsets subtracted from the y of the text field, the sent message and the timer/resend
     * row. They are zero after scrollDownCallback and set in scrollUpCallback, and take effect
     * only when the frame getters next run.
     */
    private var textFieldTopMargin: Float = 0f
    private var wasSendTopMargin: Float = 0f
    private var timerTopMargin: Float = 0f

    /**
     * The order of the calls here is also the order in which the views are added to innerView.
     */
    init {
        isRegistrationPage = true
        arrowView.setVisibility(View.GONE)
        createEnterCodeTextField()
        createWasSendTitle()
        createShouldBeDeliveredTitle()
        createTimerLabel()
        createResendEmailBtn()
    }

    private fun createEnterCodeTextField() {
        textField = ZTextField(context)
        textField.setId(R.id.pin_code)
        textField.setGravity(Gravity.CENTER)
        textField.setInputType(InputType.TYPE_CLASS_NUMBER)
        // Caps input at four characters, matching the four dashes of the placeholder; with the
        // number input type this limits entry to a four-digit code.
        textField.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(4)))
        textField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0f)
        textField.bottomLineColor = ContextCompat.getColor(context, R.color.sc_item_color_green)
        textField.placeHolder = "- - - -"
        // The alignment property is set only on API 17 and later; older devices keep the gravity
        // set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textField.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.center
        }
        innerView.addView(textField)
    }

    private fun createShouldBeDeliveredTitle() {
        shouldBeDeliveredTitle = TextView(context)
        shouldBeDeliveredTitle.setTextSize(16.0f)
        shouldBeDeliveredTitle.setTypeface(ResourcesCompat.getFont(context, R.font.sc_muli_regular))
        shouldBeDeliveredTitle.setText(resources.getString(R.string.sc_it_should_be_text))
        shouldBeDeliveredTitle.gravity = Gravity.CENTER
        shouldBeDeliveredTitle.setTextColor(Color.BLACK)
        innerView.addView(shouldBeDeliveredTitle)
    }

    private fun createTimerLabel() {
        timerLabel = TextView(context)
        timerLabel.setTextSize(30.0F)
        timerLabel.setTypeface(ResourcesCompat.getFont(context, R.font.sc_muli_regular))
        timerLabel.setTextColor(ContextCompat.getColor(context, R.color.sc_light_bg_color))
        timerLabel.background = ContextCompat.getDrawable(context, R.drawable.sc_timer_backfround_drawable)
        timerLabel.text = "50"
        timerLabel.gravity = Gravity.CENTER
        innerView.addView(timerLabel)
    }

    private fun createWasSendTitle() {
        wasSendTitle = TextView(context)
        wasSendTitle.setTextSize(16.0f)
        wasSendTitle.setTypeface(ResourcesCompat.getFont(context, R.font.sc_muli_regular))
        wasSendTitle.setText(resources.getString(R.string.sc_was_sended_text))
        wasSendTitle.gravity = Gravity.CENTER
        wasSendTitle.setTextColor(Color.BLACK)
        innerView.addView(wasSendTitle)
    }

    /**
     * Keeps the base creation so continueButton exists, then hides it.
     */
    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.setVisibility(View.GONE)
    }

    /**
     * Starts hidden; getRecendEmailFrame gives it the same top as the timer label, so both occupy
     * one row.
     */
    fun createResendEmailBtn() {
        resendEmail = TextView(context)
        resendEmail.setBackground(ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape))
        resendEmail.setText(context.resources.getString(R.string.resend_code))
        resendEmail.setTypeface(ResourcesCompat.getFont(context, R.font.sc_muli_regular))
        resendEmail.setTextColor(ContextCompat.getColor(context, R.color.sc_light_bg_color))
        resendEmail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
        resendEmail.setGravity(Gravity.CENTER)
        resendEmail.setVisibility(View.GONE)
        resendEmail.setGravity(Gravity.CENTER)
        innerView.addView(resendEmail)
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.text = this.resources.getString(R.string.sc_change_email_text)
    }
    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.setVisibility(View.GONE)
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = this.resources.getString(R.string.sc_enter_code_text)
    }

    /**
     * Example at 2x density on a tall screen: the base y is 480px. With minY at 100, a delta of
     * -200 gives 280, a delta of -450 clamps to 100, and a delta of +50 leaves 480. ignorePan is
     * not read here.
     */
    override fun getContentViewFrame(ignorePan: Boolean): Frame {
        var y = when {
            screenRealHeight >= 540 -> {
                dpToPxFloat(240.0f)
            }
            else -> {
                dpToPxFloat(160.0f)
            }
        }

        // Scrolling may move the content up to minY, but never below its base position
        val scrolledY = y + scrollingDeltaY
        when {
            scrolledY <= minY -> y = minY
            scrolledY < y -> y = scrolledY
        }
        return Frame(0.0f, y, frame.size.width, frame.size.height)
    }

    /**
     * pushHeight is 100dp only when the screen height is below 540, the SDK is below O and the
     * keypad is open; in every other case it is 0. It is assigned before the super call, so any
     * use of it in the base computation sees the value for the current keypad state.
     */
    override fun getInnerViewFrame(): Frame {
        pushHeight = when {
            screenRealHeight >= 540 -> 0.0f
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> 0.0f
            else -> {
                when {
                    isKeypadOpened -> dpToPxFloat(100.0f)
                    else -> 0.0f
                }
            }
        }
        return super.getInnerViewFrame()
    }

    /**
     * Example at 2x density with a 720px content view: the width is 200px, so x = 360 - 100 = 260,
     * and y is 70px minus textFieldTopMargin.
     */
    private fun getTextFieldFrame(): Frame{
        var frame = Frame.BoundsFactory.zero()
        frame.origin.y = (dpToPxFloat(35.0f) - textFieldTopMargin)
        frame.size.width = dpToPxFloat(100.0f)
        frame.origin.x = (contentView.frame.width) / 2.0f - frame.size.width / 2.0f
        frame.size.height = dpToPxFloat(50.0f)
        return frame
    }

    /**
     * Reads textField's current frame and laid-out height, so textField must be positioned first.
     * The width matches contentView, but x is centered on this view's own width.
     */
    private fun getWasSendTitleFrame(): Frame {
        val frame = Frame()
        frame.size.width = contentView.frame.width
        frame.size.height = (dpToPxFloat(50.0f))
        frame.origin.x = (this.frame.width) / 2 - frame.width / 2
        frame.origin.y = textField.frame.origin.y + textField.height + dpToPx(25) - wasSendTopMargin
        return frame
    }

    /**
     * Recomputes the sent-message frame and adds wasSendTitle's current height plus a 5dp gap;
     * before the first layout that height is 0.
     */
    private fun getShouldBeDeliveredTitleFrame(): Frame {
        val frame = Frame()
        frame.size.width = (contentView.frame.width)
        frame.size.height = (dpToPxFloat(90.0f))
        frame.origin.x = (this.frame.width) / 2 - frame.width / 2
        frame.origin.y = getWasSendTitleFrame().origin.y + wasSendTitle.height + dpToPx(5)
        return frame
    }

    /**
     * Sits 25dp below the delivery message and is raised by timerTopMargin once the screen is
     * scrolled up.
     */
    private fun getTimerLabelFrame(): Frame {
        val frame = Frame()
        frame.size.width = (dpToPxFloat(50.0f))
        frame.size.height = (dpToPxFloat(50.0f))
        frame.origin.x = (this.frame.width) / 2 - frame.width / 2
        frame.origin.y = getShouldBeDeliveredTitleFrame().origin.y + shouldBeDeliveredTitle.height + dpToPx(25) - timerTopMargin
        return frame
    }

    /**
     * Same top as getTimerLabelFrame, but a 250 by 54dp button instead of a 50dp square.
     */
    private fun getRecendEmailFrame(): Frame {
        val frame = Frame()
        frame.size.width = (dpToPxFloat(250.0f))
        frame.size.height = (dpToPxFloat(54.0f))
        frame.origin.x = (this.frame.width) / 2 - frame.width / 2
        frame.origin.y = getShouldBeDeliveredTitleFrame().origin.y + shouldBeDeliveredTitle.height + dpToPx(25) - timerTopMargin
        return frame
    }

    /**
     * The top adds the delivery message's bottom, its 90dp height and a 25dp gap, then subtracts
     * skipButtonBaseTopMargin, which the scroll callbacks switch between 0 and 40dp.
     */
    override fun getSkipButtonFrame(): Frame {
        var frame = Frame.BoundsFactory.empty()
        frame.size.width = (dpToPxFloat(250.0f))
        frame.size.height = (dpToPxFloat(30.0f))
        frame.origin.y = getShouldBeDeliveredTitleFrame().bottom + getShouldBeDeliveredTitleFrame().size.height + dpToPx(25) - skipButtonBaseTopMargin
        frame.origin.x = (this.frame.size.width - frame.width) / 2
        return frame
    }


    /**
     * Sets every offset back to zero, so the next layout puts the stack at its base positions.
     */
    override fun scrollDownCallback() {
        super.scrollDownCallback()
        skipButtonBaseTopMargin = 0f
        textFieldTopMargin = 0f
        wasSendTopMargin = 0f
        timerTopMargin = 0f
    }

    /**
     * textFieldTopMargin is half of the field's current y: from the base 35dp it becomes 17.5dp,
     * so the next field y is 17.5dp. These fields are read only by the frame getters, so the
     * change shows on the next layout pass.
     */
    override fun scrollUpCallback() {
        super.scrollUpCallback()
        skipButtonBaseTopMargin = dpToPxFloat(40.0f)
        timerTopMargin = dpToPxFloat(15.0f)
        textFieldTopMargin = textField.frame.y / 2
        wasSendTopMargin = dpToPxFloat(15.0f)
    }

    /**
     * Order matters here: contentView and textField are placed first, and each later getter reads
     * the previous view's position or laid-out height.
     */
    override fun setFrames(isInit: Boolean) {
        super.setFrames(isInit)
        contentView.frame = getContentViewFrame()
        textField.frame = getTextFieldFrame()
        getWasSendTitleFrame().let { wasSendTitle.layout(it.left, it.top, it.rightInt, it.bottomInt) }
        getShouldBeDeliveredTitleFrame().let { shouldBeDeliveredTitle.layout(it.left, it.top, it.rightInt, it.bottomInt) }
        getTimerLabelFrame().let { timerLabel.layout(it.left, it.top, it.rightInt, it.bottomInt) }
        getRecendEmailFrame().let { resendEmail.layout(it.left, it.top, it.rightInt, it.bottomInt) }
    }

    /**
     * The four text views get EXACTLY specs built only from their frames' sizes, so origins
     * derived from heights not yet laid out do not affect measurement.
     */
    override fun setMeasure() {
        super.setMeasure()
        titleLabel.measure(getTitleLabelFrame())
        contentView.measure(getContentViewFrame())
        textField.measure(getTextFieldFrame())
        getWasSendTitleFrame().let { wasSendTitle.measure(View.MeasureSpec.makeMeasureSpec(it.size.width.toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(it.size.height.toInt(), View.MeasureSpec.EXACTLY)) }
        getShouldBeDeliveredTitleFrame().let {shouldBeDeliveredTitle.measure(View.MeasureSpec.makeMeasureSpec(it.size.width.toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(it.size.height.toInt(), View.MeasureSpec.EXACTLY)) }
        getTimerLabelFrame().let { timerLabel.measure(View.MeasureSpec.makeMeasureSpec(it.size.width.toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(it.size.height.toInt(), View.MeasureSpec.EXACTLY)) }
        getRecendEmailFrame().let { resendEmail.measure(View.MeasureSpec.makeMeasureSpec(it.size.width.toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(it.size.height.toInt(), View.MeasureSpec.EXACTLY)) }
    }

}
