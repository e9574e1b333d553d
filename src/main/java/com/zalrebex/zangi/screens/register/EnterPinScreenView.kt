/*
 * Builds a PIN-entry registration screen entirely in code as a vertically scrolling view. The
 * constructor creates a single RelativeLayout holding a toolbar, a title, a four-digit numeric
 * code field, an info text, a timer badge, a resend button and a change-number link, stacked with
 * BELOW rules that point at resource ids. The timer and the resend button start hidden and share
 * one 40dp slot, and the change-number link sits at a fixed offset beneath that slot. The child
 * views are exposed as public lateinit properties that are already assigned when construction
 * returns, so callers can attach listeners and toggle visibility straight away.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.UIUtils

/**
 * Every public lateinit property is assigned during init through createScreenContainer, so none of
 * them is left unset once the constructor returns.
 */
class EnterPinScreenView(context: Context?) : ScrollView(context) {

    /**
     * Toolbar height in pixels, read by createToolBar. It must hold its final value before
     * createScreenContainer runs.
     */
    private var toolBarHeight: Int = 0

    private lateinit var screenContainer: RelativeLayout
    lateinit var toolBar: Toolbar
    lateinit var infoTextTitleText: TextView
    lateinit var enterPinCode: EditText
    lateinit var infoText: TextView
    lateinit var recentButton: TextView
    lateinit var timerText: TextView
    lateinit var changeNumber: TextView

    init {

        // Fall back to a 56dp toolbar when no action bar height is reported
        toolBarHeight = if (context != null) {
            UIUtils.getActionBarHeight(context).let { if (it == 0) dpToPx(56) else it }
        } else {
            dpToPx(56)
        }

        // MATCH_PARENT width with WRAP_CONTENT height lets the scroll view grow with its content.
        this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // This runs after toolBarHeight is computed, because createToolBar reads that value.
        // Kotlin runs property initializers and init blocks in declaration order, so the field's
        // initial 0 has already been overwritten by this point.
        createScreenContainer()
    }

    private fun createChangeNum() {
        changeNumber = TextView(this.context)
        changeNumber.id = R.id.change_number_textview
        var linearLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Anchored to the sub-title with room for the 40dp slot shared by the timer and the
        // resend button, so it sits under whichever of them is shown.
        linearLayoutParams.addRule(RelativeLayout.BELOW, R.id.registration_pin_sub_title)
        // Worked out, this is 72dp: a 16dp gap matching the timer and resend top margin, their
        // 40dp height, and a further 16dp gap. The link keeps this position whether the timer or
        // the resend button is visible.
        linearLayoutParams.topMargin = dpToPx(16 + 40 + 16)
        changeNumber.layoutParams = linearLayoutParams
        changeNumber.setTextColor(ContextCompat.getColor(this.context, R.color.app_main_color))
        changeNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        changeNumber.text = this.context.resources.getString(R.string.change_number)
        changeNumber.gravity = Gravity.CENTER
        screenContainer.addView(changeNumber)
    }

    private fun createEnterCodeEditText() {
        enterPinCode = EditText(this.context)
        enterPinCode.id = R.id.pin_code
        // The field is a fixed 100x50dp box, centred below the view whose id is info_text.
        var pinCodeLayoutParams = RelativeLayout.LayoutParams(dpToPx(100), dpToPx(50))
        pinCodeLayoutParams.addRule(RelativeLayout.BELOW, R.id.info_text)
        pinCodeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        pinCodeLayoutParams.topMargin = dpToPx(16)
        enterPinCode.layoutParams = pinCodeLayoutParams
        enterPinCode.hint = "----"
        enterPinCode.gravity = Gravity.CENTER
        enterPinCode.inputType = InputType.TYPE_CLASS_NUMBER
        // The filter caps input at four characters, and the numeric input type brings up a number
        // keypad. The four-dash hint shows that length.
        enterPinCode.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        enterPinCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
        screenContainer.addView(enterPinCode)
    }

    private fun createInfoNumberText() {
        infoText = TextView(this.context)
        // Three views anchor to this id with their BELOW rules: the timer, the resend button and
        // the change-number link.
        infoText.id = R.id.registration_pin_sub_title
        var subTitleParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        subTitleParams.addRule(RelativeLayout.BELOW, R.id.pin_code)
        subTitleParams.topMargin = dpToPx(16)
        infoText.layoutParams = subTitleParams
        infoText.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        infoText.setTextColor(ContextCompat.getColor(this.context, R.color.color_black))
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);

        // The first line is the localized info string, and the newline puts the coloured part on
        // its own line.
        val str1 = SpannableString(MainApplication.getMainContext().getString(R.string.to_get_pin_info_text) + "\n")
        val builder = SpannableStringBuilder()
        builder.append(str1)
        val str2 = SpannableString("support@helpdesk.example")
        // The span covers the whole second string. Once it is appended, the builder keeps the span
        // at the shifted offsets. With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of
        // the span does not pick up the colour.
        str2.setSpan(ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.app_main_color)), 0, str2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(str2)

        infoText.setText(builder)
        screenContainer.addView(infoText)
    }

    private fun createRecentButton() {
        recentButton = TextView(this.context)
        recentButton.id = R.id.send_email_btn
        // The button is 296dp wide and has the same 40dp height and 16dp top margin as the timer,
        // so either one fills the slot above the change-number link.
        var layoutParams = RelativeLayout.LayoutParams(dpToPx(296), dpToPx(40))
        layoutParams.addRule(RelativeLayout.BELOW, R.id.registration_pin_sub_title)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.topMargin = dpToPx(16)
        recentButton.layoutParams = layoutParams
        recentButton.background = ContextCompat.getDrawable(this.context, R.drawable.reg_continue_btn_shape)
        recentButton.text = this.context.resources.getString(R.string.resend_code)
        recentButton.setTextColor(ContextCompat.getColor(this.context, R.color.color_white))
        recentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        recentButton.gravity = Gravity.CENTER
        // The button starts hidden, so a caller has to make it visible before it appears.
        recentButton.visibility = View.GONE
        screenContainer.addView(recentButton)
    }

    /**
     * RelativeLayout resolves BELOW rules by id, so each referenced view only has to be a child of
     * this container. The container is added last as the scroll view's single child.
     */
    private fun createScreenContainer() {
        screenContainer = RelativeLayout(this.context)
        screenContainer.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        createToolBar()
        createTitle()
        createEnterCodeEditText()
        createInfoNumberText()
        createTimerText()
        createRecentButton()
        createChangeNum()
        this.addView(screenContainer)
    }

    private fun createTimerText() {
        timerText = TextView(this.context)
        timerText.id = R.id.timer_text
        // This is a 40dp square, and the circle_timer_bg drawable serves as its background.
        var layoutParams = RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40))
        layoutParams.addRule(RelativeLayout.BELOW, R.id.registration_pin_sub_title)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.topMargin = dpToPx(16)
        timerText.layoutParams = layoutParams
        timerText.setTextColor(ContextCompat.getColor(this.context, R.color.color_white))
        timerText.gravity = Gravity.CENTER
        // The timer is hidden at first, like the resend button that shares its slot.
        timerText.visibility = View.GONE
        timerText.background = ContextCompat.getDrawable(this.context, R.drawable.circle_timer_bg)
        screenContainer.addView(timerText)
    }

    private fun createTitle() {
        infoTextTitleText = TextView(this.context)
        infoTextTitleText.id = R.id.info_text
        var layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar)
        infoTextTitleText.layoutParams = layoutParams
        infoTextTitleText.setTextColor(ContextCompat.getColor(this.context,R.color.color_black))
        infoTextTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        infoTextTitleText.gravity = Gravity.CENTER_HORIZONTAL
        infoTextTitleText.text = this.context?.getString(R.string.title_enter_pin)
        screenContainer.addView(infoTextTitleText)
    }

    private fun createToolBar() {
        toolBar = Toolbar(this.context)
        toolBar.id = R.id.toolbar
        // The height comes from the init step, which uses the reported action bar height or 56dp
        // when that height is 0.
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolBarHeight)
        toolBar.layoutParams = params
        toolBar.popupTheme = R.style.AppTheme_PopupOverlay
        // The background colour is resolved through MainApplication.getMainContext() rather than
        // this view's context.
        toolBar.setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.background_color))
        toolBar.setSubtitleTextAppearance(this.context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(this.context, R.style.ToolbarTitleAppearance)
        screenContainer.addView(toolBar)
    }
}
