/*
 * Keeps two layout-direction flags in in-memory caches that are filled on first use.
 * isSwitchToLeft loads the SWITCH_TO_LEFT transport setting (default false) into rtlCache, and
 * isRtl loads the is_rtl boolean resource into switchToLeftCache. Both setters overwrite their
 * cache, but only setSwitchToLeft also saves the value.
 */
package com.zalrebex.zangi.managers

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.Constants

object LayoutDirectionManager {

    private var switchToLeftCache: Boolean? = null
    private var rtlCache: Boolean? = null

    fun isSwitchToLeft() : Boolean {
        if (rtlCache == null) {
            rtlCache = Engine.getInstance().getTransportService()
                .getBooleanSetting(Constants.SWITCH_TO_LEFT, false)
        }
        return rtlCache!!
    }

    /** isRtl() under the name the property-style callers use. */
    @get:JvmName("isRtlValue")
    val isRtl: Boolean
        get() = isRtl()

    fun isRtl() : Boolean {
        if (switchToLeftCache == null) {
            // A null resources object gives false, and that false is cached like any other value.
            switchToLeftCache = MainApplication.getMainContext().resources?.getBoolean(R.bool.is_rtl) ?: false
        }
        return switchToLeftCache!!
    }

    fun setSwitchToLeft(value: Boolean) {
        rtlCache = value
        Engine.getInstance().getTransportService().saveSetting(
            Constants.SWITCH_TO_LEFT,
            rtlCache.toString()
        )
    }

    fun setRtl(value: Boolean) {
        switchToLeftCache = value
    }
}
