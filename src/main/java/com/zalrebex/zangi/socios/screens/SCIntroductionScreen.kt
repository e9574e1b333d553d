/*
 * Builds the registration step that collects a first and last name and offers a keep checkbox,
 * adding all three views to the base class's innerView. The init block creates the views, and
 * setMeasure and setFrames then recompute each child's frame from the private frame getters.
 * scrollUpCallback and scrollDownCallback set or clear two margins that lift the skip button and
 * the name fields while the keypad is open. Checkbox changes are reported through the weakly held
 * scInDelegate.
 */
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
import com.zalrebex.zangi.socios.components.InputKind
import com.zalrebex.zangi.socios.components.ZKeepView
import com.zalrebex.zangi.socios.components.ZTextField
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView
import java.lang.ref.WeakReference

class SCIntroductionScreen(context: Context) : SCBaseRegistrationView(context) {
    lateinit var firstNameField: ZTextField
    lateinit var lastNameField: ZTextField
    lateinit var keepView: ZKeepView
    /**
     * Held weakly, so the screen does not keep the delegate alive; if this is null or cleared,
     * checkbox changes are silently dropped.
     */
    var scInDelegate: WeakReference<RegistrationDelegate>? = null
    /**
     * Subtracted from the first name field's y; it is non-zero only between scrollUpCallback and
     * scrollDownCallback.
     */
    private var firstNameFieldTopMargin: Float = 0f
    /**
     * pushHeight is set before calling super: 130dp when screenRealHeight is 540 or more,
     * otherwise 190dp on API 26+ and 140dp below that, and 0 whenever the keypad is closed.
     */
    override fun getInnerViewFrame(): Frame {
        if (screenRealHeight >= 540) {
            pushHeight = if (isKeypadOpened) dpToPxFloat(130f) else 0f
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pushHeight = if (isKeypadOpened) dpToPxFloat(190f) else 0f
        } else {
            pushHeight = if (isKeypadOpened) dpToPxFloat(140f) else 0f
        }
        return super.getInnerViewFrame()
    }

    /**
     * On screens shorter than 540 the skip button moves up 35dp, e.g. a base y of 500px becomes
     * 430px at 2px per dp.
     */
    override fun getSkipButtonFrame(): Frame {
        val frame = super.getSkipButtonFrame()
        frame.origin.y =
            if (screenRealHeight >= 540) super.getSkipButtonFrame().origin.y else super.getSkipButtonFrame().origin.y - dpToPxFloat(
                35f
            )
        return frame
    }

    private fun createFirstNameField() {
        firstNameField = ZTextField(context)
        firstNameField.id = R.id.sc_first_name_view_id
        firstNameField.textSize = dpToPx(16).toFloat()
        // The !! throws if the font resource cannot be loaded.
        firstNameField.setTypeface(ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!)
        firstNameField.bottomLineColor =
            ContextCompat.getColor(context, R.color.sc_underlinecolor)
        firstNameField.placeHolder = resources.getString(R.string.sc_first_name_text)
        firstNameField.placeHolderTextColor =
            ContextCompat.getColor(context, R.color.sc_graycolor)
        firstNameField.maxLines = 1
        // The left padding adds 16dp to this view's own padding, and the bottom padding is a
        // negative 18dp.
        firstNameField.setPadding(
            paddingLeft + dpToPx(16), paddingTop, paddingRight, -dpToPx(
                18
            )
        )
        firstNameField.keyboardStyleType = InputKind.normal
        innerView.addView(firstNameField)
    }

    private fun getFirstNameFieldFrame(): Frame {
        val frame = Frame()
        frame.size.width = dpToPxFloat(250f)
        frame.size.height = dpToPxFloat(50f)
        // View.height is an Int, so height / 10 uses integer division: a height of 1005 gives 100,
        // and a margin of 71.4 lowers that to 28.6.
        frame.origin.y = height / 10 - firstNameFieldTopMargin
        // Centre horizontally within this screen's frame
        frame.origin.x = this.frame.size.width / 2f - frame.width / 2f
        return frame
    }

    private fun createKeepView() {
        keepView = ZKeepView(context)
        keepView.id = R.id.sc_keep_view_id
        // Taps on the box itself are disabled; the listener below still fires whenever isChecked
        // is set from code.
        keepView.checkBox.isClickable = false
        keepView.checkBox.setOnCheckedChangeListener { _, checked ->
            scInDelegate?.get()?.onKeepCheckBoxClick(checked)
        }
        keepView.textLabel.setOnClickListener {
            // Setting isChecked here also fires the listener above, so scInDelegate is notified,
            // and then the base class's delegate is told as well.
            if (keepView.checkBox.isClickable) {
                keepView.checkBox.isChecked = !keepView.checkBox.isChecked
                this.delegate?.get()?.onKeepCheckBoxClick(keepView.checkBox.isChecked)
            }
        }
        innerView.addView(keepView)
    }

    private fun getKeepViewFrame(): Frame {
        val frame = Frame()
        frame.size.width = dpToPxFloat(250f)
        frame.size.height = dpToPxFloat(30f)
        // Reads continueButton's frame, so it needs that frame to be laid out first.
        frame.origin.x =
            continueButton.frame.origin.x
        // Placed just above the continue button
        frame.origin.y =
            continueButton.frame.y - dpToPxFloat(20f) - frame.height
        return frame
    }

    private fun createLastNameField() {
        lastNameField = ZTextField(context)
        lastNameField.id = R.id.sc_last_name_view_id
        lastNameField.textSize = dpToPx(16).toFloat()
        lastNameField.setTypeface(ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!)
        lastNameField.bottomLineColor =
            ContextCompat.getColor(context, R.color.sc_underlinecolor)
        lastNameField.placeHolder = resources.getString(R.string.sc_last_name_text)
        lastNameField.placeHolderTextColor =
            ContextCompat.getColor(context, R.color.sc_graycolor)
        lastNameField.maxLines = 1
        lastNameField.setPadding(
            paddingLeft + dpToPx(16), paddingTop, paddingRight, -dpToPx(
                18
            )
        )
        lastNameField.keyboardStyleType = InputKind.normal
        innerView.addView(lastNameField)
    }

    private fun getLastNameFieldFrame(): Frame {
        val frame = Frame()
        frame.size.width = dpToPxFloat(250f)
        frame.size.height = dpToPxFloat(50f)
        // Uses the first name field's width, so both fields share the same centre line.
        frame.origin.x = this.frame.width / 2f - firstNameField.frame.width / 2f
        // Placed below the first name field
        frame.origin.y = firstNameField.frame.origin.y + firstNameField.frame.height + dpToPx(
            15
        )
        return frame
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.text =
            resources.getString(R.string.sc_tell_us_who_are_you_text)
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = resources.getString(R.string.sc_introduction_text)
    }

    override fun scrollUpCallback() {
        super.scrollUpCallback()
        // screenRealHeight is converted as if in dp; e.g. a keypad of 600px and a height of 640 at
        // 2px per dp gives 600 − 1280/1.72 ≈ −144.2.
        skipButtonBaseTopMargin = keypadHeight - dpToPx(screenRealHeight) / 1.72f
        // E.g. a first name field at y 100 gives a margin of about 71.4, which the next
        // getFirstNameFieldFrame call subtracts.
        firstNameFieldTopMargin = firstNameField.frame.y / 1.4f
    }

    override fun scrollDownCallback() {
        super.scrollDownCallback()
        skipButtonBaseTopMargin = 0f
        firstNameFieldTopMargin = 0f
    }

    override fun setFrames(animated: Boolean) {
        // super runs first so continueButton has its frame, and the first name field is placed
        // before the last name field because the last name frame reads it.
        super.setFrames(animated)
        firstNameField.frame = getFirstNameFieldFrame()
        lastNameField.frame = getLastNameFieldFrame()
        keepView.frame = getKeepViewFrame()
    }

    override fun setMeasure() {
        super.setMeasure()
        firstNameField.measure(getFirstNameFieldFrame())
        lastNameField.measure(getLastNameFieldFrame())
        keepView.measure(getKeepViewFrame())
    }

    init {
        id = R.id.sc_description_screen_id

        isRegistrationPage = true
        arrowView.visibility = View.GONE

        // The views must be created before any frame getter or setFrames call, since the lateinit
        // fields throw if read before they are assigned.
        createFirstNameField()
        createLastNameField()
        createKeepView()
    }
}
