/*
 * Builds a registration form in code: a subtitle, a country row, a country-code box and phone box
 * side by side, a hidden email box that shares that row, and a centred switch button below. The
 * init block creates and adds the children once, and onMeasure and onLayout then size and place
 * them at fixed dp offsets instead of using FrameLayout's own rules. onMeasure must run before
 * onLayout, because it writes SUB_TITLE_HEIGHT and onLayout reads it. onLayout also fills the
 * public heightView, which is the leftover height below the button divided by five.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.os.Build
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

class EnterUserIdUI(context: Context) : FrameLayout(context) {
    private var tvSubTitle: TextView? = null
    private var countryName: TextView? = null
    private var countryCode: EditText? = null
    private var userId: EditText? = null
    private var enterUserEmail: EditText? = null
    private var switchScreenButton: TextView? = null
    /**
     * This value is 0, so the subtitle and every row that onLayout places below it start at the
     * top edge of this view.
     */
    private val VIEW_HEIGHT = dpToPx(0)
    private val TOP_MARGIN = dpToPx(18)
    private val VIEW_WIGHT = dpToPx(296)
    private val WIGET_HEIGHT = dpToPx(50)
    /**
     * It starts at 70dp and is replaced on each measure pass by the wrapped subtitle height,
     * falling back to 70dp when there is no subtitle.
     */
    private var SUB_TITLE_HEIGHT = dpToPx(70)
    /**
     * It stays 0 until the first layout pass, and every later layout pass overwrites it.
     */
    var heightView = 0
    fun getTvSubTitle (): TextView? {
        return tvSubTitle;
    }

    /**
     * The setters only swap the stored reference and never call addView, so a replacement view is
     * not attached by this class. onMeasure uses !! on every field, so passing null makes the next
     * measure throw.
     */
    fun setTvSubTitle (tvSubTitle: TextView?) {
        this.tvSubTitle = tvSubTitle;
    }

    fun getCountryName (): TextView? {
        return countryName;
    }

    fun setCountryName (countryName: TextView?) {
        this.countryName = countryName;
    }

    fun getCountryCode (): EditText? {
        return countryCode;
    }

    fun setCountryCode (countryCode: EditText?) {
        this.countryCode = countryCode;
    }

    fun getUserId  (): EditText? {
        return userId;
    }

    fun setUserId (userId: EditText?) {
        this.userId = userId;
    }

    fun getEnterUserEmail (): EditText? {
        return enterUserEmail;
    }

    fun setEnterUserEmail (enterUserEmail: EditText?) {
        this.enterUserEmail = enterUserEmail;
    }

    fun getSwitchScreenButton (): TextView? {
        return switchScreenButton;
    }

    fun setSwitchScreenButton (switchScreenButton: TextView?) {
        this.switchScreenButton = switchScreenButton;
    }

    /**
     * The order here sets the child order, so the switch button is drawn last, on top of any
     * overlap.
     */
    init {
        createSubTitleView()
        createCountryName()
        createCountryCode()
        createUserId()
        createUserEmail()
        createSwitchScreenBtn()
    }

    private fun createSubTitleView() {
        tvSubTitle = TextView(context)
        tvSubTitle?.id = R.id.tv_registration_sub_title
        tvSubTitle?.text = context.resources.getString(R.string.confirm_country)
        tvSubTitle?.setTextColor(ContextCompat.getColor(context, R.color.registration_screen_sub_title_color))
        tvSubTitle?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        addView(tvSubTitle)
    }

    private fun createCountryName() {
        val editTextBackground = TypedValue()
        context.theme.resolveAttribute(android.R.attr.editTextBackground, editTextBackground, true)
        countryName = TextView(context)
        countryName?.id = R.id.country_name
        countryName?.background = ContextCompat.getDrawable(context, R.drawable.text_view_bottom_line)
        // The arrow goes in the right slot, which is index 2 of compoundDrawables below.
        countryName?.setCompoundDrawablesWithIntrinsicBounds(
                0, 0,
                R.drawable.ic_arrow_right,
                0
        )
        countryName?.maxLines = 1
        countryName?.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Index 2 is the right-hand arrow set above. The !! here throws if that drawable is
            // missing.
            countryName?.compoundDrawables!![2]?.dirtyBounds!!.top += dpToPx(4)
            countryName?.compoundDrawables!![2]?.dirtyBounds!!.bottom += dpToPx(4)
        }
        countryName?.setText(context.resources.getString(R.string.choose_country))
        countryName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        countryName?.setHintTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
        countryName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        addView(countryName)
    }

    private fun createCountryCode() {
        countryCode = EditText(context)
        countryCode?.id = R.id.country_code
        countryCode?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_icon, 0, 0, 0)
        countryCode?.maxLines = 1
        countryCode?.minWidth = dpToPx(50)
        countryCode?.inputType = InputType.TYPE_CLASS_NUMBER
        countryCode?.hint = context.resources.getString(R.string.code)
        countryCode?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        countryCode?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        countryCode?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // The left padding from the default EditText background is kept, top and right are set to
        // 0, and the bottom gets 10dp. createUserId and createUserEmail use the same padding rule.
        countryCode?.setPadding(countryCode?.paddingLeft ?: 0, 0, 0, dpToPx(10))
        addView(countryCode)
    }

    private fun createUserId() {
        userId = EditText(context)
        userId?.id = R.id.user_id
        userId?.ellipsize = TextUtils.TruncateAt.END
        userId?.maxLines = 1
        userId?.inputType = InputType.TYPE_CLASS_NUMBER
        userId?.hint = context.resources.getString(R.string.enter_phone_number)
        userId?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        userId?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        userId?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        userId?.setPadding(userId?.paddingLeft ?: 0, 0, 0, dpToPx(10))
        addView(userId)
    }

    private fun createUserEmail() {
        enterUserEmail = EditText(context)
        enterUserEmail?.id = R.id.et_text_email
        enterUserEmail?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        enterUserEmail?.hint = context.resources.getString(R.string.email)
        enterUserEmail?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        enterUserEmail?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        enterUserEmail?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // The email box starts out GONE. onLayout places it only while it is VISIBLE, in the same
        // row as the code and phone boxes.
        enterUserEmail?.visibility = View.GONE
        enterUserEmail?.setPadding(enterUserEmail?.paddingLeft ?: 0, 0, 0, dpToPx(10))
        addView(enterUserEmail)
    }

    private fun createSwitchScreenBtn() {
        switchScreenButton = TextView(context)
        switchScreenButton?.id = R.id.switch_registration_email_or_phone_page
        switchScreenButton?.setTextColor(ContextCompat.getColor(context, R.color.registration_switch_button_text_color))
        switchScreenButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        switchScreenButton?.gravity = Gravity.CENTER
        addView(switchScreenButton)
    }

    /**
     * The subtitle text is wrapped at the given width to find its height in advance. It returns
     * null when there is no view, and it uses the builder API on M and above and the older
     * constructor before that.
     */
    private fun createLayout(width: Int, textView: TextView?): StaticLayout? {
        val text = textView ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(text.text, 0, text.text.length, text.paint, width).build()
        } else {
            StaticLayout(text.text, 0, text.text.length, text.paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The subtitle wraps 36dp narrower than the container. A 360dp-wide container gives 324dp
        // lines.
        val stataticLayout = createLayout(width - dpToPx(36), tvSubTitle)
        // The measured height comes from the wrapped lines: a subtitle that wraps to two lines
        // gets two lines' height instead of the 70dp default.
        SUB_TITLE_HEIGHT = if (stataticLayout != null) stataticLayout.height else dpToPx(70)
        // The subtitle is given exactly the height computed above, so its text is never clipped to
        // the 70dp default.
        tvSubTitle!!.measure(MeasureSpec.makeMeasureSpec(width - dpToPx(36), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(SUB_TITLE_HEIGHT, MeasureSpec.EXACTLY))
        countryName!!.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        // The code box may be at most 75dp wide and the phone box at most 200dp wide. All the
        // input rows are exactly WIGET_HEIGHT tall.
        countryCode!!.measure(MeasureSpec.makeMeasureSpec(dpToPx(75), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        userId!!.measure(MeasureSpec.makeMeasureSpec(dpToPx(200), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        enterUserEmail!!.measure(MeasureSpec.makeMeasureSpec(width - dpToPx(16), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        // The button width is fixed and does not depend on the container, so a container narrower
        // than 296dp pushes it past the edges.
        switchScreenButton!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT - dpToPx(2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val padding = dpToPx(16)
        val top = VIEW_HEIGHT
        val right = r - l
        tvSubTitle?.layout(padding + dpToPx(4), top, right - dpToPx(16), SUB_TITLE_HEIGHT + dpToPx(5))
        // Despite its name, this is the top of the country row: 45dp below the subtitle's top. The
        // rows then follow at 50dp steps, so the code and phone row spans 95dp to 145dp.
        val countryNameBottom = top + dpToPx(40) + dpToPx(5)
        countryName?.layout(padding + dpToPx(4), countryNameBottom, right - padding - dpToPx(4), countryNameBottom + WIGET_HEIGHT)
        countryCode?.layout(padding, countryNameBottom + WIGET_HEIGHT, padding + dpToPx(75), countryNameBottom + WIGET_HEIGHT * 2)
        // The phone box starts 95dp in, which leaves room for the 75dp code box and a 20dp gap.
        userId?.layout(padding + dpToPx(95), countryNameBottom + WIGET_HEIGHT, right - padding, countryNameBottom + WIGET_HEIGHT * 2)
        // When visible, the email box is laid out over the same rect band as the code and phone
        // boxes.
        if(enterUserEmail?.visibility == View.VISIBLE) {
            enterUserEmail?.layout(padding, countryNameBottom + WIGET_HEIGHT, right - dpToPx(16), countryNameBottom + WIGET_HEIGHT * 2)
        }
        // x1 centres a 296dp band inside the width. With a 360dp width, x1 is 32dp and the button
        // spans 34dp to 326dp.
        val x1 = (right - VIEW_WIGHT) / 2
        switchScreenButton?.layout(x1 + dpToPx(2), countryNameBottom + WIGET_HEIGHT * 2 + dpToPx(10), x1 + VIEW_WIGHT - dpToPx(2), countryNameBottom + WIGET_HEIGHT * 3 + dpToPx(10))
        // The button's bottom sits at 205dp below the top. A 605dp-tall view gives (605 − 205) / 5
        // = 80dp.
        heightView = (b - t - (countryNameBottom + WIGET_HEIGHT * 3 + dpToPx(10))) / 5
    }
}
