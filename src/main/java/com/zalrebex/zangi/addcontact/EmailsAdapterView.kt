/*
 * Builds one email row in code: a RelativeLayout holding a delete icon, a label, an email input
 * and a bottom divider, added in that order from init. The isFromEdit flag, fixed at construction,
 * makes the row read-only: the icon is gone, the label and input are disabled, and the label is no
 * longer anchored after the icon. Because the label's position rule reads the icon's id,
 * createDeleteButton has to run before createTvEmailLabel. On SDK 17 and above the row uses
 * start-relative margins and rules; older versions get left and right ones.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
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
import com.zalrebex.zangi.dpToPx

class EmailsAdapterView(context: Context, private var isFromEdit: Boolean) : RelativeLayout(context) {

    private var deleteButton: ImageView? = null
    private var tvEmailLabel: TextView? = null
    private var contactEmail: EditText? = null
    private var divider: View? = null

    init {
        id = R.id.email_adapter_main_layout
        // Row height comes from the add_contact_adapters_list_item_size dimension; if resources is
        // null the height falls back to 0.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.resources?.getDimensionPixelOffset(R.dimen.add_contact_adapters_list_item_size)
                ?: 0)
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        // The order matters: createTvEmailLabel dereferences deleteButton with !!, so calling it
        // first would throw.
        createDeleteButton()
        createTvEmailLabel()
        createContactEmail()
        createDivider()
    }

    private fun createContactEmail() {
        contactEmail = EditText(context)
        contactEmail?.id = R.id.email_adapter_contact_number
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // The 150 start offset equals the icon width, gap and label cap added up (24 + 6 + 120 =
        // 150), so the input begins where the widest label can end.
        val startMargin = dpToPx(150)
        // marginStart exists only from API 17; earlier versions fall back to leftMargin, which
        // does not flip in right-to-left layouts.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams.marginStart = startMargin
        } else {
            layoutParams.leftMargin = startMargin
        }
        contactEmail?.layoutParams = layoutParams
        contactEmail?.setTextColor(ContextCompat.getColor(context, R.color.conversation_empty_screen_tv_color))
        contactEmail?.textSize = 18F
        contactEmail?.hint = resources.getString(R.string.add_contact_email)
        contactEmail?.setPadding(0, dpToPx(4), 0, 0)
        contactEmail?.requestFocus()
        contactEmail?.ellipsize = TextUtils.TruncateAt.END
        // In edit mode the address is shown but cannot be tapped or typed into.
        if (isFromEdit) {
            contactEmail?.isClickable = false
            contactEmail?.isEnabled = false
        }
        contactEmail?.setHintTextColor(ContextCompat.getColor(context, R.color.color_add_contact_hint_text))
        // The text class is combined with the email variation flag.
        contactEmail?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // Clearing the background removes the EditText's default underline, leaving the bottom
        // divider as the only separator.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            contactEmail?.background = null
        }
        addView(contactEmail)
    }

    private fun createDeleteButton() {
        deleteButton = ImageView(context)
        deleteButton?.id = R.id.email_adapter_delete_button
        // The params object is created and assigned inside apply; the 24 by 24 icon sits
        // vertically centred at the row's start edge.
        LayoutParams(dpToPx(24), dpToPx(24))
                .apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    deleteButton?.layoutParams = this
                }
        // GONE rather than INVISIBLE, so the icon takes no space in edit mode.
        if (isFromEdit) {
            deleteButton?.visibility = View.GONE
        }
        deleteButton?.setImageResource(R.drawable.ic_remove_contact_item)
        addView(deleteButton)
    }

    private fun createDivider() {
        divider = View(context)
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)).apply {
            // A strip 1 tall and full width, pinned to the row's bottom edge.
            addRule(ALIGN_PARENT_BOTTOM)
            divider?.layoutParams = this
        }

        divider?.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        addView(divider)
    }

    private fun createTvEmailLabel() {
        tvEmailLabel = TextView(context)
        tvEmailLabel?.id = R.id.email_adapter_tv_label
        LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            // Only in add mode is the label chained after the icon with a 6 gap; in edit mode it
            // keeps just the vertical centring and sits at the row's start.
            if (!isFromEdit) {
                val anchor = deleteButton!!.id
                if (android.os.Build.VERSION.SDK_INT >= 17) {
                    addRule(RelativeLayout.END_OF, anchor)
                } else {
                    addRule(RelativeLayout.RIGHT_OF, anchor)
                }
                val startMargin = dpToPx(6)
                if (android.os.Build.VERSION.SDK_INT >= 17) {
                    marginStart = startMargin
                } else {
                    leftMargin = startMargin
                }
            }
            tvEmailLabel?.layoutParams = this
        }
        // New rows start with the home title, the same title the adapter substitutes for a mobile
        // label.
        tvEmailLabel?.text = context.getString(R.string.title_home)
        // The 120 cap, single line and end ellipsis keep a long label from running into the input
        // that starts at 150.
        tvEmailLabel?.maxWidth = dpToPx(120)
        tvEmailLabel?.setSingleLine(true)
        if (isFromEdit) {
            tvEmailLabel?.isClickable = false
            tvEmailLabel?.isEnabled = false
        }
        tvEmailLabel?.ellipsize = TextUtils.TruncateAt.END
        tvEmailLabel?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        tvEmailLabel?.textSize = 16F
        addView(tvEmailLabel)
    }
}
