/*
 * Holds one fixed screen tag string, exposed to Java callers as a static getTag.
 */
package com.zalrebex.zangi.screens.sms

object SmsScreenTag {
    private val tag = "ScreenTabSMS"
    @JvmStatic
    fun getTag() = tag
}
