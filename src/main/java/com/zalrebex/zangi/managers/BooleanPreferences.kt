package com.zalrebex.zangi.managers

import com.zalrebex.zangi.screens.BaseCallScreenFragment

class BooleanPreferences {
    fun putBoolean(key: String?, value: Boolean) {
        // Booleans are stored as their string form, so reads depend on the service parsing
        // "true"/"false".
        BaseCallScreenFragment.getConversationService().setString(key, value.toString())
    }

    fun getBoolean(key: String): Boolean? {
        // A missing key reads as true here.
        return BaseCallScreenFragment.getConversationService().getBoolean(key, true)
    }

    fun getNullableBoolean(key: String): Boolean? {
        return BaseCallScreenFragment.getConversationService().getBoolean(key, null)
    }

    fun getBooleanOrNull(key: String): Boolean? = getNullableBoolean(key)

    fun remove(key: String?) {
        BaseCallScreenFragment.getConversationService().remove(key)
    }
}
