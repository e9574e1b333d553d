/*
 * Builds a password-entry screen in code as a FrameLayout holding a title, password field,
 * show-password checkbox, forgot-password link, continue button and change-number link, plus a
 * toolbar when a registration screen type is given. Views are created once in init, given fixed dp
 * sizes in onMeasure and placed in one horizontally centered column in onLayout. TOP_MARGIN is
 * shared state: init grows it by the toolbar height, and onLayout adds it into every row offset
 * from the password field down. Each layout pass also rewrites heightView from the parent height
 * and the screen orientation.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.register.LoginActivity
import com.zalrebex.zangi.utils.UIUtils

/**
 * Only whether registrationScreen is null is used, to decide on the toolbar. isRTL is read on
 * every layout pass, so changing it takes effect at the next layout.
 */
class EnterPasswordScreenUI(
    context: Context,
    var isRTL: Boolean?,
    registrationScreen: LoginActivity.LoginScreenType? = null
) : FrameLayout(context) {
    val PARENT_TOP_MARGIN = 0.dpToPx()
    val VIEW_WIDTH = 296.dpToPx()
    val VIEW_HEIGHT = 50.dpToPx()
    /**
     * Mutable because init adds the toolbar height to it. It appears once in the password,
     * checkbox, forgot and continue offsets and twice in the change-number offsets.
     */
    var TOP_MARGIN = 15.dpToPx()
    /**
     * Set once in init and reused by both onMeasure and onLayout, so the toolbar's measured and
     * laid-out heights always match.
     */
    private var toolBarHeight = 0

    var toolBar: Toolbar? = null
    var titleText: TextView? = null
    var passwordEditText: EditText? = null
    var showPasswordCheckBox: CheckBox? = null
    var forgotPassword: TextView? = null
    var continueBtn: TextView? = null
    var changeNumber: TextView? = null


    /**
     * Reset and recomputed at the end of every onLayout. It holds a fraction of the space left
     * under the column, not a view height.
     */
    var heightView = 0

    init {
        // Fall back to a 56dp toolbar when the action bar height is unknown
        toolBarHeight = if (UIUtils.getActionBarHeight(context) != 0) UIUtils.getActionBarHeight(context) else 56.dpToPx()

        // This must run before any layout. Adding toolBarHeight here shifts every row from the
        // password field down by the toolbar height.
        if (registrationScreen != null) {
            createToolBar()
            TOP_MARGIN += toolBarHeight
        }
        // Creation order is also addView order, and a FrameLayout draws later children on top.
        // That is why the checkbox, added after the password field, draws over the field it
        // overlaps.
        createTitle()
        createPasswordEditText()
        createShowCheckBox()
        createForgotPassword()
        createContinueBtn()
        createChakNum()
    }

    private fun createToolBar() {
        toolBar = Toolbar(context).also {
            it.id = R.id.toolbar
            it.popupTheme = R.style.AppTheme_PopupOverlay
            it.setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white))
            it.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
            it.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        }
        addView(toolBar)
    }

    fun createChakNum() {
        changeNumber = TextView(context).also {
            it.id = R.id.change_number_textview
            it.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            it.text = context.resources.getString(R.string.change_number)
            it.gravity = Gravity.CENTER
        }
        addView(changeNumber)
    }

    fun createContinueBtn() {
        continueBtn = TextView(context).also {
            it.id = R.id.continue_btn
            it.text = context.resources.getString(R.string.continue_txt)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            it.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
            it.gravity = Gravity.CENTER
            // Starts disabled. Nothing in this class enables it.
            it.isEnabled = false
        }
        addView(continueBtn)
    }

    fun createForgotPassword() {
        forgotPassword = TextView(context).also {
            it.id = R.id.forgot_password_btn
            it.gravity = Gravity.CENTER
            it.text = context.resources.getString(R.string.forgot_pass)
            it.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        }
        addView(forgotPassword)
    }

    fun createPasswordEditText() {
        passwordEditText = EditText(context).also {
            it.id = R.id.password_edit_text
            it.hint = context.resources.getString(R.string.enter_your_password)
            // The combined class and variation flags make the field mask its text as a password.
            it.inputType = InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD or InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            it.maxLines = 1
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
            it.gravity = Gravity.CENTER
            it.ellipsize = TextUtils.TruncateAt.END
            it.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            it.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        }
        addView(passwordEditText)
    }

    fun createShowCheckBox() {
        showPasswordCheckBox = CheckBox(context).also {
            it.id = R.id.show_password_checkbox
            it.buttonDrawable = ContextCompat.getDrawable(
                context,
                R.drawable.show_password_checkbox
            )
            it.isChecked = false
            it.setTextAppearance(
                context,
                androidx.appcompat.R.style.Base_Widget_AppCompat_CompoundButton_CheckBox
            )
        }
        addView(showPasswordCheckBox)
    }

    fun createTitle() {
        titleText = TextView(context).also {
            it.text = context.resources.getString(R.string.title_enter_password)
            TextViewCompat.setTextAppearance(it, R.style.registrationTitleStyle)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24F)
            it.gravity = Gravity.CENTER
        }
        addView(titleText)
    }

    /**
     * Positions are fixed sums of dp constants rather than measured child sizes. Only the
     * horizontal centering and heightView depend on the parent bounds.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val parentheight = b - t
        val parentWidth = r - l

        // The toolbar is measured in onMeasure and laid out across the full width at the height
        // chosen in init.
        toolBar?.layout(0, 0, parentWidth, toolBarHeight)

        heightView = 0

        val spaceBetwEd = 5.dpToPx()

        // Centers the 296dp column. If the parent is narrower than that, left goes negative and
        // the column is clipped on both sides.
        val left = (parentWidth - VIEW_WIDTH) / 2
        var top = PARENT_TOP_MARGIN

        // The title is laid out 5dp taller than its measured 50dp. It starts at PARENT_TOP_MARGIN,
        // so the toolbar offset in TOP_MARGIN does not move it.
        titleText?.layout(
            left,
            top,
            left + VIEW_WIDTH,
            VIEW_HEIGHT + top + spaceBetwEd
        )

        // Without a toolbar this gives 0 + 50 + 5 + 15 = 70dp, so the field spans 70–120dp.
        top += VIEW_HEIGHT + spaceBetwEd + TOP_MARGIN
        passwordEditText?.layout(
            left,
            top,
            left + VIEW_WIDTH,
            top + VIEW_HEIGHT
        )

        // The 30dp checkbox sits at the start edge of the field in RTL, at the end edge otherwise
        val leftToShowPassword = if (isRTL != null && isRTL == true) {
            0
        } else {
            VIEW_WIDTH - 30.dpToPx()
        }
        // Recomputes the same top as the password field so the checkbox shares its row. It is laid
        // out VIEW_HEIGHT tall although onMeasure gave it 30dp.
        top = PARENT_TOP_MARGIN + VIEW_HEIGHT + spaceBetwEd + TOP_MARGIN
        showPasswordCheckBox?.layout(
            left + leftToShowPassword,
            top,
            left + leftToShowPassword + 30.dpToPx(),
            top + VIEW_HEIGHT
        )

        // This is 5 + 15 + 100 = 120dp, directly under the field's bottom edge, with no gap.
        top = PARENT_TOP_MARGIN + spaceBetwEd + TOP_MARGIN + VIEW_HEIGHT * 2
        forgotPassword?.layout(
            left,
            top,
            left + VIEW_WIDTH,
            top + VIEW_HEIGHT
        )

        // This is 5 + 15 + 150 = 170dp, so the 44dp button spans 170–214dp.
        top = PARENT_TOP_MARGIN + spaceBetwEd + TOP_MARGIN + VIEW_HEIGHT * 3
        continueBtn?.layout(
            left,
            top,
            left + VIEW_WIDTH,
            top + 44.dpToPx()
        )

        // This is 5 + 30 + 150 + 44 = 229dp, leaving a TOP_MARGIN gap after the button. Because
        // TOP_MARGIN carries the toolbar height, this gap also grows by that height.
        top = PARENT_TOP_MARGIN + spaceBetwEd + TOP_MARGIN * 2 + VIEW_HEIGHT * 3 + 44.dpToPx()
        changeNumber?.layout(
            left,
            top,
            left + VIEW_WIDTH,
            top + VIEW_HEIGHT
        )

        // This is the column's bottom edge: 229 + 50 = 279dp without a toolbar.
        top = PARENT_TOP_MARGIN + spaceBetwEd + TOP_MARGIN * 2 + VIEW_HEIGHT * 3 + 44.dpToPx() + VIEW_HEIGHT
        heightView = top
        // It becomes a tenth of the leftover height in landscape and a fifth otherwise. For
        // example, a 779dp portrait parent gives (779 − 279) / 5 = 100dp. The value is negative
        // when the parent is shorter than the column.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightView = (parentheight - heightView) / 10
        } else {
            heightView = (parentheight - heightView) / 5
        }
    }

    /**
     * Uses the sizes from the specs whatever their mode. Each child gets an EXACTLY spec of a
     * fixed size, except the toolbar, which spans the full width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        toolBar?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                toolBarHeight,
                MeasureSpec.EXACTLY
            )
        )

        // The title is measured at the column width and row height.
        titleText?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY)
        )
        passwordEditText?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY)
        )
        // Measured at 30dp square, the same width onLayout gives the checkbox slot.
        showPasswordCheckBox?.measure(
            MeasureSpec.makeMeasureSpec(30.dpToPx(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(30.dpToPx(), MeasureSpec.EXACTLY)
        )
        forgotPassword?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY)
        )
        continueBtn?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(44.dpToPx(), MeasureSpec.EXACTLY)
        )
        changeNumber?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY)
        )

        // Reports the full offered size. Under an UNSPECIFIED parent spec that size can be 0, and
        // then the content column is not reflected at all.
        setMeasuredDimension(width, height)
    }
}
