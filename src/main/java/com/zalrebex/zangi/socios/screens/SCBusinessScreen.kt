/*
 * Builds a registration page that collects a job title and up to three company names inside a
 * scrolling area, plus an add button and a "keep" checkbox row under the inherited title and
 * continue button. init creates the views in a fixed nesting order: the container goes into the
 * inner view, the scroll view into the container, the frame layout into the scroll view, and the
 * fields into the frame layout. Layout is manual: setMeasure and setFrames give each child a Frame
 * from a getter, and several getters read frames that an earlier step set. The add button appends
 * a ZCompanyView and grows frameLayoutHeight, and the view's cancel button undoes both. The
 * keyboard callbacks set margin fields that the getters read on the next layout pass.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.extensions.last
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.InputKind
import com.zalrebex.zangi.socios.components.ZImageView
import com.zalrebex.zangi.socios.components.ZKeepView
import com.zalrebex.zangi.socios.components.ZTextField
import com.zalrebex.zangi.socios.components.ZView
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView
import java.lang.ref.WeakReference

/**
 * Every lateinit field is assigned in init, and createKeepView is open so a subclass can build its
 * own keep row.
 */
open class SCBusinessScreen(context: Context) : SCBaseRegistrationView(context) {

    lateinit var scrollViewContainer: ZView
    lateinit var scrollView: ScrollView
    lateinit var frameLayout: FrameLayout
    lateinit var jobTitleField: ZTextField
    lateinit var companyNameField: ZTextField
    lateinit var addButton: ZImageView
    lateinit var keepView: ZKeepView
    /**
     * Set to 20dp (top) and 40dp (bottom) by scrollUpCallback and reset to 0 by
     * scrollDownCallback; getAddButtonFrame subtracts the top one and adds the bottom one, so
     * while the keyboard is open the button sits 20dp lower.
     */
    private var addButtonTopMargin = 0f
    private var addButtonBottomMargin = 0f
    /**
     * Starts at 120dp and changes by 70dp for each company view added or removed, so three
     * companies give 330dp; getFrameLayoutFrame uses it as the frame layout's height.
     */
    var frameLayoutHeight = dpToPxFloat(120f)
    private var keepViewTopMargin = 0f
    /**
     * While the keyboard is open this is half of the container's current y, and it is subtracted
     * from the container's origin, so the container moves up by half its offset.
     */
    private var scrollViewContainerTopMargin = 0f

    companion object {
        /**
         * Reaching this count hides the add button, and dropping below it shows the button again.
         */
        private const val MAX_COMPANY_COUNT = 3
    }

    /**
     * The screen reports an add with onItemClick and a cancel with onItemLongClick, each passing
     * the tapped view.
     */
    var businessDelegate: WeakReference<ViewClickListener?>? = null

    /**
     * Kept in insertion order: entry 0 is laid out below the company name field and each later
     * entry below the one before it.
     */
    val companies = mutableListOf<ZCompanyView?>()

    init {
        isRegistrationPage = true
        id = R.id.sc_business_screen_id
        arrowView.visibility = View.GONE
        createScrollViewContainer()
        createScrollView()
        createFrameLayout()
        createJobTitleField()
        createCompanyNameField()
        createAddBtn()
        createKeepView()
    }

    /**
     * The click handler appends a company first, then defers the scroll and focus so they run
     * after the new view has been added to the layout.
     */
    private fun createAddBtn() {
        addButton = ZImageView(context).apply {
            zImageId = R.drawable.sc_add_button_background
            setOnClickListener { view ->
                createCompanyView()
                // fullScroll runs from a posted task, so the new row is part of the frame layout
                // when the scroll view jumps to its bottom; the nested post focuses the newest
                // company after that.
                scrollView.post {
                    scrollView.fullScroll(View.FOCUS_DOWN)
                    companies.last()?.apply {
                        post {
                            companies.last()?.requestFocus()
                        }
                    }
                }
                businessDelegate?.get()?.onItemClick(view)

            }

        }
        innerView.addView(addButton)
    }

    private fun createCompanyNameField() {
        companyNameField = ZTextField(context).apply {
            id = R.id.sc_company_name_field_id
            textSize = dpToPx(16).toFloat()
            typeface = ResourcesCompat.getFont(getContext(), R.font.sc_muli_regular)!!
            bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
            placeHolder = resources.getString(R.string.sc_business_company_name_text)
            placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
            maxLines = 1
            // padding is based on the screen's own padding, not the field's
            setPadding(this@SCBusinessScreen.paddingLeft + dpToPx(16), this@SCBusinessScreen.paddingTop + dpToPx(10), this@SCBusinessScreen.paddingRight, -dpToPx(18))

            keyboardStyleType = InputKind.normal
            gravity = Gravity.TOP
        }
        frameLayout.addView(companyNameField)
    }

    /**
     * Example: with two companies, a third add makes the size 3, so the add button is set to GONE;
     * cancelling one drops the size to 2 and makes it VISIBLE again.
     */
    private fun createCompanyView(){

        // kept in a local var so the cancel handler can clear it after removal
        var companyView: ZCompanyView? = ZCompanyView(context).apply {
        }

        // The cancel handler reverses each step of creation: it removes the view from the list and
        // the layout, shrinks the height by 70dp and clears the local reference.
        companyView?.cancelImageButton?.setOnClickListener { view ->
            companies.remove(companyView)
            frameLayout.removeView(companyView)
            // Later rows move up on the next layout pass, because getZCompanyViewFrame stacks each
            // row under the entry before it in the list.
            frameLayoutHeight -= dpToPx(70)
            companyView = null
            if (companies.size < MAX_COMPANY_COUNT && addButton.visibility != View.VISIBLE) addButton.visibility = View.VISIBLE
            businessDelegate?.get()?.onItemLongClick(view)

        }
        // Grows by the same 70dp that the cancel handler subtracts, so adds and removals stay
        // balanced.
        frameLayoutHeight += dpToPx(70)
        companies.add(companyView)
        frameLayout.addView(companyView)
        if (companies.size >= MAX_COMPANY_COUNT) {
            addButton.visibility = View.GONE
        }
    }

    private fun createFrameLayout() {
        frameLayout = FrameLayout(context).apply {
        }
        scrollView.addView(frameLayout)
    }


    private fun createJobTitleField() {
        jobTitleField = ZTextField(context).apply {
            id = R.id.sc_job_title_field_id
            textSize = dpToPx(16).toFloat()
            typeface = ResourcesCompat.getFont(getContext(), R.font.sc_muli_regular)!!
            bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
            placeHolder = resources.getString(R.string.sc_business_expertise_text)
            placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
            maxLines = 1
            // padding is based on the screen's own padding, not the field's
            setPadding(this@SCBusinessScreen.paddingLeft + dpToPx(16), this@SCBusinessScreen.paddingTop + dpToPx(10), this@SCBusinessScreen.paddingRight, -dpToPx(18))

            keyboardStyleType = InputKind.normal
            gravity = Gravity.TOP
        }
        frameLayout.addView(jobTitleField)
    }


    private fun createScrollView() {
        scrollView = ScrollView(context).apply {

            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = true
            // Scrollbars stay visible instead of fading after a scroll.
            isScrollbarFadingEnabled = false
            scrollBarFadeDuration = 50000
            scrollBarFadeDuration = 50000
        }
        scrollViewContainer.addView(scrollView)
    }

    private fun createScrollViewContainer() {
        scrollViewContainer = ZView(context).apply {

        }

        innerView.addView(scrollViewContainer)
    }


    /**
     * A 65dp square centered horizontally and placed above keepView with a 34dp gap when
     * screenRealHeight is 540 or more, or 25dp otherwise. Example at density 1: keepView y 500
     * gives 500-65-34 = 401, and with the keyboard margins it becomes 401-20+40 = 421.
     */
    private fun getAddButtonFrame() = Frame().apply {
        size.width = dpToPxFloat(65f)
        size.height = dpToPxFloat(65f)
        origin.x = (frame.width - this.size.width) / 2
        this.origin.y = if (screenRealHeight >=540) keepView.frame.y - this.size.height - dpToPx(34) - addButtonTopMargin + addButtonBottomMargin else keepView.frame.y - this.size.height - dpToPx(25) - addButtonTopMargin + addButtonBottomMargin
    }

    /**
     * Placed 15dp below the job title field's bottom. x is centered using the job title field's
     * width, which is also 250dp.
     */
    private fun getCompanyFieldFrame() = Frame().apply {
        size.width = dpToPxFloat(250f)
        size.height = dpToPxFloat(50f)
        origin.x = frame.width/2f - jobTitleField.frame.width/2f
        origin.y = jobTitleField.frame.bottom +  dpToPx(15)
    }

    /**
     * Fills the screen width at the scroll view's origin; only its height changes as companies are
     * added or removed.
     */
    private fun getFrameLayoutFrame() = Frame().apply {
        size.width = frame.width
        size.height = frameLayoutHeight
        origin.x = 0f
        origin.y = 0f

    }

    /**
     * Sits at the top of the frame layout for either screen height and is centered horizontally.
     */
    private fun getJobTitleFieldFrame() = Frame().apply {
        size.width = dpToPxFloat(250f)
        size.height = dpToPxFloat(50f)
        origin.y = if (screenRealHeight >=540) 0f else 0f
        origin.x = frame.size.width / 2 - this.width/2
    }



    /**
     * Left-aligned with the continue button and placed 20dp above it, so the continue button must
     * be framed first, which super.setFrames does.
     */
    private fun getKeepViewFrame() = Frame().apply {
        size.width = dpToPxFloat(250f)
        size.height = dpToPxFloat(30f)
        origin.x = continueButton.frame.origin.x
        origin.y = continueButton.frame.origin.y - this.height - dpToPxFloat(20f)

    }


    /**
     * Starts 85dp down on tall screens (35dp otherwise), less the keyboard margin, and reaches to
     * 6dp above the add button. Example at density 1: origin 85 and add button y 401 give a height
     * of 401-6-85 = 310.
     */
    private fun getScrollViewContainerFrame() = Frame().apply {
        size.width = frame.width
        origin.x = 0f
        origin.y = if (screenRealHeight >= 540) dpToPxFloat(85.0f) - scrollViewContainerTopMargin else dpToPxFloat(35.0f) - scrollViewContainerTopMargin
        size.height = addButton.frame.origin.y - dpToPxFloat(6.0f) - this.origin.y
    }

    /**
     * Fills the container exactly, so the container must be laid out before this is read.
     */
    private fun getScrollViewFrame() = Frame().apply {
        size.width = frame.width
        size.height = scrollViewContainer.frame.height
        origin.x = 0f
        origin.y = 0f
    }

    /**
     * A row's y comes from the previous row's bottom, so rows are framed in list order, and each
     * one reads the position just set for the row before it.
     */
    private fun getZCompanyViewFrame(index:Int) = Frame().apply {
        size.width = dpToPxFloat(250f)
        size.height = dpToPxFloat(50f)
        origin.x = frame.width/2f - jobTitleField.frame.width/2f
        if (index == 0) origin.y = companyNameField.frame.bottom +  dpToPx(15)
        else origin.y = companies[index - 1]?.bottom!! + dpToPxFloat(15f)
    }

    /**
     * pushHeight is set before super computes the frame. While the keypad is open it is 130dp on
     * tall screens; on shorter screens it is 210dp on API 26 and up, or 170dp below that. It is 0
     * while the keypad is closed.
     */
    override fun getInnerViewFrame(): Frame {
        pushHeight = if (screenRealHeight >= 540) if (isKeypadOpened) dpToPxFloat(130f) else 0f
            else Build.VERSION.SDK_INT.let { if (it >= Build.VERSION_CODES.O) if (isKeypadOpened) dpToPxFloat(210f) else 0f else if (isKeypadOpened) dpToPxFloat(170f) else 0f }
        return super.getInnerViewFrame()
    }


    /**
     * Example: a frame height of 1000 and a label height of 50 on a tall screen give 150-30 = 120.
     */
    override fun getTitleLabelFrame() = super.getTitleLabelFrame().apply {
        origin. y = if (screenRealHeight>=540) super.frame.height * 0.15f - titleLabel.frame.height*0.6f else super.frame.height * 0.13f - titleLabel.frame.height*0.6f
    }

    /**
     * Starts at 240dp on tall screens (155dp otherwise) and shifts by scrollingDeltaY. Example at
     * density 1: a startY of 240 and a delta of -300 give -60, which is raised to minY if minY is
     * higher.
     */
    override fun getContentViewFrame(isCalculated: Boolean) = super.getContentViewFrame(isCalculated).apply {
        val startY = if (screenRealHeight >= 540) dpToPxFloat(275f) - dpToPxFloat(35f) else dpToPxFloat(190f) - dpToPxFloat(35f)
        var y = startY
        val scrollDeltaY = scrollingDeltaY
        y += scrollDeltaY

        // scrolling is clamped between minY and the starting position
        origin.y = when {
            y <= minY -> minY
            y >= startY -> startY
            else -> y
        }
    }

    /**
     * The order follows the getters' dependencies: keepView, then the add button, then the
     * container, scroll view and frame layout, then the job title field, the company name field
     * and the companies.
     */
    override fun setFrames(isCalculated: Boolean) {
        super.setFrames(isCalculated)
        keepView.frame = getKeepViewFrame()
        addButton.frame = getAddButtonFrame()
        scrollViewContainer.layout(getScrollViewContainerFrame())
        // Plain Android views take layout(left, top, right, bottom) from the frame's edges, while
        // the Z views take a Frame directly.
        scrollView.layout(getScrollViewFrame().left, getScrollViewFrame().top, getScrollViewFrame().rightInt, getScrollViewFrame().bottomInt)
        frameLayout.layout(getFrameLayoutFrame().left, getFrameLayoutFrame().top, getFrameLayoutFrame().rightInt, getFrameLayoutFrame().bottomInt)
        jobTitleField.frame = getJobTitleFieldFrame()
        companyNameField.frame = getCompanyFieldFrame()
        companies.forEachIndexed { i, view ->
            view?.frame = getZCompanyViewFrame(i)
        }
    }

    /**
     * Measures in the same dependency order as setFrames, using the same frame getters.
     */
    override fun setMeasure() {
        super.setMeasure()
        keepView.measure(getKeepViewFrame())
        addButton.measure(getAddButtonFrame())
        scrollViewContainer.measure(getScrollViewContainerFrame())
        scrollView.measure(getScrollViewFrame().width.toInt(), getScrollViewFrame().height.toInt())
        frameLayout.measure(getFrameLayoutFrame().width.toInt(), getFrameLayoutFrame().height.toInt())
        jobTitleField.measure(getJobTitleFieldFrame())
        companyNameField.measure(getCompanyFieldFrame())
        companies.forEachIndexed { i, view ->
            view?.measure(getZCompanyViewFrame(i))
        }
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = resources.getString(R.string.sc_business_label_text)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.text = resources.getString(R.string.sc_business_info_text)
    }

    /**
     * Keyboard opened: lifts the continue button by 30dp, derives the skip button margin from
     * keypadHeight and the screen height, and sets the add-button and container margins.
     */
    override fun scrollUpCallback() {
        super.scrollUpCallback()
        continueButtonBaseBottomMargin = -dpToPxFloat(30f)
        skipButtonBaseTopMargin = if (screenRealHeight >= 540) keypadHeight - dpToPx(screenRealHeight)/1.9f else keypadHeight - dpToPx(screenRealHeight) / 2.4f
        addButtonTopMargin = dpToPxFloat(20f)
        addButtonBottomMargin = dpToPxFloat(40f)
        keepViewTopMargin = dpToPxFloat(25f)
        // Reads the container's current y, so the value depends on the last layout pass.
        scrollViewContainerTopMargin = scrollViewContainer.frame.y/2
    }

    /**
     * Resets every margin to 0, so the getters return the closed-keyboard positions.
     */
    override fun scrollDownCallback() {
        super.scrollDownCallback()
        skipButtonBaseTopMargin = 0f
        addButtonTopMargin = 0f
        addButtonBottomMargin = 0f
        keepViewTopMargin = 0f
        scrollViewContainerTopMargin = 0f
        continueButtonBaseBottomMargin = 0f
    }

    /**
     * One company row: a text field that fills the row, with a cancel button over its right end.
     */
    inner class ZCompanyView(context: Context): ZView(context) {

        var zTextField: ZTextField? = null
        var cancelImageButton: ZImageView? = null

        init {
            createZTextField()
        }

        private fun createZTextField() {
            zTextField = ZTextField(context).apply {
                id = R.id.sc_z_text_field_id
                textSize = dpToPx(16).toFloat()
                typeface = ResourcesCompat.getFont(getContext(), R.font.sc_muli_regular)!!
                bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
                placeHolder = resources.getString(R.string.sc_business_company_name_text)
                placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
                maxLines = 1
                // padding is based on the company view's own padding, not the field's
                setPadding(this@ZCompanyView.paddingLeft + dpToPx(16), this@ZCompanyView.paddingTop + dpToPx(10), this@ZCompanyView.paddingRight + dpToPx(30), -dpToPx(18))

                gravity = Gravity.TOP

            }
            addView(zTextField)
            createCancelButton()
        }

        /**
         * Only the image is set here; createCompanyView attaches the click handler.
         */
        private fun createCancelButton() {
            cancelImageButton = ZImageView(context).apply {
                zImageId = R.drawable.cancel_button
            }
            addView(cancelImageButton)
        }

        private fun getZTextFieldFrame() = Frame().apply {
            size.width = frame.width
            size.height = frame.height
            origin.x = 0f
            origin.y = 0f
        }

        /**
         * A 40dp square whose right edge meets the text field's right edge. It reads the field's
         * laid-out width, and setFrames frames the field before the button.
         */
        private fun getCancelImageButtonFrame() = Frame().apply {
            size.width = dpToPxFloat(40f)
            size.height = dpToPxFloat(40f)
            origin.x = zTextField!!.width - this.width
            origin.y = zTextField?.y ?: 0f
        }


        override fun setFrames(isCalculated: Boolean) {
            super.setFrames(isCalculated)
            zTextField?.frame = getZTextFieldFrame()
            cancelImageButton?.frame = getCancelImageButtonFrame()
        }

        override fun setMeasure() {
            super.setMeasure()
            zTextField?.measure(getZTextFieldFrame())
            cancelImageButton?.measure(getCancelImageButtonFrame())
        }

    }

    /**
     * A change of the checkbox is forwarded to the delegate. A tap on the label toggles the box
     * and reports the new state, but only while the checkbox is clickable.
     */
    protected open fun createKeepView(){
        keepView = ZKeepView(context).apply {
            id = R.id.sc_keep_view_id
            checkBox.setOnCheckedChangeListener { _, checked ->
                delegate?.get()?.onKeepCheckBoxClick(checked)
            }
            textLabel.setOnClickListener {
                if (checkBox.isClickable) {
                    checkBox.isChecked = !checkBox.isChecked
                    delegate?.get()?.onKeepCheckBoxClick(checkBox.isChecked)
                }
            }
        }

        innerView.addView(keepView)
    }
}
