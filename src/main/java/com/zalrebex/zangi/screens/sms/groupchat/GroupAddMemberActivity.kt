package com.zalrebex.zangi.screens.sms.groupchat

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * Hosts the group screens opened from group info for the group in the "conversation" extra: the
 * contact picker that adds members (mode ADD_MEMBERS in the "Key" extra, with the current members
 * in ContactsTabFragment.pendingMembers), or the name and photo editor (mode GROUP_EDIT).
 */
class GroupAddMemberActivity : AppModeNotifierActivity() {

    enum class GroupAddMode {
        ADD_MEMBERS,
        GROUP_EDIT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_fragment_activity)
        // A missing or foreign "Key" extra falls back to the member picker.
        val mode = intent.getSerializableExtra("Key") as? GroupAddMode ?: GroupAddMode.ADD_MEMBERS
        // The editor's confirm item stands in the action bar: the host's toolbar.
        if (mode == GroupAddMode.GROUP_EDIT) {
            setSupportActionBar(findViewById(R.id.toolbar))
        } else {
            findViewById<View>(R.id.toolbar)?.visibility = View.GONE
            findViewById<View>(R.id.toolbar_shadow)?.visibility = View.GONE
        }
        // After a re-creation the fragment manager restores the fragment itself, so adding it
        // again would stack a second one.
        if (savedInstanceState == null) {
            val fragment: Fragment = if (mode == GroupAddMode.GROUP_EDIT) {
                GroupInfoFragment().also { it.setConversation(intent.getSerializableExtra("conversation") as? Conversation) }
            } else {
                // Set on the intent before its extras are copied into the fragment's arguments, so
                // the picker sees this mode.
                intent.putExtra("ContactsMode", ContactsTabFragment.ContactsMode.GROUP_INFO)
                ContactsTabFragment()
            }
            fragment.arguments = intent.extras
            // Tagged by its class name, so it can be looked up by that tag.
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_layout_general, fragment, fragment.javaClass.canonicalName)
                .commit()
        }
    }
}
