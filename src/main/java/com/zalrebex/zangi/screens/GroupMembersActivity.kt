package com.zalrebex.zangi.screens

import android.os.Bundle
import android.view.View
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView
import java.lang.ref.WeakReference

/**
 * Shows a group's info and members. The group comes in the "GET_GROUP_CHAT" extra, which the
 * group info screen reads from this activity's intent; the screens it opens (members picker,
 * settings) go into the same container. While it is open, ChatScreenManager holds it so that
 * opening another chat can close it.
 */
class GroupMembersActivity : AppModeNotifierActivity() {

    /**
     * A weak reference, so ChatScreenManager does not keep this activity alive after it is
     * destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ChatScreenManager.groupMembersActivity = WeakReference(this)
        setContentView(R.layout.base_fragment_activity)
        findViewById<View>(R.id.toolbar)?.visibility = View.GONE
        findViewById<View>(R.id.toolbar_shadow)?.visibility = View.GONE
        // On recreation the fragment manager restores the group info fragment itself, and adding
        // another would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = GroupInfoFragmentView()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_layout_general, fragment, GroupInfoFragmentView::class.java.canonicalName)
                .commit()
        }
    }

    override fun onDestroy() {
        // Clears the holder only if it still points here, since a newer instance may already have
        // replaced it.
        if (ChatScreenManager.groupMembersActivity?.get() === this) {
            ChatScreenManager.groupMembersActivity = null
        }
        super.onDestroy()
    }
}
