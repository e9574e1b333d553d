package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Build
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.groupcall.GroupMembersFragment
import com.zalrebex.zangi.setHidden
import com.zalrebex.zangi.utils.ChatMemberComparator
import com.zalrebex.zangi.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * Group info screen. It also implements RoomModel, so room updates reach it through infoChanged
 * and destroy.
 */
class GroupInfoFragmentView : BaseCallScreenFragment(), RoomModel {

    /**
     * Exposes the current instance only through a WeakReference, so holding it elsewhere does not
     * keep a destroyed fragment in memory.
     */
    companion object {
        val instance: WeakReference<GroupInfoFragmentView>?
            get() = instanceRef

        private var instanceRef: WeakReference<GroupInfoFragmentView>? = null
    }

    private val logTag = GroupInfoFragmentView::class.java.canonicalName

    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationPreviewLayout: LinearLayout
    private lateinit var appBarLayout: AppBarLayout
    private var headerLayout: RelativeLayout? = null
    private lateinit var nameStatusLayout: LinearLayout
    private var toolbar: Toolbar? = null
    private lateinit var contactImage: ImageView
    private lateinit var groupName: SimpleTextView
    private lateinit var membersSizeTextView: SimpleTextView
    private var addMemberLayout: LinearLayout? = null
    private var membersContainer: LinearLayout? = null
    private var addMemberButton: Button? = null

    private val editMenuItemId: Int
    private val addMenuItemId: Int

    private var group: ZangiGroup? = null
    private var members: MutableList<ChatMember>? = null
    private var editMenuItem: MenuItem? = null
    private var addMenuItem: MenuItem? = null
    private var extraMenuItem: MenuItem? = null
    private var isRegularMember: Boolean = false
    private var muteOption: Int? = null
    private val collapseThreshold: Int
    private val groupContacts = ArrayList<ContactNumber>()
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private var toolbarOffset: Float? = null
    private val startOffset: Int
    private val endOffset: Int
    private val extraOffset: Int
    private val offsetRatio: Float
    private val animationDuration: Long

    /**
     * Stops with a toast when the network service is inactive. It also stops, silently, when
     * isUserKicked() is true. Both checks run before any state is handed to the next screen.
     */
    private fun openAddMemberScreen() {
        val networkService = ZangiEngine.getInstance().networkService
        if (!networkService.isActive()) {
            showToastResAlt(R.string.not_connected)
            return
        }
        if (isUserKicked()) {
            return
        }
        val intent = Intent(context, GroupAddMemberActivity::class.java)
        intent.putExtra("Key", GroupAddMemberActivity.GroupAddMode.ADD_MEMBERS)
        intent.putExtra("conversation", RoomManager.getConversation())
        // The current members and groupContacts are passed through static holders rather than the
        // intent, so they must be set before startActivity.
        ContactsTabFragment.pendingMembers = members
        ChatScreenManager.contactList = groupContacts
        activity!!.startActivity(intent)
    }

    /**
     * Order matters here. The add-member row is rebuilt and its visibility is set by
     * startRecordVideo before it is added, so it never shows in the wrong state. Rows are then
     * appended below it.
     */
    private fun rebuildMemberList() {
        membersContainer?.removeAllViews()
        val isRtl = LayoutDirectionManager.isRtl()
        groupContacts.clear()
        addMemberLayout = createAddMembersLayout(isRtl)
        startRecordVideo()
        membersContainer?.addView(addMemberLayout)
        if (group?.actualMembers != null) {
            members = group!!.actualMembers
            // This sorts the group's actualMembers list in place, because members refers to that
            // same list. The index given to each row is its position after sorting.
            Collections.sort(members, ChatMemberComparator())
            for (i in 0 until members!!.size) {
                membersContainer?.addView(createMemberRow(members!![i], i, isRtl))
            }
        }
    }

    private fun updateSharedMediaVisibility() {
        if (group != null && group!!.filedUid != null) {
            sharedMediaLayout.visibility = View.VISIBLE
        } else {
            sharedMediaLayout.visibility = View.GONE
        }
    }

    /**
     * When more than one room model exists and the activity's fragment manager is missing or has
     * back-stack entries, only the child back stack is popped.
     */
    override fun goBack() {
        if (RoomManager.models.size > 1) {
            val supportFragmentManager = activity?.supportFragmentManager
            if (supportFragmentManager == null || supportFragmentManager.backStackEntryCount != 0) {
                childFragmentManager.popBackStack()
                return
            }
        }
        activity?.supportFragmentManager?.backStackEntryCount?.let { backStackCount ->
            if (backStackCount > 0) {
                activity?.supportFragmentManager?.let { fm ->
                    val membersFragment = fm.findFragmentByTag(GroupMembersFragment.fragmentTag())
                    if (membersFragment != null) {
                        return
                    }
                }
            }
        }
        super.goBack()
    }

    // Hides the add-member row and disables its button when the user may not add members
    fun startRecordVideo() {
        val conversation = RoomManager.getConversation()
        // A kicked user never sees the add-member row, whatever the group configuration says.
        if (conversation != null && conversation.isKicked) {
            addMemberLayout?.let { setHidden(it, true) }
            addMemberButton?.isEnabled = false
        } else {
            if (group?.configuration != null) {
                // With ALL_ADMIN everyone may add members. Otherwise the row is hidden only for a
                // plain MEMBER when addMemberState is ONLY_ADMINS. Note that showLayout == true
                // means hidden.
                if (group?.configuration?.adminState != AdminState.ALL_ADMIN) {
                    var showLayout = false
                    if (RoomManager.getConversation()
                            ?.me?.memberType == MemberRole.MEMBER && RoomManager.getConversation()
                            ?.addMemberState == MemberConfigeState.ONLY_ADMINS
                    ) {
                        showLayout = true
                    }
                    addMemberLayout?.let { setHidden(it, showLayout) }
                    addMemberButton?.isEnabled = !showLayout
                } else {
                    addMemberLayout?.let { setHidden(it, false) }
                    addMemberButton?.isEnabled = true
                }
            } else {
                // With no configuration loaded yet, the row stays hidden and disabled.
                addMemberLayout?.let { setHidden(it, true) }
                addMemberButton?.isEnabled = false
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        // Same guard as goBack. In that case the menu is left untouched.
        if (RoomManager.models.size > 1) {
            val supportFragmentManager = activity?.supportFragmentManager
            if (supportFragmentManager == null || supportFragmentManager.backStackEntryCount != 0) {
                return
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
        if (menu != null) {
            menu.clear()
            editMenuItem = menu.add(0, editMenuItemId, 100, R.string.next_btn)
            addMenuItem = menu.add(1, addMenuItemId, 100, R.string.edit)
            // collapseThreshold doubles as the menu item id for the leave-group entry.
            extraMenuItem = menu.add(1, collapseThreshold, 100, R.string.leave_group_text)
            editMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            addMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            extraMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            editMenuItem?.setIcon(R.drawable.ic_editor)
            addMenuItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover) 
            extraMenuItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
            if (isRegularMember) {
                addMenuItem?.setVisible(false)
                editMenuItem?.setVisible(false)
            }
            val conversation = RoomManager.getConversation()
            // Kicked users lose all three items, including leave group. Regular members lose only
            // edit and add.
            if (conversation != null && conversation.isKicked) {
                editMenuItem?.setVisible(false)
                addMenuItem?.setVisible(false)
                extraMenuItem?.setVisible(false)
            }
        }
    }

    /**
     * Progress runs from 0 to 1. The toolbar height shrinks linearly, so with toolbarHeight 56 and
     * progress 0.5 it is 28. The app bar stays expanded while desiredOffset >= 0. For example,
     * with a delta of 200 and an image height of 400, it collapses once progress passes 0.5.
     */
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        val animator: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        // Computed lazily on the first update, once views are measured, and then reused for every
        // frame.
        val toolbarHeightDelta by lazy { animationDistance - toolbarHeight }
        // Only below API 21 is the accelerate interpolator set. Newer versions keep the animator's
        // default.
        if (Build.VERSION.SDK_INT < 21) {
            animator.setInterpolator(AccelerateInterpolator())
        }
        animator.setDuration(animationDuration)
        animator.addUpdateListener { valueAnimator ->
            val progress = valueAnimator.animatedValue as Float
            val startToolbar: Float = contactImage.height.toFloat()
            val desiredOffset: Float = toolbarHeightDelta - progress * startToolbar
            toolbarOffset = progress
            appBarLayout.setExpanded(desiredOffset >= 0, false)
            appBarLayout.invalidate()
            toolbar?.requestLayout()
            val layoutParams = toolbar?.layoutParams
            layoutParams?.height = ((1 - progress) * toolbarHeight).toInt()
            toolbar?.setLayoutParams(layoutParams)
            // Colors change only while the bar is still expanded. The collapse threshold and
            // corner radius update on every frame.
            if (desiredOffset >= 0) {
                setToolbarAndStatusBarColor(progress)
            }
            setCollapseThresholdAndCornerRadius(progress)
        }
        return animator
    }

    override fun destroy() {
        // The explicit super<RoomModel> is needed because both supertypes declare this member.
        super<RoomModel>.destroy()
    }

    override fun infoChanged(conversation: Conversation) {
        super<RoomModel>.infoChanged(conversation)
    }

}
