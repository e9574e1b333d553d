/*
 * Builds a form of two password fields stacked under a title area and positions them by hand
 * instead of using FrameLayout's gravity rules. init creates the password field and then the
 * confirm field, so they are added as children in that order. onMeasure gives each field a fixed
 * 50dp height, and onLayout places them one under the other with 16dp side padding. Both fields
 * share the same styling and the focus-dependent underline tint from editTextSetColorStateList.
 * TITLE_HEIGHT is zero, so the fields start right below the top padding.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.UIUtils

class SCChangePasswordViaNikeNameView(context: Context): FrameLayout(context) {

    private val WIGET_HEIGHT = dpToPx(50)
    /**
     * Added into every vertical offset in onLayout. At zero, the first field starts at 16 + 10 =
     * 26dp.
     */
    private var TITLE_HEIGHT = dpToPx(0)

    var passwordEditText: EditText? = null
    var confirmPasswordEditText: EditText? = null

    private var toolBarHeight = 0
    var topText: TextView? = null
    var titleStaticLayout: StaticLayout? = null

    var mContext: Context = context

    init {
        toolBarHeight = UIUtils.getActionBarHeight(context)
        // Falls back to 56dp when no action bar height is returned.
        if (toolBarHeight == 0) {
            toolBarHeight = dpToPx(56)
        }
        createpasswordEditText()
        createconfirmPasswordEditText()
    }

    private fun createLayout(i: Int, view: TextView?): StaticLayout {
        val sequence = view?.getText()
        val enew_password_must_be_a_at_least_8_chanum_and_specialcharactersdText = view?.getText()
        return StaticLayout(sequence, 0, enew_password_must_be_a_at_least_8_chanum_and_specialcharactersdText?.length ?: 0, view!!.getPaint(), i, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
    }

    fun createconfirmPasswordEditText() {
        confirmPasswordEditText = EditText(mContext)
        confirmPasswordEditText?.hint = mContext.getString(R.string.confirm_password_text_fild)
        confirmPasswordEditText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black_text_color))
        confirmPasswordEditText?.setHintTextColor(ContextCompat.getColor(mContext, R.color.reg_edit_text_hint_color))
        confirmPasswordEditText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // Keeps the current left padding, clears top and right, and leaves 10dp at the bottom.
        confirmPasswordEditText?.setPadding(confirmPasswordEditText?.paddingLeft ?: 0, 0, 0, dpToPx(10))
        confirmPasswordEditText?.ellipsize = TextUtils.TruncateAt.END
        confirmPasswordEditText?.maxLines = 1
        // The web password variation masks typed characters. With maxLines 1 and END ellipsizing,
        // the field stays on one line.
        confirmPasswordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD

        editTextSetColorStateList(confirmPasswordEditText)

        addView(confirmPasswordEditText)
    }

    fun createpasswordEditText() {
        passwordEditText = EditText(mContext)
        passwordEditText?.hint = mContext.getString(R.string.enter_your_password)
        passwordEditText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_black_text_color))
        passwordEditText?.setHintTextColor(ContextCompat.getColor(mContext, R.color.reg_edit_text_hint_color))
        passwordEditText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        passwordEditText?.setPadding(passwordEditText?.paddingLeft ?: 0, 0, 0, dpToPx(10))
        passwordEditText?.ellipsize = TextUtils.TruncateAt.END
        passwordEditText?.maxLines = 1
        passwordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD

        editTextSetColorStateList(passwordEditText)

        addView(passwordEditText)
    }

    fun createtopText() {
        topText = TextView(mContext)
        topText?.setText(mContext.getString(R.string.my_account_change_password_title))
        topText?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_gray))
        // Size is 16 times the stored FONT_SCALE_SIZE float, or 16 when it is unset, so a scale of
        // 1.25 gives 20. The one-argument setTextSize uses scaled pixels.
        topText?.setTextSize(
            16 * NotificationHelper.getInstance().getProfileService().getFloat(
                "FONT_SCALE_SIZE", 1f
            )
        )
        topText?.setTypeface(Typeface.SANS_SERIF)
        addView(topText)
    }

    fun editTextSetColorStateList(text: EditText?) {
        // ColorStateList uses the first row that matches the view's state, so a focused field gets
        // app_main_color even while enabled. A minus sign means the state must be absent. The
        // enabled and not-enabled rows together match any remaining state, which gives gray.
        val states = arrayOf(intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_active),
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled))
        // Fill the color array with colors for the states described above
        val colors = intArrayOf(ContextCompat.getColor(context, R.color.app_main_color),
                ContextCompat.getColor(context, R.color.color_gray),
                ContextCompat.getColor(context, R.color.color_gray),
                ContextCompat.getColor(context, R.color.color_gray)
        )
        // Create a ColorStateList from the states and colors

        val myList = ColorStateList(states, colors)

        // backgroundTintList exists only from API 21, so older devices keep the default background
        // tint.
        if (Build.VERSION.SDK_INT >= 21 && text != null) {
            text.backgroundTintList = myList
        }
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val viewWidth = right - left

        val startXPadding = dpToPx(16)

        val startyPadding = dpToPx(16)
        val betweenPadding = dpToPx(10)

        // The password field runs from 26dp to 76dp from the top, 16dp in from each side.
        passwordEditText?.layout(
            startXPadding,
            startyPadding + TITLE_HEIGHT + betweenPadding,
            viewWidth - dpToPx(16),
            startyPadding + TITLE_HEIGHT + betweenPadding + WIGET_HEIGHT,
        )
        // The confirm field sits another 10dp lower, from 86dp to 136dp.
        confirmPasswordEditText?.layout(
            startXPadding,
            startyPadding + TITLE_HEIGHT + betweenPadding + WIGET_HEIGHT + betweenPadding,
            viewWidth - dpToPx(16),
            startyPadding + TITLE_HEIGHT + betweenPadding + WIGET_HEIGHT + betweenPadding + WIGET_HEIGHT,
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure sets this view's own size first. The fields are then measured again so
        // their heights are exactly 50dp.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)

        // Width may be at most the available width minus 16dp. The final bounds come from layout()
        // in onLayout.
        passwordEditText!!.measure(
            MeasureSpec.makeMeasureSpec(
                width - dpToPx(16),
                MeasureSpec.AT_MOST
            ), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )

        confirmPasswordEditText!!.measure(
            MeasureSpec.makeMeasureSpec(
                width - dpToPx(16),
                MeasureSpec.AT_MOST
            ), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )

    }

}
