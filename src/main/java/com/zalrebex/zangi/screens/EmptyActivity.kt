/*
 * Shows a conversation in a FrameLayout built in code, whose id drawer_layout is the container
 * handed to every ChatScreenManager call. onCreate chooses a source in order: a pending
 * conversation held by ChatScreenManager, then a notification parcelable or jid extra in the
 * launch intent, and otherwise a bare background. On back, the activity pops its own back stack
 * while it has more than one entry. If it has one or none and a ConversationFragment is showing,
 * it starts HomeActivity or MainActivity before finishing.
 */
package com.zalrebex.zangi.screens

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.ConversationFragment
import java.lang.ref.WeakReference

class EmptyActivity : AppModeNotifierActivity() {

    companion object {
        private var sInstance: WeakReference<EmptyActivity>? = null

        val instance: WeakReference<EmptyActivity>?
            get() = sInstance
    }

    public override fun onBackPressed() {
        // With two or more back stack entries, back simply pops the top one.
        if (supportFragmentManager.getBackStackEntryCount() > 1) {
            super.onBackPressed()
        } else {
            when {
                // A single fragment triggers navigation only when it is a ConversationFragment; in
                // every case the activity then finishes below.
                supportFragmentManager.fragments.size == 1 ->
                    if (supportFragmentManager.fragments[0] is ConversationFragment) {
                        // If the engine holds a current activity, any existing HomeActivity is
                        // closed and a new one started; otherwise MainActivity is launched.
                        if (Engine.getInstance().currentActivity != null) {
                            HomeActivity.getInstance()?.finish()
                            startActivity(Intent(this, HomeActivity::class.java))
                        } else {
                            startActivity(Intent(this, com.zalrebex.zangi.MainActivity::class.java))
                        }
                    }
                supportFragmentManager.fragments.size == 2 -> {
                    // A null tag becomes the string "null" here, so only a first fragment actually
                    // tagged "ImageCache" matches.
                    if ((supportFragmentManager.fragments[0] as Fragment).tag.toString() == "ImageCache") {
                        if (supportFragmentManager.fragments[1] is ConversationFragment) {
                            if (Engine.getInstance().currentActivity != null) {
                                HomeActivity.getInstance()?.finish()
                                startActivity(Intent(this, HomeActivity::class.java))
                                // This case finishes and returns at once, so the general
                                // two-fragment check below is skipped.
                                finish()
                                return
                            } else {
                                startActivity(Intent(this, com.zalrebex.zangi.MainActivity::class.java))
                                finish()
                                return
                            }
                        }
                    }
                    when {
                        // Reached when the ImageCache case did not return; a ConversationFragment
                        // in either position gives the same navigation as the single-fragment
                        // case.
                        supportFragmentManager.fragments.size == 2 -> {
                            if (supportFragmentManager.fragments[0] is ConversationFragment ||
                                    supportFragmentManager.fragments[1] is ConversationFragment) {
                                if (Engine.getInstance().currentActivity != null) {
                                    HomeActivity.getInstance()?.finish()
                                    startActivity(Intent(this, HomeActivity::class.java))
                                } else {
                                    startActivity(Intent(this, com.zalrebex.zangi.MainActivity::class.java))
                                }
                            }
                        }
                    }
                }
            }
            // With zero fragments, more than two, or no ConversationFragment, back only closes
            // this activity.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and transition are set before super.onCreate so they apply to this window.
        setTheme(R.style.EmptyActivityTheme)
        overridePendingTransition(R.anim.to_top_short, R.anim.to_out_short)
        super.onCreate(savedInstanceState)
        sInstance = WeakReference(this)
        val frameLayout = FrameLayout(this)
        setContentView(frameLayout)
        frameLayout.id = R.id.drawer_layout
        if (ChatScreenManager.pendingConversation != null) {
            ChatScreenManager.loadConversationBackground(ChatScreenManager.pendingConversation, this, R.id.drawer_layout)
            // Cleared after loading so that a later onCreate does not show the same conversation
            // again.
            ChatScreenManager.pendingConversation = null
        } else {
            val extras = intent.extras
            // The safe cast gives null when the extra is missing or is not a MsgNotification.
            val messageNotification: MsgNotification? = extras?.getParcelable<Parcelable>(AppConstants.unreadMsgAction) as? MsgNotification
            var jid: String? = extras?.getString("com.zalrebex.sociosnetwork.c_jid", null)
            if (messageNotification != null) {
                // A notification's jid takes priority over the plain jid extra.
                jid = messageNotification.jid
            }
            if (jid != null) {
                if (messageNotification != null) {
                    ChatScreenManager.openConversation(jid, messageNotification.displayEmail, this, messageNotification.isGroup, messageNotification.displayNumber, messageNotification.displayName, R.id.drawer_layout)
                } else {
                    // With only a jid, the conversation opens as non-group, with no email, number
                    // or name.
                    ChatScreenManager.openConversation(jid, null, this, false, null, null, R.id.drawer_layout)
                }
            } else {
                // With no usable source, only the background is loaded, with no conversation.
                ChatScreenManager.loadConversationBackground(null, this, R.id.drawer_layout)
            }
        }
    }
}
