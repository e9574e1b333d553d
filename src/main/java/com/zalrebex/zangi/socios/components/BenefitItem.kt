package com.zalrebex.zangi.socios.components

import com.zalrebex.sociosnetwork.R

class BenefitItem {
    /** Drawable shown before the text; 0 shows none. */
    var icon: Int = 0
    var text: String = ""
    /** The drawable shown beside the text; 0 shows none. */
    var icon: Int = 0
    var size: Int = 0
    var maxSize: Int = 0
    /**
     * Defaults to the sc_muli_regular font resource until a caller assigns another.
     */
    var fontRes: Int = R.font.sc_muli_regular
}
