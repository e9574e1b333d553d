package com.zalrebex.zangi.socios.components

import com.zalrebex.sociosnetwork.R

/**
 * Value holder for a text row; every argument has a default, so TextItem2() is valid.
 */
class TextItem2 (
    val text: String = "text",
    val iconResId: Int = R.drawable.ic_sc_icon_feather_check_gold,
    val colorResId: Int = R.color.sc_text_black_color,
    val textSize: Float = 14f,
    val fontResId: Int = R.font.sc_muli_regular
)
