/*
 * A single-method callback that hands a value of any type to a listener.
 */
package com.zalrebex.zangi.screens.settings.more.settings

interface ValueCallback {
    fun notifyValue(o: Any)
}
