package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.socios.components.InputKind
import com.zalrebex.zangi.socios.components.ZFont
import com.zalrebex.zangi.socios.components.ZTextField
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

/**
 * Each scroll callback changes the margins below and then calls requestLayout, and the frame
 * getters read those margins on the next setFrames and setMeasure pass.
 */
class SCForgotPasswordEmailScreen(context: Context): SCBaseRegistrationView(context) {
    // Offset subtracted from the username field's top while the screen is scrolled up
    private var usernameTopMargin:Float = 0f
    lateinit var userNameField: ZTextField
    lateinit var userEmail: ZTextField

    init {
        id = R.id.sc_login_screen_id
        isRegistrationPage = true
        createUserNameField()
        createuserEmail()
    }
    private fun createUserNameField() {
        userNameField = ZTextField(context).apply {
            id = R.id.sc_user_name_field_id
            textSize = 16.dpToPx().toFloat()
            typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
            bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
            placeHolder = resources.getString(R.string.sc_username_hint_text)
            placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
            maxLines = 1
            keyboardStyleType = InputKind.normal
            setPadding(this@SCForgotPasswordEmailScreen.paddingLeft + 16.dpToPx(), this@SCForgotPasswordEmailScreen.paddingTop, this@SCForgotPasswordEmailScreen.paddingRight, - 18.dpToPx())
            keyboardStyleType = InputKind.normal
        }
        innerView.addView(userNameField)
    }


    private fun createuserEmail() {
        userEmail = ZTextField(context).apply {
            textSize = 16.dpToPx().toFloat()
            typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
            bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
            placeHolder = resources.getString(R.string.email)
            placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
            maxLines = 1
            keyboardStyleType = InputKind.normal
            setPadding(this@SCForgotPasswordEmailScreen.paddingLeft + 16.dpToPx(), this@SCForgotPasswordEmailScreen.paddingTop, this@SCForgotPasswordEmailScreen.paddingRight, - 18.dpToPx())
            keyboardStyleType = InputKind.normal
            // The email field starts GONE, yet setFrames and setMeasure still give it a frame, and
            // the continue button is placed below that frame either way.
            visibility = View.GONE
        }
        innerView.addView(userEmail)

    }

    private val userNameFieldFrame
        get() = createFrame {
            size {
                width = 250f.dpToPxFloat().toInt()
                height = 50f.dpToPxFloat().toInt()
            }
            origin {
                // At a screenRealHeight of 540 or more the field sits 110dp down, otherwise 35dp,
                // each minus the scroll-up offset.
                y = if (screenRealHeight >= 540) {
                    110f.dpToPxFloat() - usernameTopMargin
                } else {
                    35f.dpToPxFloat() - usernameTopMargin
                }
                // Centres the field: for a frame 1080 wide and a width of 750, x = 540 - 375 =
                // 165.
                x = frame.size.width / 2 - width / 2
            }
        }
    private val userEmailFrame
        get() = createFrame {
            size {
                width = 250f.dpToPxFloat().toInt()
                height = 50f.dpToPxFloat().toInt()
            }
            origin {
                // Centring uses the width from the email field's current frame, not the 250dp set
                // just above.
                x = frame.width / 2 - (userEmail.frame.width) / 2
                // The email field sits 20dp under the username field, so with the username at
                // 110dp and 50dp tall it starts at 180dp; this reads userNameField.frame, so that
                // frame must be set first.
                y = userNameField.frame.origin.y + userNameField.frame.height + 20.dpToPx()
            }
        }

    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.text = resources.getString(R.string.sc_continue_text)
    }
    override fun createSkipButton() {
        super.createSkipButton()
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.hidden(true)
    }
    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.zFont = ZFont(R.font.sc_muli_extra_bold, 28f.dpToPxFloat())
        titleLabel.text = resources.getString(R.string.forgot_pass)
        titleLabel.textColor = ContextCompat.getColor(context, R.color.sc_whitecolor)
    }

    override fun getContinueButtonFrame(): Frame {
        val parentFrame =  super.getContinueButtonFrame()
        // The continue button sits 55dp below the email field's bottom, pulled up by
        // continueButtonBaseTopMargin once the screen scrolls up.
        parentFrame.origin.y = userEmail.frame.origin.y + userEmail.frame.height + 55.dpToPx().toFloat() - continueButtonBaseTopMargin
        return parentFrame
    }

    override fun getInnerViewFrame(): Frame {
        // pushHeight is set before super.getInnerViewFrame() is called, so that call sees the
        // value for the current keypad state: 45dp, 55dp on Android O or later with a short
        // screen, and 115dp on older versions. It is zero when the keypad is closed or there is no
        // inner scrolling.
        if(hasInnerScrolling) {
            if (screenRealHeight >= 540) {
                pushHeight = if (isKeypadOpened) 45f.dpToPxFloat() else 0f
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pushHeight = if (isKeypadOpened) 55f.dpToPxFloat() else 0f
            } else {
                pushHeight = if (isKeypadOpened) 115f.dpToPxFloat() else 0f
            }
        } else {
            pushHeight = 0f
        }
        return super.getInnerViewFrame()
    }

    override fun getSkipButtonFrame(): Frame {
        // This starts from the base continue-button frame and moves it 24dp below the continue
        // button's bottom, less skipButtonBaseTopMargin.
        val parentFrame = super.getContinueButtonFrame()
        parentFrame.origin.y = continueButton.frame.bottom + 24.dpToPx().toFloat() - skipButtonBaseTopMargin
        return parentFrame
    }

    fun showProgressBar(showProgress: Boolean) {
        // The continue text is passed each time, so the button label is set to it both when
        // progress shows and when it hides.
        continueButton.configureNextButtonShowProgressBar(resources.getString(R.string.sc_continue_text), showProgress)
    }

    override fun scrollDownCallback() {
        super.scrollDownCallback()
        // Clearing both margins puts the fields and button back at their rest positions on the
        // next layout.
        continueButtonBaseTopMargin = 0f
        usernameTopMargin = 0f
        requestLayout()
    }

    override fun scrollUpCallback() {
        super.scrollUpCallback()
        // With the margin at zero the gap is 55dp, so the margin becomes -10dp on tall screens and
        // the gap grows to 65dp. On short screens it becomes 40dp and the gap shrinks to 15dp.
        continueButtonBaseTopMargin = if (screenRealHeight >= 540) {
            (continueButton.frame.y - userEmail.frame.bottom) - 65f.dpToPxFloat()
        } else {
            (continueButton.frame.y - userEmail.frame.bottom) - 15f.dpToPxFloat()
        }
        usernameTopMargin = if (screenRealHeight >= 540) {
            // With the field at 110dp the offset is 55 + 12 = 67dp, moving the field up to 43dp.
            userNameField.frame.y / 2 + 12f.dpToPxFloat()
        } else {
            userNameField.frame.y / 2 + 10.dpToPx()
        }
        requestLayout()
    }

    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)
        // The username frame is assigned before the email frame because userEmailFrame reads
        // userNameField.frame.
        userNameField.frame = userNameFieldFrame
        userEmail.frame = userEmailFrame
    }
    override fun setMeasure() {
        super.setMeasure()
        userNameField.measure(userNameFieldFrame)
        userEmail.measure(userEmailFrame)
    }
}

/** Collects a frame's size (whole pixels) and origin in two blocks, as the field frames above are written. */
private class FrameBuilder {
    /**
     * Width and height are whole pixels and x and y are floats, which matches the argument order
     * passed to Frame in createFrame.
     */
    var width = 0
    var height = 0
    var x = 0f
    var y = 0f

    /**
     * Both size and origin just run their block on this same builder, so they only group
     * assignments; the last value written wins.
     */
    fun size(block: FrameBuilder.() -> Unit) = block()

    fun origin(block: FrameBuilder.() -> Unit) = block()
}

private fun createFrame(block: FrameBuilder.() -> Unit): Frame {
    val builder = FrameBuilder().apply(block)
    return Frame(builder.x, builder.y, builder.width, builder.height)
}
