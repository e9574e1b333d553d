package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.socios.screens.SCMessagesScreen

/**
 * Shows the editable invitation messages, opened from the More tab.
 */
class MessagesFragment : SCBaseFragment() {

    private var screen: SCMessagesScreen? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The screen is built once and kept. Later calls, such as a return from the back stack,
        // reuse it and skip adding it to the main view again.
        if (screen == null) {
            super.onCreateView(inflater, container, savedInstanceState)
            // Falls back to the application context when the fragment has no context.
            screen = SCMessagesScreen(context ?: MainApplication.getMainContext())
            screen!!.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            getMainView().addView(screen)
        }
        setHomeAsUp(true)
        startRecordVideo()
        return getMainView()
    }
}
