/*
 * Runnable posted by MessageActionHandler.openMedia. It creates a GalleryBrowserFragment for the
 * message's chat and the given message id, stores it on the fragment, and then shows it over the
 * drawer layout with the image transition.
 */
package com.zalrebex.zangi.screens.sms

import androidx.fragment.app.FragmentActivity

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.mediabrowser.ImageTransitionAnimator

internal class MediaBrowserOpener(
    private val activity: FragmentActivity,
    private val handler: MessageActionHandler,
    private val msgId: String,
    private val message: ZangiMessage
) : Runnable {
    override fun run() {
        // The browser is stored first so that the lookup below finds the new instance, which the
        // non-null assertion depends on.
        ConversationFragment.setMediaBrowser(
            handler.fragment, GalleryBrowserFragment.newInstance(
                handler.fragment, msgId, message.chat
            )
        )

        ImageTransitionAnimator.showImageBrowser(
            ConversationFragment.getMediaBrowser(
                handler.fragment
            )!!, activity.supportFragmentManager, R.id.drawer_layout
        )
    }
}
