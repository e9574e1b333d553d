/*
 * Builds a registration screen with a multi-line description field and a keep checkbox row above
 * the continue button. It also places the title, description label and skip button in its own
 * positions, with different offsets on either side of a 540 screen-height threshold. Construction
 * creates the field, measures one empty line with a StaticLayout at 250dp width, then creates the
 * keep view. Typing that changes the line count flips hasSingleLine and requests layout.
 * setMeasure and the descriptionFieldFrame getter then derive the field height from the line
 * count, capped at maxLineCount. Scroll callbacks set the top margins that shift the field and the
 * skip button.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.InputKind
import com.zalrebex.zangi.socios.components.ZKeepView
import com.zalrebex.zangi.socios.components.ZTextField
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

open class SCDescriptionScreen(context: Context) : SCBaseRegistrationView(context) {

    /**
     * True while the field holds at most one line; descriptionFieldFrame then uses a fixed 50dp
     * height instead of one computed from the line count.
     */
    protected var hasSingleLine: Boolean = true
    protected open var maxLineCount: Int = 5
    private var inputHeigthForOneLine = dpToPx(50)
    private var messageInputHeight: Int = 0
    private var messageInputWidth: Int = dpToPx(250)
    /**
     * Last line count seen by the text watcher, so layout is requested only when typing changes
     * the number of lines, not on every keystroke.
     */
    private var previousLineCount: Int = 0
    private var centerContainerHeight = dpToPx(50)
    lateinit var descriptionField: ZTextField
    var inputTextLayout: StaticLayout? = null

    /**
     * Subtracted from the field's y in descriptionFieldFrame; scrollUpCallback sets it to half the
     * field's y and scrollDownCallback resets it to zero.
     */
    var descriptionFieldTopMargin: Float = 0.0f
    lateinit var keepView: ZKeepView
    var line = 0

    init {
        isRegistrationPage = true
        this.id = R.id.sc_description_screen_id

        arrowView?.visibility = View.GONE

        createDescriptionField()
        // Height of one empty line at the 250dp input width, used by setMeasure as the per-line
        // unit for the maxLineCount cap; the field must already exist because its paint is read.
        inputHeigthForOneLine = (getMessageInputSingleLineHeight(messageInputWidth)?:-1)
        createKeepView()
    }

    private fun createInputTextLayout(width: Int): Boolean {
        // Lays out the whole current text at the given width with the field's paint, so the layout
        // height reflects wrapped lines; the method always returns true.
        inputTextLayout = StaticLayout(descriptionField.text, 0, descriptionField.text?.length?:1, descriptionField.paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        return true
    }

    private val keepViewFrame: Frame
        get() {
            // A 250x30dp row, left-aligned with the continue button, whose bottom sits 20dp above
            // the button's top, so the row follows the button.
            val frame = Frame()
            frame.size.width = dpToPxFloat(250.0f)
            frame.size.height = dpToPxFloat(30.0f)
            frame.origin.x = continueButton.frame.origin.x
            frame.origin.y = continueButton.frame.y - dpToPxFloat(20.0f) - frame.size.height
            return frame
        }

    fun configure(text: String, index: Int) {

    }

    fun configueDescFildHeight(line: Int) {
        this.line = line
    }

    override fun createContinueButton() {
        super.createContinueButton()
        this.continueButton.text = resources.getString(R.string.socios_finish_continueButton_title)
    }

    open fun createDescriptionField() {
        this.descriptionField = ZTextField(context)
        this.descriptionField.id = R.id.sc_description_field_id
        this.descriptionField.textSize_2 = dpToPx(16)
        this.descriptionField.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        this.descriptionField.bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
        val localizedValue = resources.getString(R.string.sc_focus_text)
        this.descriptionField.placeHolder = localizedValue
        this.descriptionField.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
        this.descriptionField.setPadding(paddingLeft + dpToPx(16), paddingTop + dpToPx(10), paddingRight + dpToPx(16), -dpToPx(18))
        this.descriptionField.keyboardStyleType = InputKind.normal
        this.descriptionField.isSingleLine = false
        // No enter action together with the multi-line input type lets the enter key insert a
        // newline instead of triggering an editor action.
        this.descriptionField.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
        this.descriptionField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // setLines fixes both minimum and maximum at five; the next line replaces the maximum with
        // maxLineCount, and the scrolling movement method lets longer text scroll inside the
        // field.
        this.descriptionField.setLines(5)
        this.descriptionField.maxLines = maxLineCount
        this.descriptionField.isVerticalScrollBarEnabled = true
        this.descriptionField.movementMethod = ScrollingMovementMethod.getInstance()
        this.descriptionField.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET

        this.descriptionField.setEms(10)
        this.descriptionField.gravity = Gravity.TOP
        this.descriptionField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Within the cap, the field, keep row, continue and skip buttons are all re-laid
                // out so descriptionFieldFrame can grow the field; past the cap no layout is
                // requested and the field keeps its capped height.
                if (this@SCDescriptionScreen.descriptionField.lineCount != this@SCDescriptionScreen.previousLineCount) {
                    this@SCDescriptionScreen.previousLineCount = this@SCDescriptionScreen.descriptionField.lineCount
                    this@SCDescriptionScreen.hasSingleLine = this@SCDescriptionScreen.descriptionField.lineCount <= 1
                    if (this@SCDescriptionScreen.descriptionField.lineCount <= this@SCDescriptionScreen.maxLineCount) {
                        this@SCDescriptionScreen.descriptionField.requestLayout()
                        this@SCDescriptionScreen.keepView.requestLayout()
                        this@SCDescriptionScreen.continueButton.requestLayout()
                        this@SCDescriptionScreen.skipButton.requestLayout()
                    }
                }
            }
        })
        this.innerView.addView(this.descriptionField)
    }

    protected open fun createKeepView() {
        this.keepView = ZKeepView(context)
        this.keepView.id = R.id.sc_keep_view_id
        this.keepView.checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // Forwards the new state only when the delegate reference and its target are both
                // present.
                delegate?.get()?.onKeepCheckBoxClick(isChecked)
            }

        })

        // tapping the label toggles the checkbox as well
        this.keepView.textLabel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A checkbox that is not clickable also blocks toggling through the label.
                if (this@SCDescriptionScreen.keepView.checkBox.isClickable()) {
                    this@SCDescriptionScreen.keepView.checkBox.isChecked = !keepView.checkBox.isChecked
                    delegate?.get()?.onKeepCheckBoxClick(this@SCDescriptionScreen.keepView.checkBox.isChecked)
                }
            }
        })
        this.innerView.addView(this.keepView)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        val description = resources.getString(R.string.sc_explanation_about_description_text)
        this.titleDescriptionLabel.text = description
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        this.titleLabel.text = resources.getString(R.string.sc_focus_text)
    }

    override fun getContentViewFrame(animated: Boolean): Frame {
        val resFrame = Frame()
        resFrame.size.width = frame.width
        titleDescriptionLabel.sizeToFit()
        resFrame.size.height = (frame.height)
        val defaultY: Float = (if (screenRealHeight >= 540) dpToPxFloat(275.0f) else dpToPxFloat(190.0f))
            // Clamps y between minY and defaultY: with defaultY 275dp, a scrollingDeltaY of -100dp
            // gives 175dp if that is above minY, while any positive delta stays at 275dp.
            resFrame.origin.y = (if (scrollingDeltaY + defaultY <= minY) { minY } else if (scrollingDeltaY + defaultY >= defaultY) { defaultY } else { scrollingDeltaY + defaultY })
        return resFrame
    }

    protected open val descriptionFieldFrame: Frame
        get() {
            val width = dpToPxFloat(250.0f)
            // Each line adds one line height plus 25dp of padding: with a 40px line height, three
            // lines and 25dp at 50px, the height is 3*40+50 = 170px. Beyond maxLineCount the
            // height stays at maxLineCount lines.
            val height = if (this.hasSingleLine) dpToPxFloat(50.0f) else
                if (this.descriptionField.getLineCount() <= this.maxLineCount) (this.descriptionField.getLineHeight() * this.descriptionField.getLineCount()).toFloat() + dpToPx(25) else
                    (this.descriptionField.getLineHeight() * this.maxLineCount) + dpToPxFloat(25.0f)
            val resFrame = Frame()
            resFrame.size.width = width
            resFrame.size.height = height
            resFrame.origin.y = if (screenRealHeight >= 540) dpToPxFloat(95.0f) - descriptionFieldTopMargin else dpToPxFloat(55.0f) - descriptionFieldTopMargin
            // Centers the field horizontally in the content view.
            resFrame.origin.x = contentView.frame.width / 2.0f - resFrame.size.width / 2.0f
            return resFrame
        }

    override fun getInnerViewFrame(): Frame {
        // A 70dp push applies only below the 540 threshold, on API levels below O, and while the
        // keypad is open; every other case sets it to 0.
        if (screenRealHeight >= 540) { pushHeight = 0.0f } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { pushHeight = 0.0f } else { pushHeight = if (isKeypadOpened) dpToPxFloat(70.0f) else 0.0f }
        return super.getInnerViewFrame()

    }

    fun getMessageInputSingleLineHeight(width: Int): Int? {
        // An empty text still yields a layout one line tall, so this returns the single-line
        // height for the field's paint at the given width.
        inputTextLayout = StaticLayout("", 0, 0, descriptionField.paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        return inputTextLayout?.height
    }

    override fun getSkipButtonFrame(): Frame {
        val resFrame = super.getSkipButtonFrame()
        if (screenRealHeight >= 540) {
            // Places the skip button a fixed distance above the content view's bottom, higher on
            // tall screens. A larger skipButtonBaseTopMargin raises it further.
            resFrame.origin.y =
                contentView.frame.height - dpToPxFloat(265.0f + 100.0f) - resFrame.size.height - skipButtonBaseTopMargin
        } else {
            resFrame.origin.y =
                contentView.frame.height - dpToPxFloat(170.0f + 100.0f) - resFrame.size.height - skipButtonBaseTopMargin
        }
        return resFrame
    }

    override fun getTitleDescriptionLabelFrame(): Frame {
        val sizeWidth = dpToPxFloat(300.0f)
        titleDescriptionLabel.sizeToFit()
        val sizeHeight = titleDescriptionLabel.frame.height
        val resFrame = Frame()
        resFrame.size.width = sizeWidth
        resFrame.size.height = sizeHeight
        resFrame.origin.x = dpToPxFloat(36.0f)
        // Reads the title's current frame and sits 9dp below its bottom.
        resFrame.origin.y = titleLabel.frame.bottom + dpToPxFloat(9.0f)
        return resFrame

    }

    override fun getTitleLabelFrame(): Frame {
        val resFrame = super.getTitleLabelFrame()
        if (screenRealHeight >= 540) {
            // On tall screens the title is lifted 40dp above the base position.
            resFrame.origin.y -= dpToPxFloat(40.0f)
        }
        return resFrame
    }

    override fun scrollDownCallback() {
        super.scrollDownCallback()
        skipButtonBaseTopMargin = 0.0f
        descriptionFieldTopMargin = 0.0f
    }

    override fun scrollUpCallback() {
        super.scrollUpCallback()
        // Taking half the field's y means a field at 95dp with no prior margin lands at 47.5dp on
        // the next descriptionFieldFrame pass.
        descriptionFieldTopMargin = descriptionField.frame.y / 2
        skipButtonBaseTopMargin = keypadHeight - dpToPx(screenRealHeight) / 1.94f
    }

    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)
        // Runs after the base setFrames, so keepViewFrame reads the continue button frame as the
        // base left it.
        descriptionField.frame = descriptionFieldFrame
        keepView.frame = keepViewFrame
    }

    override fun setMeasure() {
        super.setMeasure()
        // The layout is rebuilt for the current text before heights are picked. Within the cap,
        // short text keeps the full center height, tall text is capped at maxLineCount line units,
        // and anything in between uses the layout height.
        this.hasSingleLine = this.descriptionField.getLineCount() <= 1
        createInputTextLayout(messageInputWidth)
        if (descriptionField.lineCount <= maxLineCount) {
            if (descriptionField.lineCount == 1) {
                // A one-line layout refreshes the per-line unit used by the cap.
                inputHeigthForOneLine = this.inputTextLayout!!.height
            }

            // Example with centerContainerHeight 100px: centerHeight starts at 90px. A 60px layout
            // gives 100px, while with a 60px unit and a cap of 5, a 150px layout gives 150px and a
            // 400px layout gives 300px.
            var centerHeight = centerContainerHeight - dpToPx(5)
            if (centerHeight > inputTextLayout!!.height) {
                centerHeight = centerContainerHeight
            } else if (inputTextLayout!!.height > maxLineCount * inputHeigthForOneLine) {
                centerHeight = maxLineCount * inputHeigthForOneLine
            } else {
                centerHeight = inputTextLayout!!.height
            }

            messageInputHeight = centerHeight
        } else {
            // Past the cap the height is maxLineCount line units plus 16dp.
            messageInputHeight = (maxLineCount * inputHeigthForOneLine) + dpToPx(16)
        }
        // Both children are measured with frames computed from the current line count and margins.
        descriptionField.measure(descriptionFieldFrame)
        keepView.measure(keepViewFrame)

    }
}
