/*
 * A registration page that collects a reference code in a single-line text field and lays it out
 * through the base registration view's hooks. createUI builds the base UI, hides the arrow and
 * adds the field to innerView. setMeasure and setFrames then size and place the title and field
 * with frame helpers that branch on screenRealHeight. The scroll callbacks set two margins that
 * those helpers subtract, and keypad state sets the inner view's push height.
 */
package unnamed

import android.content.Context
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

class SCReferenceView(context: Context) : SCBaseRegistrationView(context), ZTextFieldListener {

    /**
     * Subtracted from the code field's y; zero until scrollUpCallback sets it and reset by
     * scrollDownCallback.
     */
    private var referenceCodeTopMargin:Float = 0f
    /**
     * Assigned only in createCodeTextField, which runs from createUI. Calling setFrames,
     * setMeasure or scrollUpCallback earlier throws UninitializedPropertyAccessException.
     */
    lateinit var codeTextField:ZTextField

    init {
        isRegistrationPage = true
    }

    private val codeTextFieldHeight:Float = dpToPxFloat(36f)
    private val codeTextFieldWidth:Float = dpToPxFloat(233f)

    private fun createCodeTextField() {
        codeTextField = ZTextField(context)
        codeTextField.id = R.id.sc_repeat_password_field_id
        codeTextField.textSize = dpToPx(16).toFloat()
        codeTextField.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        codeTextField.bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
        val string = resources.getString(R.string.socios_reference_textField_placeholder)
        codeTextField.placeHolder = string
        codeTextField.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
        codeTextField.maxLines = 1
        codeTextField.keyboardStyleType = InputKind.normal
        codeTextField.setPadding(paddingLeft + dpToPx(16), paddingTop, paddingRight, -dpToPx(18))
        codeTextField.visibility = View.VISIBLE
        // The field is added to innerView, so it follows that view's frame and push height.
        innerView.addView(codeTextField)
    }

    private fun getCodeTextFieldFrame():Frame {
        val frame = Frame()
        frame.size.width = dpToPxFloat(250f)
        frame.size.height = dpToPxFloat(50f)
        // Tall screens start 40dp lower. For example, a field y of 190px sets a 95px margin in
        // scrollUpCallback, lifting the field by that much.
        if (screenRealHeight >= 540) {
            frame.origin.y = dpToPxFloat(95f) - referenceCodeTopMargin
        }else {
            frame.origin.y = dpToPxFloat(55f) - referenceCodeTopMargin
        }
        // Centres the field horizontally. With a 720px content width and a 500px field, x is 360 -
        // 250 = 110.
        frame.origin.x = contentView.frame.width / 2 - frame.width / 2
        return frame
    }

    override fun createContinueButton() {
        super.createContinueButton()
    }

    override fun createSkipButton() {
        super.createSkipButton()
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        val string = resources.getString(R.string.socios_reference_description)
        titleDescriptionLabel.text = string
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        val string = resources.getString(R.string.socios_reference_title)
        titleLabel.text = string
    }

    override fun createUI() {
        super.createUI()
        arrowView.visibility = View.GONE
        continueButton.isEnabled = true
        createCodeTextField()
    }

    override fun getContentViewFrame(horizontal:Boolean):Frame {
        val frame = Frame()
        frame.size.width = this.frame.width
        titleDescriptionLabel.sizeToFit()
        frame.size.height = this.frame.height
        // The base offset is 240dp or 190dp. Scrolling can only lift it, and minY is the floor.
        var originY = if (screenRealHeight >= 540) dpToPxFloat(240f) else dpToPxFloat(190f)
        // Scrolling may only move the content up, never below its base position or above minY
        val scrolledY = scrollingDeltaY + originY
        // Example with originY 480: a delta of -100 gives 380, used unless minY is above it. A
        // delta of -200 against minY 300 yields 300, and any positive delta keeps 480.
        if (scrolledY <= minY) {
            originY = minY
        }else if (!(scrolledY >= originY)) {
            originY = scrolledY
        }
        frame.origin.y = originY
        return frame
    }

    override fun getContinueButtonFrame():Frame {
        val frame = super.getContinueButtonFrame()
        // Places the button 55dp above the content's vertical middle, plus 85dp more after a
        // scroll up.
        frame.origin.y = contentView.frame.size.height / 2 - dpToPx(55) - continueButtonBaseTopMargin
        return frame
    }

    override fun getInnerViewFrame():Frame {
        if (screenRealHeight >= 540) {
            // Set before super, so the base inner frame uses this page's push height: 100dp or
            // 118dp while the keypad is open, else 0.
            pushHeight = if (isKeypadOpened) dpToPxFloat(100f) else 0f
        }else {
            pushHeight = if (isKeypadOpened) dpToPxFloat(118f) else 0f
        }
        return super.getInnerViewFrame()
    }

    override fun getSkipButtonFrame():Frame {
        val frame = super.getSkipButtonFrame()
        // Recomputes the continue frame so the skip button always sits 30dp below its bottom.
        frame.origin.y = getContinueButtonFrame().bottom + dpToPx(30)
        return frame
    }

    override fun getTitleLabelFrame():Frame {
        val frame = super.getTitleLabelFrame()
        frame.origin.y = frame.origin.y - dpToPxFloat(25f)
        return frame
    }

    override fun onZTextFieldTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Throws if s is null. Text of six or more characters enables the button, and shorter text
        // leaves its state unchanged.
        if (s!!.length >= 6) {
            continueButton.isEnabled = true
        }
    }

    override fun scrollDownCallback() {
        super.scrollDownCallback()
        continueButtonBaseTopMargin = 0f
        referenceCodeTopMargin = 0f
    }

    override fun scrollUpCallback() {
        super.scrollUpCallback()
        continueButtonBaseTopMargin = dpToPxFloat(85f)
        // Reads the field's current frame, so the margin depends on where the last setFrames
        // placed it.
        referenceCodeTopMargin = codeTextField.frame.y / 2
    }

    override fun setFrames(animate: Boolean) {
        super.setFrames(animate)
        // Runs after super so these frames override whatever the base set for the title.
        titleLabel.frame = getTitleLabelFrame()
        codeTextField.frame = getCodeTextFieldFrame()
    }

    override fun setMeasure() {
        super.setMeasure()
        titleLabel.measure(getTitleLabelFrame())
        codeTextField.measure(getCodeTextFieldFrame())
    }

    fun showProgressBar(show:Boolean) {
        continueButton.configureNextButtonShowProgressBar(resources.getString(R.string.sc_continue_text), show)
    }

    override fun onZTextFieldKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes every key-down event, whatever the key code.
        return true
    }

    fun zTextFieldShouldEndEditing() {
    }
}
