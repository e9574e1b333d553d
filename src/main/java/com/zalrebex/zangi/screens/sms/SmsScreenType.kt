/*
 * Two screen kinds: the SMS tab and the forward screen.
 */
package com.zalrebex.zangi.screens.sms

enum class SmsScreenType {
    SMS_TAB, FORWARD_SCREEN
}
