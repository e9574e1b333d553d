package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

/**
 * Create-password screen: a title, the password and its confirmation, and a continue button that
 * starts disabled (CreatePasswordFragment enables it), stacked and centred horizontally.
 */
class CreatePasswordScreenUI(context: Context) : LinearLayout(context) {
    /**
     * Every field and the button are 296 dp wide and 50 dp tall, and the title has the same width
     * so its centred text lines up with them.
     */
    val VIEW_WIDTH = dpToPx(296)
    val VIEW_HEIGHT = dpToPx(50)

    var titleText: TextView? = null
    var passwordEditText: EditText? = null
    var confirmPassword: EditText? = null
    var continueBtn: TextView? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        titleText = TextView(context).also {
            it.text = context.resources.getString(R.string.title_create_password)
            TextViewCompat.setTextAppearance(it, R.style.registrationTitleStyle)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24F)
            it.gravity = Gravity.CENTER
        }
        addView(titleText, LayoutParams(VIEW_WIDTH, LayoutParams.WRAP_CONTENT))
        // createPasswordField adds the field itself, so the order of these calls is the order on
        // screen: title, password, confirmation, then the button.
        passwordEditText = createPasswordField(R.string.enter_your_password)
        passwordEditText?.id = R.id.password_edit_text
        confirmPassword = createPasswordField(R.string.confirm_password)
        continueBtn = TextView(context).also {
            it.id = R.id.continue_btn
            it.text = context.resources.getString(R.string.continue_txt)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            it.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
            it.gravity = Gravity.CENTER
            it.isEnabled = false
        }
        addView(continueBtn, params())
    }

    private fun createPasswordField(hint: Int): EditText {
        val field = EditText(context)
        field.hint = context.resources.getString(hint)
        // The password variation only takes effect together with TYPE_CLASS_TEXT, and it is what
        // hides the typed characters.
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        field.maxLines = 1
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        field.gravity = Gravity.CENTER
        field.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        field.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        // The field is added here, not by the caller, so the field appears as soon as it is
        // created.
        addView(field, params())
        return field
    }

    /**
     * Each call builds a new LayoutParams, so no two views share one, and each view gets a 15 dp
     * gap above it.
     */
    private fun params(): LayoutParams {
        val lp = LayoutParams(VIEW_WIDTH, VIEW_HEIGHT)
        lp.topMargin = dpToPx(15)
        return lp
    }
}
