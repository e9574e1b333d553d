/*
 * Builds a password-reset screen with two password fields, a show-password checkbox, a title and a
 * continue button, all placed by hand with pixel frames inside innerView. The constructor creates
 * the views; the base class then calls setMeasure and setFrames, and both rebuild the frames from
 * the same getters so that measuring and layout agree. The confirm field is placed from the frame
 * last assigned to the new password field, and the continue button is placed below the confirm
 * field. The scroll callbacks change two margins that pull the fields and the button upward, then
 * call requestLayout so the frame pass runs again.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.os.Build
import android.widget.CheckBox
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

class SCEnterNewPasswordScreen(context: Context) : SCBaseRegistrationView(context) {

    /**
     * Both fields are lateinit and are assigned in init, so any frame or measure pass that runs
     * first would fail.
     */
    lateinit var newPassField : ZTextField
    lateinit var comfirmNewPassField : ZTextField

    /**
     * Subtracted from the new password field's y position, which moves that field and the controls
     * placed from it. It is zero until scrollUpCallback sets it, and scrollDownCallback sets it
     * back to zero.
     */
    private var usernameTopMargin: Float = 0.toFloat()

    var showPasswordCheckBox: CheckBox? = null

    init {
        this.id = R.id.sc_login_screen_id
        isRegistrationPage = true

        // The views are added to innerView in this order, so the checkbox comes last among these
        // children.
        createnewPassField()
        createcomfirmNewPassField()
        createShowCheckBox()

    }

    private fun createcomfirmNewPassField() {
        comfirmNewPassField = ZTextField(context);
        comfirmNewPassField!!.setTextSize((dpToPx(16)).toFloat())
        comfirmNewPassField!!.setTypeface(ResourcesCompat.getFont(this.context, R.font.sc_muli_regular)!!);
        comfirmNewPassField!!.bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)

        val comfirmString = resources.getString(R.string.sc_repeat_password_hint_text)

        comfirmNewPassField!!.placeHolder = comfirmString
        comfirmNewPassField!!.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)

        comfirmNewPassField!!.setMaxLines(1)
        comfirmNewPassField!!.keyboardStyleType = InputKind.normal
        comfirmNewPassField!!.setPadding(paddingLeft + dpToPx(16),paddingTop,paddingRight,-dpToPx(18))
        comfirmNewPassField!!.keyboardStyleType = InputKind.password

        innerView.addView(comfirmNewPassField)
    }

    private fun createnewPassField() {
        newPassField = ZTextField(context);
        newPassField!!.id = R.id.sc_user_name_field_id
        newPassField!!.setTextSize((dpToPx(16)).toFloat())
        newPassField!!.setTypeface(ResourcesCompat.getFont(this.context, R.font.sc_muli_regular)!!);
        newPassField!!.bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)

        val newPasString = resources.getString(R.string.sc_password_hint_text)

        newPassField!!.placeHolder = newPasString
        newPassField!!.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)

        newPassField!!.setMaxLines(1)
        newPassField!!.keyboardStyleType = InputKind.password
        // The bottom padding is negative, which getShowPasswordFieldFrame uses when it places the
        // checkbox.
        newPassField!!.setPadding(paddingLeft + dpToPx(16),paddingTop,paddingRight,-dpToPx(18))

        innerView.addView(newPassField)
    }

    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)

        // The new password field must be framed first, because getcomfirmNewPassFieldFrame reads
        // newPassField.frame rather than calling the getter.
        newPassField.frame = getnewPassFieldFrame()

        val showPasswordFieldFrame = getShowPasswordFieldFrame()
        showPasswordCheckBox?.layout(showPasswordFieldFrame.left.toInt(), showPasswordFieldFrame.top.toInt(), showPasswordFieldFrame.right.toInt(), showPasswordFieldFrame.bottom.toInt())

        comfirmNewPassField.frame = getcomfirmNewPassFieldFrame()
    }

    override fun setMeasure() {
        super.setMeasure()

        val newPassFieldFrame = getnewPassFieldFrame()
        newPassField.measure(newPassFieldFrame)

        val showPasswordFieldFrame = getShowPasswordFieldFrame()
        showPasswordCheckBox?.measure(showPasswordFieldFrame.width.toInt(), showPasswordFieldFrame.height.toInt())

        val comfirmNewPassFrame = getcomfirmNewPassFieldFrame()
        comfirmNewPassField.measure(comfirmNewPassFrame)
    }

    private fun getnewPassFieldFrame(): Frame {
        val frame = Frame()
        frame.size.width = dpToPxFloat(250f)
        frame.size.height = dpToPxFloat(50f)
        // Screens with a real height of at least 540 start the field at 110dp from the top, and
        // smaller screens at 35dp.
        if (screenRealHeight >= 540) {
            frame.origin.y = dpToPxFloat(110f) - usernameTopMargin
        } else {
            frame.origin.y = dpToPxFloat(35f) - usernameTopMargin
        }
        // Centres the field horizontally: on a 1080 px wide view at density 3 the field is 750 px
        // wide, so x = 540 − 375 = 165.
        frame.origin.x = this.frame.size.width / 2 - frame.width / 2
        return frame
    }

    private fun getcomfirmNewPassFieldFrame(): Frame {
        val frame = Frame()
        frame.size.width = dpToPxFloat(250f)
        frame.size.height = dpToPxFloat(50f)
        // Centring uses the width set just above, so the position matches the new password field
        // on every layout pass.
        frame.origin.x = this.frame.width / 2 - frame.width / 2
        // The field sits 20dp below the bottom edge of the new password field's current frame.
        frame.origin.y = newPassField.frame.origin.y + newPassField.frame.height + dpToPx(20)
        return frame
    }

    // Places the checkbox at the right end of the new password field
    private fun getShowPasswordFieldFrame(): Frame {
        val frame = Frame()
        frame.size.width = dpToPxFloat(30f)
        frame.size.height = dpToPxFloat(30f)
        frame.origin.x = getnewPassFieldFrame().origin.x + getnewPassFieldFrame().size.width - dpToPx(30)
        // With paddingBottom at −18dp, y works out to the field's y − 9dp + 18dp, which is 9dp
        // below the field's top edge.
        frame.origin.y = getnewPassFieldFrame().origin.y - dpToPx(9) - newPassField.paddingBottom
        return frame
    }

    override fun createSkipButton() {
        super.createSkipButton()
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.zFont = ZFont(R.font.sc_muli_extra_bold, dpToPxFloat(28f))
        titleLabel.text = "Enter New Password"
        titleLabel.textColor = ContextCompat.getColor(context, R.color.sc_whitecolor)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        // The description label is created by the base class and then hidden.
        titleDescriptionLabel.hidden(true)
    }

    override fun createContinueButton() {
        super.createContinueButton()
        val string = resources.getString(R.string.sc_continue_text)
        continueButton.text = string
    }

    fun createShowCheckBox() {
        showPasswordCheckBox = CheckBox(context)
        showPasswordCheckBox?.setId(R.id.show_password_checkbox);
        showPasswordCheckBox?.buttonDrawable = ContextCompat.getDrawable(context,R.drawable.show_password_checkbox)
        showPasswordCheckBox?.setChecked(false)
        showPasswordCheckBox?.setTextAppearance(context, R.style.Base_Widget_AppCompat_CompoundButton_CheckBox)
        innerView.addView(showPasswordCheckBox)
    }

    override fun scrollUpCallback() {
        super.scrollUpCallback()
        if (screenRealHeight >= 540) {
            // The margin is taken from the current frames before the new pass. If both margins
            // were zero, the new y is the confirm field's bottom + 55dp − (55dp − 65dp), which
            // leaves a 65dp gap below the confirm field.
            val continueFrame = continueButton.frame.y - comfirmNewPassField.frame.bottom - dpToPxFloat(65f)
            continueButtonBaseTopMargin = continueFrame
            // This pulls the new password field up by half its current y plus 12dp.
            usernameTopMargin = newPassField.frame.y / 2 + dpToPxFloat(12f)
        } else {
            // With the same starting margins, short screens end up with a 15dp gap, since the
            // margin becomes 55dp − 15dp = 40dp.
            val continueFrame = continueButton.frame.y - comfirmNewPassField.frame.bottom - dpToPxFloat(15f)
            continueButtonBaseTopMargin = continueFrame
            usernameTopMargin = newPassField.frame.y / 2 + dpToPx(10)
        }
        requestLayout()
    }

    override fun scrollDownCallback() {
        super.scrollDownCallback()
        // Resetting both margins to zero puts every control back in its unscrolled position on the
        // next layout.
        continueButtonBaseTopMargin = 0f
        usernameTopMargin = 0f
        requestLayout()
    }

    override fun getInnerViewFrame(): Frame {
        // pushHeight is zero unless there is inner scrolling and the keypad is open. Then it is
        // 45dp on tall screens, 55dp on short screens from API 26 (Android O) and 115dp on older
        // short screens. It is assigned before the call to super.getInnerViewFrame().
        if (hasInnerScrolling) {
            if (screenRealHeight >= 540) {
                pushHeight = if (isKeypadOpened) dpToPxFloat(45f) else 0f
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pushHeight = if (isKeypadOpened) dpToPxFloat(55f) else 0f
                } else {
                    pushHeight = if (isKeypadOpened) dpToPxFloat(115f) else 0f
                }
            }
        } else {
            pushHeight = 0f
        }
        return super.getInnerViewFrame()
    }

    override fun getContinueButtonFrame(): Frame {
        val frame = super.getContinueButtonFrame()
        // The button goes 55dp below the confirm field, minus continueButtonBaseTopMargin, so a
        // negative margin pushes it further down.
        frame.origin.y = comfirmNewPassField.frame.origin.y + comfirmNewPassField.frame.height + dpToPx(55) - continueButtonBaseTopMargin
        return frame
    }

    override fun getSkipButtonFrame(): Frame {
        val frame = super.getContinueButtonFrame()
        // The frame's size comes from the base continue-button frame, and y is 24dp below the
        // continue button's current bottom, minus skipButtonBaseTopMargin.
        frame.origin.y = continueButton.frame.bottom + dpToPx(24) - skipButtonBaseTopMargin
        return frame
    }

    fun showProgressBar(flag: Boolean) {
        // The label passed in is the same continue text that createContinueButton sets, along with
        // the flag that turns the progress display on or off.
        continueButton.configureNextButtonShowProgressBar(resources.getString(R.string.sc_continue_text), flag)
    }
}
