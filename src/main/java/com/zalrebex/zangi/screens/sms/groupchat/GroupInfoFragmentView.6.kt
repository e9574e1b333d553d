package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.callbacks.IntSelectionListener
import com.zalrebex.zangi.core.api2.BadgeManager
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.Serializable
import java.util.ArrayList

class GroupInfoFragmentView() : BaseCallScreenFragment(), RoomModel {

    private lateinit var appBarLayout: AppBarLayout

    private var nestedScrollView: NestedScrollView? = null
    private var group: ZangiGroup? = null

    private var actionButton: Button? = null
    private var animationStarted = false

    private var headerView: View? = null
    private var actionsLayout: LinearLayout? = null
    private var notificationLayout: LinearLayout? = null
    private var headerLayout: RelativeLayout? = null
    private lateinit var membersSizeTextView: SimpleTextView

    private var editMenuItem: MenuItem? = null
    private var addMenuItem: MenuItem? = null
    private var extraMenuItem: MenuItem? = null

    private val logTag: String? = GroupInfoFragmentView::class.java.canonicalName
    private val animationDuration: Long = 300
    private val collapseThreshold: Int = R.id.expand
    private val editMenuItemId: Int = 1

    private val leaveMenuItemId: Int = R.id.notification_switch
    private val addMenuItemId: Int = R.id.clear_chat
    private val deleteMenuItemId: Int = R.id.delete_group
    private val doneMenuItemId: Int = R.id.block_contact
    private val backMenuItemId: Int = R.id.background_chat

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserverFromAll(this)
        RoomManager.removeModel(this)
        startTakePhoto()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                editMenuItem?.isVisible = false
                goBack()
                return true
            }

            // All four ids open the add-member screen in GROUP_EDIT mode for the current
            // RoomManager conversation.
            doneMenuItemId, editMenuItemId, addMenuItemId, deleteMenuItemId -> {
                val intent = Intent(context, GroupAddMemberActivity::class.java)
                intent.putExtra("Key",
                    GroupAddMemberActivity.GroupAddMode.GROUP_EDIT as Serializable
                )
                intent.putExtra("conversation", RoomManager.conversation)
                activity!!.startActivity(intent)

                return true
            }

        }
        // Both ids open the same leave sheet. The network check runs first, so nothing is shown
        // while offline.
        if (item?.itemId == collapseThreshold || item?.itemId == backMenuItemId) {
            if (!Engine.getInstance().networkService.isActive()) {
                showCustomToast(R.string.not_connected)
                return true
            }
            val callTypeBottomSheet = CallTypeBottomSheet()
            callTypeBottomSheet.setContactNameVisible(false)
            val items = ArrayList<BottomSheetAdapter.SheetItem>()

            items.add(BottomSheetAdapter.SheetItem(0, R.string.leave_and_keep_history))
            items.add(BottomSheetAdapter.SheetItem(0, R.string.leave_and_delete_group))

            val adapter = BottomSheetAdapter(activity, items)

            callTypeBottomSheet.setAdapter(adapter)
            callTypeBottomSheet.setItemClickListener(object : IntSelectionListener {
                override fun onIndexChanged(newIndex: Int) {
                    // The owner of a group that still has other members gets a separate leave dialog
                    if (RoomManager.conversation?.owner?.memberJid == UserProfileHelper.getUsername() && (RoomManager.conversation?.membersCount
                            ?: 0) > 1
                    ) {
                        showLeaveGroupDialog(newIndex)
                        return
                    }
                    // The indexes follow the order the sheet items were added: 0 is leave and keep
                    // history, 1 is leave and delete the group.
                    when (newIndex) {
                        0 -> {
                            group = RoomManager.conversation?.getZangiGroup()
                            // The !! throws if the conversation has no group. leaveGroup is sent
                            // only while the current user is still a member, so a repeated tap
                            // does not send it twice.
                            if (group?.containsMember(identityUsername)!!) {
                                goBack()
                                // The false flag keeps local history. goBack runs before the
                                // request is sent.
                                ZangiEngine.getInstance().socketService.leaveGroup(RoomManager.conversation, false)
                            }
                            refreshMenuVisibility()
                        }

                        1 -> {
                            // The chat notification is dismissed before the group is deleted,
                            // while the jid can still be read from the conversation.
                            RoomManager.conversation?.getConversationJid()?.let {
                                Engine.getInstance().dismissChatNotification(it)
                            }
                            group = RoomManager.conversation?.getZangiGroup()
                            if (group?.containsMember(identityUsername)!!) {
                                goBack()
                                // The true flag deletes the group. The conversation screen is then
                                // closed, and the badge is refreshed below so the count drops.
                                ZangiEngine.getInstance().socketService.leaveGroup(RoomManager.conversation, true)
                                ChatScreenManager.closeConversationScreen()
                            }
                            refreshMenuVisibility()
                            BadgeManager.refreshBadge()
                        }
                    }
                }
            })
            // The sheet is shown only while the activity is alive. Either way the item counts as
            // handled.
            if (activity != null && !activity!!.isFinishing) {
                callTypeBottomSheet.show(childFragmentManager, logTag)
                return true
            } else {
                return true
            }
        }
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // When more than one RoomManager model is registered, this returns before the menu items
        // are looked up, so editMenuItem, addMenuItem and extraMenuItem keep their earlier values
        // or stay null.
        if (RoomManager.models.size > 1) {
            return
        }
        super.onPrepareOptionsMenu(menu)
        editMenuItem = menu?.findItem(editMenuItemId)
        addMenuItem = menu?.findItem(addMenuItemId)
        extraMenuItem = menu?.findItem(collapseThreshold)
    }

    override fun onResume() {
        super.onResume()
        // This uses the group held from the previous pass, before the conversation is reloaded
        // below.
        membersSizeTextView.text =
            (group?.actualMembers?.size.toString() + " " + resources.getString(R.string.members_lowercase_text))
        // Reloads the conversation from storage by its id. When there is no current conversation,
        // -1 is used as the id.
        RoomManager.conversation =
            getConversationService().getConversationById(
                RoomManager.conversation?.conversationFildId ?: -1L
            )
        // Details and shared media are refreshed only after the reload, so they reflect stored
        // data.
        this.updateGroupDetails()
        updateSharedMediaVisibility()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    private fun createAddMembersLayout(isTablet: Boolean = false): LinearLayout {

        val actionsLayout = LinearLayout(activity)
        val layout = LinearLayout(activity)
        val textView = TextView(activity)
        val iconImageView = ImageView(activity)
        val dividerView = ImageView(activity)

        // The container reuses this fragment's id.
        actionsLayout.id = this.id
        actionsLayout.orientation = LinearLayout.VERTICAL
        actionsLayout.isClickable = true

        val actionsLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1f
        )
        actionsLayoutParams.gravity = Gravity.CENTER

        dividerView.setBackgroundColor(Color.parseColor("#E8E9F0"))

        var imageLayoutParams =
            LinearLayout.LayoutParams(AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40))

        val textLayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        textLayoutParams.gravity = Gravity.CENTER_VERTICAL

        // Tablet rows use a larger icon end margin, 20 dp instead of 12, and put the text margin
        // at the end rather than the start.
        if (isTablet) {
            imageLayoutParams.setMargins(
                0,
                AppUtils.scaleDpToPx(4),
                AppUtils.scaleDpToPx(20),
                AppUtils.scaleDpToPx(4)
            )
            textLayoutParams.setMargins(0, 0, AppUtils.scaleDpToPx(12), 0)
        } else {
            textLayoutParams.setMargins(
                AppUtils.scaleDpToPx(10),
                0,
                0,
                0
            )
            imageLayoutParams.setMargins(
                0,
                AppUtils.scaleDpToPx(4),
                AppUtils.scaleDpToPx(12),
                AppUtils.scaleDpToPx(4)
            )
        }

        textView.layoutParams = textLayoutParams
        iconImageView.layoutParams = imageLayoutParams

        actionsLayoutParams.gravity = Gravity.CENTER

        textView.setTextColor(Color.BLACK)

        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.contact_info_functional_button_text_size)
        )
        textView.text = resources.getString(R.string.add_members_text)

        layout.addView(iconImageView)

        layout.addView(textView)

        actionsLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                launchAddMemberScreen()
            }
        })

        iconImageView.setImageResource(R.drawable.ic_add_members)

        actionsLayout.addView(dividerView)
        actionsLayout.addView(layout)

        // Only the left side gets a margin, 16 dp, indenting the row from the edge.
        actionsLayoutParams.setMargins(AppUtils.scaleDpToPx(16), 0, 0, 0)
        actionsLayout.layoutParams = actionsLayoutParams

        return actionsLayout
    }

    fun openUserProfileInfoPage(number: String?) {
        val data = Bundle()
        data.putBoolean("isMyProfile", false)
        var contact = ZangiEngine.getInstance().transportService.getContact(number)

        if (contact == null) {
            contact =
                ZangiEngine.getInstance().connectionService.getContactById(number?.toLong() ?: 0.toLong())
        }

        if (contact == null) {
            // A profile found in neither lookup is opened as pending.
            data.putBoolean("isPending", true)
        }

        data.putLong("contactExId", number?.toLong() ?: 0.toLong())
        data.putString("contactNumber", number)
        // The profile is requested only while connected. Otherwise a toast is shown and nothing
        // opens.
        if (isNetworkConnected) {
            getSociosProfile(
                number,
                ProfileOpenListener(data)
            )
        } else {
            showCustomToastRes(MainApplication.getContext(), R.string.not_connected)
        }
    }

    fun animateAndFinish() {
        // The flag is never reset, so only the first call animates. Later calls do nothing while
        // the activity finishes.
        if (animationStarted) return
        animationStarted = true
        // Runs from 1 to 0 over animationDuration, which is 300 ms. The activity finishes only
        // when the animation ends.
        val animator = ValueAnimator.ofFloat(1f, 0f)

        var appBarLayoutTopOffset = 0
        // The offset is read from the app bar behavior. It is 0 when no behavior is attached.
        appBarLayoutTopOffset =
            (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).let { params ->
                (params.behavior as AppBarLayout.Behavior?)?.topAndBottomOffset ?: 0
            }

        animator.duration = animationDuration

        // The app bar bottom at start is the height the collapse listener animates from.
        val fromHeight = appBarLayout.bottom

        animator.addUpdateListener(
            GroupInfoFragmentView.AppBarCollapseListener(
                appBarLayoutTopOffset,
                fromHeight,
                this
            )
        )

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                activity?.finish()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, message: String?) {
        if (command == GroupCommand.changeRole || command == GroupCommand.changeRoleAll) {
            // The member list is rebuilt on the main thread, since it touches views. Only
            // role-change commands trigger it.
            MainApplication.mainHandler.post(object : Runnable {
                override fun run() {
                    group = conversation.getZangiGroup()
                    rebuildMemberList()
                }

            })
        }
    }

    fun isUserKicked(): Boolean {
        return group?.isKicked == true
    }

    private fun checkPermissionAndChooseBackgroundFor(roomId: String) {
        val callback: PermissionHelper.PermissionCallback = object : PermissionHelper.PermissionCallback {
            override fun onResult(arrayList: ArrayList<Pair<String, Boolean>>, isSuccess: Boolean) {
                if (isSuccess) {
                    openChooseBackgroundFor(roomId)
                }
            }
        }
        // 1007 is the request code. When permission is already granted this returns true and the
        // screen opens at once. Otherwise the callback opens it once permission is granted.
        val isGranted = PermissionHelper.processPermissionRequest(activity, 1007, true, callback)
        if (isGranted) {
            openChooseBackgroundFor(roomId)
        }
    }

    private fun openChooseBackgroundFor(roomId: String) {
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(AppConstants.userIndividualBackgroundKey, roomId)
        startActivity(intent)
    }

    private fun createContactNumber(number: String?): ContactNumber {
        val contactNumber = ContactNumber()
        contactNumber.setNumber(number)
        contactNumber.setFullNumber(number)
        return contactNumber
    }

    // Uses the cached file, else a letter avatar, else starts a download
    private fun loadGroupAvatar(conversationUid: String): kotlin.Pair<Boolean, Bitmap?>? {
        try {
            val chatLogoFilePath =
                StoragePaths.getGroupChatDir() + conversationUid + "/avatar.png"

            val conversation =
                Engine.getInstance().transportService.getConversationByName(
                    conversationUid
                )

            val zangiGroup = conversation?.getZangiGroup()

            val chatLogoFile = File(chatLogoFilePath)
            if (chatLogoFile.exists()) {
                val option = BitmapFactory.Options()
                val bitmap = BitmapFactory.decodeFile(chatLogoFilePath, option)

                // A file that exists but cannot be decoded falls back to a letter avatar. If the
                // group has no name, this returns null and no download is started.
                if (bitmap != null) return kotlin.Pair(true, bitmap)

                if (zangiGroup != null && !StringUtils.isEmpty(zangiGroup.filedName)) {
                    // The !! throws when the conversation is missing, and the catch below turns
                    // that into a logged null result.
                    return kotlin.Pair(false, createLetterAvatar(zangiGroup.filedName, conversation?.conversationFildId!!))
                }
            } else {
                if (zangiGroup != null && !StringUtils.isEmpty(zangiGroup.filedName)) {

                    return kotlin.Pair(false, createLetterAvatar(zangiGroup.filedName, conversation?.conversationFildId!!))
                }
                // A download starts only when no file exists and the group has no name to draw
                // letters from.
                downloadGroupAvatar(conversationUid)
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }

        return null
    }

    private fun downloadGroupAvatar(
        conversationUid: String
    ) {
        // The empty holder is passed to the runnable, which runs on its own thread, so this method
        // returns before any bitmap arrives.
        val imageBitmap = Ref.ObjectRef<Bitmap?>()
        imageBitmap.element = null

        (Thread(LoadAvatarRunnable(this@GroupInfoFragmentView, conversationUid, imageBitmap))).start()
    }

    /**
     * Same lookup order as loadGroupAvatar, but reads image.png inside the group's directory. A
     * missing file with no group name starts the same avatar download.
     */
    fun loadGroupImage(filedUid: String): kotlin.Pair<Boolean, Bitmap?>? {
        try {
            val conversation = Engine.getInstance().transportService.getConversationByName(filedUid)
            val zangiGroup = conversation?.getZangiGroup()
            val path = StoragePaths.getGroupChatDir() + filedUid
            val file = File(path, "image.png")
            if (file.exists()) {
                val options = BitmapFactory.Options()
                val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
                // A file that fails to decode falls through to the letter avatar. With no name,
                // null is returned.
                if (bitmap != null) return kotlin.Pair(true, bitmap)
                if (zangiGroup != null && !StringUtils.isEmpty(zangiGroup.filedName)) {
                    return kotlin.Pair(false, createLetterAvatar(zangiGroup.filedName, conversation?.conversationFildId!!))
                }
            } else {
                if (zangiGroup != null && !StringUtils.isEmpty(zangiGroup.filedName)) {
                    return kotlin.Pair(false, createLetterAvatar(zangiGroup.filedName, conversation?.conversationFildId!!))
                }
                downloadGroupAvatar(filedUid)
            }
        } catch (e: java.lang.Exception) {
            Logger.error(logTag, e.message)
        }
        return null
    }


}
