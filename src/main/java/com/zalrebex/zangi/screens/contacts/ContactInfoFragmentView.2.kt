package com.zalrebex.zangi.screens.contacts

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Build
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.screens.contactinfo.ContactInfoLoader
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UIUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.lang.ref.WeakReference
import java.util.ArrayList

// Holds the view, layout and state fields of the contact info screen, the lazily computed sizes and
// offsets, and the companion that keeps the current instance.
class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback, InfoNumberAdapter.InfoNumberClickListener, AlertScreen.AlertScreenDelegate, LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {


    /**
     * View.getLayoutDirection exists only from API 17, so older devices are always treated as
     * left-to-right.
     */
    private val isRTL: Boolean by lazy {
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        }
        else false
    }
    // The contact image is square, so its height is the screen width
    private val CONTACT_IMAGE_HEIGHT: Int by lazy {
        // Computed on first read, and activity!! throws if the fragment is not attached at that
        // moment, so the first access must come after attach.
        DisplayMetrics().apply { activity!!.windowManager.defaultDisplay.getMetrics(this) }.widthPixels
    }
    private val className = ContactInfoFragmentView::class.java.canonicalName

    // Top bar view
    private var titleView: SimpleTextView? = null
    private var optionsMenu: Menu? = null

    // AppBarLayout
    private var appBarLayout: AppBarLayout? = null

    // Collapsing Toolbar
    private var collapsingToolbar: CollapsingToolbarLayout? = null

    // Collapsing Toolbar Layout View
    private var avatarBitmap: Bitmap? = null
    private var avatarImage: ImageView? = null
    private var avatarOverlayBottom: View? = null
    private var avatarOverlayTop: View? = null
    private var headerLayout: RelativeLayout? = null
    private var headerView: View? = null
    private var avatarView: View? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var chatButton: Button? = null
    private var addButton: Button? = null
    private var isVisibleState: Boolean = true
    private var scrollView: NestedScrollView? = null
    private var contentLayout: LinearLayout? = null
    private var buttonsLayout: LinearLayout? = null
    private var headerView2: View? = null
    private var addContactFlag: Boolean = false

    // Contact info
    private var actionsLayout: LinearLayout? = null
    private var blockLayout2: LinearLayout? = null
    private var titleView2:TextView? = null
    private var numberView: SimpleTextView? = null
    private var conversation: Conversation? = null
    private var recentContact: RecentConversation? = null
    private var contact: ZangiContact? = null
    private var conversation2: Conversation? = null
    private var isEditing: Boolean = false

    // Content layout
    private var contentLayout2: RelativeLayout? = null
    private var numberInputView: EnterIdNumberView? = null
    private var descriptionView: TextView? = null
    private var dividerView: View? = null
    private var firstItemLayout: LinearLayout? = null
    private var createContactLayout: LinearLayout? = null
    private var callLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    private var blockLayout: LinearLayout? = null
    private var addLayout: LinearLayout? = null
    private var createGroupLayout: LinearLayout? = null
    private var alertDialog: AlertDialog? = null

    // Recent contact conversation
    private var recentItems: List<RecentConversation>? = null
    private var avatarBitmap2: Bitmap? = null
    private var isLoaded: Boolean = false
    private var recentInfoAdapter: RecentInfoAdapter? = null
    private var targetX: Float? = null
    private var contactAdapter: InfoNumberAdapter? = null
    private var listView: ListView? = null
    private var recyclerView: RecyclerView? = null
    private var avatarDivider: View? = null
    private var numberView2: View? = null
    private var callDivider: View? = null
    private var favoriteDivider: View? = null
    private var blockDivider: View? = null
    private var deleteDivider: View? = null
    private var blockContactDivider: View? = null
    private var progressBar: ProgressBar? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var extraNameValues: ArrayList<Pair<String, String>>? = null
    private var actionLayout: LinearLayout? = null
    private var addressView: View? = null
    private var displayName: String = ""
    private var recentItems2: ArrayList<RecentCall>? = null
    private var contactNumberList: ArrayList<String>? = null
    private var blockNumber: ZangiBlockNumber? = null
    private var allowEdit: Boolean = true

    private var bottomOffset: Int? = null
    private var receiver: BroadcastReceiver? = null

    /**
     * Scroll distance from the initial header position to the bottom of the square image, e.g.
     * 1080 px width minus 227dp (681 px at density 3) gives 399 px.
     */
    private val COLLAPSING_TOOLAR_OFFSET_END: Int by lazy { CONTACT_IMAGE_HEIGHT - initialPosition}
    private val TOOLBAR_HEIGHT: Float by lazy { UIUtils.getActionBarHeight(context).toFloat() }
    /**
     * From API 21 the status bar height is also subtracted, e.g. 1080 - 168 - 72 = 840 px. Older
     * devices subtract only the toolbar.
     */
    private val COLLAPSING_TOOLAR_OFFSET_START: Int by lazy {
        if (Build.VERSION.SDK_INT >= 21) {
            (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT - STATUS_BAR_HEIGHT).toInt()
        } else {
            (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT).toInt()
        }
    }
    /**
     * These name view metrics are fixed at first read. A read before the view exists or is laid
     * out yields 0 for good.
     */
    private val TEXT_VIEW_HEIGHT: Float by lazy { nameView?.let { it.getHeight().toFloat() } ?: 0.0f }
    private val TEXT_VIEW_WIDTH: Float by lazy { nameView?.let { it.getWidth().toFloat() } ?: 0.0f }
    private val TEXT_VIEW_X: Float by lazy { nameView?.let { it.x } ?: 0.0f }
    private val TEXT_VIEW_Y: Float by lazy { nameView?.let { it.y } ?: 0.0f }
    /**
     * Fixed at first read like the name view metrics, and 0 if sectionLayout is absent then.
     */
    private val NAME_STATUS_LAYOUT_Y: Float by lazy { sectionLayout?.let { it.y } ?: 0.0f }
    /**
     * A quarter of (image height minus 32dp), capped at 100dp. At density 3 with 1080 px width,
     * (1080 - 96) / 4 = 246 is below the 300 px cap, so it gives 246.
     */
    private val COLL_BOTTOM_LENGTH: Int by lazy { if ((CONTACT_IMAGE_HEIGHT - dpToPx(32)) / 4 > dpToPx(100)) dpToPx(100) else (CONTACT_IMAGE_HEIGHT - dpToPx(32)) / 4 }
    private val STATUS_BAR_HEIGHT: Int by lazy {
        // getIdentifier returns 0 when the resource is not found, which makes the height 0 here.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) {
            resources.getDimensionPixelSize(id)
        } else {
            0
        }
    }

    private val horizontalMargin = dpToPx(30)
    private val baseOffset = dpToPx(56)
    private val endScale = 24.0f
    private val startScale = 17.0f
    private val subtitleTextSize = 13

    private val TEXT_SIZE_FUNCTIONAL_BUTTON by lazy { resources.getDimension(R.dimen.contact_info_functional_button_text_size) }
    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY by lazy { resources.getDimension(R.dimen.contact_info_functional_button_property_text_size) }
    private val TEXT_SIZE_CALL_BUTTON by lazy { resources.getDimension(R.dimen.contact_info_call_button_text_size) }
    private val CONTACT_TILE_AVATAR_SIZE by lazy { resources.getDimension(R.dimen.contact_info_avatar_size).toInt() }
    /**
     * Matches COLLAPSING_TOOLAR_OFFSET_START: the status bar is counted only from API 21.
     */
    private val TOOLBAR_HEIGHT_FULL_SIZE: Float by lazy {
        if (Build.VERSION.SDK_INT >= 21) {
            TOOLBAR_HEIGHT + STATUS_BAR_HEIGHT
        } else {
            TOOLBAR_HEIGHT
        }
    }

    private val initialPosition = dpToPx(227)
    private val bottomMargin = dpToPx(18)
    private val minScale = dpToPxFloat(9.8f)

    private val initialContactId = 230L
    private val hideDuration = 230L
    private var isBlockedFlag: Boolean = false
    private val dividerHeight: Int by lazy { dpToPx(1) }
    /**
     * The state and color arrays pair up by index, so enabled maps to the call button color and
     * disabled to gray. With no context the color array is null.
     */
    private val colorStateList: ColorStateList by lazy {
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled)), context?.let { intArrayOf(ContextCompat.getColor(it, R.color.contact_info_call_button_color), ContextCompat.getColor(it, R.color.color_gray)) })
    }

    private var hasContactFlag: Boolean = false
    private val TEXT_SIZE_EMAIL by lazy { resources.getDimension(R.dimen.searched_conv_item_avatar_padding_end) }
    private val NUMBER_LIST_ITEM_HEIGHT by lazy { resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt() }
    private var contactInfo: ContactDetails? = null
    private var avatarController: ContactInfoLoader? = null

    companion object {
        /**
         * Held weakly, so this static field does not keep a destroyed fragment alive. Callers must
         * expect get() to return null.
         */
        private var instance: WeakReference<ContactInfoFragmentView> = WeakReference(null)

        fun getInstance(): WeakReference<ContactInfoFragmentView> {
            return instance
        }

        fun setInstance(instance: WeakReference<ContactInfoFragmentView>) {
            this.instance = instance
        }
    }

    /**
     * Construction reads the state staged in ContactsManager, so that state must be set before
     * this fragment is created.
     */
    init {
        setPendingNumber(className)
        currentScreen = BaseCallScreenFragment.ScreenId.TAB_INFO_T
        val locationEnabled = AppConstants.locationEnabled
        contactNumberList = ArrayList()
        contact = ContactsManager.getContact()
        recentContact = ContactsManager.getRecent()
        conversation2 = ContactsManager.getConversation()
        // isBlockedFlag takes its value from ContactsManager.isUpdating() and is passed on to
        // ContactInfoLoader.
        isBlockedFlag = ContactsManager.isUpdating()
        contactInfo = ContactsManager.getCurrentRecord()
        // The contact, recent, conversation and record values are all read before reset(), which
        // runs after this call.
        setContactInfoFragmentView(conversation2, recentContact, contactInfo)
        ContactsManager.reset()
        // avatarBitmap2 is assigned only when a bitmap is present, so a null result leaves the
        // field unchanged.
        if (ContactsManager.getAvatarBitmap() != null) {
            avatarBitmap2 = ContactsManager.getAvatarBitmap()
        }
        isEditing = false
        // The loader is built last so it receives the contact, record, recent entry and flag
        // already read above.
        avatarController = ContactInfoLoader(this, contact, contactInfo, recentContact,isBlockedFlag)
    }
}
