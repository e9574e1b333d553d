package com.zalrebex.zangi.socios.components

import com.zalrebex.sociosnetwork.R

/**
 * Central lookup for the Muli font resource ids used by the components.
 */
object SociosFonts {

    /** The plain text font, the regular weight that ZLabel also starts with. */
    val fontId: Int
        get() = getRegularFontId()

    fun getExtraBoldFontId(): Int {
        return R.font.sc_muli_extra_bold
    }

    fun getRegularFontId(): Int {
        return R.font.sc_muli_regular
    }

    fun getBlackFontId(): Int {
        return R.font.sc_muli_black
    }
}
