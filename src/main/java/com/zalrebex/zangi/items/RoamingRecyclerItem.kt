/*
 * Builds a settings-style roaming row in code. A "+" label sits at the start, the number runs to
 * its end, the country sits below the number, and a check image is pinned to the end and centred
 * vertically. The children are created in a fixed order because each layout rule refers to the id
 * of a view made before it. The public fields let an adapter set the texts and toggle the check
 * image.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R

class RoamingRecyclerItem(context: Context) : RelativeLayout(context) {
    private var textForPlus: TextView? = null
    var roamingCountry: TextView? = null
    var roamingNumber: TextView? = null
    var checkImage: ImageView? = null

    init {
        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        background = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        // Each dimension falls back to 0 when resources are null.
        val padding_right = context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_left_margin) ?: 0
        val padding_top = context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0
        val padding_left = context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_right_margin) ?: 0
        val padding_buttom = context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin) ?: 0
        // setPadding takes left, top, right, bottom in that order. So left padding comes from
        // settings_pages_left_margin and right padding from settings_pages_right_margin, whatever
        // the local names say.
        setPadding(padding_right, padding_top, padding_left, padding_buttom)
        // The order matters: createRoamingNumber dereferences textForPlus with !!, and
        // createRoamingCountry dereferences roamingNumber with !!. Reordering these calls would
        // throw a NullPointerException.
        createTextForPlus()
        createRoamingNumber()
        createRoamingCountry()
        createCheckImage()
    }

    private fun createCheckImage() {
        checkImage = ImageView(context)
        val layout_params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // API 17 added the start/end rules that follow layout direction. Older devices fall back
        // to fixed left/right alignment.
        if (Build.VERSION.SDK_INT >= 17) {
            layout_params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layout_params.addRule(ALIGN_PARENT_RIGHT)
        }
        layout_params.addRule(CENTER_VERTICAL)
        checkImage?.layoutParams = layout_params
        // The drawable is set as the background, so with WRAP_CONTENT the view takes the
        // drawable's intrinsic size.
        checkImage?.background = ContextCompat.getDrawable(context, R.drawable.roaming_set)
        addView(checkImage)
    }

    private fun createRoamingCountry() {
        roamingCountry = TextView(context)
        roamingCountry?.id = R.id.roaming_item_country_text
        val layout_params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // With only a BELOW rule, the country aligns to the parent's start padding under the "+"
        // label rather than under the number text.
        layout_params.addRule(RelativeLayout.BELOW, roamingNumber!!.id)
        roamingCountry?.layoutParams = layout_params
        roamingCountry?.setSingleLine(true)
        roamingCountry?.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        // The dimension is read as whole pixels and applied with COMPLEX_UNIT_PX, so it is not
        // scaled a second time.
        val text_size: Float = context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_smal_text_size)?.toFloat() ?: 0.0f
        roamingCountry?.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size)
        addView(roamingCountry)
    }

    private fun createRoamingNumber() {
        roamingNumber = TextView(context)
        roamingNumber?.id = R.id.roaming_item_number_text
        // MATCH_PARENT combined with END_OF lets the number take the width remaining after the "+"
        // label.
        val layout_params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val id = textForPlus!!.id
        if (Build.VERSION.SDK_INT >= 17) {
            layout_params.addRule(RelativeLayout.END_OF, id)
        } else {
            layout_params.addRule(RelativeLayout.RIGHT_OF, id)
        }
        roamingNumber?.layoutParams = layout_params
        roamingNumber?.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        val text_size: Float = context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_big_text_size)?.toFloat() ?: 0.0f
        roamingNumber?.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size)
        addView(roamingNumber)
    }

    private fun createTextForPlus() {
        textForPlus = TextView(context)
        textForPlus?.id = R.id.roaming_item_plus_text
        val layout_params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= 17) {
            layout_params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            layout_params.addRule(ALIGN_PARENT_LEFT)
        }
        textForPlus?.layoutParams = layout_params
        // The plus sign is a separate view, so roamingNumber can hold the digits without it.
        textForPlus?.text = "+"
        textForPlus?.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        val text_size: Float = context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_big_text_size)?.toFloat() ?: 0.0f
        textForPlus?.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size)
        addView(textForPlus)
    }
}
