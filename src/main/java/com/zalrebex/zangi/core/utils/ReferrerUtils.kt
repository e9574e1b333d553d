package com.zalrebex.zangi.core.utils

/** Install-referrer values kept in the configuration store. */
object ReferrerUtils {
    /** The campaign source ("utm_source") the app was installed from, sent along at sign-in. */
    const val UTM_SOURCE_KEY = "utm_source"
}
