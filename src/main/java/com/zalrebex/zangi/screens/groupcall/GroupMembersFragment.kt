/*
 * Hosts the screen for picking members of a new group call. It builds a GroupMembersFragmentView
 * inside the toolbar fragment's main view, gets a GroupCallViewModel and attaches its adapter to
 * the view's list. setMembers and setEmbedded must be called before onCreateView, since both
 * values are read only there. The toolbar's call button starts the call through the view model
 * when at least two members are selected; otherwise a toast reports that too few are chosen.
 */
package com.zalrebex.zangi.screens.groupcall

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.screens.SearchToolbarFragment

/**
 * Lets the user pick chat members for a new group call
 */
class GroupMembersFragment : SearchToolbarFragment() {

    private var membersView: GroupMembersFragmentView? = null
    private var members: List<ChatMember>? = null
    lateinit var model: GroupCallViewModel
    /**
     * When true, the status bar mode is left unchanged and the view is built in embedded form.
     */
    private var embedded: Boolean = false

    companion object {
        val TAG = GroupMembersFragment::class.java.canonicalName
    }

    fun setMembers(members: List<ChatMember>) {
        this.members = members
    }

    fun setEmbedded(embedded: Boolean) {
        this.embedded = embedded
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        if (!embedded) {
            setStatusBarMode(StatusBarMode.STATUS_BAR_BOTTOM)
        }
        setSwipeEnabled(true)
        toolBar.title = getString(R.string.new_call)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearanceGroupSettings)
        // Falls back to the application context when the fragment's context is null.
        membersView = context?.let { GroupMembersFragmentView(it, embedded) } ?:
                GroupMembersFragmentView(MainApplication.getAppContext(), embedded)
        mainView.addView(membersView)
        model = ViewModelProviders.of(this).get(GroupCallViewModel::class.java)
        model.setup(members, context!!)
        membersView?.groupMembersRecyclerView?.adapter = model.membersAdapter
        return mainView
    }

    override fun onPause() {
        super.onPause()
        // Hides any visible progress overlay when the fragment pauses, whether or not the
        // seven-second timer has fired.
        if (membersView?.progressBarLayout?.visibility == View.VISIBLE)
            membersView?.progressBarLayout?.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu?.clear()
        menu?.add(Menu.NONE,
                R.id.group_call_menu_button,
                Menu.NONE,
                getString(R.string.free_call))?.setIcon(R.drawable.chat_phone)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item?.itemId) {
            android.R.id.home -> {
                // Home is not consumed here; after going back it falls through to the superclass.
                activity?.onBackPressed()
            } R.id.group_call_menu_button -> {
                startCall()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @Suppress("DEPRECATION")
    private fun startCall() {
        val size = model.membersAdapter?.getSelectedMembers()?.size
        val message: String?
        if (size != null && size >= 2) {
            membersView?.progressBarLayout?.visibility = View.VISIBLE
            model.createGroup()
            // The overlay is hidden after 7000 ms whether or not createGroup has finished.
            Handler().postDelayed({
                membersView?.progressBarLayout?.visibility = View.GONE
            }, 7000)
        } else if (size != null && size < 2) {
            message = context?.getString(R.string.group_call_members_count_error_message)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

}
