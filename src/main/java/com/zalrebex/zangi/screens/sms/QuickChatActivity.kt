package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.zalrebex.sociosnetwork.R

/**
 * The quick chat window: shows an incoming message (the "com.zalrebex.sociosnetwork.QUICK_SMS_VALUE"
 * extra) in a [QuickChatFragment] while the app is not in front. Started single-top, so a later
 * message for the open quick chat comes in through onNewIntent and replaces the shown one.
 */
class QuickChatActivity : AppModeNotifierActivity() {

    companion object {
        /** True while a quick chat window exists. */
        @JvmField
        var isQuickChatOpened = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here and cleared only in onDestroy, so a window that is stopped but not destroyed
        // still counts as open.
        isQuickChatOpened = true
        val frameLayout = FrameLayout(this)
        // showMessage() replaces into this id, so the frame and the transaction must use the same
        // one.
        frameLayout.id = R.id.drawer_layout
        setContentView(frameLayout)
        // After recreation the fragment manager restores the shown fragment itself; adding one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            showMessage()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The fragment reads the message from the activity's intent.
        setIntent(intent)
        showMessage()
    }

    private fun showMessage() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.drawer_layout, QuickChatFragment())
            .commitAllowingStateLoss()
    }

    override fun onDestroy() {
        isQuickChatOpened = false
        super.onDestroy()
    }
}
