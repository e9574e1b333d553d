/*
 * Builds one phone-number row in code: a RelativeLayout with a delete icon, a label, a phone input
 * and a bottom divider, created in that order during init. A constructor flag, isFromEdit, turns
 * the row read-only by hiding the icon, disabling the label and input, and dropping the label's
 * anchor to the icon. The label is positioned after the icon by id, so the icon must exist before
 * createTvNumberLabel runs. Margins and position rules are start-relative on SDK 17 and later, and
 * left and right on older versions.
 */
package com.zalrebex.zangi.addcontact

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx

/**
 * The suppression covers the missing one-argument and attribute-set constructors; the row needs
 * the isFromEdit flag, which XML inflation could not supply.
 */
@SuppressLint("ViewConstructor")
class NumbersAdapterView(context: Context, private var isFromEdit: Boolean) : RelativeLayout(context) {

    private var deleteButton: ImageView? = null
    private var tvNumberLabel: TextView? = null
    private var contactNumber: EditText? = null
    private var divider: View? = null

    init {
        id = R.id.number_adapter_main_layout
        // Height is read from the add_contact_adapters_list_item_size dimension, or 0 when
        // resources is null.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.resources?.getDimensionPixelOffset(R.dimen.add_contact_adapters_list_item_size)
                ?: 0)
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        // createTvNumberLabel reads deleteButton!!.id, so reordering these calls would throw.
        createDeleteButton()
        createTvNumberLabel()
        createContactNumber()
        createDivider()
    }

    private fun createContactNumber() {
        contactNumber = EditText(context)
        contactNumber?.id = R.id.number_adapter_contact_number
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // The 150 offset is the 24 icon, the 6 gap and the 120 label cap combined, so the number
        // begins past the widest label.
        val startMargin = dpToPx(150)
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams.marginStart = startMargin
        } else {
            layoutParams.leftMargin = startMargin
        }
        contactNumber?.layoutParams = layoutParams
        contactNumber?.setTextColor(ContextCompat.getColor(context, R.color.conversation_empty_screen_tv_color))
        contactNumber?.textSize = 18F
        contactNumber?.hint = resources.getString(R.string.add_contact_phone)
        contactNumber?.setPadding(0, dpToPx(4), 0, 0)
        contactNumber?.ellipsize = TextUtils.TruncateAt.END
        // Edit mode shows the number but blocks taps and typing.
        if (isFromEdit) {
            contactNumber?.isClickable = false
            contactNumber?.isEnabled = false
        }
        contactNumber?.setHintTextColor(ContextCompat.getColor(context, R.color.color_add_contact_hint_text))
        // The phone input class asks for a numeric phone keypad; unlike the email row, no
        // variation flag is added.
        contactNumber?.inputType = InputType.TYPE_CLASS_PHONE
        // Without the default EditText background there is no underline, and the divider marks the
        // row's end instead.
        if (Build.VERSION.SDK_INT >= 17) {
            contactNumber?.background = null
        }
        addView(contactNumber)
    }

    private fun createDeleteButton() {
        deleteButton = ImageView(context)
        deleteButton?.id = R.id.number_adapter_delete_button
        LayoutParams(dpToPx(24), dpToPx(24)).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            deleteButton?.layoutParams = this
        }
        // The icon is GONE, not INVISIBLE, so it leaves no empty slot in edit mode.
        if (isFromEdit) {
            deleteButton?.visibility = View.GONE
        }
        deleteButton?.setImageResource(R.drawable.ic_remove_contact_item)
        addView(deleteButton)
    }

    private fun createDivider() {
        divider = View(context)
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)).apply {
            addRule(ALIGN_PARENT_BOTTOM)
            divider?.layoutParams = this
        }
        // The divider colour is resolved through MainApplication.getMainContext() rather than this
        // view's context, so it follows that context's theme and configuration.
        divider?.setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.divider_color))
        addView(divider)
    }

    private fun createTvNumberLabel() {
        tvNumberLabel = TextView(context)
        tvNumberLabel?.id = R.id.number_adapter_tv_label
        LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            // In add mode the label follows the icon with a 6 gap; in edit mode it has no
            // horizontal rule and starts at the row's edge.
            if (!isFromEdit) {
                val anchor = deleteButton!!.id
                if (android.os.Build.VERSION.SDK_INT >= 17) {
                    addRule(RelativeLayout.END_OF, anchor)
                } else {
                    addRule(RelativeLayout.RIGHT_OF, anchor)
                }
                val startMargin = dpToPx(6)
                if (Build.VERSION.SDK_INT >= 17) {
                    marginStart = startMargin
                } else {
                    leftMargin = startMargin
                }
            }
            tvNumberLabel?.layoutParams = this
        }
        // Number rows default to the mobile title.
        tvNumberLabel?.text = context.getString(R.string.title_mobile)
        // Capped at 120 and ellipsized on one line, so the label stays clear of the number field
        // at 150.
        tvNumberLabel?.maxWidth = dpToPx(120)
        tvNumberLabel?.setSingleLine(true)
        if (isFromEdit) {
            tvNumberLabel?.isClickable = false
            tvNumberLabel?.isEnabled = false
        }
        tvNumberLabel?.ellipsize = TextUtils.TruncateAt.END
        tvNumberLabel?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        tvNumberLabel?.textSize = 16F
        addView(tvNumberLabel)
    }
}
