package com.zalrebex.zangi.utils

/** Country calling codes as the sign-in screens keep them. */
object CountryCodeUtils {

    /** "+374", "00374" and "374" give "374"; text without digits gives "". */
    @JvmStatic
    fun formatCountryCode(code: String?): String = code?.filter { it in '0'..'9' }?.trimStart('0') ?: ""
}
