package com.zalrebex.zangi.adapter2

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.socios.components.Gender

/**
 * The shown name of each gender, read from the string resources once, when the home list is
 * first built.
 */
class GenderType private constructor() {
    val labels = HashMap<Gender, String>()

    fun initialize() {
        // The strings are read only on the first call. Later calls keep the texts of the locale
        // that was active then.
        if (labels.isNotEmpty()) return
        val res = MainApplication.getMainContext().resources
        labels[Gender.MAN] = res.getString(R.string.sc_man_text)
        labels[Gender.WOMAN] = res.getString(R.string.sc_woman_text)
        labels[Gender.NEUTRAL] = res.getString(R.string.sc_non_binary_text)
    }

    companion object {
        val instance: GenderType by lazy { GenderType() }
    }
}
