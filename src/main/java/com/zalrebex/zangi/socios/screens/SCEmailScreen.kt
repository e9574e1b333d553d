/*
 * Registration screen that collects an email address in one single-line field placed on the base
 * registration view. createUI builds the base controls, hides the arrow and skip button, disables
 * Continue and adds the field to innerView; after that, each text change turns Continue on or off
 * by length. The scroll callbacks set emailTopMargin and continueButtonBaseTopMargin. The margin
 * comes into effect when setFrames or setMeasure next runs getCodeTextFieldFrame.
 * getInnerViewFrame picks pushHeight from screen height, keypad state and API level before it
 * delegates.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.os.Build
import android.view.KeyEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.InputKind
import com.zalrebex.zangi.socios.components.ZTextField
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCEmailScreen(context: Context): SCBaseRegistrationView(context), ZTextFieldListener {

    lateinit var emailTextField: ZTextField
    /**
     * Subtracted from the field's y in getCodeTextFieldFrame; it is 0 after scrolling down and
     * half the field's current y after scrolling up.
     */
    private var emailTopMargin: Float = 0f

    init {
        isRegistrationPage = true
    }

    private fun createCodeTextField() {

        emailTextField = ZTextField(context)
        emailTextField.setTextSize(dpToPx(16).toFloat())
        emailTextField.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        emailTextField.bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
        emailTextField.placeHolder = context?.getString(R.string.sc_email_text_field_placeholder).toString()
        emailTextField.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
        emailTextField.setMaxLines(1)
        emailTextField.setPadding(paddingLeft + dpToPx(16), paddingTop, paddingRight, -dpToPx(18))
        emailTextField.keyboardStyleType = InputKind.email
        emailTextField.visibility = View.VISIBLE
        innerView.addView(emailTextField)
    }

    private fun getCodeTextFieldFrame(): Frame {
        val codeTextFieldFrame = Frame()
        codeTextFieldFrame.size.width = dpToPxFloat(250f)
        codeTextFieldFrame.size.height = dpToPxFloat(50f)
        // Screens 540 or taller start the field 95dp down and shorter ones 55dp. With margin 0 on
        // a 600-high screen, y is dpToPxFloat(95f).
        if (screenRealHeight >= 540) {
            codeTextFieldFrame.origin.y = dpToPxFloat(95f) - emailTopMargin
        } else {
            codeTextFieldFrame.origin.y = dpToPxFloat(55f) - emailTopMargin
        }

        // Centres the 250dp field horizontally. If the content width equals 360dp in pixels, x is
        // 180dp minus 125dp, which is 55dp.
        codeTextFieldFrame.origin.x = contentView.frame.width / 2f - codeTextFieldFrame.width / 2f

        return codeTextFieldFrame
    }

    override fun createContinueButton() {
        super.createContinueButton()
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.visibility = View.GONE
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.text = resources.getString(R.string.sc_email_title_description_text)
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = resources.getString(R.string.sc_email_title_text)
    }

    override fun createUI() {
        super.createUI()
        arrowView.visibility = View.GONE
        // Continue starts disabled. After that, only onZTextFieldTextChanged enables or disables
        // it.
        continueButton.isEnabled = false
        createCodeTextField()
    }

    override fun getInnerViewFrame(): Frame {
        // Push the content up while the keypad is open; smaller screens need more room
        if (hasInnerScrolling) {
            if (screenRealHeight >= 540) {
                pushHeight = if (isKeypadOpened) dpToPxFloat(65f) else 0f
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pushHeight = if (isKeypadOpened) dpToPxFloat(180f) else 0f
                } else {
                    pushHeight = if (isKeypadOpened) dpToPxFloat(120f) else 0f
                }
            }
        } else {
            pushHeight = 0f
        }
        // pushHeight is assigned before delegating, so any use of it in the base call sees the
        // current keypad state.
        return super.getInnerViewFrame()
    }

    override fun onTap() {
        emailTextField.resignFirstResponder()
    }

    override fun onZTextFieldTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
        // Continue becomes available once at least 6 characters are entered
        if (value?.length!! >= 6) {
            continueButton.isEnabled = true
        } else {
            continueButton.isEnabled = false
        }
    }

    override fun onZTextFieldKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }

    fun zTextFieldShouldEndEditing() {

    }

    override fun scrollDownCallback() {
        super.scrollDownCallback()
        // Zero margins put the field back at its 95dp or 55dp base on the next layout.
        continueButtonBaseTopMargin = 0f
        emailTopMargin = 0f
    }

    override fun scrollUpCallback() {
        super.scrollUpCallback()
        continueButtonBaseTopMargin = dpToPxFloat(155f)
        // Reads the field's frame as it is now. A field at y 190px gives a margin of 95px, so the
        // next setFrames places it 95px above its base position.
        emailTopMargin = emailTextField.frame.y / 2
    }

    override fun setFrames(value: Boolean) {
        super.setFrames(value)
        // Uses the same frame computation as setMeasure, so the field's measured and laid-out
        // sizes agree.
        emailTextField.frame = getCodeTextFieldFrame()
    }

    override fun setMeasure() {
        super.setMeasure()
        emailTextField.measure(getCodeTextFieldFrame())
    }

    fun showProgressBar(show: Boolean) {
        // Passes the Continue label together with the flag, so the button keeps its text whether
        // the progress bar is shown or hidden.
        continueButton.configureNextButtonShowProgressBar(resources.getString(R.string.sc_continue_text), show)
    }
}
