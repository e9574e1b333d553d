package com.zalrebex.zangi.utils

/** How profile lists are written in the profile's text fields and shown on its page. */
object ProfileUtils {

    /** The names of the languages with the given codes, "English, French"; empty codes are skipped. */
    @JvmStatic
    fun languagesToString(isoCodes: List<String?>?): String {
        if (isoCodes == null) return ""
        // Codes the lookup can't name are dropped too, so the result may list fewer languages. A
        // null list gives "".
        return isoCodes.filter { !it.isNullOrEmpty() }
            .mapNotNull { CountryCodes.getInstance().getLanguageNameByIso(it) }
            .joinToString(", ")
    }

    /** Field ids as the profile stores them, "3,17,102"; "" for none. */
    @JvmStatic
    fun idsToString(ids: List<*>?): String = ids?.joinToString(",") ?: ""
}
