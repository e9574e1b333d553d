package com.zalrebex.zangi.screens.register

import android.content.Context
import android.widget.FrameLayout
import com.zalrebex.sociosnetwork.R

/**
 * LoginActivity's content: the container each sign-in and sign-up screen is placed in.
 */
class LoginActivityView(context: Context) : FrameLayout(context) {
    init {
        // The fixed id lets fragment transactions find this container as R.id.fragment_container
        // when it is built in code rather than inflated.
        id = R.id.fragment_container
    }
}
