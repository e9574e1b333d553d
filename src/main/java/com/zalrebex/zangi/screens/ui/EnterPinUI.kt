/*
 * Builds a PIN-entry screen in code and positions every child by hand. The init block creates a
 * title, a subtitle, a numeric field capped at four characters, a circular timer, three full-width
 * text buttons and a limit message, several of which start hidden. onMeasure wraps the title and
 * subtitle text at the column width with StaticLayout and stores their heights in TOPTITLE_HEIGHT
 * and SUBTITLE_HEIGHT. onLayout reads those heights to stack the children top-down, each centred
 * horizontally. The order of the lower block depends on which children are visible, and heightView
 * ends up holding a share of the unused height.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

class EnterPinUI(context: Context) : FrameLayout(context) {

    /**
     * Fixed sizes taken from dpToPx; WIGET_WIDTH is the shared column width for the title,
     * subtitle and buttons, and VIEW_HEIGHT also sets the PIN field and the limit message size.
     */
    val PARENT_TOP_MARGIN = dpToPx(0)
    val TOP_MARGIN = dpToPx(15)
    val WIGET_WIDTH = dpToPx(296)
    val WIGET_HEIGHT = dpToPx(44)
    val TIMER_TEXT_WIDTH_HEIGHT = dpToPx(40)
    val VIEW_HEIGHT = dpToPx(100)
    /**
     * Declared var because every onMeasure pass overwrites them with measured text heights, so
     * these starting values only matter before the first measure.
     */
    var SUBTITLE_HEIGHT = dpToPx(70)
    var TOPTITLE_HEIGHT = dpToPx(60)

    /**
     * Assigned once in init and never reset; outside code sets their text and visibility, and
     * onLayout reacts to the visibility of the timer, the two buttons and the limit message.
     */
    var timerText: TextView? = null
    var infoTextTitleText: TextView? = null
    var enterPinCode: EditText? = null
    var infoTextSubTitle: TextView? = null
    var sendEmailBtn: TextView? = null
    var audioPinBtn: TextView? = null
    var changeNumber: TextView? = null
    var manyAtters: TextView? = null
    /**
     * Reset at the start of each onLayout, then left holding the unused height divided by 8 or 5
     * rather than a height of the content.
     */
    var heightView: Int = 0

    /**
     * The calls run in the order the children are added, which is also their drawing order;
     * positions come only from onLayout, so this order does not affect where they appear.
     */
    init {
        createTitle()

        createInfoNumberText()

        createEnterCodeEditText()

        createTimerText()

        createSendEmailBtn()

        createCreatePinAudio()

        createChakNum()

        createToManyAttems()
    }

    /**
     * Holds the most recent StaticLayout; each createLayout call replaces it.
     */
    private var staticLayout: StaticLayout? = null

    /**
     * Wraps the view's current text at the given width, so the layout height is the height that
     * text needs; a null view returns null and the caller then uses its fallback height.
     */
    private fun createLayout(
            width: Int,
            view: TextView?,
    ): StaticLayout? {
        if (view == null) {
            return null
        }
        // From API 23 (M) the builder is used; older devices use the constructor with normal
        // alignment, spacing multiplier 1, extra spacing 0 and no font padding.
        staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(view.text, 0, view.text.length, view.paint, width).build()
        } else {
            StaticLayout(view.text, 0, view.text.length, view.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
        return staticLayout
    }

    fun createChakNum() {
        changeNumber = TextView(context)
        changeNumber?.id = R.id.change_number_textview
        changeNumber?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        changeNumber?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        changeNumber?.text = context.resources.getString(R.string.change_number)
        changeNumber?.gravity = Gravity.CENTER
        addView(changeNumber)
    }

    fun createCreatePinAudio() {
        audioPinBtn = TextView(context)
        audioPinBtn?.id = R.id.send_audio_pin_btn
        audioPinBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        audioPinBtn?.text = context.resources.getString(R.string.verify_number_txt)
        audioPinBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        audioPinBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        audioPinBtn?.gravity = Gravity.CENTER
        // Starts GONE; onLayout checks whether it is VISIBLE or GONE to decide which slot it and
        // the other buttons get.
        audioPinBtn?.visibility = View.GONE
        addView(audioPinBtn)
    }

    fun createEnterCodeEditText() {
        enterPinCode = EditText(context)
        enterPinCode?.id = R.id.pin_code
        enterPinCode?.gravity = Gravity.CENTER
        enterPinCode?.inputType = InputType.TYPE_CLASS_NUMBER
        // LengthFilter(4) rejects input beyond four characters, and TYPE_CLASS_NUMBER asks for a
        // numeric keyboard.
        enterPinCode?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        enterPinCode?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24F)
        addView(enterPinCode)
    }

    fun createInfoNumberText() {
        infoTextSubTitle = TextView(context)
        infoTextSubTitle?.id = R.id.registration_pin_sub_title
        // No text is set here, so its height comes entirely from whatever text outside code puts
        // in before the next measure.
        infoTextSubTitle?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        infoTextSubTitle?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextSubTitle?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17F)
        addView(infoTextSubTitle)
    }

    fun createSendEmailBtn() {
        sendEmailBtn = TextView(context)
        sendEmailBtn?.id = R.id.send_email_btn
        sendEmailBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        sendEmailBtn?.text = context.resources.getString(R.string.email_sign_in)
        sendEmailBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        sendEmailBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        sendEmailBtn?.gravity = Gravity.CENTER
        sendEmailBtn?.visibility = View.GONE
        addView(sendEmailBtn)
    }

    fun createTimerText() {
        timerText = TextView(context)
        timerText?.id = R.id.timer_text
        timerText?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        timerText?.gravity = Gravity.CENTER
        // Hidden by default; its visibility decides whether changeNumber sits above or below
        // audioPinBtn.
        timerText?.visibility = View.GONE
        timerText?.background = ContextCompat.getDrawable(context, R.drawable.circle_timer_bg)
        addView(timerText)
    }

    fun createTitle() {
        infoTextTitleText = TextView(context)
        infoTextTitleText?.id = R.id.info_text
        infoTextTitleText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextTitleText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        infoTextTitleText?.gravity = Gravity.CENTER_HORIZONTAL
        addView(infoTextTitleText)
    }

    fun createToManyAttems() {
        manyAtters = TextView(context)
        manyAtters?.id = R.id.to_manyAttemps_textView
        manyAtters?.text = context.resources.getString(R.string.audio_pin_limit_message)
        // When made visible, onLayout places it at a fixed offset from the top, regardless of
        // where the other children end.
        manyAtters?.visibility = View.GONE
        manyAtters?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        manyAtters?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        manyAtters?.gravity = Gravity.CENTER
        addView(manyAtters)
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        heightView = 0
        val height = bottom - top
        val width = right - left
        var h = 0
        var l = 0
        var r = 0

        // Centres the column: with width 1000 and WIGET_WIDTH 800, left is 100 and right is 900.
        var widgetLeft = (width - WIGET_WIDTH) / 2
        var widgetRight = widgetLeft + WIGET_WIDTH
        val infoTextTitleHeight = TOPTITLE_HEIGHT

        val textTitleTopPos = 0
        // The title's bottom is its measured text height plus dpToPx(5) of padding.
        val textTitleBottomPos = textTitleTopPos + infoTextTitleHeight + dpToPx(5)
        infoTextTitleText?.layout(widgetLeft, textTitleTopPos, widgetRight, textTitleBottomPos)

        // The PIN field is VIEW_HEIGHT plus a third of it, using integer division: VIEW_HEIGHT 300
        // gives width 400 and height 150.
        val codeWidgetWidth = VIEW_HEIGHT + (VIEW_HEIGHT / 3)
        widgetLeft = (width - codeWidgetWidth) / 2
        widgetRight = widgetLeft + codeWidgetWidth
        val numberCodeTopPos = textTitleBottomPos + TOP_MARGIN
        val numberCodeBottomPos = numberCodeTopPos + VIEW_HEIGHT / 2
        enterPinCode?.layout(widgetLeft, numberCodeTopPos, widgetRight, numberCodeBottomPos)

        widgetLeft = (width - WIGET_WIDTH) / 2
        widgetRight = widgetLeft + WIGET_WIDTH
        val subTitleTopPos = numberCodeBottomPos + dpToPx(10)
        val subTitleBottomPos = subTitleTopPos + SUBTITLE_HEIGHT
        infoTextSubTitle?.layout(widgetLeft, subTitleTopPos, widgetRight, subTitleBottomPos)

        widgetLeft = (width - TIMER_TEXT_WIDTH_HEIGHT) / 2
        widgetRight = widgetLeft + TIMER_TEXT_WIDTH_HEIGHT
        val timerViewTopPos = subTitleBottomPos + TOP_MARGIN
        val timerViewBottomPos = timerViewTopPos + TIMER_TEXT_WIDTH_HEIGHT
        timerText?.layout(widgetLeft, timerViewTopPos, widgetRight, timerViewBottomPos)


        // Timer shown: changeNumber sits half a margin below the timer, with audioPinBtn directly
        // under it.
        if (timerText?.getVisibility() == View.VISIBLE) {
            h = timerViewBottomPos + TOP_MARGIN / 2
            widgetLeft = (width - WIGET_WIDTH) / 2
            widgetRight = widgetLeft + WIGET_WIDTH

            changeNumber?.layout(widgetLeft, h, widgetRight, h + WIGET_HEIGHT)
            r = h + WIGET_HEIGHT
            l = r + WIGET_HEIGHT

            audioPinBtn?.layout(widgetLeft, r, widgetRight, l)
            heightView = l
        }

        if (timerText?.getVisibility() != View.VISIBLE) {
            // Timer hidden: this works out to subTitleBottomPos + 2 * TOP_MARGIN, which removes
            // the timer's height but keeps both of its margins. audioPinBtn then goes above
            // changeNumber.
            h = timerViewBottomPos + TOP_MARGIN - TIMER_TEXT_WIDTH_HEIGHT
            widgetLeft = (width - WIGET_WIDTH) / 2
            widgetRight = widgetLeft + WIGET_WIDTH
            audioPinBtn?.layout(widgetLeft, h, widgetRight, h + WIGET_HEIGHT)


            r = h + WIGET_HEIGHT
            l = r + WIGET_HEIGHT

            changeNumber?.layout(widgetLeft, r, widgetRight, l)
            heightView = l
        }


        // The four checks below cover every pairing of VISIBLE and GONE for the two buttons and
        // override the placements above, using the h chosen there. An INVISIBLE button matches
        // none of them, so the earlier placement stays. sendEmailBtn is positioned only in these
        // blocks.
        if (audioPinBtn?.getVisibility() == View.VISIBLE && sendEmailBtn?.getVisibility() == View.VISIBLE) {
            audioPinBtn?.layout(widgetLeft, h, widgetRight, h + WIGET_HEIGHT)
            // Each button is WIGET_HEIGHT tall with a dpToPx(5) gap between them, so the third
            // one's top is h + 2 * WIGET_HEIGHT + dpToPx(10).
            sendEmailBtn?.layout(widgetLeft, h + WIGET_HEIGHT + dpToPx(5), widgetRight, h + WIGET_HEIGHT * 2 + dpToPx(5))
            changeNumber?.layout(widgetLeft, h + WIGET_HEIGHT * 2 + dpToPx(10), widgetRight, h + WIGET_HEIGHT * 3 + dpToPx(10))
            heightView = h + WIGET_HEIGHT * 3 + dpToPx(10)
        }

        if (audioPinBtn?.getVisibility() == View.VISIBLE && sendEmailBtn?.getVisibility() == View.GONE) {
            audioPinBtn?.layout(widgetLeft, h, widgetRight, h + WIGET_HEIGHT)
            changeNumber?.layout(widgetLeft, h + WIGET_HEIGHT + dpToPx(5), widgetRight, h + WIGET_HEIGHT * 2 + dpToPx(5))
            heightView = h + WIGET_HEIGHT * 2 + dpToPx(5)
        }

        if (audioPinBtn?.getVisibility() == View.GONE && sendEmailBtn?.getVisibility() == View.VISIBLE) {
            sendEmailBtn?.layout(widgetLeft, h, widgetRight, h + WIGET_HEIGHT)
            changeNumber?.layout(widgetLeft, h + WIGET_HEIGHT + dpToPx(5), widgetRight, h + WIGET_HEIGHT * 2 + dpToPx(5))
            heightView = h + WIGET_HEIGHT * 2 + dpToPx(5)
        }

        if (audioPinBtn?.getVisibility() == View.GONE && sendEmailBtn?.getVisibility() == View.GONE) {
            changeNumber?.layout(widgetLeft, h, widgetRight, h + WIGET_HEIGHT)
            heightView = h + WIGET_HEIGHT
        }


        // The message is laid out 2 * VIEW_HEIGHT + dpToPx(10) tall, but heightView becomes 2.5 *
        // VIEW_HEIGHT + TOP_MARGIN, replacing the button-stack height computed above.
        if (manyAtters?.getVisibility() == View.VISIBLE) {
            widgetLeft = (width - WIGET_WIDTH) / 2
            widgetRight = widgetLeft + WIGET_WIDTH

            manyAtters?.layout(widgetLeft, TOP_MARGIN + VIEW_HEIGHT, widgetRight, TOP_MARGIN + VIEW_HEIGHT + VIEW_HEIGHT * 2 + dpToPx(10))
            heightView = TOP_MARGIN + VIEW_HEIGHT / 2 + VIEW_HEIGHT * 2
        }
        // Turns heightView into a share of the unused height: with height 2000 and content 1500,
        // portrait gives 100 and landscape gives 62 after integer division. The result is negative
        // when the content is taller than the view.
        if (this.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightView = (height - heightView) / 8

        } else {
            heightView = (height - heightView) / 5
        }
    }

    /**
     * Must run before onLayout because it refreshes the title and subtitle heights that onLayout
     * stacks on. Every child gets a fixed spec, and the view reports the spec sizes as its own
     * whatever the mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        var l = 0

        l = WIGET_WIDTH
        // VIEW_HEIGHT / 2 is used only when the title view is null; otherwise the wrapped text
        // height is used, even for empty text.
        TOPTITLE_HEIGHT = createLayout(l, infoTextTitleText)?.height ?: VIEW_HEIGHT / 2
        infoTextTitleText?.measure(MeasureSpec.makeMeasureSpec(l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(TOPTITLE_HEIGHT, MeasureSpec.EXACTLY))

        l = VIEW_HEIGHT
        // The width is capped at VIEW_HEIGHT here, while onLayout gives the field VIEW_HEIGHT * 4
        // / 3.
        enterPinCode?.measure(MeasureSpec.makeMeasureSpec(l, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT / 2, MeasureSpec.EXACTLY))

        l = WIGET_WIDTH
        SUBTITLE_HEIGHT = createLayout(l, infoTextSubTitle)?.height ?: VIEW_HEIGHT
        infoTextSubTitle?.measure(MeasureSpec.makeMeasureSpec(l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(SUBTITLE_HEIGHT, MeasureSpec.EXACTLY))

        l = TIMER_TEXT_WIDTH_HEIGHT
        timerText?.measure(MeasureSpec.makeMeasureSpec(l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(l, MeasureSpec.EXACTLY))

        l = WIGET_WIDTH
        sendEmailBtn?.measure(MeasureSpec.makeMeasureSpec(l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))

        l = WIGET_WIDTH
        audioPinBtn?.measure(MeasureSpec.makeMeasureSpec(l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))

        l = WIGET_WIDTH
        changeNumber?.measure(MeasureSpec.makeMeasureSpec(l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))

        l = WIGET_WIDTH
        // Measured at 2 * VIEW_HEIGHT, which is dpToPx(10) shorter than the bounds onLayout
        // assigns.
        manyAtters?.measure(MeasureSpec.makeMeasureSpec(l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT * 2, MeasureSpec.EXACTLY))

        setMeasuredDimension(widthSize, heightSize)
    }
}
