package com.zalrebex.zangi.screens

import android.os.Bundle
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * The "call back" action of the message and missed-call notifications: calls the number the
 * notification carries and closes.
 */
class CallActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val number = intent.getStringExtra(AppConstants.callingAction)
        // A recreated activity does not call twice, and without a number nothing is dialled.
        if (savedInstanceState == null && number != null) {
            CallUtils.makeCall(this, number, intent.getStringExtra(AppConstants.callingActionDisplayName))
        }
        // Closes on every path, with or without a call.
        finish()
    }
}
