package com.zalrebex.zangi.screens.sms.groupchat

import android.content.BroadcastReceiver
import android.os.Build
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UIUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.lang.ref.WeakReference
import java.util.regex.Pattern

class GroupInfoFragmentView : BaseCallScreenFragment(), RoomModel {

    private val logTag = GroupInfoFragmentView::class.java.canonicalName
    private val editMenuItemId = 91
    private val addMenuItemId = 92
    private val collapseThreshold = 93
    private val leaveMenuItemId: Int = 94
    private val deleteMenuItemId: Int = 95
    private val doneMenuItemId: Int = 96
    private val groupContacts = ArrayList<ContactNumber>()

    private var letterPattern: Pattern? = Pattern.compile("[^0-9]*")
    private val numberRegex = "[^0-9]*"

    private var collapsingToolbarParams: CollapsingToolbarLayout.LayoutParams? = null
    private var membersContainer: LinearLayout? = null
    private var nestedScrollView: NestedScrollView? = null
    private var headerView: View? = null
    private var membersDivider: View? = null
    private var groupSettingsDivider: View? = null
    private lateinit var notificationDivider: View
    private lateinit var notificationPreviewDivider: View
    private var actionsLayout: LinearLayout? = null
    private var hostActivity: AppCompatActivity? = null
    private var animationStarted: Boolean = false
    private var toolbarOffset: Float? = null

    private lateinit var groupName: SimpleTextView
    private lateinit var membersSizeTextView: SimpleTextView
    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationPreviewLayout: LinearLayout
    private var chatBackgroundLayout: LinearLayout? = null
    private var sharedMediaLayout: LinearLayout? = null
    private var groupSettingsLayout: LinearLayout? = null
    private var buttonsLayout: LinearLayout? = null

    private var voiceCallButton: Button? = null
    private var videoCallButton: Button? = null
    private var chatButton: Button? = null
    private var addMemberButton: Button? = null

    private var members: List<ChatMember>? = null
    private var lastActionTime: Long = 0
    private var group: ZangiGroup? = null
    private var pendingValue: Int? = null
    private lateinit var nameStatusLayout: LinearLayout

    private val sideMargin = 30.dpToPx()

    private var groupChatReceiver: BroadcastReceiver? = null
    private var addMemberLayout: LinearLayout? = null
    private var editMenuItem: MenuItem? = null
    private var addMenuItem: MenuItem? = null
    private var extraMenuItem: MenuItem? = null

    private val isRTL by lazy {
        val configuration = resources.configuration
        // Layout direction is read only on API 17 and above, so older devices always count as
        // left-to-right; the value is cached on first use and does not follow a later
        // configuration change.
        Build.VERSION.SDK_INT >= 17 && configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    private val CONTACT_IMAGE_HEIGHT by lazy {
        val displayMetrics = DisplayMetrics()
        // Uses the full display width as the header image height, so the image area is square;
        // requires the fragment to be attached, since the double-bang on activity throws
        // otherwise.
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.widthPixels
    }

    private var isRegularMember: Boolean = false
    private val toolbarHeight = 56.dpToPx()
    private var headerLayout: RelativeLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var contactImage: ImageView? = null
    private var collapsingToolbarBottomBackground: View? = null
    private var collapsingToolbarTopBackground: View? = null
    private var toolbar: Toolbar? = null
    private val expandedScale = 24f
    /**
     * Scroll offset at which collapsing ends: image height minus the 227dp expanded height, e.g. a
     * 1080px-wide screen at 3x density gives 1080 - 681 = 399px.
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

    private val COLLAPSING_TOOLAR_OFFSET_START by lazy {
        // From Lollipop on the status bar is subtracted too, as the header draws under it; e.g.
        // 1080 - 168 - 72 = 840px on a 3x screen with a 56dp toolbar and 24dp status bar.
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

    private val TOOLBAR_HEIGHT_FULL_SIZE by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TOOLBAR_HEIGHT + STATUS_BAR_HEIGHT
        } else {
            TOOLBAR_HEIGHT
        }
    }

    private val STATUS_BAR_HEIGHT by lazy {
        // Looks up the platform's own status bar dimension by name; when the lookup finds nothing
        // the identifier is 0 and the height falls back to 0.
        val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
    }

    private val TEXT_VIEW_HEIGHT by lazy {
        // These sizes and positions are captured once, on first read, so they must not be read
        // before the name and status views have been laid out, or zeros are cached for good.
        groupName.height.toFloat()
    }

    private val expandedHeight = 227.dpToPx()
    private val TEXT_VIEW_WIDTH: Float by lazy { groupName.width.toFloat() }
    private val TEXT_VIEW_X: Float by lazy { groupName.x }
    private val TEXT_VIEW_Y: Float by lazy { groupName.y }
    private val NAME_STATUS_LAYOUT_Y: Float by lazy { nameStatusLayout.y }
    private val CONTACT_STATUS_WIDTH: Int by lazy { membersSizeTextView.width }

    // A quarter of the width left after 32dp of margins, at most 100dp.
    private val COLL_BOTTOM_LENGTH: Int by lazy {
        // With a 1080px width at 3x density: (1080 - 96) / 4 = 246px, which exceeds 100dp (300px)
        // no, so 246px is kept; on wider screens the cap of 100dp applies.
        val width = (CONTACT_IMAGE_HEIGHT - 32.dpToPx()) / 4
        if (width > 100.dpToPx()) {
            100.dpToPx()
        } else {
            width
        }
    }
    private val backMenuItemId = 18.dpToPx()
    private val toolbarScale: Float = 9.5f.dpToPxFloat()
    private val animationDuration: Long = 230
    private val animationDuration2: Long = 230

    private fun updateNotificationVisibility() {
        // A kicked user loses the notification and preview rows with their dividers; a deleted
        // group also replaces the member count text with the deleted-group title.
        if (isUserKicked()) {
            notificationLayout.visibility = View.GONE
            notificationDivider.visibility = View.GONE
            if (group?.isDeleted == true) membersSizeTextView.setText(context?.getString(R.string.group_delete_title))
            notificationPreviewDivider.visibility = View.GONE
            notificationPreviewLayout.visibility = View.GONE
        } else {
            notificationLayout.visibility = View.VISIBLE
            notificationDivider.visibility = View.VISIBLE
            notificationPreviewDivider.visibility = View.VISIBLE
            notificationPreviewLayout.visibility = View.VISIBLE
        }
        startRecordVideo()
        // Rebuilds the options menu so menu items match the member state just applied.
        activity?.invalidateOptionsMenu()
    }

    init {
        // Runs at construction, before the fragment is attached, so these calls must not rely on a
        // context or activity.
        setPendingNumber(logTag)
        setCurrentScreen(BaseCallScreenFragment.ScreenId.TAB_INFO_T)

    }
    companion object {
        /**
         * Held weakly so this static reference never keeps a destroyed fragment alive; callers
         * must allow for it being null or cleared.
         */
        private var instanceRef: WeakReference<GroupInfoFragmentView>? = null
        fun getInstanceRef(): WeakReference<GroupInfoFragmentView>? {
            return instanceRef
        }
    }
}
