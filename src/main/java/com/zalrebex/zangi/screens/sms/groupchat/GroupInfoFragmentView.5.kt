package com.zalrebex.zangi.screens.sms.groupchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.mute.Mute
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.isHidden
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.groupcall.GroupMembersFragment
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.lang.ref.WeakReference

/**
 * Group info screen built entirely in code, a collapsing avatar header over a scrolling list of
 * setting rows and members. It registers itself with RoomManager as a RoomModel so room updates
 * reach it.
 */
class GroupInfoFragmentView : BaseCallScreenFragment(), RoomModel {

    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var groupName: SimpleTextView
    private lateinit var membersSizeTextView: SimpleTextView
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var chatBackgroundDivider: View
    private lateinit var sharedMediaDivider: View
    private lateinit var notificationPreviewDivider: View
    private lateinit var notificationDivider: View
    private lateinit var groupSettingsDivider: View
    private lateinit var parentLayoutV: LinearLayout
    private var hostActivity: AppCompatActivity? = null
    private lateinit var notificationPreviewLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var groupSettingsLayout: LinearLayout
    private lateinit var buttonsLayout: LinearLayout
    private lateinit var callButton: Button
    private lateinit var videoCallButton: Button
    private lateinit var chatButton: Button
    private lateinit var addMemberButton: Button
    private var group: ZangiGroup? = null
    private lateinit var membersContainer: LinearLayout
    private lateinit var groupChatReceiver: BroadcastReceiver
    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var toolbarLayout: Toolbar

    // Builds the group info screen, wires its click listeners and reacts to group, mute and contact updates.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context no view can be built, so nothing is inflated and the fragment has no
        // view.
        if (context == null) {
            return null
        }
        // Kept in a static weak reference so the companion can reach the live screen without
        // holding it in memory after it is destroyed.
        instanceRef = WeakReference(this)
        hostActivity = activity as AppCompatActivity
        // The theme is set on the context before any view is created so that every view below
        // picks up the app bar overlay style.
        requireContext().setTheme(R.style.AppTheme_AppBarOverlay)
        parentLayoutR = RelativeLayout(requireContext())
        parentLayoutR.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        parentLayoutR.isClickable = true
        coordinatorLayout = CoordinatorLayout(requireContext())
        coordinatorLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        parentLayoutR.addView(coordinatorLayout)
        appBarLayout = AppBarLayout(requireContext())
        appBarLayout.layoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT)
        coordinatorLayout.addView(appBarLayout)
        // The behavior is only attached once the coordinator lays the app bar out, so the initial
        // offset is applied in a posted block rather than right away.
        appBarLayout.post {
            val layoutParams = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
            // If no behavior has been attached yet, the offset step is skipped rather than failing
            // the cast.
            if (layoutParams.behavior != null) {
                val behavior = (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
                // The offset is negative, so the header starts scrolled up by the toolbar height
                // instead of fully expanded.
                behavior.a(-getToolbarMinHeight())
            }
        }
        appBarLayout.addOnOffsetChangedListener(offsetChangedListener())
        collapsingToolbarLayout = CollapsingToolbarLayout(requireContext())
        appBarLayout.addView(collapsingToolbarLayout)
        (collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams).setScrollFlags(3)
        contactImage = ImageView(requireContext())
        // The avatar height comes from getRowSpacingDefault(), and the header's expanded height
        // follows from it.
        val params = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, getRowSpacingDefault())
        // Collapse mode 2 is the parallax mode, so the avatar scrolls more slowly than the header
        // as it collapses.
        params.setCollapseMode(2)
        contactImage.layoutParams = params
        contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
        contactImage.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.app_main_color))
        collapsingToolbarLayout.addView(contactImage)
        collapsingToolbarTopBackground = View(requireContext())
        collapsingToolbarTopBackground.setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
        collapsingToolbarLayout.addView(collapsingToolbarTopBackground)
        (collapsingToolbarTopBackground.layoutParams as CollapsingToolbarLayout.LayoutParams).gravity = Gravity.TOP
        (collapsingToolbarTopBackground.layoutParams as CollapsingToolbarLayout.LayoutParams).setCollapseMode(2)
        (collapsingToolbarTopBackground.layoutParams as CollapsingToolbarLayout.LayoutParams).setParallaxMultiplier(1.0f)
        // Both gradient strips are 75 dp tall and start hidden; they only show once an avatar
        // image is set.
        collapsingToolbarTopBackground.layoutParams.height = dpToPx(75)
        collapsingToolbarTopBackground.visibility = View.GONE
        collapsingToolbarBottomBackground = View(requireContext())
        collapsingToolbarBottomBackground.setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background)
        collapsingToolbarLayout.addView(collapsingToolbarBottomBackground)
        (collapsingToolbarBottomBackground.layoutParams as CollapsingToolbarLayout.LayoutParams).gravity = Gravity.BOTTOM
        collapsingToolbarBottomBackground.layoutParams.height = dpToPx(75)
        collapsingToolbarBottomBackground.visibility = View.GONE
        ContactAvatarLoader(activity, R.drawable.ic_default_contact_avatar)
        toolbarLayout = Toolbar(requireContext())
        val params1 = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, dpToPx(55))
        // Collapse mode 1 pins the toolbar, so it stays in place while the avatar scrolls away
        // beneath it.
        params1.setCollapseMode(1)
        // The status bar color can only be set from Lollipop on. On those versions the toolbar is
        // also pushed down by getRowPadding() so it sits below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            val window = activity!!.window
            window.statusBarColor = resources.getColor(R.color.contact_info_status_bar_color)
            params1.setMargins(0, getRowPadding(), 0, 0)
        }
        toolbarLayout.layoutParams = params1
        // The toolbar becomes the activity's action bar, so the options menu set up by
        // setHasOptionsMenu is shown on it.
        hostActivity?.setSupportActionBar(toolbarLayout)
        hostActivity?.supportActionBar!!.e(true)
        hostActivity?.supportActionBar!!.d(true)
        setHasOptionsMenu(true)
        // The title is cleared because the group name is drawn by nameStatusLayout rather than by
        // the action bar.
        hostActivity?.title = null
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()
        nameStatusLayout = LinearLayout(requireContext())
        nameStatusLayout.orientation = LinearLayout.VERTICAL
        collapsingToolbarLayout.addView(nameStatusLayout)
        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT)
        nameStatusLayoutParams.gravity = Gravity.BOTTOM
        // The bottom margin reuses backMenuItemId as a pixel value, and the side margins come from
        // sideMargin.
        nameStatusLayoutParams.setMargins(sideMargin, 0, sideMargin, backMenuItemId)
        nameStatusLayout.layoutParams = nameStatusLayoutParams
        groupName = SimpleTextView(requireContext())
        groupName.setTextSize(expandedScale.toInt())
        // The sans-serif-medium family is only requested on Jelly Bean MR1 and later; earlier
        // versions keep the default typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            groupName.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        }
        groupName.setTextColor(Color.WHITE)
        groupName.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        nameStatusLayout.addView(groupName)
        membersSizeTextView = SimpleTextView(requireContext())
        membersSizeTextView.setTextSize(membersTextSize)
        membersSizeTextView.setTextColor(Color.WHITE)
        val p4 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        p4.topMargin = 5
        membersSizeTextView.layoutParams = p4
        nameStatusLayout.addView(membersSizeTextView)
        nestedScrollView = NestedScrollView(requireContext())
        val nestedParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
        // ScrollingViewBehavior places the list under the app bar and sends its scrolling to the
        // app bar, which is what makes the header collapse.
        nestedParams.setBehavior(AppBarLayout.ScrollingViewBehavior())
        nestedScrollView.layoutParams = nestedParams
        nestedScrollView.clipToPadding = false
        coordinatorLayout.addView(nestedScrollView)
        nestedScrollView.setBackgroundColor(Color.WHITE)
        parentLayoutV = LinearLayout(requireContext())
        parentLayoutV.orientation = LinearLayout.VERTICAL
        val actionParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        parentLayoutV.layoutParams = actionParams
        try {
            // The intent extra may be missing or of another type, and the failed cast is
            // swallowed. In that case RoomManager.conversation keeps whatever value it held
            // before.
            RoomManager.conversation = activity?.intent?.getSerializableExtra("com.zalrebex.sociosnetwork.GET_GROUP_CHAT") as Conversation
        } catch (e: Exception) {
        }
        // The shared media count is passed as the row's value text; with no conversation it shows
        // "0".
        val isRead: String = if (RoomManager.conversation != null) {
            Engine.getInstance().transportService.getSharedMediaCount(RoomManager.conversation?.conversationJid).toString()
        } else {
            "0"
        }
        buttonsLayout = LinearLayout(activity)
        buttonsLayout.orientation = LinearLayout.HORIZONTAL
        val p5 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        p5.setMargins(dpToPx(16), dpToPx(28), dpToPx(16), dpToPx(10))
        buttonsLayout.layoutParams = p5
        buttonsLayout.gravity = Gravity.CENTER_HORIZONTAL
        parentLayoutV.addView(buttonsLayout)
        callButton = Button(activity)
        styleButton(callButton, R.drawable.contact_info_call_button_selector, R.string.free_call)
        // The voice and video buttons are created and styled but start hidden, and the video
        // button is also disabled; only chat and add-member show at first.
        callButton.visibility = View.GONE
        videoCallButton = Button(activity)
        styleButton(videoCallButton, R.drawable.contact_info_zangiout_button_selector, R.string.video_call)
        videoCallButton.isEnabled = false
        videoCallButton.visibility = View.GONE
        chatButton = Button(activity)
        styleButton(chatButton, R.drawable.contact_info_chat_button_selector, R.string.message_from_message)
        addMemberButton = Button(activity)
        styleButton(addMemberButton, R.drawable.contact_add_member_button_selector, R.string.add_members_text)
        buttonsLayout.addView(callButton)
        buttonsLayout.addView(videoCallButton)
        buttonsLayout.addView(chatButton)
        buttonsLayout.addView(addMemberButton)
        callButton.setOnClickListener(View.OnClickListener {
            // Any active call session blocks starting a group call, and a toast explains why.
            if (AvSession.getSessionCount() > 0) {
                showToastResAlt(R.string.is_on_anoter_call)
                return@OnClickListener
            }
            val getMembers = getGroup(this)?.allMembers
            // A group of more than 4 members, for example 5, opens a member picker instead of
            // calling everyone. A group of 4 or fewer calls the whole group directly.
            if (getMembers != null && getMembers.size > 4) {
                if (activity != null) {
                    val grMembers = GroupMembersFragment()
                    grMembers.setMembers(getMembers)
                    val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                    fragmentTransaction?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                    if (fragmentTransaction != null) {
                        fragmentTransaction.addToBackStack(GroupMembersFragment.groupMembersFragment)
                        fragmentTransaction.a(R.id.main_layout_general, grMembers, GroupMembersFragment.groupMembersFragment)
                        fragmentTransaction.b()
                    }
                    // Runs pending transactions on the activity's fragment manager once the picker
                    // has been committed.
                    activity?.supportFragmentManager?.b()
                }
            } else if (getGroup(this) != null) {
                ConferenceManager.startCall(getGroup(this)!!, true)
                // Action code 4 is put into the launch bundle right after the call starts, for the
                // call screen to read.
                Engine.getInstance().screenService.launchBundle.putInt(AppConstants.callScreenAction, 4)
            }
        })
        chatButton.setOnClickListener(View.OnClickListener {
            // If the group has no conversation attached, it is looked up by the group uid.
            val conversation = getGroup(this)?.conversation
                ?: ZangiEngine.getInstance().transportService.getGroupConversation(getGroup(this)?.filedUid)
            ChatScreenManager.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false)
            getNextMenuItem(this)?.isVisible = false
            // This screen closes once the chat is open, so going back does not return to it.
            goBack()
        })
        addMemberButton.setOnClickListener { launchAddMemberScreen(this) }
        sharedMediaLayout = LinearLayout(requireContext())
        addSettingRow(sharedMediaLayout, R.color.color_black, R.string.shared_media_text, true, true, isRead)
        nestedScrollView.addView(parentLayoutV)
        // This dereference requires the conversation set earlier. It is refreshed from the
        // conversation service by its field id, so group and mute data come from the stored copy.
        RoomManager.conversation = getConversationService().getConversationByFildId(RoomManager.conversation!!.conversationFildId)
        group = RoomManager.conversation?.getZangiGroup()
        updateSharedMediaVisibility()
        val muteItem = databaseService.getMute(RoomManager.conversation)
        notificationLayout = LinearLayout(requireContext())
        // The mute row gets its divider only when the shared media row is hidden, and it shows an
        // empty value when no mute is stored.
        addSettingRow(notificationLayout, R.color.color_black, R.string.notification_settings, true, isHidden(sharedMediaLayout), if (muteItem != null) formatMuteText(muteItem.muteType, muteItem.getTotalTime(), false) else "")
        notificationLayout.setOnClickListener { showMuteOptions(RoomManager.conversation, null) }
        notificationPreviewLayout = LinearLayout(requireContext())
        addSettingRow(notificationPreviewLayout, R.color.color_black, R.string.notification_preview_text, true, false, resources.getString(R.string.on))
        notificationPreviewLayout.setOnClickListener { refreshNotificationPreview(this) }
        // The preview title is read on a worker thread, and only the label update is posted to the
        // main looper.
        val runnable = Runnable {
            val str = getCurrentTitle(this)
            Handler(Looper.getMainLooper()).post {
                wrapLayout(this, getNotificationPreviewLayout(this))?.text = str
            }
        }
        val th = Thread(runnable)
        th.start()
        chatBackgroundLayout = LinearLayout(requireContext())
        addSettingRow(chatBackgroundLayout, R.color.color_black, R.string.chat_bg)
        chatBackgroundLayout.setOnClickListener {
            checkPermissionAndChooseBackgroundFor(this, RoomManager.conversation?.conversationJid!!)
        }
        var displayName = group?.getFiledName()
        // Both a null and an empty group name show the fixed text "Group".
        if (group?.getFiledName() == null || group?.getFiledName() == "") {
            displayName = "Group"
        }
        groupName.setText(displayName)
        chatBackgroundDivider = View(requireContext())
        chatBackgroundDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (chatBackgroundDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), dpToPx(25))
        chatBackgroundDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.getAppContext(), R.color.contact_info_divider_color))
        groupSettingsLayout = LinearLayout(requireContext())
        addSettingRow(groupSettingsLayout, R.color.color_black, R.string.group_info_edit)
        groupSettingsLayout.setOnClickListener(View.OnClickListener {
            val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
            fragmentTransaction?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
            if (fragmentTransaction != null) {
                // The back stack entry name is taken from a new fragment that has not been added,
                // while a second new instance is the one actually added.
                fragmentTransaction.addToBackStack(GroupSettingsFragment().tag)
                fragmentTransaction.a(R.id.main_layout_general, GroupSettingsFragment())
                fragmentTransaction.b()
            }
            activity?.supportFragmentManager?.b()
        })
        sharedMediaDivider = View(requireContext())
        sharedMediaDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (sharedMediaDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
        sharedMediaDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.getAppContext(), R.color.contact_info_divider_color))
        notificationPreviewDivider = View(requireContext())
        notificationPreviewDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (notificationPreviewDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
        notificationPreviewDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.getAppContext(), R.color.contact_info_divider_color))
        notificationDivider = View(requireContext())
        notificationDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (notificationDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
        notificationDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.getAppContext(), R.color.contact_info_divider_color))
        groupSettingsDivider = View(requireContext())
        groupSettingsDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (groupSettingsDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
        groupSettingsDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.getAppContext(), R.color.contact_info_divider_color))
        // This add order sets the row order on screen: shared media, notifications, preview, chat
        // background, group settings, then the members list.
        parentLayoutV.addView(sharedMediaLayout)
        parentLayoutV.addView(sharedMediaDivider)
        parentLayoutV.addView(notificationLayout)
        parentLayoutV.addView(notificationDivider)
        parentLayoutV.addView(notificationPreviewLayout)
        parentLayoutV.addView(notificationPreviewDivider)
        parentLayoutV.addView(chatBackgroundLayout)
        parentLayoutV.addView(groupSettingsDivider)
        parentLayoutV.addView(groupSettingsLayout)
        parentLayoutV.addView(chatBackgroundDivider)
        membersContainer = LinearLayout(requireContext())
        val membersParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        membersContainer.orientation = LinearLayout.VERTICAL
        membersContainer.layoutParams = membersParams
        parentLayoutV.addView(membersContainer)
        toolbarLayout.setPopupTheme(R.style.AppTheme_PopupOverlay)
        ArrayList<ChatMember>()
        rebuildMemberList()
        groupChatReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val groudId = intent.getStringExtra("com.zalrebex.sociosnetwork.GROUP_CHAT_ROOMID")
                val conversation = BaseCallScreenFragment.getConversationService().getConversationByName(groudId)
                // Broadcasts are ignored unless they refer to the group shown here and that
                // group's conversation exists.
                if (conversation == null || getGroup(this@GroupInfoFragmentView) == null || getGroup(this@GroupInfoFragmentView)?.filedUid != groudId) {
                    return
                }
                val zangiGroup: ZangiGroup? = conversation.zangiGroup
                if (zangiGroup != null) {
                    setGroup(this@GroupInfoFragmentView, zangiGroup)
                    // The member count counts actualMembers, while the call button counts
                    // allMembers.
                    getMembersSizeTextView(this@GroupInfoFragmentView).setText(getGroup(this@GroupInfoFragmentView)?.actualMembers?.size.toString() + " " + resources.getString(R.string.members_lowercase_text))
                    rebuildMemberListOf(this@GroupInfoFragmentView)
                    RoomManager.conversation?.zangiGroup = getGroup(this@GroupInfoFragmentView)
                    refreshMenuVisibility(this@GroupInfoFragmentView)
                }
                // A join also refreshes the stored conversation members and ends handling here, so
                // the created and kick branches below never run for it.
                if (intent.getAction() == "com.zalrebex.sociosnetwork.GROUP_CHAT_JOIN_ROOM") {
                    if (RoomManager.conversation != null) {
                        getLocalContactStore().updateConversationMember(RoomManager.conversation, null)
                    }
                    updateSharedMediaOf(this@GroupInfoFragmentView)
                    return
                }

                if (intent.getAction() == "com.zalrebex.sociosnetwork.GROUP_CHAT_CREATED") {
                    if (RoomManager.conversation?.conversationJid == conversation.conversationJid) {
                        // This dereference requires the fragment to still be attached when the
                        // creation broadcast arrives.
                        ChatScreenManager.openConversation(RoomManager.conversation?.conversationJid, RoomManager.conversation?.displayEmail, activity!!)
                    }
                } else if (intent.getAction() == "com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER") {
                    updateSharedMediaOf(this@GroupInfoFragmentView)
                }
            }
        }
        sharedMediaLayout.setOnClickListener(View.OnClickListener {
            // Without a group uid there is nothing to pass to SharedMediaActivity, so the tap does
            // nothing.
            if (getGroup(this@GroupInfoFragmentView) == null || getGroup(this@GroupInfoFragmentView)?.filedUid == null) {
                return@OnClickListener
            }
            // SharedMediaActivity takes an array of ids; this screen always sends exactly one, the
            // group uid.
            val jidList = arrayOf(getGroup(this@GroupInfoFragmentView)?.filedUid)
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(AppConstants.userPhoneNumberForMediaKey, jidList)
            startActivity(intent)
        })
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_CHANGED) { value ->
            val c = value as Conversation
            val group = c.zangiGroup
            // Updates for other groups are ignored; only a matching uid updates the name, the
            // room's group and the avatar.
            if (group?.filedUid == getGroup(this@GroupInfoFragmentView)?.filedUid) {
                getGroupName(this@GroupInfoFragmentView).setText(group?.filedName)
                RoomManager.conversation?.zangiGroup = group
                val loaded = loadGroupImage(getGroup(this@GroupInfoFragmentView)?.filedUid!!)
                // When the stored image was not loaded, the generated group avatar is used.
                // Otherwise the loaded bitmap is shown.
                if (loaded != null && !loaded.first) {
                    val img = getGroupAvatar(this@GroupInfoFragmentView, getGroup(this@GroupInfoFragmentView)?.filedUid!!)
                    if (img != null) {
                        updateContactImage(this@GroupInfoFragmentView, img.first, img.second)
                    }
                } else if (loaded != null) {
                    updateContactImage(this@GroupInfoFragmentView, loaded.first, loaded.second)
                }
                refreshMenuVisibility(this@GroupInfoFragmentView)
            }
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.MUTE_CHANGED) { intent ->
            val it = intent as Intent
            val muteItemType = it.getSerializableExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_TYPE") as Mute.MuteType
            // A missing "till" extra defaults to 0.
            val muteItemTill = it.getLongExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_TILL_WHEN", 0.toLong())
            wrapLayout(this@GroupInfoFragmentView, getNotificationLayout(this@GroupInfoFragmentView))?.text = formatMuteText(this@GroupInfoFragmentView, muteItemType, muteItemTill, true)
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CONTACT_CHANGED) {
            // Contact change notices may arrive off the main thread, so rebuilding the member
            // views is posted to the main handler.
            MainApplication.getMainHandler().post { rebuildMemberListOf(this@GroupInfoFragmentView) }
        }
        // The same receiver is registered once for each action, so it handles join, leave, created
        // and kick.
        requireActivity().registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.sociosnetwork.GROUP_CHAT_JOIN_ROOM"))
        requireActivity().registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.sociosnetwork.GROUP_CHAT_LEAVE_ROOM"))
        requireActivity().registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.sociosnetwork.GROUP_CHAT_CREATED"))
        requireActivity().registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER"))
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_IMAGE_CHANGED) {
            // Like the GROUP_CHANGED observer, this one prefers the loaded image and falls back to
            // the generated avatar. It fails if the group has no uid.
            val loadedList = loadGroupImage(getGroup(this@GroupInfoFragmentView)?.filedUid!!)
            if (loadedList != null && !loadedList.first) {
                val img = getGroupAvatar(this@GroupInfoFragmentView, getGroup(this@GroupInfoFragmentView)?.filedUid!!)
                if (img != null) {
                    updateContactImage(this@GroupInfoFragmentView, img.first, img.second)
                }
            } else if (loadedList != null) {
                updateContactImage(this@GroupInfoFragmentView, loadedList.first, loadedList.second)
            }
        }
        // The avatar is loaded on a worker thread and every view update is posted back to the main
        // handler. Without a group uid only a debug line is logged.
        if (group?.filedUid != null) {
            val fieldUidd = group?.filedUid!!
            val uidd = Runnable {
                val loaded = loadGroupImage(fieldUidd)
                if (loaded != null) {
                    val isLoaded = loaded.first
                    val bitmap = loaded.second
                    if (!isLoaded) {
                        val loadedList = getGroupAvatar(this@GroupInfoFragmentView, fieldUidd)
                        if (loadedList != null) {
                            val finalLoaded = loadedList.first
                            val finalBitmap = loadedList.second
                            MainApplication.getMainHandler().post { updateContactImage(this@GroupInfoFragmentView, finalLoaded, finalBitmap) }
                        }
                    } else {
                        MainApplication.getMainHandler().post { updateContactImage(this@GroupInfoFragmentView, isLoaded, bitmap) }
                    }
                } else {
                    Logger.debug(getClassName(this@GroupInfoFragmentView), "onResume, avatar is null")
                }
            }
            val thh = Thread(uidd)
            thh.start()
        } else {
            Logger.debug(logTag, "onResume, fieldUid is null")
        }
        // The screen is registered with RoomManager only after every view exists, so callbacks
        // from it find the fields already initialized.
        RoomManager.addModel(this)
        updateMenuVisibility()
        return parentLayoutR
    }

    companion object {
        /**
         * A weak reference, so this static field does not keep a destroyed screen in memory.
         */
        private var instanceRef: WeakReference<GroupInfoFragmentView>? = null
    }
    private val logTag = GroupInfoFragmentView::class.java.canonicalName
    private val sideMargin: Int
    private val collapseThreshold: Int
    private val expandedScale: Float
    private val membersTextSize: Int
    private val backMenuItemId: Int
    private val animationDistance = lazy {
        0
    }
    private val avatarLazy = lazy<Bitmap?> { null }
}
