/*
 * Builds the group info screen in code and keeps it in step with the current group. onCreateView
 * loads RoomManager.conversation and its ZangiGroup, then builds the collapsing avatar header, the
 * call, chat and add buttons, the setting rows and the member list. It also subscribes to
 * NotificationCenter events and group chat broadcasts and registers with RoomManager;
 * onDestroyView undoes those registrations. Later updates funnel into rebuildMemberList,
 * refreshMenuVisibility and startRecordVideo, which read group and RoomManager.conversation to
 * decide which rows, buttons and menu items show. Avatars are read from the group chat folder on
 * worker threads, with a letter tile or a file load as fallbacks, and the result is posted to the
 * main handler.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.MuteListAdapter
import com.zalrebex.zangi.callbacks.IntSelectionListener
import com.zalrebex.zangi.core.api2.BadgeManager
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.isHide
import com.zalrebex.zangi.items.TypedSelection
import com.zalrebex.zangi.listener.ProfileListener
import com.zalrebex.zangi.managers.BooleanPreferences
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.groupcall.GroupMembersFragment
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.screens.utils.LetterTileProvider
import com.zalrebex.zangi.screens.utils.NameTextView
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.socios.fragments.ContactProfileFragment
import com.google.android.material.appbar.AppBarLayout
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.ChatMemberComparator
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UIUtils
import java.io.Serializable
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlin.reflect.KProperty
import java.io.File
import java.io.IOException

/**
 * Group info screen built entirely in code, a collapsing avatar header over a scrolling list of
 * setting rows and members. It registers itself with RoomManager as a RoomModel so room updates
 * reach it.
 * Group info screen. It also implements RoomModel, so room updates reach it through infoChanged
 * and destroy.
 */
class GroupInfoFragmentView : BaseCallScreenFragment(), RoomModel {

    private val logTag = GroupInfoFragmentView::class.java.canonicalName
    /**
     * Ids for the items built in onCreateOptionsMenu. onOptionsItemSelected sends editMenuItemId,
     * addMenuItemId, deleteMenuItemId and doneMenuItemId to the group edit screen.
     */
    private val editMenuItemId = 91
    private val addMenuItemId = 92
    /**
     * Id of the third menu item, the leave-group entry. onOptionsItemSelected opens the leave
     * bottom sheet for it.
     */
    private val collapseThreshold = 93
    private val leaveMenuItemId: Int = 94
    private val deleteMenuItemId: Int = 95
    private val doneMenuItemId: Int = 96
    /**
     * createMemberRow fills this with one ContactNumber per matched member number. It is cleared
     * on each rebuild and handed to ChatScreenManager.contactList when the add-member screen
     * opens.
     */
    private val groupContacts = ArrayList<ContactNumber>()

    /**
     * Matches an empty or all-ASCII-alphanumeric string; createLetterAvatar tests only the first
     * character of a name against it.
     */
    private var letterPattern = Pattern.compile("[a-zA-Z0-9]*")
    private val numberRegex = "[^0-9]*"

    private var collapsingToolbarParams: CollapsingToolbarLayout.LayoutParams? = null
    private lateinit var membersContainer: LinearLayout
    private lateinit var nestedScrollView: NestedScrollView
    private var headerView: View? = null
    private var membersDivider: View? = null
    private lateinit var groupSettingsDivider: View
    private lateinit var notificationDivider: View
    private lateinit var notificationPreviewDivider: View
    private var actionsLayout: LinearLayout? = null
    /**
     * Set in onCreateView so that the fragment's Toolbar can become the support action bar.
     */
    private var hostActivity: AppCompatActivity? = null
    private var animationStarted: Boolean = false
    /**
     * Stays null until the header first animates, so the avatar's x is left untouched before then.
     */
    private var toolbarOffset: Float? = null

    private lateinit var groupName: SimpleTextView
    private lateinit var membersSizeTextView: SimpleTextView
    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationPreviewLayout: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var groupSettingsLayout: LinearLayout
    private lateinit var buttonsLayout: LinearLayout

    private var voiceCallButton: Button? = null
    private lateinit var videoCallButton: Button
    private lateinit var chatButton: Button
    private lateinit var addMemberButton: Button

    /**
     * Points at group.actualMembers itself, so the sort in rebuildMemberList reorders the group's
     * own list. It is also handed to ContactsTabFragment.pendingMembers.
     */
    private var members: MutableList<ChatMember>? = null
    /**
     * Epoch milliseconds of the last profile open, used by the one-second tap guard in
     * openContactProfile.
     */
    private var lastActionTime: Long = 0
    private var group: ZangiGroup? = null
    private var pendingValue: Int? = null
    private lateinit var nameStatusLayout: LinearLayout

    /**
     * Start and end margin of the name block in pixels. It is also the block's x when the header
     * is fully expanded.
     */
    private val sideMargin = 30.dpToPx()

    private lateinit var groupChatReceiver: BroadcastReceiver
    private var addMemberLayout: LinearLayout? = null
    private var editMenuItem: MenuItem? = null
    private var addMenuItem: MenuItem? = null
    private var extraMenuItem: MenuItem? = null

    /**
     * Decides the mirrored offsets in the header animation and in the value views. The SDK 17
     * check matches the API level at which Configuration gained layoutDirection.
     */
    private val isRTL by lazy {
        val configuration = resources.configuration
        Build.VERSION.SDK_INT >= 17 && configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Screen width in pixels, used as the avatar height, so the expanded header is square. It
     * reads activity!!, so the first read needs an attached activity.
     */
    private val CONTACT_IMAGE_HEIGHT by lazy {
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.widthPixels
    }

    /**
     * Set only by refreshMenuVisibility, on its mixed-role branch. When true, the edit items are
     * hidden in onCreateOptionsMenu and in refreshMenuVisibility's final branch.
     */
    private var isRegularMember: Boolean = false
    /**
     * 56dp in pixels. onCreateAnimator shrinks the toolbar from this height, and the offset
     * listener uses it as the base of toolbarPositionY.
     */
    private val toolbarHeight = 56.dpToPx()
    private var headerLayout: RelativeLayout? = null
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var collapsingToolbarTopBackground: View
    private var toolbar: Toolbar? = null
    /**
     * Name text sizes when expanded (24) and collapsed (17). Their ratio, about 0.71, is the
     * smallest avatar scale the offset listener reaches.
     */
    private val expandedScale = 24f
    /**
     * Header offset at which the collapse animation ends: the image height minus the 227dp
     * expandedHeight.
     */
    private val COLLAPSING_TOOLAR_OFFSET_END by lazy { CONTACT_IMAGE_HEIGHT - expandedHeight }

    private val membersTextSize = 13

    private val collapsedScale = 17f

    private val TEXT_SIZE_FUNCTIONAL_BUTTON by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_text_size)
    }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_property_text_size)
    }

    private val TEXT_SIZE_CALL_BUTTON by lazy {
        resources.getDimension(R.dimen.contact_info_call_button_text_size)
    }

    /**
     * Header offset at which the collapse animation starts: the image height less the toolbar, and
     * from Lollipop on less the status bar too. Example: a 1080px image, a 168px toolbar and a
     * 72px status bar give 840.
     */
    private val COLLAPSING_TOOLAR_OFFSET_START by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT - STATUS_BAR_HEIGHT).toInt()
        } else {
            (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT).toInt()
        }
    }

    private val CONTACT_TILE_AVATAR_SIZE by lazy {
        resources.getDimension(R.dimen.contact_info_avatar_size).toInt()
    }

    private val NUMBER_LIST_ITEM_HEIGHT by lazy {
        resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt()
    }

    private val TOOLBAR_HEIGHT by lazy {
        UIUtils.getActionBarHeight(context).toFloat()
    }

    /**
     * Toolbar plus status bar from Lollipop on. setCollapseThresholdAndCornerRadius starts the
     * scrim trigger at this height.
     */
    private val TOOLBAR_HEIGHT_FULL_SIZE by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TOOLBAR_HEIGHT + STATUS_BAR_HEIGHT
        } else {
            TOOLBAR_HEIGHT
        }
    }

    /**
     * Looks up the system status_bar_height dimen by name and gives 0 when the identifier is not
     * found.
     */
    private val STATUS_BAR_HEIGHT by lazy {
        val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
    }

    /**
     * This value and the TEXT_VIEW and NAME_STATUS values below take the views' measured size and
     * position on first read. They must not be read before layout, and afterwards they stay fixed
     * even if the name changes.
     */
    private val TEXT_VIEW_HEIGHT by lazy {
        groupName.height.toFloat()
    }

    /**
     * 227dp. COLLAPSING_TOOLAR_OFFSET_END subtracts it from the image height, and the offset
     * listener uses it as the name block's x target when collapsed.
     */
    private val expandedHeight = 227.dpToPx()
    private val TEXT_VIEW_WIDTH: Float by lazy { groupName.width.toFloat() }
    private val TEXT_VIEW_X: Float by lazy { groupName.x }
    private val TEXT_VIEW_Y: Float by lazy { groupName.y }
    private val NAME_STATUS_LAYOUT_Y: Float by lazy { nameStatusLayout.y }
    private val CONTACT_STATUS_WIDTH: Int by lazy { membersSizeTextView.width }

    // A quarter of the width left after 32dp of margins, at most 100dp.
    private val COLL_BOTTOM_LENGTH: Int by lazy {
        // Example: a width of 1080px at 3x density gives (1080 - 96) / 4 = 246px. That is under
        // the 300px cap, so each button is 246px wide.
        val width = (CONTACT_IMAGE_HEIGHT - 32.dpToPx()) / 4
        if (width > 100.dpToPx()) {
            100.dpToPx()
        } else {
            width
        }
    }
    /**
     * 18dp in pixels. It is the name block's bottom margin and is also compared against menu item
     * ids in onOptionsItemSelected.
     */
    private val backMenuItemId = 18.dpToPx()
    /**
     * Width term behind the avatar's x shift in the offset listener; it is scaled by one minus the
     * 17/24 size ratio.
     */
    private val toolbarScale: Float = 9.5f.dpToPxFloat()
    /**
     * Length in milliseconds of both onCreateAnimator and animateAndFinish.
     */
    private val animationDuration: Long = 300
    private val animationDuration2: Long = 230

    /**
     * Hides both notification rows and their dividers once the user is kicked, and shows the
     * deleted-group title when the group is gone. It also re-applies the add-member row rule and
     * asks for the options menu to be rebuilt.
     */
    private fun updateNotificationVisibility() {
        if (isUserKicked()) {
            notificationLayout.visibility = View.GONE
            notificationDivider.visibility = View.GONE
            if (group?.isDeleted == true) membersSizeTextView.text = context?.getString(R.string.group_delete_title)
            notificationPreviewDivider.visibility = View.GONE
            notificationPreviewLayout.visibility = View.GONE
        } else {
            notificationLayout.visibility = View.VISIBLE
            notificationDivider.visibility = View.VISIBLE
            notificationPreviewDivider.visibility = View.VISIBLE
            notificationPreviewLayout.visibility = View.VISIBLE
        }
        startRecordVideo()
        activity?.invalidateOptionsMenu()
    }

    /**
     * Runs at construction, before onCreateView, so the screen id is set before any view exists.
     */
    init {
        setPendingNumber(logTag)
        setCurrentScreen(BaseCallScreenFragment.ScreenId.TAB_INFO_T)

    }
    companion object {
        /**
         * A weak reference, so this static field does not keep a destroyed fragment alive. It is
         * replaced on every onCreateView.
         */
        private var instanceRef: WeakReference<GroupInfoFragmentView>? = null
        fun getInstanceRef(): WeakReference<GroupInfoFragmentView>? {
            return instanceRef
        }

        val instance: WeakReference<GroupInfoFragmentView>?
            get() = instanceRef
    }
    private var mediaDivider: View? = null
    private var footerView: View? = null
    private var actionButton: Button? = null
    /**
     * String resource of the default preview label, chosen from the global flag. The picker uses
     * it to recognise the default choice.
     */
    private var muteOption: Int? = null

    /**
     * Reads preferences, so onCreateView calls it on a worker thread. A per-conversation value
     * stored under NOTIFICATION plus the jid gives On or Off. Without one, the label is the
     * default string picked from the global show-preview flag, which is also kept in muteOption.
     */
    private fun getNotificationPreviewLabel(): String {
        val pref = BooleanPreferences()

        muteOption = if (pref.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW") == true) {
            R.string.show_preview_default_on
        } else {
            R.string.show_preview_default_off
        }
        val option =
            if (RoomManager.conversation != null) {
                pref.getNullableBoolean(("NOTIFICATION" + RoomManager.conversation?.conversationJid))
            } else {
                null
            }

        val label = option?.let {
            if (it) {
                resources.getString(R.string.on)
            } else {
                resources.getString(R.string.off)
            }
        } ?: (context ?: MainApplication.getMainContext()).getString(muteOption!!)
        return label
    }

    /**
     * Builds a right-aligned gray label that fills the rest of the row (0 width, weight 1) and
     * keeps 35dp clear on the trailing side, mirrored for RTL. Member rows use it for the admin
     * and creator labels.
     */
    private fun createValueTextView(): TextView = TextView(activity).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(Color.GRAY)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMarginBottom)
        gravity = Gravity.END

        layoutParams = LinearLayout.LayoutParams(
            dpToPx(0),
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            weight = 1f
            if (isRTL) {
                setMargins(
                    dpToPx(35), 0, 0, 0
                )
            } else {
                setMargins(
                    0, 0, dpToPx(35), 0
                )
            }
        }
    }

    // Moves, scales and fades the header views while the app bar collapses.
    private fun createOffsetChangedListener(): AppBarLayout.OnOffsetChangedListener =
        object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
                var nameX: Float = sideMargin.toFloat()
                var nameY = 0f
                var alpha = 1f
                var iconScale = 1f
                var toolbarPositionY = 0f

                // The header animates only once CONTACT_IMAGE_HEIGHT + i drops below COLLAPSING_TOOLAR_OFFSET_START. Above
                // that point every value stays at its expanded default.
                if (CONTACT_IMAGE_HEIGHT + i < COLLAPSING_TOOLAR_OFFSET_START) {
                    // alpha runs from 1 at COLLAPSING_TOOLAR_OFFSET_START down to 0 at COLLAPSING_TOOLAR_OFFSET_END, and drives
                    // every interpolation below.
                    alpha = (CONTACT_IMAGE_HEIGHT + i - COLLAPSING_TOOLAR_OFFSET_END).toFloat() / (COLLAPSING_TOOLAR_OFFSET_START - COLLAPSING_TOOLAR_OFFSET_END)
                    // Example, at 3x density: a 1080px image with start 840 and end 399. At i =
                    // -620 the visible height is 460, so alpha = 61 / 441 ≈ 0.14 and iconScale =
                    // (17 + 7 × 0.14) / 24 ≈ 0.75.
                    iconScale = (collapsedScale + (expandedScale - collapsedScale) * alpha) / expandedScale

                    // Half of (1 - alpha) times this value is taken off the avatar's x (added in
                    // RTL). The shift is 0 when expanded and largest when collapsed.
                    val scaleDiff = toolbarScale * (1 - (collapsedScale / expandedScale))
                    val scaledOffsetYBase = TEXT_VIEW_HEIGHT * (1 - (collapsedScale / expandedScale))
                    // nameY is applied to the avatar, not to the name block; it moves down by half
                    // the height lost to scaling.
                    nameY = TEXT_VIEW_Y + (scaledOffsetYBase - scaledOffsetYBase * alpha) / 2
                    // The difference between the fixed 56dp and the theme's action bar height,
                    // phased in as alpha falls.
                    toolbarPositionY = (toolbarHeight - TOOLBAR_HEIGHT) * (1 - alpha)

                    toolbarOffset = if (isRTL) {
                        TEXT_VIEW_X + ((scaleDiff - scaleDiff * alpha) / 2)
                    } else {
                        TEXT_VIEW_X - ((scaleDiff - scaleDiff * alpha) / 2)
                    }

                    // The name block slides from sideMargin toward expandedHeight, toward the left
                    // in RTL.
                    nameX = if (isRTL) {
                        sideMargin.toFloat() - (expandedHeight - sideMargin.toFloat()) * (1 - alpha)
                    } else {
                        sideMargin.toFloat() + (expandedHeight - sideMargin.toFloat()) * (1 - alpha)
                    }
                } else if (toolbarOffset != null) {
                    // Above the start point, once the header has animated, the avatar's x returns
                    // to the name view's captured x.
                    toolbarOffset = TEXT_VIEW_X
                }

                toolbarOffset?.let { contactImage.x = it }

                // When the member count text is empty, the avatar's y also gets half of
                // toolbarPositionY.
                contactImage.y = nameY + if (membersSizeTextView.text.isNullOrEmpty()) {
                    (toolbarPositionY.toInt() / 2)
                } else 0
                // These rows and dividers fade with alpha, so they are fully transparent when the
                // bar is collapsed.
                notificationLayout.alpha = alpha
                membersDivider?.alpha = alpha
                mediaDivider?.alpha = alpha

                nameStatusLayout.x = nameX
                nameStatusLayout.y = toolbarPositionY + NAME_STATUS_LAYOUT_Y

                contactImage.scaleX = iconScale
                contactImage.scaleY = iconScale
            }
        }

    /**
     * Loads the member configuration from MemberConfigurationDao when the group lacks one, storing
     * it on both the group and the conversation's group. It then shows or hides the group-settings
     * row and the menu items from that configuration.
     */
    private fun refreshMenuVisibility() {
        group?.let { currentGroup ->
            if (currentGroup.configuration == null) {
                val configuration = MemberConfigurationDao.getByGroupId(currentGroup.filedUid)
                group?.configuration = configuration
                RoomManager.conversation?.zangiGroup?.configuration = configuration
            }
        }

        // No group, configuration or conversation, or a kicked user: the settings row and its
        // divider are hidden.
        if (group == null || group?.configuration == null || RoomManager.conversation == null || RoomManager.conversation?.isKicked == true) {
            groupSettingsDivider.hidden(true)
            groupSettingsLayout.hidden(true)
        } else if (group?.configuration?.adminState != AdminState.ALL_ADMIN) {
            // When not every member is an admin, plain members lose the settings row.
            // isRegularMember is updated only on this branch.
            val me = RoomManager.conversation?.me
            isRegularMember = me?.memberType == MemberRole.MEMBER
            groupSettingsDivider.hidden(me?.memberType == MemberRole.MEMBER)
            groupSettingsLayout.hidden(me?.memberType == MemberRole.MEMBER)
        } else {
            groupSettingsDivider.hidden(false)
            groupSettingsLayout.hidden(false)
        }

        updateNotificationVisibility()

        // The menu items are null until onCreateOptionsMenu runs, so these assignments do nothing
        // before then.
        if (RoomManager.conversation != null && RoomManager.conversation?.isKicked == true) {
            editMenuItem?.isVisible = false
            addMenuItem?.isVisible = false
            extraMenuItem?.isVisible = false
        } else if (RoomManager.conversation?.getMemberType(UserProfileHelper.getUsername()) == MemberRole.MEMBER) {
            // A plain member sees edit and add only if everyone is an admin, or if editing the
            // photo or the name is not restricted to admins. The leave item keeps its last
            // visibility.
            editMenuItem?.isVisible = group?.configuration != null && (group?.configuration?.adminState == AdminState.ALL_ADMIN || RoomManager.conversation?.getEditPhotoState() != MemberConfigeState.ONLY_ADMINS || RoomManager.conversation?.getEditNameState() != MemberConfigeState.ONLY_ADMINS)
            addMenuItem?.isVisible = group?.configuration != null && (group?.configuration?.adminState == AdminState.ALL_ADMIN || RoomManager.conversation?.getEditPhotoState() != MemberConfigeState.ONLY_ADMINS || RoomManager.conversation?.getEditNameState() != MemberConfigeState.ONLY_ADMINS)
        } else {
            editMenuItem?.isVisible = !isRegularMember
            addMenuItem?.isVisible = !isRegularMember
            extraMenuItem?.isVisible = true
        }
    }

    /**
     * The dialog returns the chosen label, so the choice is found by comparing it with the On, Off
     * and default strings. On and Off store a per-conversation flag. The default removes that
     * flag, so getNotificationPreviewLabel falls back to the global one. Preference writes run on
     * new threads, while the row text changes right away.
     */
    private fun showNotificationPreviewPicker() {
        DialogUtils.showCacheDialog(context, Any(), AlertDialogHelper.AlertType.NOTIFICATION_PREVIEW, object : AlertDialogHelper.Listener {
            override fun onItemsSelected(_strList: List<String>) {}

            override fun onItemSelected(_itemStr: String) {
                val preferencesRef = WeakReference(BooleanPreferences())
                if (_itemStr == context!!.getString(R.string.on)) {
                    if (RoomManager.conversation != null) {
                        Thread {
                            preferencesRef.get()?.putBoolean(("NOTIFICATION" + RoomManager.conversation?.conversationJid), true)
                        }.start()
                        getValueTextView(notificationPreviewLayout)?.text = resources.getString(R.string.on)
                        DialogUtils.dismissCurrentDialog()
                    }
                } else if (_itemStr == context!!.getString(R.string.off)) {
                    if (RoomManager.conversation != null) {
                        Thread {
                            preferencesRef.get()
                                ?.putBoolean("NOTIFICATION" + RoomManager.conversation?.conversationJid, false)
                        }.start()
                        getValueTextView(notificationPreviewLayout)?.text = resources.getString(R.string.off)
                        DialogUtils.dismissCurrentDialog()
                    }
                } else {
                    // The default choice is recognised by the string that muteOption currently
                    // names.
                    if (_itemStr == context!!.getString(muteOption!!) && RoomManager.conversation != null) {
                        Thread {
                            preferencesRef.get()?.remove(("NOTIFICATION" + RoomManager.conversation?.conversationJid))
                        }.start()
                        muteOption?.let {
                            getValueTextView(notificationPreviewLayout)?.text = (context ?: MainApplication.getMainContext()).getString(
                                    it)
                        } ?: run {
                            val showPreview: Boolean? = preferencesRef.get()?.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW")
                            muteOption = if (showPreview!!) {
                                R.string.show_preview_default_on
                            } else {
                                R.string.show_preview_default_off
                            }
                            getValueTextView(notificationPreviewLayout)?.text = (context ?: MainApplication.getMainContext()).getString(
                                    muteOption!!)
                        }
                        DialogUtils.dismissCurrentDialog()
                    }
                }
            }
        })
    }

    /**
     * Stops with a toast when offline, and silently when the user is kicked. Only the mode and the
     * conversation go in the intent; the member list and the collected contact numbers are passed
     * through static fields before the activity starts.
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
        intent.putExtra("conversation", RoomManager.conversation)
        ContactsTabFragment.pendingMembers = members
        ChatScreenManager.contactList = groupContacts
        activity!!.startActivity(intent)
    }

    /**
     * Recreates every row. It clears the container and groupContacts, adds the add-member row,
     * applies startRecordVideo to it, then adds one row per member in ChatMemberComparator order.
     */
    private fun rebuildMemberList() {
        membersContainer?.removeAllViews()
        val isRtl = LayoutDirectionManager.isRtl()
        groupContacts.clear()
        // A new add-member row is built each time, so addMemberLayout always points at the one on
        // screen.
        addMemberLayout = createAddMembersLayout(isRtl)
        // Must come after the new row is built, since it sets the visibility of addMemberLayout.
        startRecordVideo()
        membersContainer?.addView(addMemberLayout)
        if (group?.actualMembers != null) {
            members = group!!.actualMembers
            Collections.sort(members, ChatMemberComparator())
            for (i in 0 until members!!.size) {
                membersContainer?.addView(createMemberRow(members!![i], i, isRtl))
            }
        }
    }

    /**
     * Shared media needs the group uid, which the row's click handler passes on as the jid.
     */
    private fun updateSharedMediaVisibility() {
        if (group != null && group!!.filedUid != null) {
            sharedMediaLayout.visibility = View.VISIBLE
        } else {
            sharedMediaLayout.visibility = View.GONE
        }
    }

    /** Shows the group of the reloaded conversation: its member count, members and menu. */
    private fun updateGroupDetails() {
        // Keeps the previous group if the reloaded conversation has none.
        group = RoomManager.conversation?.zangiGroup ?: group
        membersSizeTextView.text = group?.actualMembers?.size.toString() + " " + resources.getString(R.string.members_lowercase_text)
        rebuildMemberList()
        refreshMenuVisibility()
    }

    /**
     * With more than one room model registered and a non-empty activity back stack (or no fragment
     * manager), back pops this fragment's child stack instead. Otherwise, if a
     * GroupMembersFragment is on the activity stack, the call returns and does nothing. Only then
     * does the base goBack run.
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
                    val membersFragment = fm.findFragmentByTag(GroupMembersFragment.TAG)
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
        val conversation = RoomManager.conversation
        // A kicked user, or a group without a loaded configuration, gets the row hidden and the
        // button disabled.
        if (conversation != null && conversation.isKicked) {
            addMemberLayout?.let { it.hidden(true) }
            addMemberButton?.isEnabled = false
        } else {
            if (group?.configuration != null) {
                // In a mixed-role group, only a plain member blocked by an admin-only add rule
                // loses the row; showLayout true means hide.
                if (group?.configuration?.adminState != AdminState.ALL_ADMIN) {
                    var showLayout = false
                    if (RoomManager.conversation
                            ?.me?.memberType == MemberRole.MEMBER && RoomManager.conversation
                            ?.getAddMemberState() == MemberConfigeState.ONLY_ADMINS
                    ) {
                        showLayout = true
                    }
                    addMemberLayout?.let { it.hidden(showLayout) }
                    addMemberButton?.isEnabled = !showLayout
                } else {
                    addMemberLayout?.let { it.hidden(false) }
                    addMemberButton?.isEnabled = true
                }
            } else {
                addMemberLayout?.let { it.hidden(true) }
                addMemberButton?.isEnabled = false
            }
        }
    }

    /**
     * Does nothing while more than one room model is registered over a non-empty back stack.
     * Otherwise it rebuilds three items: edit shown as an action, plus edit and leave in the
     * overflow. It then hides them for plain members or for a kicked user.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (RoomManager.models.size > 1) {
            val supportFragmentManager = activity?.supportFragmentManager
            if (supportFragmentManager == null || supportFragmentManager.backStackEntryCount != 0) {
                return
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
        if (menu != null) {
            menu.clear()
            // Titles come from next_btn, edit and leave_group_text; onOptionsItemSelected acts on
            // the ids, not the titles.
            editMenuItem = menu.add(0, editMenuItemId, 100, R.string.next_btn)
            addMenuItem = menu.add(1, addMenuItemId, 100, R.string.edit)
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
            val conversation = RoomManager.conversation
            if (conversation != null && conversation.isKicked) {
                editMenuItem?.setVisible(false)
                addMenuItem?.setVisible(false)
                extraMenuItem?.setVisible(false)
            }
        }
    }

    /**
     * Ignores transit and nextAnim and always returns a 300 ms animator from 0 to 1. Each frame
     * shrinks the toolbar from 56dp to 0 and sets the app bar expanded or collapsed without
     * animation. It tints the toolbar and status bar while the offset stays non-negative, and
     * raises the scrim trigger and the avatar corner radius.
     */
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        val animator: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        // Lazy, so the dimension is read only on the first frame.
        val toolbarHeightDelta by lazy { animationDistance - toolbarHeight }
        if (Build.VERSION.SDK_INT < 21) {
            animator.setInterpolator(AccelerateInterpolator())
        }
        animator.setDuration(animationDuration)
        animator.addUpdateListener { valueAnimator ->
            val progress = valueAnimator.animatedValue as Float
            val startToolbar: Float = contactImage.height.toFloat()
            // Example: with a 50px delta and a 1080px avatar, progress 0.05 gives -4. From that
            // frame on the bar is collapsed and colour blending stops.
            val desiredOffset: Float = toolbarHeightDelta - progress * startToolbar
            toolbarOffset = progress
            appBarLayout.setExpanded(desiredOffset >= 0, false)
            appBarLayout.invalidate()
            toolbar?.requestLayout()
            val layoutParams = toolbar?.layoutParams
            layoutParams?.height = ((1 - progress) * toolbarHeight).toInt()
            toolbar?.setLayoutParams(layoutParams)
            if (desiredOffset >= 0) {
                setToolbarAndStatusBarColor(progress)
            }
            setCollapseThresholdAndCornerRadius(progress)
        }
        return animator
    }

    /** Blends the toolbar and the status bar from clear to the header colour as progress goes from 0 to 1. */
    private fun setToolbarAndStatusBarColor(progress: Float) {
        val color = ColorUtils.blendARGB(Color.TRANSPARENT, ContextCompat.getColor(requireContext(), R.color.contact_info_status_bar_color), progress)
        toolbarLayout.setBackgroundColor(color)
        activity?.window?.statusBarColor = color
    }

    /**
     * Moves the height at which the header scrim shows from the toolbar up to the full image, and
     * rounds the image corners up to avatarRadius, as progress goes from 0 to 1.
     */
    private fun setCollapseThresholdAndCornerRadius(progress: Float) {
        // Example: a 224px full toolbar and a 1080px image give a trigger of 224 at progress 0,
        // 652 at 0.5 and 1080 at 1.
        collapsingToolbarLayout.scrimVisibleHeightTrigger = (TOOLBAR_HEIGHT_FULL_SIZE + (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT_FULL_SIZE) * progress).toInt()
        val radius = avatarRadius * progress
        // A new outline provider is built each frame so that it captures the current radius;
        // clipping is off while the radius is 0.
        contactImage.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        contactImage.clipToOutline = radius > 0
    }

    /**
     * Both RoomModel callbacks name RoomModel explicitly, so they run the interface's default
     * implementations.
     */
    override fun destroy() {
        super<RoomModel>.destroy()
    }

    override fun infoChanged(conversation: Conversation) {
        super<RoomModel>.infoChanged(conversation)
    }
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var chatBackgroundDivider: View
    private lateinit var sharedMediaDivider: View
    private lateinit var parentLayoutV: LinearLayout
    private lateinit var callButton: Button
    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var toolbarLayout: Toolbar

    // Builds the group info screen, wires its click listeners and reacts to group, mute and contact updates.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context, no view is built and nothing is registered.
        if (context == null) {
            return null
        }
        // Published first, so the companion accessors return the newest instance.
        instanceRef = WeakReference(this)
        hostActivity = activity as AppCompatActivity
        // Applied to the context before any view is created, so every view below is built with
        // this theme.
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
        // Posted to run after the first layout pass. If a behavior is set by then, the bar starts
        // pulled up by one toolbar height.
        appBarLayout.post {
            val layoutParams = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
            if (layoutParams.behavior != null) {
                val behavior = (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
                behavior.setTopAndBottomOffset(-TOOLBAR_HEIGHT.toInt())
            }
        }
        appBarLayout.addOnOffsetChangedListener(createOffsetChangedListener())
        collapsingToolbarLayout = CollapsingToolbarLayout(requireContext())
        appBarLayout.addView(collapsingToolbarLayout)
        (collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams).setScrollFlags(3)
        contactImage = ImageView(requireContext())
        // The avatar height is CONTACT_IMAGE_HEIGHT, and the header's expanded height
        // follows from it.
        val params = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, CONTACT_IMAGE_HEIGHT)
        // Collapse mode 2 is parallax, so the image scrolls more slowly than the bar.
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
        // Top and bottom gradient strips, each 75dp. They stay hidden until updateContactImage
        // shows them for a full picture.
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
        // Collapse mode 1 pins the toolbar, so it stays in place while the header scrolls.
        params1.setCollapseMode(1)
        // The status bar color can only be set from Lollipop on. On those versions the toolbar is
        // also pushed down by STATUS_BAR_HEIGHT so it sits below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            val window = activity!!.window
            window.statusBarColor = resources.getColor(R.color.contact_info_status_bar_color)
            params1.setMargins(0, STATUS_BAR_HEIGHT, 0, 0)
        }
        toolbarLayout.layoutParams = params1
        // The toolbar becomes the support action bar, with the up arrow that onOptionsItemSelected
        // handles as android.R.id.home. The title is cleared because groupName draws the name.
        hostActivity?.setSupportActionBar(toolbarLayout)
        hostActivity?.supportActionBar!!.setDisplayShowHomeEnabled(true)
        hostActivity?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)
        hostActivity?.title = null
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()
        nameStatusLayout = LinearLayout(requireContext())
        nameStatusLayout.orientation = LinearLayout.VERTICAL
        collapsingToolbarLayout.addView(nameStatusLayout)
        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT)
        nameStatusLayoutParams.gravity = Gravity.BOTTOM
        nameStatusLayoutParams.setMargins(sideMargin, 0, sideMargin, backMenuItemId)
        nameStatusLayout.layoutParams = nameStatusLayoutParams
        groupName = SimpleTextView(requireContext())
        groupName.textSize = expandedScale.toInt()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            groupName.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        groupName.textColor = Color.WHITE
        groupName.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        nameStatusLayout.addView(groupName)
        membersSizeTextView = SimpleTextView(requireContext())
        membersSizeTextView.textSize = membersTextSize
        membersSizeTextView.textColor = Color.WHITE
        val p4 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // 5 raw pixels, not dp.
        p4.topMargin = 5
        membersSizeTextView.layoutParams = p4
        nameStatusLayout.addView(membersSizeTextView)
        nestedScrollView = NestedScrollView(requireContext())
        val nestedParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
        // ScrollingViewBehavior places the list below the app bar and passes its scrolling on to
        // the collapse.
        nestedParams.setBehavior(AppBarLayout.ScrollingViewBehavior())
        nestedScrollView.layoutParams = nestedParams
        nestedScrollView.clipToPadding = false
        coordinatorLayout.addView(nestedScrollView)
        nestedScrollView.setBackgroundColor(Color.WHITE)
        parentLayoutV = LinearLayout(requireContext())
        parentLayoutV.orientation = LinearLayout.VERTICAL
        val actionParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        parentLayoutV.layoutParams = actionParams
        // Takes the conversation from the host intent. If the extra is missing or of another type,
        // the exception is swallowed and RoomManager.conversation keeps its earlier value.
        try {
            RoomManager.conversation = activity?.intent?.getSerializableExtra("com.zalrebex.sociosnetwork.GET_GROUP_CHAT") as Conversation
        } catch (e: Exception) {
        }
        // Number of media files, shown as the value of the shared media row; "0" without a
        // conversation.
        val isRead: String = if (RoomManager.conversation != null) {
            Engine.getInstance().transportService.getConversationMediaFiles(RoomManager.conversation?.conversationJid, false).size.toString()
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
        // The video button is created and styled but hidden and disabled; the group call button
        // shows with chat and add-member.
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
        // Refuses while another call session exists. A group with more than four members opens a
        // member picker; a smaller group starts a conference call at once and writes 4 under
        // callScreenAction in the launch bundle.
        callButton.setOnClickListener(View.OnClickListener {
            if (AvSession.getSessionCount() > 0) {
                showToastResAlt(R.string.is_on_anoter_call)
                return@OnClickListener
            }
            val getMembers = group?.allMembers
            if (getMembers != null && getMembers.size > 4) {
                if (activity != null) {
                    val grMembers = GroupMembersFragment()
                    grMembers.setMembers(getMembers)
                    val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                    fragmentTransaction?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                    if (fragmentTransaction != null) {
                        fragmentTransaction.addToBackStack(GroupMembersFragment.TAG)
                        fragmentTransaction.add(R.id.main_layout_general, grMembers, GroupMembersFragment.TAG)
                        fragmentTransaction.commitAllowingStateLoss()
                    }
                    // Runs the transaction at once, so the picker is added before the click
                    // handler returns.
                    activity?.supportFragmentManager?.executePendingTransactions()
                }
            } else if (group != null) {
                ConferenceManager.startCall(group!!, true)
                Engine.getInstance().screenService.launchBundle.putInt(AppConstants.callScreenAction, 4)
            }
        })
        // Uses the group's conversation, or gets or creates one by uid, then opens the chat screen
        // and leaves this screen.
        chatButton.setOnClickListener(View.OnClickListener {
            val conversation = group?.conversation
                ?: ZangiEngine.getInstance().transportService.getOrCreateGroupConversation(group?.filedUid)
            ChatScreenManager.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false)
            editMenuItem?.isVisible = false
            goBack()
        })
        addMemberButton.setOnClickListener { openAddMemberScreen() }
        sharedMediaLayout = LinearLayout(requireContext())
        addSettingRow(sharedMediaLayout, R.color.color_black, R.string.shared_media_text, true, true, isRead)
        nestedScrollView.addView(parentLayoutV)
        // Needs a conversation at this point; the !! throws without one. The conversation is then
        // reloaded by its id.
        RoomManager.conversation = Engine.getInstance().transportService.getConversationById(RoomManager.conversation!!.conversationFildId)
        group = RoomManager.conversation?.zangiGroup
        updateSharedMediaVisibility()
        val muteItem = getMuteManager().getMuteItem(RoomManager.conversation)
        notificationLayout = LinearLayout(requireContext())
        // Shows the current mute text, or On through addSettingRow's fallback when there is no
        // mute item. The row gets a top margin only when shared media is hidden.
        addSettingRow(notificationLayout, R.color.color_black, R.string.notification_settings, true, sharedMediaLayout.isHide(), if (muteItem != null) formatMuteText(muteItem.muteType, muteItem.getTotalTime(), true) else "")
        notificationLayout.setOnClickListener { showMuteOptions(RoomManager.conversation, null) }
        notificationPreviewLayout = LinearLayout(requireContext())
        // Starts as On; the thread below replaces it with the stored label.
        addSettingRow(notificationPreviewLayout, R.color.color_black, R.string.notification_preview_text, true, false, resources.getString(R.string.on))
        notificationPreviewLayout.setOnClickListener { showNotificationPreviewPicker() }
        // Reads preferences off the main thread and posts the label back to the main looper.
        val runnable = Runnable {
            val str = getNotificationPreviewLabel()
            Handler(Looper.getMainLooper()).post {
                getValueTextView(notificationPreviewLayout)?.text = str
            }
        }
        val th = Thread(runnable)
        th.start()
        chatBackgroundLayout = LinearLayout(requireContext())
        addSettingRow(chatBackgroundLayout, R.color.color_black, R.string.chat_bg)
        chatBackgroundLayout.setOnClickListener {
            // Needs a conversation jid. The permission check runs first, and the background screen
            // opens either at once or from its callback.
            checkPermissionAndChooseBackgroundFor(RoomManager.conversation?.conversationJid!!)
        }
        // Falls back to the literal text Group when the name is null or empty.
        var displayName = group?.getFiledName()
        if (group?.getFiledName() == null || group?.getFiledName() == "") {
            displayName = "Group"
        }
        groupName.text = displayName
        chatBackgroundDivider = View(requireContext())
        chatBackgroundDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (chatBackgroundDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), dpToPx(25))
        chatBackgroundDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.getAppContext(), R.color.contact_info_divider_color))
        groupSettingsLayout = LinearLayout(requireContext())
        addSettingRow(groupSettingsLayout, R.color.color_black, R.string.group_info_edit)
        // Adds a new GroupSettingsFragment over main_layout_general on the back stack and runs the
        // pending transactions at once.
        groupSettingsLayout.setOnClickListener(View.OnClickListener {
            val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
            fragmentTransaction?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
            if (fragmentTransaction != null) {
                fragmentTransaction.addToBackStack(GroupSettingsFragment().tag)
                fragmentTransaction.add(R.id.main_layout_general, GroupSettingsFragment())
                fragmentTransaction.commitAllowingStateLoss()
            }
            activity?.supportFragmentManager?.executePendingTransactions()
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
        // Rows go in this order: shared media, notifications, preview, chat background, then group
        // settings, each with a divider, followed by the member list. The visibility code hides
        // the settings row together with the divider placed before it.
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
        // Runs after membersContainer exists, since it fills that container.
        rebuildMemberList()
        // Acts only on broadcasts for this group's uid. A new group object refreshes the count,
        // the rows and the menu. A join also saves the conversation, a creation reopens the chat,
        // and a kick refreshes the shared media row.
        groupChatReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val groudId = intent.getStringExtra("com.zalrebex.sociosnetwork.GROUP_CHAT_ROOMID")
                val conversation = Engine.getInstance().transportService.getConversationByName(groudId)
                if (conversation == null || group == null || group?.filedUid != groudId) {
                    return
                }
                val zangiGroup: ZangiGroup? = conversation.zangiGroup
                if (zangiGroup != null) {
                    group = zangiGroup
                    membersSizeTextView.text = group?.actualMembers?.size.toString() + " " + resources.getString(R.string.members_lowercase_text)
                    rebuildMemberList()
                    RoomManager.conversation?.zangiGroup = group
                    refreshMenuVisibility()
                }
                // A join stops here after saving, so the created and kick branches never run for
                // it.
                if (intent.getAction() == "com.zalrebex.sociosnetwork.GROUP_CHAT_JOIN_ROOM") {
                    if (RoomManager.conversation != null) {
                        Engine.getInstance().transportService.updateConversation(RoomManager.conversation)
                    }
                    updateSharedMediaVisibility()
                    return
                }

                if (intent.getAction() == "com.zalrebex.sociosnetwork.GROUP_CHAT_CREATED") {
                    // The chat reopens only when the created group is the one shown on this
                    // screen.
                    if (RoomManager.conversation?.conversationJid == conversation.conversationJid) {
                        ChatScreenManager.openConversation(RoomManager.conversation?.conversationJid, RoomManager.conversation?.displayEmail, activity!!)
                    }
                } else if (intent.getAction() == "com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER") {
                    updateSharedMediaVisibility()
                }
            }
        }
        sharedMediaLayout.setOnClickListener(View.OnClickListener {
            if (group == null || group?.filedUid == null) {
                return@OnClickListener
            }
            val jidList = arrayOf(group?.filedUid)
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(AppConstants.userPhoneNumberForMediaKey, jidList)
            startActivity(intent)
        })
        // A change to this group updates the name, stores the group on the conversation, reloads
        // the avatar and refreshes the menu.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_CHANGED) { value ->
            val c = value as Conversation
            val group = c.zangiGroup
            if (group?.filedUid == this@GroupInfoFragmentView.group?.filedUid) {
                groupName.text = group?.filedName
                RoomManager.conversation?.zangiGroup = group
                // A real image is used as it is. A letter tile result (first is false) is replaced
                // by loadGroupAvatar's result when that is non-null.
                val loaded = loadGroupImage(group?.filedUid!!)
                if (loaded != null && !loaded.first) {
                    val img = loadGroupAvatar(group?.filedUid!!)
                    if (img != null) {
                        updateContactImage(img.first, img.second)
                    }
                } else if (loaded != null) {
                    updateContactImage(loaded.first, loaded.second)
                }
                refreshMenuVisibility()
            }
        }
        // Mute changes arrive as an Intent carrying the type and the end time, and the row text is
        // rebuilt from them.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.MUTE_CHANGED) { intent ->
            val it = intent as Intent
            val muteItemType = it.getSerializableExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_TYPE") as MuteItem.MuteType
            val muteItemTill = it.getLongExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_TILL_WHEN", 0.toLong())
            getValueTextView(notificationLayout)?.text = formatMuteText(muteItemType, muteItemTill, true)
        }
        // Rebuilds the member rows on the main handler so that names follow contact edits.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CONTACT_CHANGED) {
            MainApplication.getMainHandler().post { rebuildMemberList() }
        }
        // One receiver covers four actions; onDestroyView unregisters it.
        requireActivity().registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.sociosnetwork.GROUP_CHAT_JOIN_ROOM"))
        requireActivity().registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.sociosnetwork.GROUP_CHAT_LEAVE_ROOM"))
        requireActivity().registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.sociosnetwork.GROUP_CHAT_CREATED"))
        requireActivity().registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER"))
        // Uses the same image-then-avatar fallback as the GROUP_CHANGED handler and needs
        // group.filedUid to be set.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_IMAGE_CHANGED) {
            val loadedList = loadGroupImage(group?.filedUid!!)
            if (loadedList != null && !loadedList.first) {
                val img = loadGroupAvatar(group?.filedUid!!)
                if (img != null) {
                    updateContactImage(img.first, img.second)
                }
            } else if (loadedList != null) {
                updateContactImage(loadedList.first, loadedList.second)
            }
        }
        // The first avatar load runs on a worker thread and posts its result to the main handler.
        // A letter tile is replaced by loadGroupAvatar's result when that is non-null.
        if (group?.filedUid != null) {
            val fieldUidd = group?.filedUid!!
            val uidd = Runnable {
                val loaded = loadGroupImage(fieldUidd)
                if (loaded != null) {
                    val isLoaded = loaded.first
                    val bitmap = loaded.second
                    if (!isLoaded) {
                        val loadedList = loadGroupAvatar(fieldUidd)
                        if (loadedList != null) {
                            val finalLoaded = loadedList.first
                            val finalBitmap = loadedList.second
                            MainApplication.getMainHandler().post { updateContactImage(finalLoaded, finalBitmap) }
                        }
                    } else {
                        MainApplication.getMainHandler().post { updateContactImage(isLoaded, bitmap) }
                    }
                } else {
                    Logger.debug(logTag, "onResume, avatar is null")
                }
            }
            val thh = Thread(uidd)
            thh.start()
        } else {
            Logger.debug(logTag, "onResume, fieldUid is null")
        }
        // Registered last, so RoomManager reaches this model only once the view exists;
        // onDestroyView removes it.
        RoomManager.addModel(this)
        updateNotificationVisibility()
        return parentLayoutR
    }
    /**
     * Read lazily, for the toolbar delta in onCreateAnimator.
     */
    private val animationDistance by lazy { resources.getDimension(R.dimen.group_chat_head_info_label_margin_start) }
    private val avatarLazy by lazy { AppUtils.scaleDpToPx(10) }

    /**
     * Undoes the registrations made in onCreateView: the observers, the room model and the
     * broadcast receiver.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserverFromAll(this)
        RoomManager.removeModel(this)
        activity?.unregisterReceiver(groupChatReceiver)
    }

    /**
     * Up hides the edit item and goes back. The edit, add, done and delete ids all open the group
     * edit screen. The leave id, like backMenuItemId, opens a sheet offering to keep or delete the
     * history. Every handled case returns true, and anything else returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                editMenuItem?.isVisible = false
                goBack()
                return true
            }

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
                    // 0 leaves and keeps the history. 1 also dismisses the chat notification,
                    // deletes the history, closes the chat screen and refreshes the badge. Both
                    // act only while the user is still a member, and both go back before sending
                    // the leave.
                    when (newIndex) {
                        0 -> {
                            group = RoomManager.conversation?.zangiGroup
                            if (group?.containsMember(identityUsername)!!) {
                                goBack()
                                RoomManager.changeMemberRoleAndLeave(RoomManager.conversation!!, UserProfileHelper.getUsername(), null, false)
                            }
                            refreshMenuVisibility()
                        }

                        1 -> {
                            RoomManager.conversation?.conversationJid?.let {
                                Engine.getInstance().dismissChatNotification(it)
                            }
                            group = RoomManager.conversation?.zangiGroup
                            if (group?.containsMember(identityUsername)!!) {
                                goBack()
                                RoomManager.changeMemberRoleAndLeave(RoomManager.conversation!!, UserProfileHelper.getUsername(), null, true)
                                ChatScreenManager.closeConversationScreen()
                            }
                            refreshMenuVisibility()
                            BadgeManager.refreshBadge()
                        }
                    }
                }
            })
            // Returns true either way; the sheet is simply not shown when the activity is gone or
            // finishing.
            if (activity != null && !activity!!.isFinishing) {
                callTypeBottomSheet.show(childFragmentManager, logTag)
                return true
            } else {
                return true
            }
        }
        return false
    }

    /**
     * Skipped while more than one room model is registered. Otherwise it re-reads the three items
     * by id, so the fields match the current menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (RoomManager.models.size > 1) {
            return
        }
        super.onPrepareOptionsMenu(menu)
        editMenuItem = menu?.findItem(editMenuItemId)
        addMenuItem = menu?.findItem(addMenuItemId)
        extraMenuItem = menu?.findItem(collapseThreshold)
    }

    /**
     * Reloads the conversation by id on each resume (-1 when there is none), then refreshes the
     * count, members, menu and shared media. The count set first uses the old group and is
     * overwritten by updateGroupDetails.
     */
    override fun onResume() {
        super.onResume()
        membersSizeTextView.text =
            (group?.actualMembers?.size.toString() + " " + resources.getString(R.string.members_lowercase_text))
        RoomManager.conversation =
            Engine.getInstance().transportService.getConversationById(
                RoomManager.conversation?.conversationFildId ?: -1L
            )
        this.updateGroupDetails()
        updateSharedMediaVisibility()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Builds the add-members row: a divider on top, then the icon and label side by side. A tap
     * anywhere opens the add-member screen. The flag picks one of two margin sets, and
     * rebuildMemberList passes it the RTL result.
     */
    private fun createAddMembersLayout(isTablet: Boolean = false): LinearLayout {

        val actionsLayout = LinearLayout(activity)
        val layout = LinearLayout(activity)
        val textView = TextView(activity)
        val iconImageView = ImageView(activity)
        val dividerView = ImageView(activity)

        // The row reuses the fragment's own id.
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
                openAddMemberScreen()
            }
        })

        iconImageView.setImageResource(R.drawable.ic_add_members)

        actionsLayout.addView(dividerView)
        actionsLayout.addView(layout)

        actionsLayoutParams.setMargins(AppUtils.scaleDpToPx(16), 0, 0, 0)
        actionsLayout.layoutParams = actionsLayoutParams

        return actionsLayout
    }

    /**
     * Looks the contact up by number, then by numeric id, and marks it pending if neither finds
     * one. A non-numeric number throws at toLong. The profile screen opens only when online, and
     * only after getSociosProfile reports back.
     */
    fun openUserProfileInfoPage(number: String?) {
        val data = Bundle()
        data.putBoolean("isMyProfile", false)
        var contact = ZangiEngine.getInstance().transportService.getContact(number)

        if (contact == null) {
            contact =
                ZangiEngine.getInstance().connectionService.getContactById(number?.toLong() ?: 0.toLong())
        }

        if (contact == null) {
            data.putBoolean("isPending", true)
        }

        data.putLong("contactExId", number?.toLong() ?: 0.toLong())
        data.putString("contactNumber", number)
        if (isNetworkConnected()) {
            getSociosProfile(
                number,
                ProfileOpenListener(data)
            )
        } else {
            showCustomToastRes(MainApplication.getContext(), R.string.not_connected)
        }
    }

    /**
     * Runs only once. It plays a 300 ms animation from 1 to 0 that slides the app bar from its
     * current offset to fully collapsed and fades and shifts the list, then finishes the activity
     * at the end.
     */
    fun animateAndFinish() {
        if (animationStarted) return
        animationStarted = true
        val animator = ValueAnimator.ofFloat(1f, 0f)

        var appBarLayoutTopOffset = 0
        appBarLayoutTopOffset =
            (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).let { params ->
                (params.behavior as AppBarLayout.Behavior?)?.topAndBottomOffset ?: 0
            }

        animator.duration = animationDuration

        // The app bar's bottom before the animation; AppBarCollapseListener measures the list's
        // top margin against it.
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

    /**
     * Only role changes matter here. The member rows are rebuilt on the main handler from the
     * conversation's group, so the role labels follow.
     */
    override fun requestResponce(command: GroupCommand, conversation: Conversation, message: String?) {
        if (command == GroupCommand.changeRole || command == GroupCommand.changeRoleAll) {
            MainApplication.mainHandler.post(object : Runnable {
                override fun run() {
                    group = conversation.zangiGroup
                    rebuildMemberList()
                }

            })
        }
    }

    /**
     * Reads the group's kicked flag; false when there is no group.
     */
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
        // A true result opens the screen right away; otherwise the callback opens it when
        // permission is granted.
        val isGranted = PermissionHelper.requestPermission(activity, 1007, true, callback)
        if (isGranted) {
            openChooseBackgroundFor(roomId)
        }
    }

    private fun openChooseBackgroundFor(roomId: String) {
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(AppConstants.userIndividualBackgroundKey, roomId)
        startActivity(intent)
    }

    /**
     * A bare ContactNumber with number and fullNumber set, for members the transport service does
     * not know.
     */
    private fun createContactNumber(number: String?): ContactNumber {
        val contactNumber = ContactNumber()
        contactNumber.number = number
        contactNumber.fullNumber = number
        return contactNumber
    }

    // Uses the cached file, else a letter avatar, else starts a download
    private fun loadGroupAvatar(conversationUid: String): kotlin.Pair<Boolean, Bitmap?>? {
        // Reads avatar.png from the group's folder. A decoded file gives (true, bitmap). A file
        // that will not decode, or a missing file, gives (false, letter tile) when the group has a
        // name. A missing file on an unnamed group starts downloadGroupAvatar and returns null.
        // Exceptions are logged and also give null.
        try {
            val chatLogoFilePath =
                StoragePaths.getGroupChatDir() + conversationUid + "/avatar.png"

            val conversation =
                Engine.getInstance().transportService.getConversationByName(
                    conversationUid
                )

            val zangiGroup = conversation?.zangiGroup

            val chatLogoFile = File(chatLogoFilePath)
            if (chatLogoFile.exists()) {
                val option = BitmapFactory.Options()
                val bitmap = BitmapFactory.decodeFile(chatLogoFilePath, option)

                if (bitmap != null) return kotlin.Pair(true, bitmap)

                if (zangiGroup != null && !StringUtils.isEmpty(zangiGroup.filedName)) {
                    return kotlin.Pair(false, createLetterAvatar(zangiGroup.filedName, conversation?.conversationFildId!!))
                }
            } else {
                if (zangiGroup != null && !StringUtils.isEmpty(zangiGroup.filedName)) {

                    return kotlin.Pair(false, createLetterAvatar(zangiGroup.filedName, conversation?.conversationFildId!!))
                }
                downloadGroupAvatar(conversationUid)
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }

        return null
    }

    /**
     * Starts LoadAvatarRunnable on a new thread. It reads the group's image.png scaled to
     * CONTACT_IMAGE_HEIGHT and sets the avatar on the main handler; the ObjectRef carries the
     * bitmap between its two steps.
     */
    private fun downloadGroupAvatar(
        conversationUid: String
    ) {
        val imageBitmap = Ref.ObjectRef<Bitmap?>()
        imageBitmap.element = null

        (Thread(LoadAvatarRunnable(this@GroupInfoFragmentView, conversationUid, imageBitmap))).start()
    }

    /**
     * Same result shape as loadGroupAvatar, but reads image.png: true marks a real picture, false
     * a letter tile, and null means nothing could be produced.
     */
    fun loadGroupImage(filedUid: String): kotlin.Pair<Boolean, Bitmap?>? {
        try {
            val conversation = Engine.getInstance().transportService.getConversationByName(filedUid)
            val zangiGroup = conversation?.zangiGroup
            val path = StoragePaths.getGroupChatDir() + filedUid
            val file = File(path, "image.png")
            if (file.exists()) {
                val options = BitmapFactory.Options()
                val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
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

    private var functionalButton: Button? = null


    private fun openContactProfile(number: String, name: String?, avatarUrl: String?) {
        // Ignore repeated taps within one second
        if (System.currentTimeMillis() - lastActionTime < 1000) return
        lastActionTime = System.currentTimeMillis()
        // Reuses the recent conversation whose jid equals the normalized number, renaming it when
        // a name is given. Otherwise it builds a new one stamped with the current time.
        val normalizedNumber = PhoneUtils.normalizeNumber(number)
        var recent: RecentConversation? = null
        val contact = Engine.getInstance().contactService.contactsCache.findContactByNumber(number, null)
        for (group in Engine.getInstance().mediaService.getRecents(false)) {
            if (group.jid != normalizedNumber) continue
            group.jid = normalizedNumber
            if (!TextUtils.isEmpty(name)) {
                group.displayName = name
            }
            recent = group
            break
        }
        if (recent == null) {
            recent = RecentConversation()
            recent.displayName = name
            recent.jid = normalizedNumber
            recent.timestamp = System.currentTimeMillis()
        }
        // The contact and the recent are passed through ContactsManager statics before the profile
        // opens.
        ContactsManager.setCurrentContact(contact)
        ContactsManager.recent = recent
        openUserProfileInfoPage(number)
    }

    /**
     * Confirmation for an owner leaving a group that still has other members. Confirming opens
     * SelectOwnerFragment, and cancelling only closes the dialog. The parameter receives the index
     * chosen in the leave sheet.
     */
    private fun showLeaveGroupDialog(jid: Int) {
        val builder: AlertDialog.Builder =
                AlertDialog.Builder(context ?: MainApplication.getAppContext(), R.style.CustomAlertDialog)
        builder.setMessage(R.string.member_owner_leave_confirm)
        builder.setTitle(R.string.member_owner_leave_confirm_title)
        builder.setPositiveButton(
                R.string.confirm,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // The leave is sent from the owner picker, once a new owner is chosen;
                        // index 1 of the leave sheet deletes the history.
                        val selectOwner = SelectOwnerFragment()
                        selectOwner.deleteHistory = jid == 1
                        activity?.supportFragmentManager?.beginTransaction()?.let {
                            it.setCustomAnimations(
                                    R.anim.slide_left_open, 0, 0,
                                    R.anim.slide_right_close
                            )
                            it.addToBackStack(selectOwner.tag)
                            it.add(R.id.main_layout_general, selectOwner)
                            it.commitAllowingStateLoss()
                        }
                        activity?.supportFragmentManager?.executePendingTransactions()
                        dialog.cancel()
                    }
                })
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        builder.show()
    }


    /**
     * Sets a fixed COLL_BOTTOM_LENGTH width and 70dp height, the theme's selectable background,
     * the icon above the text, and a text colour that turns gray when disabled. Two lines are
     * always reserved for the label.
     */
    private fun styleButton(button: Button, imageResourceId: Int, textId: Int): Button {
        button.layoutParams = LinearLayout.LayoutParams(COLL_BOTTOM_LENGTH, dpToPx(70))
        val typedValue = TypedValue()
        button.context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                typedValue,
                true
        )
        button.setBackgroundResource(typedValue.resourceId)
        val icon = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            button.context.resources.getDrawable(imageResourceId, button.context.theme)
        else
            button.context.resources.getDrawable(imageResourceId)
        icon.mutate()
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null)

        // The enabled state is listed first, because a ColorStateList uses the first state that
        // matches.
        val states = arrayOf(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled)
        )
        val enabled =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(
                        R.color.contact_info_call_button_color,
                        button.context.theme
                )
                else ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)
        val disabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            button.resources.getColor(R.color.color_gray, button.context.theme)
        else
            ContextCompat.getColor(button.context, R.color.color_gray)

        val colors = intArrayOf(
                enabled, disabled
        )

        val myList =
                ColorStateList(states, colors)
        button.setTextColor(myList)

        button.text = button.context.resources.getText(textId)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_CALL_BUTTON)
        button.minLines = 2
        return button
    }

    /**
     * Does nothing without a conversation. A conversation that is already muted gets the unmute
     * confirmation instead of the list. Otherwise each mute_array entry after index 0 becomes a
     * choice whose type is MuteType.fromValue of its index.
     */
    fun showMuteOptions(conversation: Conversation?, recent: RecentConversation?) {
        if (conversation == null) return
        val infoArray: ArrayList<TypedSelection> = arrayListOf()
        val array = resources.getStringArray(R.array.mute_array)

        val databaseMuteType: MuteItem.MuteType? = getMuteManager().getMute(conversation)
        val useConsistentMute = databaseMuteType != null && databaseMuteType != MuteItem.MuteType.NOT_MUTED

        if (useConsistentMute) {
            confirmMute(conversation)
            return
        } else {
            for (i in 1 until array.size) {
                val info = TypedSelection()
                info.name = array[i]
                info.type = MuteItem.MuteType.fromValue(i)
                if (useConsistentMute) {
                    info.selected = databaseMuteType == MuteItem.MuteType.fromValue(i)
                }
                infoArray.add(info)
            }
        }

        val adapter: MuteListAdapter = MuteListAdapter(infoArray, activity)

        val builder = DialogUtils.createBuilder(activity)
        builder.setTitle(R.string.mute_button)
        builder.setCancelable(true)
        // The click listener maps the tapped row back through infoArray, so the adapter must keep
        // the list's order.
        builder.setAdapter(adapter, MuteOptionClickListener(infoArray, conversation))
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        // Sized after show() to the shared dialog width.
        val window = alert.window!!
        window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }



    /** Asks before unmuting a muted conversation; the mute row follows the MUTE_CHANGED notice. */
    private fun confirmMute(conversation: Conversation) {
        val builder = DialogUtils.createBuilder(activity)
        builder.setTitle(R.string.unmute_alert_title)
        builder.setMessage(R.string.unmute_conversation_message)
        builder.setPositiveButton(R.string.confirm) { dialog, _ ->
            getMuteManager().removeMute(conversation)
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.cancel, CancelClickListener)
        builder.show()
    }

    private fun createLetterAvatar(text: String, id: Long): Bitmap {
        val letterTileProvider = LetterTileProvider(context, true)
        // Initials: first character of the first word, plus the second word's first letter
        val name = if (TextUtils.isEmpty(text)) " " else {
            // Example: "Team Alpha" gives "TA" and "team" gives "t", while a leading digit, as in
            // "7 Days", gives a blank tile. The id goes to the tile provider along with the text.
            if (!letterPattern.matcher(text[0].toString()).matches() || Character.isLetter(text[0])) {
                val words = text.split(" ")
                var emptyStr = words[0].take(1)

                if (words.size > 1 && words[1] != "" && Character.isLetter(words[1][0])) {
                    emptyStr += words[1][0]
                }
                emptyStr
            } else " "
        }
        val letterTile = letterTileProvider.createTextTile(name, id, CONTACT_TILE_AVATAR_SIZE)
        return AppUtils.toCircleBitmap(letterTile)
    }

    /**
     * true means a full picture: it fills the header with centre-crop and shows the gradient
     * strips. false, used for letter tiles, centres the image without strips. A null bitmap
     * changes nothing.
     */
    private fun updateContactImage(isSmall: Boolean, icon: Bitmap?) {
        if (icon == null) return
        if (isSmall) {
            contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
            collapsingToolbarTopBackground.visibility = View.VISIBLE
            collapsingToolbarBottomBackground.visibility = View.VISIBLE
        } else {
            contactImage.scaleType = ImageView.ScaleType.CENTER
            collapsingToolbarTopBackground.visibility = View.GONE
            collapsingToolbarBottomBackground.visibility = View.GONE
        }
        contactImage.setImageBitmap(icon)
    }

    /**
     * Timed mutes show their end time, with the tomorrow text in front when it falls on a later
     * day. Forever shows Off (On when isOn is false), not muted shows On, and a null or other type
     * gives an empty string. date must be non-null.
     */
    private fun formatMuteText(muteType: MuteItem.MuteType?, date: Long?, isOn: Boolean): String {
        val cal = Calendar.getInstance()
        cal.timeInMillis = date!!
        val today = Calendar.getInstance()
        val muteInfo: String

        // A mute that ends on a later calendar day is shown as "tomorrow"
        if (cal.get(Calendar.YEAR) > today.get(Calendar.YEAR)
                || (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                        && cal.get(Calendar.DAY_OF_YEAR) > today.get(Calendar.DAY_OF_YEAR))) {
            // Example: a one-hour mute set at 23:30 ends at 00:30 on the next day, so it reads as
            // the till text with the tomorrow prefix and 00:30.
            muteInfo = resources.getString(R.string.mute_till_tomorrow_text) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.time)
        } else {
            muteInfo = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.time)
        }

        val text: String;
        when (muteType) {
            MuteItem.MuteType.MUTED_15_MIN, MuteItem.MuteType.MUTED_60_MIN, MuteItem.MuteType.MUTED_8_HRS, MuteItem.MuteType.MUTED_24_HRS -> {
                val yourFormat = resources.getString(R.string.mute_till_text)
                text = String.format(yourFormat, muteInfo)
            }
            MuteItem.MuteType.MUTED_FOREVER -> {
                text = if (isOn)
                    resources.getString(R.string.off)
                else
                    resources.getString(R.string.on)
            }
            MuteItem.MuteType.NOT_MUTED -> {
                text = resources.getString(R.string.on)
            }
            else -> {
                text = ""
            }
        }



        return text
    }

    /**
     * Builds a 49dp tappable row with 25dp side margins and a label. With hasValue, a second
     * TextView holds the value, or On when the value is empty. firstItem adds a 25dp top margin.
     */
    private fun addSettingRow(
            layout: LinearLayout,
            textColor: Int,
            textId: Int,
            hasValue: Boolean = false,
            firstItem: Boolean = false,
            value: String = ""
    ): LinearLayout {
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(49))
        (layout.layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), if (firstItem) dpToPx(25) else 0, dpToPx(25), 0)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        val textView = TextView(layout.context)
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.text = layout.resources.getString(textId)
        textView.setTextColor(layout.resources.getColor(textColor))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogTextSize)
        layout.addView(textView)
        if (hasValue) {
            val valueTV = TextView(layout.context)
            valueTV.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            valueTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMarginBottom)
            valueTV.gravity = Gravity.END
            if (value.isEmpty()) {
                valueTV.text = layout.resources.getString(R.string.on)
            } else {
                valueTV.text = value
            }
            valueTV.setTextColor(layout.resources.getColor(R.color.contact_info_call_button_color))
            layout.addView(valueTV)
        }
        return layout
    }

    /**
     * Relies on addSettingRow placing the value view at child 1; a row built without a value has
     * one child, so this returns null.
     */
    private fun getValueTextView(layout: LinearLayout): TextView? {
        val view: View? = layout.getChildAt(1)
        return (view as? TextView)
    }

    /**
     * which indexes the list shown in the dialog. NOT_MUTED clears the mute, and the listed timed
     * and forever types set it through the mute manager.
     */
    internal class MuteOptionClickListener(private val muteList: java.util.ArrayList<*>, private val conversation: Conversation) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val mute = muteList[which] as TypedSelection
            when (val type = mute.type) {
                MuteItem.MuteType.NOT_MUTED -> BaseCallScreenFragment.getMuteManager().removeMute(conversation)
                MuteItem.MuteType.MUTED_15_MIN, MuteItem.MuteType.MUTED_60_MIN, MuteItem.MuteType.MUTED_8_HRS, MuteItem.MuteType.MUTED_24_HRS, MuteItem.MuteType.MUTED_FOREVER -> BaseCallScreenFragment.getMuteManager().setMute(conversation, type)
                else -> {}
            }
        }
    }

    private var button: Button? = null

    private val adminBadgeEnabled by lazy { false }
    private val rowSpacingPx by lazy { AppUtils.scaleDpToPx(8) }
    private val avatarSizePx by lazy { AppUtils.scaleDpToPx(40) }
    private val iconSizePx by lazy { AppUtils.scaleDpToPx(24) }
    private val labelMarginEnd by lazy { resources.getDimension(R.dimen.group_chat_head_info_label_margin_end) }
    private val labelTextSize by lazy { resources.getDimension(R.dimen.group_chat_head_info_label_text_size) }
    private val labelLineSpacing by lazy { resources.getDimension(R.dimen.group_chat_head_info_line_spacing) }
    private val nameTextSize by lazy { resources.getDimension(R.dimen.group_chat_head_info_main_text_size) }
    private val maxLinesCount by lazy { 3 }
    private val dialogTextSize by lazy { resources.getDimension(R.dimen.text_font_size_10) }
    private val dialogMarginTop by lazy { resources.getDimension(R.dimen.group_chat_info_footer_button_within_margin_top_bottom) }
    private val dialogMarginBottom by lazy { resources.getDimension(R.dimen.group_chat_info_footer_button_within_margin_top_bottom) }
    private val badgeColorRes by lazy { ContextCompat.getColor(requireContext(), R.color.group_chat_info_label_text_color) }
    /**
     * Half of 35dp is computed in integers first, so the value is 17dp. onCreateAnimator rounds
     * the avatar's corners up to this radius.
     */
    private val avatarRadius by lazy { AppUtils.dpToPx((35 / 2).toFloat()) }
    private val avatarBorderWidth by lazy { AppUtils.dpToPx(2f) }

    /**
     * Builds one member row: a divider on top, then the avatar, the name and an optional role
     * label. The member's number is also resolved to a contact, or to a saved ContactNumber, and
     * added to groupContacts.
     */
    private fun createMemberRow(member: ChatMember, id: Int, isFirst: Boolean): LinearLayout {
        val linearLayout = LinearLayout(activity)
        val info = LinearLayout(activity)
        // The shown name comes from invalidateName once the e-mail, nickname and number are set;
        // the row's click handler later reads that text.
        val textView = NameTextView(requireActivity()).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, 0, AppUtils.scaleDpToPx(20), 0)
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this@GroupInfoFragmentView.resources.getDimension(R.dimen.contact_info_functional_button_text_size))
            email = member.memberEmail
            nikeName = member.memberNikeName
            number = member.number
            invalidateName()
        }
        val findImageView = AvatarImageView(requireActivity())
        findImageView.isObservers = true
        val imageView = ImageView(activity)

        // The row id is the member's index in the sorted list.
        linearLayout.id = id
        // The member jid is the number, optionally followed by "|" and an e-mail
        val number: String = member.memberJid.split("|")[0]
        var contact: ZangiContact? = null
        // The lookup is skipped for rows whose jid contains the user's own username, so those rows
        // always take the ContactNumber path below.
        if (!member.memberJid.contains(identityUsername)) {
            val engine = Engine.getInstance()
            val contactService = engine.contactService
            // Tries the cache by number and e-mail, then a lookup by the e-mail, then by the part
            // after the pipe.
            contact = contactService.contactsCache.findContactByNumber(number, member.memberEmail)
            if (contact == null) {
                if (!member.memberEmail.isNullOrEmpty()) {
                    contact = ZangiEngine.getInstance().contactService.getContactByName(member.memberEmail)
                } else if (member.memberJid.split("|").size > 1) {
                    val memberJidArray = member.memberJid.split("|")
                    val extId = memberJidArray[1]
                    contact = ZangiEngine.getInstance().contactService.getContactByName(extId)
                }
            }
        }

        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.isClickable = true

        val layoutLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f)

        layoutLayoutParams.gravity = Gravity.CENTER

        imageView.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val findImageViewLayoutParams = LinearLayout.LayoutParams(
                AppUtils.scaleDpToPx(40),
                AppUtils.scaleDpToPx(40))

        val textViewLayoutParams = LinearLayout.LayoutParams(dpToPx(0),
                LinearLayout.LayoutParams.WRAP_CONTENT)

        textViewLayoutParams.gravity = Gravity.CENTER_VERTICAL
        textViewLayoutParams.weight = 2f

        // The flag passed in decides which side gets the wider avatar margin.
        if (isFirst) {
            findImageViewLayoutParams.setMargins(0, AppUtils.scaleDpToPx(4), AppUtils.scaleDpToPx(20), AppUtils.scaleDpToPx(4))
            textViewLayoutParams.setMargins(0, 0, AppUtils.scaleDpToPx(12), 0)
        } else {
            textViewLayoutParams.setMargins(AppUtils.scaleDpToPx(10), 0, 0, 0)
            findImageViewLayoutParams.setMargins(0, AppUtils.scaleDpToPx(4), AppUtils.scaleDpToPx(12), AppUtils.scaleDpToPx(4))
        }
        textView.layoutParams = textViewLayoutParams
        findImageView.layoutParams = findImageViewLayoutParams
        layoutLayoutParams.gravity = Gravity.CENTER
        // The avatar is loaded by the member's number.
        findImageView.loadAvatar(member.number, false)

        // A known contact adds only those numbers whose fullNumber equals the member number with
        // leading symbols removed, and tags each one with the contact's extId.
        if (contact != null) {
            contact.addGroup = true
            val contactNumber = PhoneUtils.stripLeadingSymbols(number)
            contact.numbers.forEach {
                val loopNumber = it.fullNumber
                if (!TextUtils.isEmpty(contactNumber) && !TextUtils.isEmpty(loopNumber)) {
                    if (loopNumber == contactNumber) {
                        it.contactExtId = contact.extId!!
                        groupContacts.add(it)
                    }
                }
           }
        } else {
            // An unknown member gets the stored ContactNumber or a new one, filled with the e-mail
            // and nickname, and it is saved back on every rebuild.
            var mobileContactNumber = ZangiEngine.getInstance().transportService.getContactNumber(number)
            if (mobileContactNumber == null) {
                mobileContactNumber = createContactNumber(number)
            }

            if (member.memberJid.split("|").size > 1) {
                mobileContactNumber.email = member.memberJid.split("|")[1]
            } else if (!member.memberEmail.isNullOrEmpty()) {
                mobileContactNumber.email = member.memberEmail
            }
            mobileContactNumber.setName(member.memberNikeName)
            ZangiEngine.getInstance().transportService.saveContactNumber(mobileContactNumber)
            groupContacts.add(mobileContactNumber)

        }

        info.addView(findImageView)
        info.addView(textView)

        val type = group?.configuration?.adminState

        // When all members are admins, only the owner is labelled as creator. Otherwise admins get
        // the admin label and the owner the creator label.
        when (type) {
                AdminState.ALL_ADMIN -> {
                    if (member.memberType == MemberRole.OWNER) {
                        val emailView = createValueTextView()
                        emailView.text = getString(R.string.room_members_creator)
                        info.addView(emailView)
                    }
                }
                else -> {
                    if (member.memberType == MemberRole.ADMIN) {
                        val emailView = createValueTextView()
                        emailView.text = getString(R.string.member_status_admin)
                        info.addView(emailView)
                    } else if (member.memberType == MemberRole.OWNER) {
                        val emailView = createValueTextView()
                        emailView.text = getString(R.string.room_members_creator)
                        info.addView(emailView)
                    }

            }
        }

        linearLayout.addView(imageView)
        linearLayout.addView(info)

        // A 16dp start margin on every row, the same as the add-member row.
        layoutLayoutParams.setMargins(AppUtils.scaleDpToPx(16), 0, 0, 0)
        linearLayout.layoutParams = layoutLayoutParams
        val phoneNumber = number

        if (!member.memberJid.contains(identityUsername)) {
            linearLayout.setOnClickListener {
                openContactProfile(phoneNumber, textView.text.toString(), null)
            }

            // The owner's row gets no long-press handler, so the owner can never be offered for
            // kicking. Returning true from the listener consumes the long press.
            if (member.memberType != MemberRole.OWNER) {
                linearLayout.setOnLongClickListener {
                    showKickMemberDialog(member)
                    true
                }
            }
        }

        return linearLayout
    }

    /**
     * Returns at once when the add-member row is hidden, so the rule in startRecordVideo also
     * decides who may kick. Confirming calls addMember3 with the member and shows one member fewer
     * in the header.
     */
    private fun showKickMemberDialog(member: ChatMember) {
        if (addMemberLayout?.visibility == View.GONE) {
            return
        }
        val alertDialog = DialogUtils.createBuilder(activity).create()
        alertDialog.setTitle(R.string.kick_dialog_title)
        val removeMessage = resources.getString(R.string.kick_dialog_message)
        alertDialog.setMessage(removeMessage)
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), DialogInterface.OnClickListener { _, _ -> alertDialog.cancel() })
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.kick_button).toUpperCase(), DialogInterface.OnClickListener { dialog, which ->
            if (isUserKicked()) {
                alertDialog.cancel()
                return@OnClickListener
            }
            Logger.debug(logTag, "Groupinfo remove contact in group")
            getConversationService().addMember3(RoomManager.conversation, member)
            // Example: with 5 actual members the header reads 4; with no member list the size
            // falls back to 1, and the header reads 0.
            val memberSize = if (group?.actualMembers?.size != null) group?.actualMembers?.size!! else 1
            val header = (memberSize - 1).toString() + " " + resources.getString(R.string.members_lowercase_text)
            membersSizeTextView.text = header
        })
        alertDialog.show()
        val window = alertDialog.window
        window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Registered as the current dialog, so DialogUtils.dismissCurrentDialog can close it.
        DialogUtils.setCurrentDialog(alertDialog)
    }

    /**
     * Cancels the dialog given at construction, not the one that reports the click.
     */
    internal class CancelDialogListener(private val dialog: AlertDialog) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * As the value goes from 0 to 1, the app bar offset moves from -COLLAPSING_TOOLAR_OFFSET_START
     * to -TOOLBAR_HEIGHT. Meanwhile the list fades in, its top margin drops from the provider's
     * value to 0, and its x goes from 100dp to 0.
     */
    internal class AppBarOffsetListener(private val marginProvider: Lazy<Float>, private val businessDelegate: KProperty<*>, private val view: GroupInfoFragmentView) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            val height = (((value - 1) * view.COLLAPSING_TOOLAR_OFFSET_START - (view.TOOLBAR_HEIGHT * value)).toInt())
            val behavior = ((view.appBarLayout.layoutParams) as CoordinatorLayout.LayoutParams).behavior
            if (behavior != null) {
                (behavior as AppBarLayout.Behavior).setTopAndBottomOffset(height)
            }
            view.appBarLayout.requestLayout()
            view.nestedScrollView.alpha = value
            (view.nestedScrollView.layoutParams as CoordinatorLayout.LayoutParams).topMargin = (marginProvider.value * (1 - value)).toInt()
            view.nestedScrollView.x = 100.dpToPx() * (1 - value)
        }
    }

    /**
     * A shared stateless listener that cancels whichever dialog reports the click.
     */
    internal object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, which: Int) {
            dialogInterface.cancel()
        }
    }

    /**
     * Opens ContactProfileFragment with the prepared bundle once the profile load finishes,
     * whether or not a profile came back.
     */
    class ProfileOpenListener(private val bundle: Bundle) : ProfileListener {
        override fun onProfileLoaded(profile: Profile?) {
            BaseCallScreenFragment.getNavigationManager().openScreen(ContactProfileFragment::class.java, bundle)
        }
    }

    /**
     * Driven by animateAndFinish with the value falling from 1 to 0. The offset moves from
     * startOffset to -COLLAPSING_TOOLAR_OFFSET_START, and the list's alpha is value minus 0.6. The
     * list slides right by up to 100dp, and its top margin is endOffset minus the bar's current
     * bottom.
     */
    internal class AppBarCollapseListener(private val startOffset: Int, private val endOffset: Int, private val view: GroupInfoFragmentView) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            // Example: a startOffset of -240 and a start offset of 840 give -240 at value 1, -540
            // at 0.5 and -840 at 0.
            val height = (startOffset + ((-view.COLLAPSING_TOOLAR_OFFSET_START - startOffset) * (1 - value)).toInt())
            val behavior = ((view.appBarLayout.layoutParams) as CoordinatorLayout.LayoutParams).behavior
            if (behavior != null) {
                (behavior as AppBarLayout.Behavior).setTopAndBottomOffset(height)
            }
            view.appBarLayout.requestLayout()
            view.nestedScrollView.alpha = value - (0.6).toFloat()
            (view.nestedScrollView.layoutParams as CoordinatorLayout.LayoutParams).topMargin = endOffset - view.appBarLayout!!.bottom
            view.nestedScrollView.x = 100.dpToPx() * (1 - value)
        }
    }

    /**
     * Runs on a worker thread. It decodes image.png scaled to CONTACT_IMAGE_HEIGHT when the file
     * exists, logging IO errors, then always posts SetAvatarRunnable to the main handler. A
     * missing file leaves the shared ref null.
     */
    internal class LoadAvatarRunnable(private val view: GroupInfoFragmentView, private val folderName: String, private val bitmapRef: Ref.ObjectRef<Bitmap?>) : Runnable {
        override fun run() {
            val avatarPath = StoragePaths.getGroupChatDir() + folderName + "/image.png"
            if (File(avatarPath).exists()) {
                try {
                    bitmapRef.element = ImageFileUtils.loadScaledBitmap(avatarPath, view.CONTACT_IMAGE_HEIGHT)
                } catch (e: IOException) {
                    Logger.error(view.logTag, "setGroupAvatar e = $e")
                }
            }
            MainApplication.getMainHandler().post(SetAvatarRunnable(this))
        }

        /**
         * The main-thread step shows the loaded bitmap as a full picture, and does nothing when no
         * bitmap was loaded.
         */
        internal class SetAvatarRunnable(private val loader: LoadAvatarRunnable) : Runnable {
            override fun run() {
                if (loader.bitmapRef.element != null) {
                    loader.view.updateContactImage(true, loader.bitmapRef.element!!)
                }
            }
        }
    }
}
