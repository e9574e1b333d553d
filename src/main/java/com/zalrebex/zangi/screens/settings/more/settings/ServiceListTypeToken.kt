/*
 * Captures the generic type ArrayList<SettingItem> so Gson can rebuild cached lists.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import com.google.gson.reflect.TypeToken

class ServiceListTypeToken : TypeToken<ArrayList<SettingItem>>()
