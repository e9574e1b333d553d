package com.zalrebex.zangi.screens

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.screens.phone.BusyCallFragment
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * Host of the call screens. The navigator keeps the intent it opens the call screen with in
 * [intent]; while a call shows its chat buttons, [chatScreenButtonsState] is true.
 */
open class CallingFragmentActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sInstance = this
        val container = FrameLayout(this)
        container.id = R.id.drawer_layout
        setContentView(container)
    }

    /** True while the busy-call screen is the one shown. */
    fun isBusyScreen(): Boolean =
        supportFragmentManager.findFragmentById(R.id.drawer_layout) is BusyCallFragment

    override fun onDestroy() {
        if (sInstance === this) sInstance = null
        super.onDestroy()
    }

    companion object {
        private var sInstance: CallingFragmentActivity? = null

        @JvmField
        var intent: Intent? = null

        @JvmField
        var chatScreenButtonsState: Boolean = false

        @JvmStatic
        fun getInstance(): CallingFragmentActivity? = sInstance

        val instance: CallingFragmentActivity?
            @JvmName("instanceProperty") get() = sInstance
    }
}
