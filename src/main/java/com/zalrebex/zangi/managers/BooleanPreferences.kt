/*
 * Reads, writes and deletes boolean settings through the engine's transport service, saving each
 * value as its string form; getBoolean passes true as the default value, while getNullableBoolean
 * and getBooleanOrNull pass null.
 */
package com.zalrebex.zangi.managers

import com.zalrebex.zangi.ZangiEngine

class BooleanPreferences {
    fun putBoolean(key: String?, value: Boolean) {
        ZangiEngine.getInstance().transportService.saveSetting(key, value.toString())
    }

    fun getBoolean(key: String): Boolean? {
        return ZangiEngine.getInstance().transportService.getBooleanSettingValue(key, true)
    }

    fun getNullableBoolean(key: String): Boolean? {
        return ZangiEngine.getInstance().transportService.getBooleanSettingValue(key, null)
    }

    fun getBooleanOrNull(key: String): Boolean? = getNullableBoolean(key)

    fun remove(key: String?) {
        ZangiEngine.getInstance().transportService.deleteSetting(key)
    }
}
