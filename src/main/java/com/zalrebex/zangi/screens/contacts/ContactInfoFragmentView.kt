/*
 * Builds a contact details screen entirely in code: a collapsing app bar with the avatar, name and
 * subtitle, a row of call, video, message and call-out buttons, the contact's numbers in a
 * RecyclerView, recent calls in a ListView, and a column of tappable setting rows. The subject to
 * show is read from ContactsManager when the fragment is constructed; onViewCreated then hands it
 * to onContactChanged. That method fills the screen from a saved contact, a recent entry or cached
 * details, and sets buttons and rows from whether the contact has internal numbers. Button and row
 * taps act at once when one number qualifies, or open a bottom sheet whose choice goes to
 * handleAction. NotificationCenter observers and a broadcast receiver, added in onViewCreated and
 * removed in onDestroyView, refresh the screen, while the nested listener and runnable classes
 * animate the app bar and write per-number notification preferences off the main thread.
 */
package com.zalrebex.zangi.screens.contacts

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.ContactsContract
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
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zalrebex.sociosnetwork.BuildConfig
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.UiUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.actions.ContactListMode
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.InfoNumberAdapter.InfoNumberClickListener
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter.SheetFilter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.callbacks.IntSelectionListener
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.core.activity.ActivityStatus
import com.zalrebex.zangi.core.activity.LastActivity
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.activity.LastActivityManager
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.RegistrationStatus
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.mute.MuteItem.MuteType
import com.zalrebex.zangi.core.model.recent.CallType
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.services.impl.CallSettings
import com.zalrebex.zangi.core.services.impl.ContactSyncService
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.core.utils.CallNameHolder
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PermissionHelper.PermissionCallback
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.managers.BooleanPreferences
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback
import com.zalrebex.zangi.screens.contactinfo.ContactInfoLoader
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.screens.sms.ConversationFragment.VisibilityListener2
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.AlertDialogHelper.AlertType
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ScreenUtils
import com.google.android.material.appbar.AppBarLayout
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UIUtils
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.Calendar
import java.util.Locale
import java.text.DateFormat
import java.util.GregorianCalendar
import kotlin.jvm.internal.Ref
import kotlin.reflect.KProperty
import org.jsoup.helper.StringUtil

/*
 * Contact info screen: builds its header, action buttons and detail rows
 * in code and fills them with the contact data.
 */
// Holds the view, layout and state fields of the contact info screen, the lazily computed sizes and
// offsets, and the companion that keeps the current instance.
class ContactInfoFragmentView : BaseCallScreenFragment(), ContactInfoCallback, InfoNumberAdapter.InfoNumberClickListener, AlertScreen.AlertScreenDelegate, LastActivityListener, EnterIdNumberView.EnterIdNumberDelegate {

    /**
     * Read once on first use; layoutDirection exists only from API 17, so on older versions the
     * screen is always treated as left-to-right.
     */
    private val isRTL: Boolean by lazy {
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        }
        else false
    }
    // The contact image is square, so its height is the screen width
    private val CONTACT_IMAGE_HEIGHT: Int by lazy {
        // Needs an attached activity at first read. For example, a 1080-pixel-wide display gives
        // 1080, which is also the avatar view height and the base of every app bar offset derived
        // below.
        DisplayMetrics().apply { activity!!.windowManager.defaultDisplay.getMetrics(this) }.widthPixels
    }
    /**
     * Passed to setPendingNumber in init and used as the log tag for the font and registration
     * messages.
     */
    private val className = ContactInfoFragmentView::class.java.canonicalName

    // Top bar view
    private var titleView: SimpleTextView? = null
    /**
     * Kept from onCreateOptionsMenu so refreshOptionsMenu and the offset listener can look up the
     * favorite, add and edit items; it stays null until the menu is created, and every use goes
     * through a null-safe call.
     */
    private var optionsMenu: Menu? = null

    // AppBarLayout
    private var appBarLayout: AppBarLayout? = null

    // Collapsing Toolbar
    private var collapsingToolbar: CollapsingToolbarLayout? = null

    // Collapsing Toolbar Layout View
    private var avatarBitmap: Bitmap? = null
    /**
     * Square avatar inside the collapsing toolbar; the offset listener drives its alpha and
     * setAvatarBitmap its bitmap and scale type.
     */
    private var avatarImage: ImageView? = null
    /**
     * Both overlays are shown only for avatars drawn with centre-crop in setAvatarBitmap, and fade
     * together with the avatar while the bar collapses.
     */
    private var avatarOverlayBottom: View? = null
    private var avatarOverlayTop: View? = null
    /**
     * Loading header, created on first use by initProgressView, and also the view that the enter
     * animation translates.
     */
    private var headerLayout: RelativeLayout? = null
    private var headerView: View? = null
    private var avatarView: View? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var chatButton: Button? = null
    private var addButton: Button? = null
    /**
     * Passed to setProgressVisible when neither the prepared nor the decoded avatar bitmap is
     * available after the view is built.
     */
    private var isVisibleState: Boolean = true
    /**
     * Holds contentLayout; the nested animator listeners move, fade and re-margin it during the
     * slide-in animations.
     */
    private var scrollView: NestedScrollView? = null
    private var contentLayout: LinearLayout? = null
    private var buttonsLayout: LinearLayout? = null
    /**
     * Divider under the recent calls list; onContactChanged shows and hides it together with the
     * list and its heading.
     */
    private var headerView2: View? = null
    /**
     * Set when an add or refresh flow starts; the next onContactChanged refreshes the options menu
     * once and clears it again.
     */
    private var addContactFlag: Boolean = false

    // Contact info
    private var actionsLayout: LinearLayout? = null
    /**
     * Notification preview row; its value view shows the text from getPreviewSettingText and the
     * choices applied by OptionSelectionListener.
     */
    private var blockLayout2: LinearLayout? = null
    /**
     * Heading above the recent calls list; onContactChanged writes the recent entry's formatted
     * date into it.
     */
    private var titleView2:TextView? = null
    /**
     * Subtitle under the name; it starts as four spaces, so the offset listener does not lower the
     * name until the text becomes empty.
     */
    private var numberView: SimpleTextView? = null
    /**
     * Public so callers can set it; onContactChanged replaces it with conversation2, or with the
     * conversation found by the recent entry's normalized jid.
     */
    var conversation: Conversation? = null
    private var recentContact: RecentConversation? = null
    /**
     * The contact being shown; loadRecentContact replaces it with a temporary contact built from
     * the recent entry, and addContactByNumber with a found one.
     */
    private var contact: ZangiContact? = null
    /**
     * Conversation read from ContactsManager at construction; when present it wins in
     * onContactChanged and supplies the single number in getNumbers.
     */
    private var conversation2: Conversation? = null
    private var isEditing: Boolean = false

    // Content layout
    private var contentLayout2: RelativeLayout? = null
    /**
     * Internal-number input created by addNumberInputView; the save path resets it after a
     * successful save.
     */
    private var numberInputView: EnterIdNumberView? = null
    private var descriptionView: TextView? = null
    private var dividerView: View? = null
    private var firstItemLayout: LinearLayout? = null
    /**
     * Create-contact row; it is hidden whenever a stored contact is found for the subject,
     * together with its avatarView divider.
     */
    private var createContactLayout: LinearLayout? = null
    private var callLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    /**
     * Chat background row; onContactChanged shows it only while a conversation exists.
     */
    private var blockLayout: LinearLayout? = null
    /**
     * Shared media row; its value view holds the media count written by ContactNumbersCountTask.
     */
    private var addLayout: LinearLayout? = null
    private var createGroupLayout: LinearLayout? = null
    private var alertDialog: AlertDialog? = null

    // Recent contact conversation
    private var recentItems: List<RecentConversation>? = null
    private var avatarBitmap2: Bitmap? = null
    /**
     * Set after opening shared media so the next onResume recounts the media once and clears it.
     */
    private var isLoaded: Boolean = false
    private var recentInfoAdapter: RecentInfoAdapter? = null
    /**
     * Horizontal title position computed by the offset listener; it stays null until the bar first
     * goes below initialPosition, and until then the title's x is never touched.
     */
    private var targetX: Float? = null
    /**
     * Created once in setupContactAdapter and reused, so later fills only replace its items and
     * the click listener is set a single time.
     */
    private var contactAdapter: InfoNumberAdapter? = null
    private var listView: ListView? = null
    /**
     * Number list; setupContactAdapter shows it and attaches contactAdapter each time numbers are
     * filled.
     */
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
    /**
     * Number and email pairs from setExtraNameValues; showCallOutOptions returns early while it is
     * null or empty.
     */
    private var extraNameValues: ArrayList<Pair<String, String>>? = null
    private var actionLayout: LinearLayout? = null
    private var addressView: View? = null
    private var displayName: String = ""
    /**
     * Filtered recent calls for RecentInfoAdapter; it is created in onCreateView, so
     * filterRecentCalls adds nothing before the view exists.
     */
    private var recentItems2: ArrayList<RecentCall>? = null
    private var contactNumberList: ArrayList<String>? = null
    /**
     * Set by hasRegisteredNumber to its last lookup, which ends as the first blocked entry found
     * or null.
     */
    private var blockNumber: ZangiBlockNumber? = null
    /**
     * Passed to NumbersBottomSheetAdapter; each action sets it just before building its sheet, so
     * its value always reflects the latest action.
     */
    private var allowEdit: Boolean = true

    private var bottomOffset: Int? = null
    /**
     * Created once by registerListeners and cleared in unregisterListeners, so a new receiver is
     * built after each unregister.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * How far up the app bar starts: image height minus initialPosition. At density 3 with a 1080
     * px image this is 1080 - 681 = 399, leaving 227dp of avatar visible.
     */
    private val COLLAPSING_TOOLAR_OFFSET_END: Int by lazy { CONTACT_IMAGE_HEIGHT - initialPosition}
    /**
     * Action bar height in pixels from UIUtils; a null context at first read depends on that
     * helper.
     */
    private val TOOLBAR_HEIGHT: Float by lazy { UIUtils.getActionBarHeight(context).toFloat() }
    /**
     * Offset at which only the toolbar remains: with a 1080 px image, a 168 px toolbar and a 72 px
     * status bar this is 1080 - 168 - 72 = 840. The status bar is subtracted only from API 21,
     * where the toolbar also gets a top margin of that height.
     */
    private val COLLAPSING_TOOLAR_OFFSET_START: Int by lazy {
        if (Build.VERSION.SDK_INT >= 21) {
            (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT - STATUS_BAR_HEIGHT).toInt()
        } else {
            (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT).toInt()
        }
    }
    /**
     * These four title metrics, like NAME_STATUS_LAYOUT_Y, are taken at first read and never
     * refreshed; if that read happens before titleView is laid out, they stay 0 for the screen's
     * life.
     */
    private val TEXT_VIEW_HEIGHT: Float by lazy { titleView?.let { it.getHeight().toFloat() } ?: 0.0f }
    private val TEXT_VIEW_WIDTH: Float by lazy { titleView?.let { it.getWidth().toFloat() } ?: 0.0f }
    private val TEXT_VIEW_X: Float by lazy { titleView?.let { it.x } ?: 0.0f }
    private val TEXT_VIEW_Y: Float by lazy { titleView?.let { it.y } ?: 0.0f }
    /**
     * Fixed at first read like the name view metrics, and 0 if actionLayout is absent then.
     */
    private val NAME_STATUS_LAYOUT_Y: Float by lazy { actionLayout?.let { it.y } ?: 0.0f }
    /**
     * A quarter of the image height less 32dp, capped at 100dp: with 1080 px at density 3, (1080 -
     * 96) / 4 = 246, which is below the 300 px cap.
     */
    private val COLL_BOTTOM_LENGTH: Int by lazy { if ((CONTACT_IMAGE_HEIGHT - dpToPx(32)) / 4 > dpToPx(100)) dpToPx(100) else (CONTACT_IMAGE_HEIGHT - dpToPx(32)) / 4 }
    private val STATUS_BAR_HEIGHT: Int by lazy {
        // Looks the platform status_bar_height dimension up by name; getIdentifier returns 0 when
        // it does not exist, and the height then falls back to 0.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) {
            resources.getDimensionPixelSize(id)
        } else {
            0
        }
    }

    /**
     * Side margin of the name block, and its x while the bar is at or above initialPosition, e.g.
     * 90 px at density 3.
     */
    private val horizontalMargin = dpToPx(30)
    /**
     * x of the name block when fully collapsed, e.g. 168 px at density 3; the offset listener adds
     * 30dp while the favorite star item is visible.
     */
    private val baseOffset = dpToPx(56)
    /**
     * The title's text size is endScale; the offset listener scales it from startScale/startScale
     * = 1 up to endScale/startScale, about 1.41.
     */
    private val endScale = 24.0f
    private val startScale = 17.0f
    private val subtitleTextSize = 13

    private val TEXT_SIZE_FUNCTIONAL_BUTTON by lazy { resources.getDimension(R.dimen.contact_info_functional_button_text_size) }
    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY by lazy { resources.getDimension(R.dimen.contact_info_functional_button_property_text_size) }
    private val TEXT_SIZE_CALL_BUTTON by lazy { resources.getDimension(R.dimen.contact_info_call_button_text_size) }
    private val CONTACT_TILE_AVATAR_SIZE by lazy { resources.getDimension(R.dimen.contact_info_avatar_size).toInt() }
    /**
     * Full pinned toolbar height, including the status bar from API 21; the offset listener treats
     * reaching this height as progress 0.
     */
    private val TOOLBAR_HEIGHT_FULL_SIZE: Float by lazy {
        if (Build.VERSION.SDK_INT >= 21) {
            TOOLBAR_HEIGHT + STATUS_BAR_HEIGHT
        } else {
            TOOLBAR_HEIGHT
        }
    }

    /**
     * Visible avatar height at opening, e.g. 681 px at density 3; below it the offset listener
     * starts moving, scaling and fading the header.
     */
    private val initialPosition = dpToPx(227)
    /**
     * Bottom margin of the name block, also used with minScale to size its downward shift.
     */
    private val bottomMargin = dpToPx(18)
    /**
     * Read only through bottomMargin - minScale, the name block's largest downward shift: 18dp -
     * 9.8dp = 8.2dp, about 24.6 px at density 3.
     */
    private val minScale = dpToPxFloat(9.8f)

    private val initialContactId: Long = 0
    private val hideDuration = 230L
    private var isBlockedFlag: Boolean = false
    /**
     * One dp in pixels, the height of every divider created on this screen.
     */
    private val dividerHeight: Int by lazy { dpToPx(1) }
    /**
     * Enabled and disabled text colours for the call-out button when it shows a call name; it
     * needs an attached context at first read.
     */
    private val colorStateList: ColorStateList by lazy {
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled)), context?.let { intArrayOf(ContextCompat.getColor(it, R.color.contact_info_call_button_color), ContextCompat.getColor(it, R.color.color_gray)) })
    }

    /**
     * Set in onViewCreated; onContactChanged ignores every call made before that.
     */
    private var hasContactFlag: Boolean = false
    private val TEXT_SIZE_EMAIL by lazy { resources.getDimension(R.dimen.searched_conv_item_avatar_padding_end) }
    private val NUMBER_LIST_ITEM_HEIGHT by lazy { resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt() }
    /**
     * Cached contact details read in init; restored from the saved state and replaced by each
     * onContactChanged call.
     */
    private var contactInfo: ContactDetails? = null
    /**
     * Built in init from the values read there; reloads avatars on broadcasts and handles the
     * deleted-contact case in refreshContactById.
     */
    private lateinit var avatarController: ContactInfoLoader

    companion object {
        private const val CALL_PHONE_PERMISSION = 1009
        private const val WRITE_STORAGE_PERMISSION = 1001

        /**
         * Weak reference, so the static holder does not keep a destroyed screen alive; set in init
         * and again after onCreateView, cleared in onDestroyView.
         */
        private var instance: WeakReference<ContactInfoFragmentView> = WeakReference(null)

        fun getInstance(): WeakReference<ContactInfoFragmentView> {
            return instance
        }

        fun setInstance(instance: WeakReference<ContactInfoFragmentView>) {
            this.instance = instance
        }
    }

    init {
        // Registers under this class's name and marks the current screen as the info tab before
        // the shared contact state is read.
        setPendingNumber(className)
        setCurrentScreen(BaseCallScreenFragment.ScreenId.TAB_INFO_T)
        contactNumberList = ArrayList()
        contact = ContactsManager.getContact()
        recentContact = ContactsManager.recent
        conversation2 = ContactsManager.getConversation()
        // ContactsManager.isUpdating decides whether onContactChanged shows the recent calls
        // section at all.
        isBlockedFlag = ContactsManager.isUpdating()
        contactInfo = ContactsManager.currentRecord
        // The contact, recent, conversation and record values are all read before reset(), which
        // runs after this call; the screen registers itself as the current contact info screen.
        setInstance(WeakReference(this))
        ContactsManager.reset()
        // Keeps the avatar the caller prepared; onCreateView copies the decoded avatar file into
        // avatarBitmap2 only when this stayed null, and shows progress when both are missing.
        if (ContactsManager.getAvatarBitmap() != null) {
            avatarBitmap2 = ContactsManager.getAvatarBitmap()
        }
        isEditing = false
        // The loader receives the values read above, so it still sees them after ContactsManager
        // was reset.
        avatarController = ContactInfoLoader(this, contact, contactInfo, recentContact,isBlockedFlag)
    }
    private var callView: View? = null
    private var groupLayout: LinearLayout? = null

    private var contactNumbers: ArrayList<String>? = ArrayList()

    private var defaultTextId: Int? = null

    /**
     * Starts adding the subject as a contact: from the recent entry when there is one, else from
     * the cached details. With neither it only sets addContactFlag and returns.
     */
    private fun startAddContactActivity() {
        addContactFlag = true
        if (recentContact == null && contactInfo == null) return
        if (recentContact != null) {
            // The recent entry hands over its jid and lastText, and addContactFlag stays set for
            // the next onContactChanged.
            AbstractZangiActivity.startAddContactActivity(activity, recentContact?.jid, recentContact?.lastText, "", true)
        } else if (contactInfo != null) {
            // Each number contributes its full number, or its plain number when the full one is
            // empty; e.g. entries with full numbers "" and "+1555", and plain number "555" on the
            // first, give labels "555" and "+1555".
            val binaryLabels = ArrayList<String>()
            var contactNumber = ArrayList<ContactNumber>()
            if (contactInfo != null) {
                // The flag is cleared on this path, so the next onContactChanged does not refresh
                // the options menu.
                addContactFlag = false
                if (contactInfo!!.numbers != null) {
                    contactNumber = contactInfo!!.numbers as ArrayList<ContactNumber>
                    for (n in contactInfo!!.numbers!!) {
                        if (n.fullNumber!!.isNotEmpty()) {
                            binaryLabels.add(n.fullNumber!!)
                        } else if (n.number != null && n.number!!.isNotEmpty()) {
                            binaryLabels.add(n.number!!)
                        }
                    }
                }
                val caa = ContactInfoItem(contactInfo?.photoUri, null, binaryLabels, null, null,
                        contactNumber, null,
                        AppUtils.loadContactAvatar(contactNumber, -1, context, false), false)
                // The prefill is handed over through AddContact's static field, which is set
                // before the activity is started.
                AddContact.contactInfoItem = caa
            }
            AbstractZangiActivity.startAddContactActivity(activity, true)
        } else {
            AbstractZangiActivity.startAddContactActivity(activity, contactInfo?.thumbnailUri, contactInfo?.displayName, contactInfo?.photoUri, true)
        }
    }

    /**
     * Starts a free call at once when CALL_PHONE_PERMISSION is already held, or from the callback
     * after the user grants it; a denial starts nothing.
     */
    private fun checkCallStoragePermission() {
        if (PermissionHelper.requestPermission(activity, CALL_PHONE_PERMISSION, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permission: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            onFreeCallClicked()
                        }
                    }
                })) {
            this@ContactInfoFragmentView.onFreeCallClicked()
        }
    }

    /**
     * Marks the whole contact favorite in the cache, shows the star item and hides the
     * add-to-favorites row and its divider; a screen without a contact is left unchanged.
     */
    private fun markAsFavorite() {
        if (contact != null) {
            ZangiEngine.getInstance().contactService.contactsCache.setFavorite(contact!!, true)
            val menu = optionsMenu
            if (menu != null) {
                val starMenu = menu.findItem(R.id.favorite_button)
                starMenu?.isVisible = true
            }
            if (this@ContactInfoFragmentView.favoriteLayout != null) {
                this@ContactInfoFragmentView.favoriteLayout!!.hide()
            }
            if (favoriteDivider != null) {
                favoriteDivider!!.hide()
            }
        }
    }

    /**
     * Opens the call-out choices at once, or from the callback after the WRITE_STORAGE_PERMISSION
     * request is granted; the call-out button uses this path.
     */
    private fun checkStoragePermission() {
        if (PermissionHelper.requestPermission(activity, WRITE_STORAGE_PERMISSION, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permission: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            showCallOutOptions()
                        }
                    }
                })) {
            this@ContactInfoFragmentView.showCallOutOptions()
        }
    }

    /**
     * Starts a video call at once, or after the WRITE_STORAGE_PERMISSION request is granted; the
     * video button uses this path.
     */
    private fun checkContactsPermission() {
        if (PermissionHelper.requestPermission(activity, WRITE_STORAGE_PERMISSION, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permission: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            callFreeVideo()
                        }
                    }
                })) {
            this@ContactInfoFragmentView.callFreeVideo()
        }
    }

    /**
     * Collects each of the contact's numbers once in without-plus form, then asks to block or
     * unblock depending on the block row's current label.
     */
    private fun toggleBlockContact() {
        val result = ArrayList<String>()
        var value: TextView? = null
        if (contact != null) {
            val smsUtils = PhoneUtils.getArmenianZipCode()
            // Two numbers that normalize to the same string add one entry, and numbers that
            // normalize to null are left out.
            for (con in contact!!.numbers) {
                val toNumber = PhoneUtils.toNumberWithoutPlus(con.number, smsUtils, false)
                if (toNumber != null && !result.contains(toNumber)) {
                    result.add(toNumber)
                }
            }
        }
        val text = if (this@ContactInfoFragmentView.blockContactLayout != null) blockContactLayout!!.getLayoutText() else null
        // The row label holds the state: the block_contact text means the numbers are not blocked
        // yet, and anything else, including a missing row, leads to the unblock dialog.
        if (text == activity!!.getString(R.string.block_contact)) {
            // When blockContactLayout is absent, the value view passed on is null.
            confirmBlock(result, if (this@ContactInfoFragmentView.blockContactLayout != null) blockContactLayout!!.getRowValueView() else value)
        } else {
            confirmUnblock(result, if (this@ContactInfoFragmentView.blockContactLayout != null) blockContactLayout!!.getRowValueView() else value)
        }
    }

    /**
     * Shows a two-button confirmation; only the positive button calls changeBlockState, so
     * cancelling leaves the block state and the row label as they are.
     */
    private fun confirmBlock(numbers: List<String>, valueView: TextView?) {
        val act = activity ?: return
        DialogUtils.showTwoButtonDialog(act, R.string.block_contact, R.string.block_contact_info_text, R.string.block_contact, R.string.cancel,
            { _, _ -> changeBlockState(numbers, true) }, { dialog, _ -> dialog.dismiss() }, true)
    }

    /**
     * Same confirmation flow for unblocking; the numbers list is passed through unchanged.
     */
    private fun confirmUnblock(numbers: List<String>, valueView: TextView?) {
        val act = activity ?: return
        DialogUtils.showTwoButtonDialog(act, R.string.unblock_contact, R.string.unblock_contact_text, R.string.unbloc_button, R.string.cancel,
            { _, _ -> changeBlockState(numbers, false) }, { dialog, _ -> dialog.dismiss() }, true)
    }

    /** Blocks or unblocks the numbers; once the service answers, the block row shows the opposite action. */
    private fun changeBlockState(numbers: List<String>, block: Boolean) {
        // The label is set through runOnMainThread, so the service may call back from any thread;
        // e.g. after block() the row reads unblock_contact.
        val listener = object : com.zalrebex.zangi.core.services.impl.NetworkChangeListener {
            override fun onNetworkChanged() {
                ThreadUtils.runOnMainThread {
                    blockContactLayout?.setRowText(if (block) R.string.unblock_contact else R.string.block_contact)
                }
            }
        }
        // Both calls get the zip code that toggleBlockContact used when it normalized the numbers.
        val zipCode = PhoneUtils.getArmenianZipCode()
        if (block) engine.callService.block(numbers, zipCode, listener) else engine.callService.unblock(numbers, zipCode, listener)
    }

    /**
     * Works out the preview row's value: the global SHOW_PREVIEW flag picks the default text, then
     * per-number preferences stored under "NOTIFICATION" + number override it.
     */
    private fun getPreviewSettingText(): String? {
        // Falls back to the application context, since onCreateView calls this from a background
        // thread and the fragment may be detached by then.
        val context = this.context ?: MainApplication.getMainContext()

        val booleanData = BooleanPreferences()
        var showPreviewText = context.resources.getString(R.string.show_preview_default_on)
        val isPreviewDefaultOn = booleanData.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW")
        // defaultTextId is kept on the field, so OptionSelectionListener can recognise the default
        // choice and restore its text.
        defaultTextId = if (isPreviewDefaultOn == true) {
            R.string.show_preview_default_on
        } else {
            R.string.show_preview_default_off
        }

        // Numbers are appended to the contactNumbers field, which OptionSelectionListener uses as
        // preference keys. Only one source is used: the contact's full numbers, else the recent
        // jid without its plus, else the cached details' full numbers.
        val contactNumbers = contactNumbers
        if (contactNumbers != null) {
            val contact1 = contact
            val numbers = contact1?.numbers
            if (contact1 != null && numbers != null) {
                for (number in numbers) {
                    contactNumbers.add(number.fullNumber!!)
                }
            } else if (recentContact != null) {
                var recentNumber: String = recentContact!!.jid
                // replace removes every plus sign, e.g. "+1555" becomes "1555".
                if (recentNumber.startsWith("+")) {
                    recentNumber = recentNumber.replace("+", "")
                }
                contactNumbers.add(recentNumber)
            } else if (contactInfo != null) {
                if (contactInfo!!.numbers != null) {
                    for (contactNumber in contactInfo!!.numbers!!) {
                        contactNumbers.add(contactNumber.fullNumber!!)
                    }
                }
            }

            // A null preference means no per-number choice and keeps the default text; true shows
            // on and false shows off. The value read for the last number in the list decides.
            if (!contactNumbers.isEmpty()) {
                var isShowForNumber: Boolean? = null
                for (number in contactNumbers) {
                    val notificationKey = "NOTIFICATION" + number
                    isShowForNumber = booleanData.getNullableBoolean(notificationKey)
                }
                if (isShowForNumber == null) {
                    showPreviewText = context.resources.getString(defaultTextId!!)
                } else {
                    showPreviewText = if (isShowForNumber) {
                        context.resources.getString(R.string.on)
                    } else {
                        context.resources.getString(R.string.off)
                    }
                }
            }
        }
        return showPreviewText
    }

    /**
     * Creates a divider and appends it to contentLayout at once, so its place among the rows
     * follows the order of calls in onCreateView; it is returned so callers can hide or show it
     * later.
     */
    private fun addDividerView(): View {
        val devider = View(activity)
        if (contentLayout != null) {
            contentLayout!!.addView(devider)
        }
        // The divider height comes from dividerHeight, used as a pixel height; the width
        // fills the parent with 25dp side margins.
        val diviederParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight)

        var padding = dpToPx(25)
        diviederParams.setMargins(padding, 0, padding, 0)
        devider.layoutParams = diviederParams
        devider.setBackgroundColor(ContextCompat.getColor(devider.context!!, R.color.contact_info_divider_color))
        return devider
    }

    /**
     * Adds the internal-number input, its divider and its description, in that order, to
     * contentLayout; onCreateView calls this only when Constants.ID_NUMBER_ENABLED is set.
     */
    private fun addNumberInputView() {
        numberInputView = EnterIdNumberView(context!!)
        val infoViewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EnterIdNumberView.getEnterInternalNumberViewHeight())

        infoViewParams.setMargins(dpToPx(25), dpToPx(6), dpToPx(25), dpToPx(0))
        numberInputView?.layoutParams = infoViewParams
        // The input reports saves back through a weak reference to this delegate, so it does not
        // keep the fragment alive.
        numberInputView?.delegate = WeakReference(this)

        if (contentLayout != null)
            contentLayout!!.addView(numberInputView)

        dividerView = addDividerView()

        descriptionView = TextView(context)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(dpToPx(25), dpToPx(15), dpToPx(25), dpToPx(0))
        descriptionView?.layoutParams = params
        descriptionView?.text = context?.getString(R.string.enter_internal_number_desc)
        descriptionView?.setTextColor(ContextCompat.getColor(context!!, R.color.enter_internal_number_desc))
        descriptionView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f)
        if (contentLayout != null) {
            contentLayout!!.addView(descriptionView)
        }

        // Visibility is decided once here from the contact's isZangi flag; with no contact the
        // input group is shown.
        updateNumberInputView(if (contact != null) contact!!.isZangi else false)

    }

    /** The internal number input is offered only for a contact that is not on Zangi. */
    private fun updateNumberInputView(isZangi: Boolean) {
        val visibility = if (isZangi) View.GONE else View.VISIBLE
        numberInputView?.visibility = visibility
        dividerView?.visibility = visibility
        descriptionView?.visibility = visibility
    }

    /** Opens the group picker with this contact's number chosen as the first member. */
    private fun openSingleChatFragment(number: String?, email: String?, extId: Long?) {
        // Keys are added only when their value is present, e.g. a choice with a number and no
        // email passes KEY_SELECTED_NUMBER and no email key.
        val bundle = Bundle()
        if (extId != null) bundle.putLong("com.zalrebex.sociosnetwork.selectedcontactextid", extId)
        if (number != null) bundle.putString("KEY_SELECTED_NUMBER", number)
        if (!TextUtils.isEmpty(email)) bundle.putString("KEY_SELECTED_EMAIL", email)
        bundle.putSerializable("ContactsMode", ContactsTabFragment.ContactsMode.GROUP_CHAT)
        getNavigationManager().openScreen(ContactsTabFragment::class.java, bundle)
    }

    /**
     * With no contact, a temporary contact is built from the cached details' numbers and id; with
     * neither, nothing opens, and an empty number list also ends here.
     */
    private fun showContactNumbers() {
        var clickedContact: ZangiContact? = contact
        if (clickedContact == null) {
            if (contactInfo == null) {
                return
            }
            clickedContact = ZangiContact()
            clickedContact.numbers = contactInfo!!.numbers
            clickedContact.extId = contactInfo!!.contactId
        }
        val numbers = clickedContact.numbers
        if (numbers == null || numbers.isEmpty()) {
            return
        }
        // One number goes straight to group creation; with several, a single internal number is
        // used; otherwise a bottom sheet opens whose choice reaches handleAction as CREATE_GROUP.
        if (clickedContact.numbers != null && clickedContact.numbers?.size == 1) {
            openSingleChatFragment(numbers[0].number, numbers[0].email, clickedContact.extId)
        } else {
            val zus = clickedContact.onlyZangiNumbersList
            if (zus != null && !zus.isEmpty() && zus.size == 1) {
                openSingleChatFragment(zus[0].number, zus[0].email, zus[0].contactExtId)
            } else {
                val contactsAdapter = NumbersBottomSheetAdapter(activity, clickedContact,
                        NumbersBottomSheetAdapter.SheetFilter.ALL, true, false)
                val subTitle = resources.getText(R.string.choose_number) as String
                showNumbersBottomSheet(ContactAction.CREATE_GROUP, subTitle, contactsAdapter)
            }
        }
    }

    /**
     * Creates the loading header and its 200 x 7 dp progress bar once and adds them to the root;
     * later calls reuse them.
     */
    private fun initProgressView() {
        if (headerLayout == null) {
            headerLayout = RelativeLayout(this.context)
            headerLayout!!.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            this.progressBar = ProgressBar(context)
            val params = RelativeLayout.LayoutParams(dpToPx(200), dpToPx(7))
            params.addRule(RelativeLayout.END_OF)
            this.progressBar!!.layoutParams = params
            headerLayout!!.addView(progressBar)
            contentLayout2?.addView(headerLayout)
        }
    }

    private var enterIdNumberView: EnterIdNumberView? = null
    private var recentCalls: ArrayList<RecentCall>? = null

    // Moves, scales and fades the header views while the app bar collapses.
    private fun createOffsetListener(): AppBarLayout.OnOffsetChangedListener {
        // i is the app bar's vertical offset, 0 when fully expanded and negative as it scrolls up,
        // so CONTACT_IMAGE_HEIGHT + i is the avatar height still visible.
        return AppBarLayout.OnOffsetChangedListener { _, i ->
            var pivotIncX = horizontalMargin.toFloat()
            var translationY = 0f
            var normalizedProgress = 1f
            val scale: Float
            val translationX: Float

            // Only below initialPosition does the header animate: with a 1080 px image, 681 px
            // initialPosition and a 240 px full toolbar, i = -840 leaves 240 visible and
            // normalizedProgress = (240 - 240) / (681 - 240) = 0, while i = -399 leaves 681 and
            // skips this branch.
            if (CONTACT_IMAGE_HEIGHT + i < initialPosition) {
                normalizedProgress = (CONTACT_IMAGE_HEIGHT + i - TOOLBAR_HEIGHT_FULL_SIZE) / (initialPosition - TOOLBAR_HEIGHT_FULL_SIZE)

                // Scale runs from 1 at progress 1 to 24/17, about 1.41, at progress 0; halfway it
                // is (24 - 3.5) / 17, about 1.21.
                scale = (endScale + (startScale - endScale) * normalizedProgress) / startScale

                val shiftX = TEXT_VIEW_WIDTH * (1 - endScale / startScale)
                val shiftY = TEXT_VIEW_HEIGHT * (1 - endScale / startScale)
                // Half of the remaining shift is applied on top of the laid-out position; at
                // progress 1 both shifts vanish and the title sits at TEXT_VIEW_X and TEXT_VIEW_Y.
                translationY = (shiftY - shiftY * normalizedProgress) / 2f + TEXT_VIEW_Y
                val remaining = 1f - normalizedProgress
                // translationX grows from 0 as the bar collapses. It also drives the vertical
                // offset of actionLayout below.
                translationX = (bottomMargin - minScale) * remaining
                targetX = TEXT_VIEW_X - (shiftX - shiftX * normalizedProgress) / 2f

                // The collapsed x of the name block is baseOffset, plus 30dp when a contact is
                // shown and its star item is visible; at density 3 that is 168 or 258 px.
                val n2 = if (contact != null && optionsMenu?.findItem(R.id.favorite_button)?.isVisible == true) baseOffset + dpToPx(30) else baseOffset
                // pivotIncX moves linearly from horizontalMargin at progress 1 to n2 at progress
                // 0; halfway with n2 = 168 and a 90 px margin it is (168 - 90) * 0.5 + 90 = 129.
                pivotIncX = (n2 - horizontalMargin) * remaining + horizontalMargin
            } else {
                // Above initialPosition the title returns to its laid-out x, but only once targetX
                // was set by an earlier collapse.
                if (targetX != null) {
                    targetX = TEXT_VIEW_X
                }
                scale = 1f
                translationX = 0f
            }

            if (targetX != null) {
                titleView?.x = targetX as Float
            }

            titleView?.let {
                // With an empty subtitle the title is lowered by half the block's shift, e.g. 24.6
                // px truncated to 24, halved to 12 px when fully collapsed.
                it.y = translationY + if (numberView?.text.isNullOrEmpty()) translationX.toInt() / 2 else 0
            }

            // The avatar and both overlays fade with progress: fully visible at initialPosition
            // and transparent when only the toolbar remains.
            avatarImage?.alpha = normalizedProgress
            avatarOverlayTop?.alpha = normalizedProgress
            avatarOverlayBottom?.alpha = normalizedProgress

            actionLayout?.x = pivotIncX
            actionLayout?.y = translationX + NAME_STATUS_LAYOUT_Y

            titleView?.scaleX = scale
            titleView?.scaleY = scale
        }
    }

    /**
     * Looks the subject up in the contacts cache: a recent entry by its lastText as the second
     * lookup argument, or by its jid without plus as the first when lastText is empty; cached
     * details likewise by displayName, else by thumbnailUri. Otherwise the current contact is
     * returned; an empty key gives null.
     */
    private fun resolveContact(): ZangiContact? {
        var zangiContact: ZangiContact? = null
        if (recentContact != null) {
            if (!TextUtils.isEmpty(recentContact?.lastText)) {
                zangiContact = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(null, recentContact?.lastText ?: "")
            } else {
                if (TextUtils.isEmpty(recentContact?.jid)) {
                    return null
                }

                val targetNumber = recentContact?.jid?.replace("+", "") ?: ""
                zangiContact = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(targetNumber, null)
            }
        } else if (contactInfo != null) {
            if (!TextUtils.isEmpty(contactInfo?.displayName)) {
                zangiContact = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(null, contactInfo?.displayName ?: "")
            } else {
                if (TextUtils.isEmpty(contactInfo?.thumbnailUri)) {
                    return null
                }

                val targetNumber = contactInfo?.thumbnailUri?.replace("+", "") ?: ""
                zangiContact = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(targetNumber, null)
            }
        } else {
            if (contact == null) {
                return null
            }

            zangiContact = contact
        }

        return zangiContact
    }

    /**
     * Does a fresh cache lookup on each call, so refreshOptionsMenu and updateLayoutVisibility may
     * run several lookups during one update.
     */
    private fun getCurrentContact(): ZangiContact? {
        return resolveContact()
    }

    /**
     * Numbers in priority order: the contact's, else the single number of conversation2, else the
     * cached details'; an empty list when none applies, never null.
     */
    private fun getNumbers(): List<ContactNumber> {
        var contactNumbers: List<ContactNumber>? = null
        if (contact != null) {
            contactNumbers = contact?.numbers
        } else if (conversation2 != null) {
            val numberList = ArrayList<ContactNumber>()
            numberList.add(conversation2!!.contactNumber!!)
            contactNumbers = numberList
        } else {
            contactNumbers = contactInfo?.numbers
        }
        return contactNumbers ?: ArrayList()
    }

    /**
     * Used when a number lookup finds no contact: hides the loading header, re-enables the home
     * tabs and hides the content.
     */
    private fun showTabsHideToolbar() {
        headerLayout?.hide()
        HomeActivity.tabLayout.isEnabled = true

        contentLayout?.hidden(true)
    }

    /**
     * Hides the ID input group that showEnterIdNumberView reveals; updateBlockLayout chooses this
     * for contacts with internal numbers.
     */
    private fun hideContactViews() {
        enterIdNumberView?.visibility = View.GONE
        dividerView?.visibility = View.GONE
        descriptionView?.visibility = View.GONE
    }

    // Remembers the first blocked entry among the contact's numbers.
    private fun hasRegisteredNumber(): Boolean {
        // Returns true at the first number the call service reports as blocked; fillContactInfo
        // uses the result to label the block row as unblock.
        val zipCode = PhoneUtils.getArmenianZipCode()
        val numbers = contact?.numbers
        if (numbers != null && numbers.isNotEmpty()) {
            for (number in numbers) {
                val cleanedNumber = PhoneUtils.toNumberWithoutPlus(number.number, zipCode, false)
                blockNumber = engine.callService.getBlockedNumber(cleanedNumber)

                if (blockNumber != null) return true
            }
        }

        return false
    }

    private fun hasNumberWithEmail(): Boolean {
        val hasEmail = contact?.numbers?.firstOrNull { !it.isHaveEmail } != null ||
                contactInfo?.numbers?.firstOrNull { !it.isHaveEmail } != null
        return hasEmail
    }

    /**
     * Decides, for the call-out button, whether a usable number exists: the cached details'
     * numbers are checked when present, else the contact's. A single entry qualifies when it is
     * short and has both an email and a number, or has no email and is not short.
     */
    private fun hasValidNumber(): Boolean {
        var cn: List<ContactNumber>? = if (contactInfo != null) contactInfo?.numbers else contact?.numbers

        if (cn == null) {
            return false
        }

        if (cn.isEmpty()) {
            return false
        }

        if (cn.size == 1) {
            val number = cn[0].number
            return !TextUtils.isEmpty(cn[0].email) && !TextUtils.isEmpty(number) && PhoneUtils.isShortNumber(number) ||
                    TextUtils.isEmpty(cn[0].email) && !PhoneUtils.isShortNumber(number)
        } else if (cn.size > 1) {
            // With several entries, those with neither number nor email are dropped before judging
            // the rest.
            var numberList = ArrayList<ContactNumber>()
            for (something in cn) {
                if (TextUtils.isEmpty(something.number) && TextUtils.isEmpty(something.email)) {
                    continue
                }
                numberList.add(something)
            }

            if (numberList.isEmpty()) {
                return false
            }

            // One remaining entry is judged almost like the single case; with more, any non-empty
            // number for which isShortNumber is false qualifies, so one short entry and one that
            // is not short return true through the second.
            if (numberList.size == 1) {
                return PhoneUtils.isShortNumber(numberList[0].number) || TextUtils.isEmpty(numberList[0].email) && !PhoneUtils.isShortNumber(numberList[0].number) && !TextUtils.isEmpty(cn[0].number)
            }

            for (something in numberList) {
                if (TextUtils.isEmpty(something.email) && !TextUtils.isEmpty(something.number) && !PhoneUtils.isShortNumber(something.number)) {
                    return true
                } else if (!TextUtils.isEmpty(something.number) && !PhoneUtils.isShortNumber(something.number)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * True when some number of the contact has isHaveEmail false and counts as a short number;
     * with no contact it is false.
     */
    private fun hasPhoneWithoutEmail(): Boolean {
        return contact?.numbers?.firstOrNull { !it.isHaveEmail && PhoneUtils.isShortNumber(it.number) } != null
    }
    private var backgroundBitmap: Bitmap? = null
    private var overlayView: View? = null
    private var bottomView: View? = null
    private var numbersAdapter: InfoNumberAdapter? = null
    private var selectedIndex: Int? = null

    /**
     * Sends an invitation: by email when the chosen entry has one, else through sendInvitation to
     * its e164Number; several non-blank entries open an INVITE bottom sheet instead.
     */
    private fun sendEmailOrNumber() {
        var numbers: MutableList<ContactNumber>? = null
        if (contact != null && contact!!.numbers != null) {
            numbers = contact!!.numbers
        } else if (contactInfo != null) {
            numbers = contactInfo!!.numbers?.toMutableList()
        }
        if (numbers != null && !numbers.isEmpty()) {
            // Invitation sheets do not allow editing; the flag is read when the adapter is built
            // below.
            allowEdit = false
            if (numbers!!.size == 1) {
                if (!TextUtils.isEmpty(numbers!![0].email)) {
                    val email = numbers!![0].email
                    sendInvitationByEmail(email!!, getContext())
                } else {
                    val number = numbers!![0].e164Number
                    sendInvitation(number)
                }
            } else if (numbers!!.size > 1) {
                // Returns without inviting if the fragment is detached, since the sheet needs an
                // activity.
                val activity = getActivity() ?: return
                val list: MutableList<ContactNumber> = ArrayList<ContactNumber>()
                for (number in numbers) {
                    if (TextUtils.isEmpty(number.number) && TextUtils.isEmpty(number.email)) {
                        continue
                    }
                    list.add(number)
                }
                if (list.size == 1) {
                    if (!TextUtils.isEmpty(list.get(0).email)) {
                        sendInvitationByEmail(list.get(0).email!!, getContext())
                    } else {
                        val number = list.get(0).e164Number
                        sendInvitation(number)
                    }
                } else if (list.size > 1) {
                    val contact = ZangiContact()
                    contact.numbers = list
                    val adapter = NumbersBottomSheetAdapter(activity, contact, SheetFilter.ALL, allowEdit, false)
                    val action = ContactAction.INVITE
                    val title = getResources().getText(R.string.invite_by_SMS) as String
                    showNumbersBottomSheet(action, title, adapter)
                }
            }
        }
    }

    /**
     * Opens the chat background chooser for this contact behind request code 1007; the chooser
     * itself decides between one number and a sheet.
     */
    private fun requestChooseBackgroundPermission() {
        // requestPermission returning true means the permission is already held, so the picker
        // opens at once; when it is granted later, the picker opens from the callback.
        if (PermissionHelper.requestPermission(getActivity(), 1007, true, object : PermissionCallback {
                override fun onResult(requestedPermissions: ArrayList<Pair<String, Boolean>>, isAllGranted: Boolean) {
                    if (isAllGranted) {
                        startChooseBackground()
                    }
                }
            })) {
            startChooseBackground()
        }
    }

    /**
     * Opens shared media for the contact's internal numbers in without-plus form; nothing happens
     * without such a list.
     */
    private fun shareZangiNumbers() {
        val tel = PhoneUtils.getArmenianZipCode()
        if (contact != null && contact!!.getOnlyZangiNumbersList() != null) {
            val cntArr = contact!!.getOnlyZangiNumbersList()
            val zangis = ArrayList<String?>()
            var i = 0
            while (i < cntArr!!.size) {
                zangis.add(contact!!.getOnlyZangiNumbersList()!!.get(i).number)
                ++i
            }
            // Numbers that cannot be converted are left out
            val list = ArrayList<String>()
            for (s in zangis) {
                val num = PhoneUtils.toNumberWithoutPlus(s, tel, false)
                if (num != null) {
                    list.add(num)
                }
            }
            val numList = list.toTypedArray()

            val uintent = Intent(getActivity(), SharedMediaActivity::class.java)
            uintent.putExtra(AppConstants.userPhoneNumberForMediaKey, numList)
            startActivity(uintent)
            // onResume sees this flag after returning from shared media and recounts the files
            // once.
            isLoaded = true
        }
    }

    /**
     * Creates the broadcast receiver once and adds four NotificationCenter observers;
     * unregisterListeners removes all of them, so the two calls are paired across the view's
     * lifetime.
     */
    private fun registerListeners() {
        if ((receiver == null)) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(arg0: Context, intent: Intent) {
                    // Broadcasts, like three of the observers below, are dropped while
                    // numbersAdapter reports itself suspended.
                    if ((numbersAdapter != null) && numbersAdapter!!.isSuspended()) {
                        return
                    }
                    Logger.info(TAG, "update -> 5")
                    handleIntent(intent)
                }
            }
        }

        NotificationCenter.addObserver(this, NotificationId.UPDATE_RECENT_ITEM) { data: Any? ->
            if ((numbersAdapter != null) && numbersAdapter!!.isSuspended()) {
                return@addObserver
            }
            Logger.info(TAG, "update -> 1")
            // Only a recent entry is refreshed: when the recents list still has the same size, the
            // group at the remembered position supplies this entry's new items, which are then
            // filtered and shown.
            if (recentContact != null && recentContact?.jid != null) {
                val newRecentGroupList = Engine.getInstance().mediaService.getRecents(false)
                val rl = newRecentGroupList.size
                if (recentItems != null && rl == recentItems!!.size && ContactsManager.zangiRecentGroupPosition != null) {
                    val position = ContactsManager.zangiRecentGroupPosition!!
                    val items = newRecentGroupList.get(position).getItems()
                    recentContact?.setItems(items)
                    filterRecentCalls()
                    if (recentInfoAdapter != null) {
                        recentInfoAdapter!!.update(recentItems2)
                    }
                }
            }
        }

        NotificationCenter.addObserver(
            this, NotificationId.MUTE_CHANGED
        ) { data: Any? ->
            Logger.info(TAG, "update -> 2")
            val intent = data as Intent
            // The intent carries the new mute type and its end time in milliseconds, defaulting to
            // 0.
            val muteType = intent.getSerializableExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_TYPE") as MuteType
            val tillWhen = intent.getLongExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_TILL_WHEN", 0)
            setMuteStatusText(muteType, tillWhen, groupLayout?.getRowValueView(), true)
        }

        NotificationCenter.addObserver(this, NotificationId.CONTACT_LIST_CHANGED) { data: Any? ->
            if ((numbersAdapter != null) && numbersAdapter!!.isSuspended()) {
                return@addObserver
            }
            Logger.info(TAG, "update -> 3")
            val intent = data as Intent
            // deleteUser holds the changed contact's id, -1 when the extra is absent, and
            // refreshContactById decides whether it concerns this screen.
            val contactId = intent.getLongExtra("deleteUser", -1)
            refreshContactById(contactId)
        }

        NotificationCenter.addObserver(this, NotificationId.INCOMING_SHARED_MEDIA_MESSAGE) { data: Any? ->
            if ((numbersAdapter != null) && numbersAdapter!!.isSuspended()) {
                return@addObserver
            }
            Logger.info(TAG, "update -> 4")
            val intent = data as Intent
            val jid = intent.getStringExtra("conversationJid")
            // A media message for the shown conversation triggers a recount in the shared media
            // row.
            if (currentConversation()?.conversationJid == jid) {
                ContactNumbersCountTask(
                    WeakReference<TextView?>(addLayout?.getRowValueView())
                ).execute(zangiContact)
            }
        }

        // Registration runs on a new thread and is skipped if the fragment has no activity by
        // then; the receiver listens for three update actions.
        Thread(Runnable {
            val activity = getActivity()
            if (activity != null) {
                val f = IntentFilter()
                f.addAction("com.zalrebex.sociosnetwork.updateContactListUI")
                f.addAction("com.zalrebex.sociosnetwork.updateContactAfterNativeChange")
                f.addAction("com.zalrebex.sociosnetwork.UPDATE_SINGLE_CONTACT_AVATAR")
                activity.registerReceiver(receiver, f)
            }
        }).start()
    }

    /** The conversation shown here, else the one stored for the recent entry's jid. */
    private fun currentConversation(): Conversation? =
        conversation ?: conversation2 ?: recentContact?.jid?.let { Engine.getInstance().transportService.getConversation(it) }

    /**
     * Writes a conversation's mute state into a row: the end time for timed mutes ("tomorrow" when
     * it ends on a later day), off/on for a permanent mute (inverted when isOn is false), on when
     * not muted.
     */
    private fun setMuteStatusText(muteType: MuteType?, tillWhen: Long, view: TextView?, isOn: Boolean) {
        // Worked case: a 60-minute mute set at 23:30 ends at 00:30 on the next day of the year, so
        // the text is the tomorrow prefix plus the short time; a tillWhen of 0 falls in 1970 and
        // gives just the time.
        if (view == null) return
        val cal = Calendar.getInstance()
        cal.timeInMillis = tillWhen
        val today = Calendar.getInstance()
        val time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.time)
        val muteInfo = if (cal.get(Calendar.YEAR) > today.get(Calendar.YEAR)
                || (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) > today.get(Calendar.DAY_OF_YEAR))) {
            resources.getString(R.string.mute_till_tomorrow_text) + " " + time
        } else {
            time
        }
        // Any other type, including null, clears the row.
        view.text = when (muteType) {
            MuteType.MUTED_15_MIN, MuteType.MUTED_60_MIN, MuteType.MUTED_8_HRS, MuteType.MUTED_24_HRS ->
                String.format(resources.getString(R.string.mute_till_text), muteInfo)
            MuteType.MUTED_FOREVER -> resources.getString(if (isOn) R.string.off else R.string.on)
            MuteType.NOT_MUTED -> resources.getString(R.string.on)
            else -> ""
        }
    }

    /** Remembers the contact shown and loads its shared media count into the shared media row. */
    private fun updateContactDetails(contact: ZangiContact) {
        zangiContact = contact
        // The row is held weakly, so a task finishing after the view is gone only drops its
        // result.
        ContactNumbersCountTask(WeakReference<TextView?>(addLayout?.getRowValueView())).execute(contact)
    }

    /** Asks the server about a number that is not stored yet, so later lookups find its profile. */
    private fun importUnknownNumber(number: String?) {
        // Empty numbers are ignored; the profile task runs on the shared background executor, not
        // on the main thread.
        if (TextUtils.isEmpty(number)) return
        ProfileService.ProfileLoadTask(number, null).executeOnExecutor(MainApplication.getBackgroundExecutor())
    }

    /**
     * Lists the mute choices of mute_array (entry i is MuteType i); the choice is stored for the
     * conversation and shown in the notification settings row.
     */
    private fun showNotificationSettings(conversation: Conversation?) {
        // Needs both a conversation and an attached activity; either missing leaves the dialog
        // closed.
        if (conversation == null) return
        val act = activity ?: return
        val choices = resources.getStringArray(R.array.mute_array)
        val builder = DialogUtils.createBuilder(act)
        builder.setTitle(R.string.mute_button)
        builder.setCancelable(true)
        builder.setItems(choices) { _, which ->
            val type = MuteType.fromValue(which)
            val muteService = Engine.getInstance().notificationService
            // NOT_MUTED removes the mute entry instead of storing one; the row then shows the end
            // time read back from the service, 0 when no item remains.
            if (type == MuteType.NOT_MUTED) muteService.removeMute(conversation) else muteService.setMute(conversation, type)
            val item = muteService.getMuteItem(conversation)
            setMuteStatusText(type, item?.totalTime ?: 0L, actionsLayout?.getRowValueView(), true)
        }
        builder.create().show()
    }

    /**
     * Sends the full numbers of the contact, or of the cached details when there is no contact, to
     * SignalingMessageHandler in one batch; entries with an empty full number are left out.
     */
    private fun syncNumbersToService() {
        if (contact == null && contactInfo == null) {
            return
        }
        var nums: MutableList<ContactNumber>? = null
        if (contact == null) {
            nums = contactInfo!!.numbers?.toMutableList()
        } else {
            nums = contact!!.numbers
        }
        val numberList = ArrayList<String>()
        if (nums != null) {
            for (number in nums) {
                if (!TextUtils.isEmpty(number.fullNumber)) {
                    val fn = number.fullNumber
                    numberList.add(fn!!)
                }
            }
        }
        SignalingMessageHandler.sendNumbersBatch(numberList)
    }

    /**
     * Shows and enables the ID input group and focuses its field; each step is skipped for a view
     * that was not created.
     */
    private fun showEnterIdNumberView() {
        if (enterIdNumberView != null) {
            enterIdNumberView!!.setVisibility(View.VISIBLE)
        }
        if (dividerView != null) {
            dividerView!!.setVisibility(View.VISIBLE)
        }
        if (descriptionView != null) {
            descriptionView!!.setVisibility(View.VISIBLE)
        }
        if (enterIdNumberView != null) {
            enterIdNumberView!!.isEnabled(true)
        }
        if (enterIdNumberView != null) {
            enterIdNumberView!!.getFocus()
        }
    }

    /**
     * Opens the preview choice dialog; the Any() passed as its subject carries no data and the yes
     * callback is empty, so this method itself changes no setting.
     */
    private fun showNotificationPreviewDialog() {
        val contact = Any()
        DialogUtils.showCacheDialog(
            getContext(),
            contact,
            AlertType.NOTIFICATION_PREVIEW,
            object : DialogUtils.OptionSelectionListener {
                override fun onYesSelected(mode: Int) {
                }
            })
    }

    /**
     * setCallsEnabled(false) runs before the numbers are handled and its result is not checked,
     * unlike in callFreeVideo; the title heads the number sheet when one is needed.
     */
    private fun onFreeCallClicked() {
        CallUtils.setCallsEnabled(false)
        val title = getResources().getText(R.string.free_call) as String
        handleContactNumbers(ContactAction.FREE_CALL, title)
    }

    /**
     * Opens a chat with the contact's single internal number, or a MESSAGE sheet when there are
     * several; a contact without internal numbers gets nothing.
     */
    private fun startMessageAction() {
        allowEdit = true

        var c = contact
        if (c == null) {
            val ci = contactInfo ?: return
            c = ZangiContact()
            c.numbers = ci.numbers
            c.setExtId(ci!!.contactId)
            c.setName(ci!!.photoUri)
        }

        val list = c.getOnlyZangiNumbersList()
        if ((list == null) || list.isEmpty()) {
            return
        }
        if (list.size == 1) {
            // With a conversation already shown, back is pressed instead of starting a new chat.
            if (conversation != null) {
                this@ContactInfoFragmentView.getActivity()!!.onBackPressed()
                return
            }
            // Short numbers are used as stored; others go through toPlusPrefixedNumber on the full
            // number.
            if (PhoneUtils.isShortNumber(list.get(0).number)) {
                this@ContactInfoFragmentView.startChat(list.get(0).number, false)
                return
            }
            this@ContactInfoFragmentView.startChat(
                PhoneUtils.toPlusPrefixedNumber(
                    PhoneUtils.toPlusPrefixedNumber(
                        list.get(
                            0
                        ).fullNumber
                    )
                ), false
            )
        } else {
            val adapter = NumbersBottomSheetAdapter(activity, c, SheetFilter.ALL, allowEdit, false)
            val action = ContactAction.MESSAGE
            val title = getResources().getText(R.string.message_from_message) as String
            showNumbersBottomSheet(action, title, adapter)
        }
    }

    /**
     * One internal number opens the chooser for it and several open a CHAT_BACKGROUND sheet; short
     * numbers get an invalid-number toast instead.
     */
    private fun startChooseBackground() {
        allowEdit = true
        val zContact = contact
        val zRecent = recentContact
        val intent = Intent(getActivity(), ScreenChooseBackground::class.java)

        // A contact without Zangi numbers falls back to the recent entry
        if (zContact != null && zContact.getOnlyZangiNumbersList() != null && !zContact.getOnlyZangiNumbersList().isEmpty()) {
            if (zContact.getOnlyZangiNumbersList()!!.size > 1) {
                val adapter = NumbersBottomSheetAdapter(activity, zContact, SheetFilter.ALL, allowEdit, false)
                val action = ContactAction.CHAT_BACKGROUND
                val title = getResources().getText(R.string.chat_bg) as String
                showNumbersBottomSheet(action, title, adapter)
            } else if (zContact.getOnlyZangiNumbersList()!!.size == 1) {
                if (PhoneUtils.isShortNumber(zContact.getOnlyZangiNumbersList()!!.get(0).number)) {
                    showCustomToastRes(this@ContactInfoFragmentView.getActivity(), R.string.invalid_number)
                    return
                }
                intent.putExtra(AppConstants.userIndividualBackgroundKey, zContact.getOnlyZangiNumbersList()!!.get(0).number)
                startActivity(intent)
            }
        } else if (zRecent != null && zRecent.jid != null && !zRecent.jid.isEmpty()) {
            if (PhoneUtils.isShortNumber(recentContact?.jid)) {
                showCustomToastRes(this@ContactInfoFragmentView.getActivity(), R.string.invalid_number)
                return
            }
            intent.putExtra(AppConstants.userIndividualBackgroundKey, zRecent.jid)
            startActivity(intent)
        }
    }

    /**
     * Needs the activity to unregister the receiver; the field is cleared so a later
     * registerListeners builds a new one, and every observer keyed to this fragment is removed.
     */
    private fun unregisterListeners() {
        if (getActivity() == null) {
            return
        }

        if (receiver != null) {
            this@ContactInfoFragmentView.getActivity()!!.unregisterReceiver(receiver)
            receiver = null
        }

        NotificationCenter.removeObserverFromAll(this)
    }
    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Stops when setCallsEnabled(true) returns false; otherwise the video call follows the same
     * number choice as a free call.
     */
    private fun callFreeVideo() {
        if (!CallUtils.setCallsEnabled(true)) {
            return
        }

        val actionItem = resources.getText(R.string.video_call) as String
        handleContactNumbers(ContactAction.FREE_VIDEO_CALL, actionItem)
    }

    /**
     * In every case exactly one of edit and add is visible; favorite is shown only for a saved
     * contact that is favorite.
     */
    private fun refreshOptionsMenu() {
        val zangiContact = contact
        val extId = zangiContact?.extId
        // A contact without a valid ext id is not saved yet: offer "add" instead of edit and favorite
        if (zangiContact != null && (extId == null || extId < 0)) {
            optionsMenu?.findItem(R.id.favorite_button)?.setVisible(false)
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.setVisible(true)
            optionsMenu?.findItem(R.id.edit_contact_button)?.setVisible(false)
            optionsMenu?.findItem(R.id.favorite_button)?.setVisible(false)
            return
        }
        if (getCurrentContact() != null) {
            optionsMenu?.findItem(R.id.favorite_button)?.setVisible(getCurrentContact()?.isFavorite ?: false)
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.setVisible(false)
            optionsMenu?.findItem(R.id.edit_contact_button)?.setVisible(true)
            return
        }
        optionsMenu?.findItem(R.id.favorite_button)?.setVisible(false)
        optionsMenu?.findItem(R.id.recent_add_contact_button)?.setVisible(true)
        optionsMenu?.findItem(R.id.edit_contact_button)?.setVisible(false)
    }

    /**
     * Call-out picks from extraNameValues: one pair calls directly, several open a CALL_OUT sheet
     * built from the contact or from the cached details.
     */
    private fun showCallOutOptions() {
        this.allowEdit = false
        var tmpContact = contact
        if (tmpContact == null || extraNameValues == null) {
            if (contactInfo == null) {
                return
            }
            tmpContact = ZangiContact()
            tmpContact.numbers = contactInfo!!.numbers
            tmpContact.extId = contactInfo!!.contactId
            tmpContact.name = contactInfo!!.lookupKey
        }

        if (extraNameValues == null || extraNameValues!!.isEmpty()) {
            return
        } else if (extraNameValues!!.size == 1) {
            val displayType = extraNameValues?.get(0)?.first
            val displayValue = extraNameValues?.get(0)?.second
            CallUtils.callWithCallback(activity, displayType, displayValue, object : VisibilityListener2 {
                override fun onResult(visible: Boolean) {
                    if (visible) {
                        // The block row is relabelled when the call helper reports the number
                        // was unblocked.
                        blockContactLayout?.setRowText(R.string.block_contact)
                    }
                }
            })
            return
        } else {
            val adapter = NumbersBottomSheetAdapter(activity, tmpContact, NumbersBottomSheetAdapter.SheetFilter.ALL, allowEdit, true)
            val actionItem = resources.getText(R.string.call_out) as String
            showNumbersBottomSheet(ContactAction.CALL_OUT, actionItem, adapter)
        }
    }

    /**
     * Rebuilds recentItems2 from the recent entry's items, keeping only call types; the items
     * themselves are changed in place.
     */
    private fun filterRecentCalls() {
        val recentConversation = recentContact
        if (recentConversation == null) {
           return
        }
        recentItems2?.clear()
        for (item in recentConversation.items) {
            // An outgoing call that never started, with startTime 0, is relabelled CANCELED on the
            // shared item, so the list shows it as cancelled.
            if (item.startTime == 0L && item.type === CallType.OUTGOING) {
                item.type = CallType.CANCELED
            }
            when {
                // Both branches add, so the split only groups outgoing-side and incoming-side
                // types; every other type is dropped.
                item.type === CallType.OUTGOING || item.type === CallType.CANCELED || item.type === CallType.CALL_OUT -> recentItems2?.add(item)
                item.type === CallType.INCOMING || item.type === CallType.MISSED || item.type === CallType.CALLBACK -> recentItems2?.add(item)
                else -> {
                }
            }
        }
    }

    /**
     * Fills the screen from cached details: visibility first, then the number import, alias,
     * title, numbers and ID input.
     */
    private fun loadContactDetails() {
        val listener = contactInfo
        var inCache = false
        // Whether the details are found in the chat cache decides, in updateVisibility, whether
        // the create-contact row is hidden.
        val found = ChatScreenManager.findContactByNumber(listener?.thumbnailUri, listener?.displayName)
        if (found != null) {
            inCache = true
        }

        updateVisibility(inCache)
        var hasInternalNumber = false
        // Any internal number hides the invite row, its divider and the ID input.
        if (listener?.numbers != null) {
            for (number in listener?.numbers!!) {
                if (number.isInternal) {
                    hasInternalNumber = true
                }
            }
        }
        // A number not known as internal is sent for a server profile lookup.
        val clearedNumber = PhoneUtils.toNumberWithoutPlus(listener?.thumbnailUri, PhoneUtils.getArmenianZipCode(), false)
        var phoneNumber = Engine.getInstance().transportService.getContactNumber(clearedNumber)
        if (phoneNumber == null || !phoneNumber.isInternal) {
            importUnknownNumber(clearedNumber)
        }

        phoneNumber?.number = listener?.thumbnailUri
        var profile = Engine.getInstance().locationService.getProfile(listener?.thumbnailUri)
        if (profile != null) {
            // The profile's first name becomes the details' alias.
            listener?.alias = profile.firstName
        }
        if (listener?.numbers != null) {
            var title = listener?.photoUri ?: ""

            if (!TextUtils.isEmpty(title)) {
                titleView?.text = title
            }

            val contact = ZangiContact()
            contact.numbers = listener?.numbers
            avatarDivider?.show()

            setupContactAdapter(listener?.numbers)
            updateContactDetails(contact)
        }

        updateNumberInputView(hasInternalNumber)
        if (hasInternalNumber) {
            firstItemLayout?.hide()
            headerView?.hide()
        }
    }

    /**
     * Builds a temporary contact for a recent entry with its one number, then picks the title, the
     * favorite row and the number list.
     */
    private fun loadRecentContact() {
        val conversation = recentContact
        if (conversation == null) {
            return
        }
        contact = ZangiContact()
        val clearedNumber = PhoneUtils.toNumberWithoutPlus(conversation.jid, PhoneUtils.getArmenianZipCode(), false)
        var phoneNumber = Engine.getInstance().transportService.getContactNumber(clearedNumber)
        if (phoneNumber == null || !phoneNumber.isInternal) {
            importUnknownNumber(clearedNumber)
        }

        // An unknown number gets a fresh entry labelled mobile, so the list still has a row for
        // it.
        if (phoneNumber == null) {
            phoneNumber = ContactNumber()
            phoneNumber.label = getString(R.string.title_mobile)
        }
        phoneNumber.number = conversation.jid
        phoneNumber.email = conversation.lastText
        var profile = Engine.getInstance().locationService.getProfile(conversation.jid)
        // Title precedence, lowest first: the jid, or lastText when it is non-empty and push is
        // enabled; then profile names; then names from the contacts cache, which overwrite the
        // profile's.
        var title: String? = if (TextUtils.isEmpty(conversation.lastText) || !AppConstants.pushEnabled) conversation.jid else conversation.lastText
        if (profile != null) {
            contact?.firstName = profile.firstName
            contact?.lastName = profile.lastName
        }

        val cache = Engine.getInstance().contactService.contactsCache
        val contactModel = cache.findContactByNumber(clearedNumber, phoneNumber.email)
        if (contactModel != null) {
            contact?.firstName = contactModel.firstName
            contact?.lastName = contactModel.lastName
            contact?.extId = contactModel.extId
        } else {
            // extId -1 marks the contact as not saved; refreshOptionsMenu then offers add instead
            // of edit.
            contact?.extId = -1L
        }

        // e.g. first name "X" and last name "Y" give "X Y"; only a last name gives "Y".
        if (!TextUtils.isEmpty(contact?.firstName)) {
            title = contact?.firstName
        }
        if (!TextUtils.isEmpty(contact?.lastName)) {
            if (!TextUtils.isEmpty(contact?.firstName)) {
                title = "${contact?.firstName} ${contact?.lastName}"
            } else {
                title = contact?.lastName
            }
        }
        contact?.ppUriSuffix = clearedNumber
        contact?.displayNumber = title
        if (!TextUtils.isEmpty(title)) {
            contact?.name = title
        } else if (TextUtils.isEmpty(contact?.name)) {
            contact?.name = conversation.jid
        }

        // A title that is still only digits after dropping the plus is replaced by lastText when
        // the profile has no display name and push is enabled.
        if (!TextUtils.isEmpty(conversation.lastText) && conversation.lastText != "" && StringUtil.isNumeric(title?.replace("+", ""))) {
            val displayName = profile?.displayName
            if (TextUtils.isEmpty(displayName) && AppConstants.pushEnabled) {
                title = conversation.lastText
            }
        }
        titleView?.text = title

        // Add to favorites is offered only for a contact found in the cache that is not favorite
        // yet.
        if (contactModel != null && !contactModel.isFavorite) {
            favoriteLayout?.show()
            favoriteDivider?.show()
        } else {
            favoriteLayout?.hide()
            favoriteDivider?.hide()
        }

        val contactNumbers = ArrayList<ContactNumber>()
        contactNumbers.add(phoneNumber)
        contact?.setNumbers(contactNumbers)
        val numbers = ArrayList<ContactNumber>()
        numbers.add(phoneNumber)
        setupContactAdapter(numbers)
        avatarDivider?.show()
    }

    // region Private Variables

    private val enterAnimationDuration: Long = 300L
    private val exitAnimationDuration: Long = 300L
    private var isRecentInfo1 = false
    private var headerBitmap: Bitmap? = null
    private var isClosing = false

    // endregion

    private fun fillContactInfo() {
        // Fills the header and rows for a contact with numbers: display name, favorite and block
        // rows, number list, button states, then a server profile request for each number.
        val recentNumber = PhoneUtils.normalizeNumber(recentContact?.jid, PhoneUtils.getDefaultCountryCode(), false)
        if (contact != null && contact?.numbers != null) {
            var name: String = contact?.name ?: ""
            val startsWithZero = name.startsWith("0")
            var isZangi = true
            val nameDigits = if (!startsWithZero && !name.startsWith("+") || name.length <= 1) {
                ""
            } else {
                // Drops the first and last characters of a name starting with 0 or +, e.g.
                // "+12345" becomes "1234"; other names and one-character names give an empty
                // string.
                name.substring(1, name.length - 1)
            }
            // an empty name, or one that is the profile's number, is replaced by the profile's name
            if (contact?.ppUriSuffix != null) {
                // An empty name, or one whose digits occur in ppUriSuffix, is replaced by the
                // profile's display name when that profile is loaded.
                if (TextUtils.isEmpty(name) || (!TextUtils.isEmpty(nameDigits) && contact!!.ppUriSuffix!!.contains(nameDigits))) {
                    val profile = ProfileService.getInstance().getProfile(contact?.ppUriSuffix)
                    if (profile != null) {
                        name = ProfileService.getProfileDisplayName(profile, contact?.displayNumber) ?: name
                    }
                }
            }
            val trimmedName = name?.trim()
            if (!TextUtils.isEmpty(trimmedName)) {
                // A name equal to the recent entry's normalized number is shown with a leading
                // plus.
                if (recentNumber == name) {
                    titleView?.text = "+$name"
                } else {
                    titleView?.text = name
                }
            } else {
                if (contact?.numbers?.size != null) {
                    if (contact?.numbers?.size!! > 0) {
                        val firstNumber = contact?.numbers!![0]
                        // Without a name, the first number's email is shown when email support is
                        // enabled, else its number.
                        if (!TextUtils.isEmpty(firstNumber.email) && AppConstants.EMAIL_ENABLED) {
                            titleView?.text = firstNumber.email
                        } else {
                            titleView?.text = firstNumber.number
                        }
                    }
                }
            }
            contentLayout?.show()
            if (!contact!!.isFavorite) {
                // The favorite row is shown only for a contact that ContactsManager knows by
                // extId.
                if (ContactsManager.getContactByExtId(contact!!.extId) != null) {
                    favoriteLayout?.show()
                    favoriteDivider?.show()
                }
            } else {
                favoriteLayout?.hide()
                favoriteDivider?.hide()
            }
            if (hasRegisteredNumber()) {
                blockContactLayout?.setRowText(R.string.unblock_contact)
            } else {
                blockContactLayout?.setRowText(R.string.block_contact)
            }
            avatarDivider?.show()
            setupContactAdapter(contact?.numbers)
            updateContactDetails(contact as ZangiContact)
            // isZangi ends false only when the contact is not flagged, has no internal numbers and
            // the shown conversation's number is not internal; it is written back and drives
            // buttons, rows and the ID input.
            if (!contact!!.isZangi) {
                if (contact?.onlyZangiNumbersList == null || contact?.onlyZangiNumbersList!!.isEmpty()) {
                    if (conversation?.contactNumber?.isInternal != true) {
                        isZangi = false
                    }
                }
            }
            contact?.isZangi = isZangi
            updateActionButtons(isZangi)
            updateLayoutVisibility(isZangi)
            updateBlockLayout(isZangi)
            val numbers = contact?.numbers
            if (numbers != null) {
                // A profile load runs on the background executor for each non-empty full number.
                for (number in numbers) {
                    if (number.fullNumber != null && number.fullNumber != "") {
                        ProfileService.ProfileLoadTask(number.fullNumber, null).executeOnExecutor(MainApplication.getBackgroundExecutor())
                    }
                }
            }
        }
    }

    /**
     * Called through the input's delegate; scrolls the number list by 300dp.
     */
    override fun onFocusGained() {
        recyclerView?.scrollBy(0, 300.dpToPx())
    }

    /**
     * Runs the exit animation once; isClosing blocks repeated calls.
     */
    fun closeWithAnimation() {
        if (!isClosing) {
            isClosing = true
            val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
            val behavior = (appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams).behavior
            // The bar's current behaviour offset, 0 when it has no behaviour.
            val initialOffset = if (behavior != null) (behavior as AppBarLayout.Behavior).topAndBottomOffset else 0
            animator.setDuration(exitAnimationDuration)
            val hasConversation = conversation != null
            // Hardware layers are used for the animated views while the animation runs and
            // released at its end.
            avatarImage?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            contentLayout?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            val appBarBottom = appBarLayout?.bottom ?: 0
            // Example: offset -399 and bottom 681 give a final translationY of -1080 when progress
            // reaches 0, moving the bar fully above the top.
            animator.addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                // slides the header up out of view while the content fades out
                appBarLayout?.translationY = (initialOffset - appBarBottom) * (1 - progress)
                contentLayout?.alpha = progress
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    avatarImage?.setLayerType(View.LAYER_TYPE_NONE, null)
                    contentLayout?.setLayerType(View.LAYER_TYPE_NONE, null)
                    // With a conversation, back returns to it; otherwise the whole activity is
                    // finished.
                    if (hasConversation) {
                        activity?.onBackPressed()
                    } else {
                        activity?.finish()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            animator.start()
        }
    }

    // region Lifecycle Methods

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 2445 returns a phone number; the contact found for it replaces the shown one and
        // its avatar is reloaded.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2445 && data != null) {
            val phoneNumber = data.getStringExtra("com.zalrebex.sociosnetwork.USER_PHONE_NUMBER")
            if (phoneNumber != null) {
                onContactChanged(ContactSyncService.getInstance().findContactByNumber(phoneNumber), contactInfo, recentContact, recentItems ?: ArrayList(), true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the saved values replace those from init and are written back to
        // ContactsManager, so code reading it sees the same subject.
        if (savedInstanceState != null) {
            contact = savedInstanceState.getParcelable<Parcelable>("zangiContactFromBundle") as? ZangiContact
            recentContact = savedInstanceState.getSerializable("zangiRecentGroupFromBundle") as? RecentConversation
            conversation = savedInstanceState.getSerializable("currentConversationFromBundle") as? Conversation
            isRecentInfo1 = savedInstanceState.getBoolean("isRecentInfoFromBundle")
            contactInfo = savedInstanceState.getSerializable("contactInfoFromBundle") as? ContactDetails

            ContactsManager.setCurrentContact(contact)
            ContactsManager.recent = recentContact
            ContactsManager.setConversation(conversation)
            ContactsManager.setUpdating(isRecentInfo1)
            ContactsManager.currentRecord = contactInfo
        }

        // A conversation whose jid contains this fixed number closes the screen at once.
        if (conversation?.conversationJid?.contains("15555550100") == true) {
            activity?.finish()
        }

        // Resolves the avatar on a new thread, in the order contact, recent entry, cached details,
        // and applies it on the main thread only if the view exists by then.
        if (avatarBitmap == null) {
            Thread {
                context?.let { ctx ->
                    when {
                        contact != null -> {
                            val (bitmap, isDefault, name) = ContactsManager.resolveAvatar(contact, avatarWidth, avatarHeight, ctx)
                            avatarBitmap = bitmap
                            isAvatarTypeDefault = isDefault ?: false
                            contactName = name ?: ""
                        }
                        recentContact != null -> {
                            val (bitmap, isDefault, name) = ContactsManager.resolveAvatar(recentContact, avatarWidth, avatarHeight, ctx)
                            avatarBitmap = bitmap
                            isAvatarTypeDefault = isDefault ?: false
                            contactName = name ?: ""
                        }
                        contactInfo != null -> {
                            val (bitmap, isDefault, name) = ContactsManager.resolveAvatar(contactInfo, avatarWidth, avatarHeight, ctx)
                            avatarBitmap = bitmap
                            isAvatarTypeDefault = isDefault ?: false
                            contactName = name ?: ""
                        }
                    }

                    activity?.let {
                        Handler(Looper.getMainLooper()).post {
                            if (isViewCreated && avatarBitmap != null) {
                                setAvatarBitmap(isAvatarTypeDefault, avatarBitmap)
                            }
                        }
                    }
                }
            }.start()
        }
    }

    /** The animator the screen entered with; with one, the screen also closes with its own animation. */
    private var enterAnimator: Animator? = null

    fun activeAnimator(): Animator? = enterAnimator

    /**
     * Only the enter transition is animated; exit returns null and leaves the default behaviour.
     */
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        var animator: ValueAnimator? = null
        if (enter) {
            contentLayout?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            animator = ValueAnimator.ofFloat(0f, 1f)
            // The header starts shifted up by COLLAPSING_TOOLAR_OFFSET_START, e.g. -840 px, and
            // slides to 0.
            val finalAvatarSize by lazy { COLLAPSING_TOOLAR_OFFSET_START }
            // With a conversation the content keeps full opacity instead of fading in.
            val updatePhoneState = conversation != null
            // Before API 21 the animation accelerates; newer versions keep ValueAnimator's default
            // interpolator.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                animator.interpolator = AccelerateInterpolator()
            }
            animator.setDuration(enterAnimationDuration)

            animator.addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                // expands the header from its collapsed size
                headerLayout?.translationY = -finalAvatarSize * (1 - progress)
                if (!updatePhoneState) {
                    contentLayout?.alpha = progress
                }
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    avatarImage?.setLayerType(View.LAYER_TYPE_NONE, null)
                    contentLayout?.setLayerType(View.LAYER_TYPE_NONE, null)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        // Remembered so activeAnimator can report it; exit calls leave the stored value unchanged.
        if (animator != null) enterAnimator = animator
        return animator
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu?.clear()
        inflater?.inflate(R.menu.contact_info_page, menu)
        // Stored before refreshOptionsMenu, which needs it to find the items.
        optionsMenu = menu
        refreshOptionsMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    // endregion
    private var blockContactLayout: LinearLayout? = null

    /**
     * Builds the whole view tree in code and returns null without an activity. The order of
     * addView calls on contentLayout fixes the order of buttons, lists, rows and dividers on
     * screen.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val act = activity
        if (act != null) {
            val context = act as AppCompatActivity

            // Root layout
            contentLayout2 = RelativeLayout(act).apply {
                layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                isClickable = true
            }

            coordinatorLayout = CoordinatorLayout(act).apply {
                layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            contentLayout2?.addView(coordinatorLayout)

            // AppBarLayout
            appBarLayout = AppBarLayout(act).apply {
                layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            coordinatorLayout?.addView(appBarLayout)
            // The bar is added collapsed; after the first layout its offset is set to
            // -COLLAPSING_TOOLAR_OFFSET_END, so the avatar opens showing initialPosition of its
            // height, e.g. -399 px.
            appBarLayout?.apply {
                setExpanded(false)
                addOnOffsetChangedListener(createOffsetListener())
                post {
                    (appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams).behavior?.let {
                        (it as AppBarLayout.Behavior).setTopAndBottomOffset(-COLLAPSING_TOOLAR_OFFSET_END)
                    }
                }
            }

            // Collapsing toolbar
            collapsingToolbar = CollapsingToolbarLayout(act)
            appBarLayout?.addView(collapsingToolbar)
            (collapsingToolbar?.layoutParams as AppBarLayout.LayoutParams).apply {
                // With these flags the bar scrolls with the content until it is collapsed to its
                // minimum height.
                scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            }

            // Avatar image
            avatarImage = ImageView(act).apply {
                // Height equals the screen width, so the image area is square; parallax mode moves
                // it slower than the bar while collapsing.
                layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CONTACT_IMAGE_HEIGHT).apply {
                    collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
                }
                scaleType = ImageView.ScaleType.CENTER
                setImageResource(R.drawable.ic_default_contact_avatar_big)
            }
            collapsingToolbar?.addView(avatarImage)
            avatarImage?.visibility = View.VISIBLE

            // Overlay top
            avatarOverlayTop = View(act).apply {
                setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
            }
            collapsingToolbar?.addView(avatarOverlayTop)
            (avatarOverlayTop?.layoutParams as CollapsingToolbarLayout.LayoutParams).apply {
                gravity = Gravity.TOP
                collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
                parallaxMultiplier = 1f
            }
            avatarOverlayTop?.layoutParams?.height = UiUtils.dp(75)
            UiUtils.prepareView(avatarOverlayTop)

            // Overlay bottom
            avatarOverlayBottom = View(act).apply {
                setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background)
            }
            collapsingToolbar?.addView(avatarOverlayBottom)
            (avatarOverlayBottom?.layoutParams as CollapsingToolbarLayout.LayoutParams).apply {
                gravity = Gravity.BOTTOM
            }
            avatarOverlayBottom?.layoutParams?.height = UiUtils.dp(75)
            UiUtils.prepareView(avatarOverlayBottom)

            // Toolbar
            val toolbarStub = Toolbar(act).apply {
                layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TOOLBAR_HEIGHT.toInt()).apply {
                    collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From API 21 the status bar is coloured and the toolbar moved down by its
                        // height, matching TOOLBAR_HEIGHT_FULL_SIZE.
                        act.window.statusBarColor =
                            ContextCompat.getColor(act, R.color.contact_info_status_bar_color)
                        setMargins(0, STATUS_BAR_HEIGHT, 0, 0)
                    }
                }
                // The toolbar becomes the activity's action bar with an up arrow; its title is
                // cleared because titleView shows the name.
                context.setSupportActionBar(this)
                context.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                context.supportActionBar?.setDisplayShowHomeEnabled(true)
                setHasOptionsMenu(true)
                context.title = null
            }
            collapsingToolbar?.addView(toolbarStub)

            // Action layout
            actionLayout = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
            }
            collapsingToolbar?.addView(actionLayout)
            actionLayout?.apply {
                layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.BOTTOM
                    // The bottom margin is bottomMargin, the base from which the offset listener
                    // moves the block.
                    setMargins(horizontalMargin, 0, horizontalMargin, this@ContactInfoFragmentView.bottomMargin)
                }
                gravity = Gravity.CENTER_VERTICAL
            }

            // Title TextView
            titleView = SimpleTextView(act).apply {
                textSize = endScale.toInt()
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                textColor = -0x1
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            titleView?.let { actionLayout?.addView(it) }

            // Subtitle TextView
            numberView = SimpleTextView(act).apply {
                textSize = subtitleTextSize
                // Four spaces as placeholder, so isNullOrEmpty is false and the offset listener
                // does not lower the title.
                text = "    "
                textColor = -0x1
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = UiUtils.dpFloat(1.4f).toInt()
                }
            }
            numberView?.let { actionLayout?.addView(it) }

            // Scroll view
            scrollView = NestedScrollView(act).apply {
                layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    // ScrollingViewBehavior places the scroll view below the app bar and ties
                    // their scrolling together.
                    behavior = AppBarLayout.ScrollingViewBehavior()
                }
                clipToPadding = false
                setBackgroundColor(-0x1)
            }
            coordinatorLayout?.addView(scrollView)

            // Content layout
            contentLayout = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(-0x1)
            }
            scrollView?.addView(contentLayout)

            // Buttons layout
            buttonsLayout = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(UiUtils.dp(16), UiUtils.dp(28), UiUtils.dp(16), UiUtils.dp(10))
                }
                gravity = Gravity.CENTER_HORIZONTAL
            }
            contentLayout?.addView(buttonsLayout)

            // Call button
            callButton = Button(act).apply {
                styleButtonWithText(this, R.drawable.contact_info_call_button_selector, R.string.free_call)
            }

            // Video call button
            messageButton = Button(act).apply {
                styleButtonWithText(this, R.drawable.contact_info_video_button_selector, R.string.video_call)
            }

            // Chat button
            chatButton = Button(getContext()).apply {
                styleButtonWithText(this, R.drawable.contact_info_chat_button_selector, R.string.message_from_message)
            }

            // Add button with call name
            addButton =
                if (!TextUtils.isEmpty(CallNameHolder.getCallName().value)) {
                    Button(act).apply {
                        val callNameValue = CallNameHolder.getCallName().value as String
                        styleButtonWithIcon(this, R.drawable.contact_info_zangiout_button_selector, callNameValue)
                    }
                } else {
                    Button(act).apply {
                        styleButtonWithText(this, R.drawable.contact_info_zangiout_button_selector, R.string.call_out)
                    }
                }

            // Observed with the fragment as lifecycle owner, so updates stop when it is destroyed.
            CallNameHolder.getCallName().observe(this, Observer<String> { s ->
                if (TextUtils.isEmpty(s)) {
                    addButton?.text = this@ContactInfoFragmentView.context?.getString(R.string.call_out)
                } else {
                    addButton?.text = s
                }
            })

            // Set click listeners
            callButton?.setOnClickListener { onFreeCallClicked() }
            // The video and call-out buttons go through permission checks first; the call and
            // message buttons act directly.
            messageButton?.setOnClickListener { checkContactsPermission() }
            chatButton?.setOnClickListener { startMessageAction() }
            addButton?.setOnClickListener { checkStoragePermission() }

            // Add buttons to layout
            buttonsLayout?.addView(callButton)
            buttonsLayout?.addView(messageButton)
            buttonsLayout?.addView(chatButton)
            buttonsLayout?.addView(addButton)
            // Heading of the recent calls section; a font failure is logged and the default font
            // is kept.
            val firstTextView = TextView(act).apply {
                contentLayout?.addView(this)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON)
                setTextColor(ContextCompat.getColor(this.context, R.color.color_black))
                val params = this.layoutParams as LinearLayout.LayoutParams
                params.setMargins(UiUtils.dp(25), 0, UiUtils.dp(25), UiUtils.dp(13))
                try {
                    typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
                } catch (e: Exception) {
                    Logger.error(className, "OS has bug in font")
                }
                UiUtils.prepareView(this)
            }
            titleView2 = firstTextView

            // Recent calls list; its adapter is kept in recentInfoAdapter for updates from
            // onContactChanged and the recents observer.
            val recentListView = ListView(act).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(UiUtils.dp(25), 0, UiUtils.dp(25), UiUtils.dp(13))
                }
                cacheColorHint = ContextCompat.getColor(this.context!!, R.color.color_light_gray)
                setHeaderDividersEnabled(false)
            }
            contentLayout?.addView(recentListView)
            val recentInfoAdapter = RecentInfoAdapter(act, recentListView)
            recentListView.adapter = recentInfoAdapter
            this.recentInfoAdapter = recentInfoAdapter
            UiUtils.prepareView(recentListView)
            listView = recentListView

            // Divider under the recent list, hidden until recent calls are shown.
            headerView2 = addDividerView()
            headerView2?.visibility = View.GONE

            // The ID input group goes here, between the recent list and the numbers, only when the
            // feature constant is set.
            if (Constants.ID_NUMBER_ENABLED) {
                addNumberInputView()
            }

            // Nested scrolling is off, so the list scrolls with the outer NestedScrollView.
            recyclerView = RecyclerView(act).apply {
                layoutManager = LinearLayoutManager(act)
                setNestedScrollingEnabled(false)
                this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(UiUtils.dp(25), UiUtils.dp(6), UiUtils.dp(25), UiUtils.dp(10))
                }
            }
            contentLayout?.addView(recyclerView)
            UiUtils.prepareView(recyclerView)
            recyclerView?.apply {
                layoutManager
            }

            // Divider paired with the create-contact row; both are hidden when a stored contact is
            // found.
            avatarView = addDividerView()
            avatarView?.visibility = View.GONE

            // First Layout (Invite Friends)
            firstItemLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.contact_info_call_button_color, R.string.invite_btn_in_info)
                setOnClickListener { sendEmailOrNumber() }
            }
            contentLayout?.addView(firstItemLayout)

            callView = addDividerView()

            // Second Layout (Create New Contact)
            createContactLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.contact_info_call_button_color, R.string.create_new_contact)
                setOnClickListener { startAddContactActivity() }
            }
            contentLayout?.addView(createContactLayout)

            blockDivider = addDividerView()

            // Third Layout (Create Group)
            createGroupLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.contact_info_call_button_color, R.string.create_group)
                setOnClickListener { showContactNumbers() }
            }
            contentLayout?.addView(createGroupLayout)

            deleteDivider = addDividerView()

            // Fourth Layout (Add to Favorites)
            favoriteLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.contact_info_call_button_color, R.string.add_to_favorites)
                setOnClickListener { markAsFavorite() }
            }
            contentLayout?.addView(favoriteLayout)

            favoriteDivider = addDividerView()

            // Fifth Layout (Chat Background)
            blockLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.color_black, R.string.chat_bg)
                setOnClickListener { requestChooseBackgroundPermission() }
            }
            contentLayout?.addView(blockLayout)

            addressView = addDividerView()

            // Sixth Layout (Shared Media)
            addLayout = LinearLayout(getContext()).apply {
                // The shared media row starts at "0" until ContactNumbersCountTask writes the
                // count.
                setupRow(this, R.color.color_black, R.string.shared_media_text, true, "0")
                setOnClickListener { shareZangiNumbers() }
            }
            contentLayout?.addView(addLayout)

            callDivider = addDividerView()
            
            // Seventh Layout (Notification Settings)
            actionsLayout = LinearLayout(getContext()).apply {
                val onSummary = getResources().getString(R.string.on)
                setupRow(this, R.color.color_black, R.string.notification_settings, true, onSummary)
                setOnClickListener {
                    // Falls back to currentConversation when no conversation is set.
                    val conversation = if (conversation == null) currentConversation() else conversation
                    showNotificationSettings(conversation)
                }
            }
            contentLayout?.addView(actionsLayout)

            headerView = addDividerView()

            // Eighth Layout (Notification Preview)
            blockLayout2 = LinearLayout(getContext()).apply {
                val onSummary = getResources().getString(R.string.on)
                setupRow(this, R.color.color_black, R.string.notification_preview_text, true, onSummary)
                setOnClickListener { showNotificationPreviewDialog() }
            }
            contentLayout?.addView(blockLayout2)

            avatarDivider = addDividerView()

            // Ninth Layout (Block Contact)
            blockContactLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.contact_info_block_contact_color, R.string.block_contact)
                setOnClickListener { toggleBlockContact() }
            }
            contentLayout?.addView(blockContactLayout)

            // The last divider is built inline with the same height, margins and colour
            // addDividerView uses.
            val tempDivider = View(act).apply {
                contentLayout?.addView(this)
            }

            blockContactDivider = tempDivider.apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight).apply {
                    setMargins(UiUtils.dp(25), 0, UiUtils.dp(25), 0)
                }
                setBackgroundColor(ContextCompat.getColor(this.context, R.color.contact_info_divider_color))
            }

            // Visibility setup
            if (contact != null && !contact!!.isFavorite) {
                if (ContactsManager.getContactByExtId(contact!!.extId) != null) {
                    favoriteLayout?.visibility = View.VISIBLE
                    favoriteDivider?.visibility = View.VISIBLE
                }
            } else {
                favoriteDivider?.visibility = View.GONE
                favoriteLayout?.visibility = View.GONE
            }

            // Set subtitle text in background thread
            Thread {
                val subtitle = getPreviewSettingText()
                Handler(Looper.getMainLooper()).post {
                    blockLayout2?.getRowValueView()?.text = subtitle
                }
            }.start()

            // Created here, so filterRecentCalls has a list to fill when onContactChanged runs
            // after onViewCreated.
            recentItems2 = ArrayList()

            // Set display name
            displayName = when {
                contact != null -> contact?.name ?: ""
                recentContact != null -> {
                    if (!TextUtils.isEmpty(recentContact?.displayName)) {
                        recentContact?.displayName ?: ""
                    } else {
                        val name = recentContact?.jid ?: ""
                        val idNumber = Engine.getInstance().transportService.getContactNumber(name.replace("+", ""))
                            ?.takeIf { it.isIdNumber }?.number
                        if (idNumber != null && idNumber != "" &&
                            StringUtil.isNumeric(name.replace("+", "")) && Constants.ID_NUMBER_ENABLED
                        ) {
                            idNumber
                        } else name
                    }
                }
                contactInfo != null -> {
                    if (!TextUtils.isEmpty(contactInfo?.displayName)) {
                        contactInfo?.displayName ?: ""
                    } else {
                        contactInfo?.thumbnailUri ?: ""
                    }
                }
                else -> displayName
            }

            if (TextUtils.isEmpty(displayName)) {
                displayName = getResources().getText(R.string.unknown) as String
            }
            titleView?.text = displayName

            // Set avatar
            when {
                contact != null -> avatarBitmap = BitmapFactory.decodeFile(
                    AvatarImageView.getContactAvatarPath(contact?.ppUriSuffix ?: "", AvatarSizeType.BIG), BitmapFactory.Options())
                recentContact != null -> avatarBitmap = BitmapFactory.decodeFile(
                    AvatarImageView.getContactAvatarPath(recentContact?.jid ?: "", AvatarSizeType.BIG), BitmapFactory.Options())
                contactInfo != null -> avatarBitmap = BitmapFactory.decodeFile(
                    AvatarImageView.getContactAvatarPath(contactInfo?.thumbnailUri ?: "", AvatarSizeType.BIG), BitmapFactory.Options())
            }

            if (avatarBitmap != null && avatarBitmap2 == null) {
                avatarBitmap2 = avatarBitmap
            }

            if (avatarBitmap2 == null) {
                setProgressVisible(isVisibleState)
            }

            // Caching instance
            contentLayout2?.post {
                Companion.setInstance(WeakReference(this))
            }
        }
        return contentLayout2
    }
    private var isRecentInfo = false

    /**
     * Clears the shared avatar and the static instance, reloads mutes and removes the listeners
     * added in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        ContactsManager.setAvatarBitmap(null)
        instance = WeakReference(null)
        Engine.getInstance().notificationService.loadMutes()
        unregisterListeners()
        LastActivityManager.removeListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                activity!!.onBackPressed()
            }
            // Edits the shown contact, or the one found in the cache, in the contacts app.
            R.id.edit_contact_button -> {
                if (contact != null) {
                    openContactEditor(contact!!.extId)
                } else if (getCurrentContact() != null) {
                    openContactEditor(getCurrentContact()!!.extId)
                }
            }
            // Shows the not-in-contacts dialog, with false when blockLayout2's label equals the
            // block_contact text and true otherwise.
            R.id.recent_add_contact_button -> {
                val menuItemLabel = blockLayout2?.let { it.getLayoutText() }
                if (menuItemLabel == activity?.getString(R.string.block_contact)) {
                    activity?.let {
                        if (!it.isFinishing) {
                            showNotInContactsDialog(false)
                        }
                    }
                    return super.onOptionsItemSelected(item)
                }
                activity?.let {
                    if (!it.isFinishing) {
                        showNotInContactsDialog(true)
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
    
    override fun onResume() {
        super.onResume()
        // Recount after returning from shared media; the flag is cleared first so only one recount
        // runs.
        if (isLoaded) {
            isLoaded = false
            ContactNumbersCountTask(WeakReference(createGroupLayout?.getRowValueView())).execute(contact)
        }
    }

    /**
     * Saves the subject so onCreate can restore it; each value is written only when present.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (contact != null) {
            outState.putParcelable("zangiContactFromBundle", contact)
        }
        if (recentContact != null) {
            outState.putSerializable("zangiRecentGroupFromBundle", recentContact)
        }
        if (this.conversation != null) {
            outState.putSerializable("currentConversationFromBundle", this.conversation)
        }
        outState.putBoolean("isRecentInfoFromBundle", isRecentInfo)
        if (contactInfo != null) {
            outState.putSerializable("contactInfoFromBundle", contactInfo)
        }
    }

    /**
     * Listeners and hasContactFlag come before onContactChanged, which returns early while the
     * flag is false.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Engine.getInstance().notificationService.removeMute(conversation)
        registerListeners()
        hasContactFlag = true
        LastActivityManager.addListener(this)
        onContactChanged(this.contact, contactInfo, recentContact, recentItems ?: ArrayList(), false)
    }

    /**
     * isZangi is the contact's flag, or true when any number is internal; rows and the ID input
     * are updated only when no cached details are shown.
     */
    fun updateContactVisibility() {
        val numbers = getNumbers()
        val isZangi = contact?.isZangi ?: numbers.any { it.isInternal }
        updateActionButtons(isZangi)
        if (contactInfo == null) {
            updateLayoutVisibility(isZangi)
            updateBlockLayout(isZangi)
        }
    }

    /**
     * Opens the multi-select contacts screen for adding to an existing contact, then closes the
     * dialog.
     */
    override fun onAddToExistingClick() {
        BaseCallScreenFragment.getNavigationManager().openScreen(MultiSelectContactsFragment::class.java, Intent().apply {
            putExtra(AppConstants.contactListModeKey, ContactListMode.CONVERSTAION_CONTACTS)
            putExtra("isExisting", true)
        }, null, false)
        alertDialog?.dismiss()
    }

    /** Whether the activity belongs to one of the numbers, compared without the leading plus. */
    private fun matchesLastActivity(numbers: List<ContactNumber>, lastActivity: LastActivity): Boolean {
        // e.g. activity number "+1555" matches a contact number stored as "1555".
        val activityNumber = lastActivity.number.replace("+", "")
        return numbers.any { it.fullNumber?.replace("+", "") == activityNumber || it.number?.replace("+", "") == activityNumber }
    }

    /**
     * Numbers are read on the calling thread; the updates are applied on the UI thread.
     */
    private fun updateLastActivities(arrayList: ArrayList<LastActivity>) {
        val numbers = getNumbers()
        ThreadUtils.runOnUiThread {
            for (lastActivity in arrayList) {
                if (!matchesLastActivity(numbers, lastActivity)) continue
                // Unavailable activities are skipped; the rest apply only while the block row
                // reads block_contact, that is, while the contact is not blocked.
                if (lastActivity.status !== ActivityStatus.unavalabile) {

                    if (!blockContactLayout?.let { it.getLayoutText() }.equals(
                            MainApplication.getMainContext().resources.getString(R.string.block_contact), false)) continue
                    if (numbers.isEmpty()) {
                        titleView?.text = ""
                        continue
                    }
                    // One number: its activity text replaces a non-empty title that differs.
                    // Several: the title is cleared and the list redrawn so each row shows its own
                    // status.
                    if (numbers.size == 1) {
                        val lastActivityText = getLastActivityText(numbers[0])
                        if (!TextUtils.isEmpty(lastActivityText) && !TextUtils.isEmpty(titleView?.text)
                            && titleView?.text != lastActivityText) {
                            titleView?.text = lastActivityText
                        }
                    } else if (contactAdapter != null) {
                        titleView?.text = ""
                        setupContactAdapter(numbers)
                    }

                    updateContactVisibility()
                }
            }
        }
    }

    private fun setupContactAdapter(numbers: List<ContactNumber>?) {
        recyclerView?.show()

        // The adapter holds this fragment weakly, so its click callbacks do not keep the screen
        // alive.
        if (contactAdapter == null) contactAdapter = InfoNumberAdapter(requireContext()).apply {
            setListener(
                WeakReference<InfoNumberAdapter.InfoNumberClickListener>(
                    this@ContactInfoFragmentView
                )
            )
        }

        recyclerView?.adapter = contactAdapter
        fillAdapterItems(numbers)
    }

    private fun fillAdapterItems(numbers: List<ContactNumber>?) {
        numbers?.let { contactNumbers ->
            val items = ArrayList<InfoNumberItemSource>()
            contactNumbers.forEach { contactNumber ->
                val isZangi = contactNumber.isInternal
                // A row is current when its full number equals the conversation jid, or, without a
                // conversation, when the recent entry's displayNumber contains it.
                val isCurrentConv = conversation?.let {
                    contactNumber.fullNumber == it.conversationJid
                } ?: recentContact?.let { recent ->
                    val displayNumber = recent.displayNumber
                    val fullNumber = contactNumber.fullNumber
                    displayNumber != null && fullNumber != null && displayNumber.contains(fullNumber)
                } ?: false

                // Rows without both a number and an email are not shown
                if (contactNumber.number.isNullOrEmpty() && contactNumber.email.isNullOrEmpty()) return@forEach
                items.add(
                    InfoNumberItemSource(
                        contactNumber.number,
                        contactNumber.email,
                        contactNumber.label,
                        getLastActivityText(contactNumber),
                        isZangi,
                        contactNumber.isFavorite,
                        contactNumber,
                        isCurrentConv,
                        contactNumber.isIdNumber
                    )
                )
            }

            // The items are replaced as a whole; a null numbers list leaves them unchanged.
            contactAdapter?.setItems(items)
        }
    }

    /**
     * Worked case: a contact flagged internal with a short number and an empty internal list
     * enables only the call button; otherwise all buttons follow isZangi and call-out is
     * recomputed.
     */
    private fun updateActionButtons(isZangi: Boolean) {
        val hasPhone = hasPhoneWithoutEmail()
        if (hasPhone && isZangi) {
            val onlyZangiNumbers = contact?.onlyZangiNumbersList
            if (onlyZangiNumbers.isNullOrEmpty()) {
                setActionButtonsEnabled(false)
                callButton?.isEnabled = true
                return
            }
        }

        setActionButtonsEnabled(isZangi)
        // Call-out needs a usable number, no display name on the user's own profile, and
        // hasNumberWithEmail.
        addButton?.isEnabled =
            (hasPhoneWithoutEmail() || hasValidNumber()) && !UserProfileHelper.hasDisplayName() && hasNumberWithEmail()
    }

    private fun setActionButtonsEnabled(enabled: Boolean) {
        callButton?.isEnabled = enabled
        messageButton?.isEnabled = enabled
        chatButton?.isEnabled = enabled
        addButton?.isEnabled = enabled
    }

    /**
     * One dialog at a time: a showing one is kept and no second is built.
     */
    private fun showNotInContactsDialog(isBlock: Boolean) {
        if (context == null) {
            return
        }
        if (alertDialog != null && alertDialog!!.isShowing) {
            return
        }
        val builder = AlertDialog.Builder(context!!, R.style.CustomAlertDialog)
        builder.setCancelable(true)
        val message = getString(R.string.this_number_is_not_in_your_contacts)
        val screen = AlertScreen(context!!, message, isBlock)
        screen.delegate = this
        builder.setView(screen)
        val dialog = builder.create()
        alertDialog = dialog
        dialog?.show()
    }

    /**
     * Three layouts: short-number contacts without an internal list hide nearly all rows; internal
     * contacts show the action rows and hide invite; others show only invite. A stored contact
     * always hides the create-contact row.
     */
    private fun updateLayoutVisibility(isZangi: Boolean) {
        val onlyZangiNumbers = contact?.onlyZangiNumbersList
        if (hasPhoneWithoutEmail() && isZangi && onlyZangiNumbers.isNullOrEmpty()) {
            callLayout?.hide()
            callView?.hide()
            addLayout?.hide()
            addressView?.hide()
            actionsLayout?.hide()
            blockDivider?.hide()
            createGroupLayout?.hide()
            callDivider?.hide()
            blockLayout2?.hide()
            blockContactDivider?.hide()
            firstItemLayout?.hide()
            headerView?.hide()
            if (getCurrentContact() != null) {
                createContactLayout?.hide()
                avatarView?.hide()
            }
            return
        }

        if (isZangi) {
            callLayout?.show()
            callView?.show()
            addLayout?.show()
            addressView?.show()
            actionsLayout?.show()
            blockDivider?.show()
            createGroupLayout?.show()
            callDivider?.show()
            blockLayout2?.show()
            blockContactDivider?.show()
            firstItemLayout?.hide()
            headerView?.hide()
        } else {
            callLayout?.hide()
            callView?.hide()
            addLayout?.hide()
            addressView?.hide()
            actionsLayout?.hide()
            blockDivider?.hide()
            createGroupLayout?.hide()
            callDivider?.hide()
            blockLayout2?.hide()
            blockContactDivider?.hide()
            firstItemLayout?.show()
            headerView?.show()
        }
        if (getCurrentContact() != null) {
            createContactLayout?.hide()
            avatarView?.hide()
        }
    }

    private fun updateBlockLayout(isZangi: Boolean) {
        if (!isZangi) showEnterIdNumberView() else hideContactViews()
    }

    /**
     * Short numbers get a toast instead of the chooser.
     */
    private fun openBackgroundChooser(contactNumber: String) {
        if (PhoneUtils.isShortNumber(contactNumber)) {
            showToastRes(R.string.invalid_number)
            return
        }

        Intent(activity, ScreenChooseBackground::class.java).apply {
            putExtra(AppConstants.userIndividualBackgroundKey, contactNumber)
            startActivity(this)
        }
    }

    override fun onBlockContactClick() {
        toggleBlockContact()
        alertDialog?.dismiss()
    }

    override fun onCreateNewContactClick() {
        startAddContactActivity()
        alertDialog?.dismiss()
    }
    private var rootView: View? = null

    // A blocked number only gets the block dialog; otherwise the contact is looked up by its number.
    fun callZangiNumber(zangiNumber: String) {
        if (Engine.getInstance().callService.getBlockedNumber(zangiNumber) == null) {
            initProgressView()
            showLoadingState(headerLayout, contentLayout2, progressBar)

            // When no contact is stored for the number, the loading views give way to the home
            // tabs.
            val isAddedContact = addContactByNumber(zangiNumber, headerLayout, this@ContactInfoFragmentView.view)
            if (!isAddedContact) {
                showTabsHideToolbar()
            }
        } else {
            CallUtils.showBlockDialog(this@ContactInfoFragmentView.activity, zangiNumber, object : VisibilityListener2 {
                override fun onResult(blocked: Boolean) {
                    if (blocked) {
                        blockContactLayout?.let { layout ->
                            layout.setRowText(R.string.block_contact)
                        }
                    }
                }
            })
        }
    }

    // Set from the avatar resolution in onCreate: the square avatar's size, whether the default
    // picture was used, and the name it was drawn for.
    private val avatarWidth: Int by lazy { CONTACT_IMAGE_HEIGHT }
    private val avatarHeight: Int by lazy { CONTACT_IMAGE_HEIGHT }
    private var isAvatarTypeDefault = false
    private var contactName = ""
    /**
     * True while the fragment has a view; the avatar thread checks it before applying its bitmap.
     */
    private val isViewCreated: Boolean get() = view != null

    /** Shows the header with its spinner while a number is being looked up. */
    private fun showLoadingState(header: View?, content: View?, progress: ProgressBar?) {
        header?.show()
        progress?.show()
        content?.show()
    }

    /**
     * Looks the number up among the contacts; a known contact becomes the one this screen shows.
     * False when nothing is stored for the number.
     */
    private fun addContactByNumber(number: String, header: View?, root: View?): Boolean {
        // The header is hidden on both outcomes.
        val found = Engine.getInstance().contactService.findContactByNumber(number)
        header?.hide()
        if (found == null) return false
        contact = found
        onContactChanged(found, contactInfo, recentContact, recentItems ?: ArrayList(), false)
        root?.show()
        return true
    }

    private fun getTextView(layout: LinearLayout): TextView? {
        val childAt = layout.getChildAt(0)
        return if (childAt is TextView) childAt else null
    }

    private fun openContactEditor(contactId: Long) {
        val context: Context? = this@ContactInfoFragmentView.context
        // Queries the contacts provider row by id; without a context nothing opens.
        val cursor: Cursor? = if (context != null && context.contentResolver != null) {
            context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, "_id=" + contactId, null, null)
        } else {
            null
        }
        cursor?.let { c ->
            if (c.moveToFirst()) {
                // syncingKey is set to false before the editor starts.
                BaseCallScreenFragment.getSettings().setBoolean(AppConstants.syncingKey, false)
                val contactRowId = c.getLong(c.getColumnIndex("_id"))
                val intent = Intent(Intent.ACTION_EDIT)
                intent.data = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactRowId)
                intent.putExtra("finishActivityOnSaveCompleted", true)
                // A device without a contact editor ignores the request.
                try {
                    startActivity(intent)
                } catch (ignored: ActivityNotFoundException) {
                }

            }
            c.close()
        }
    }

    /**
     * Builds number and email pairs for a ZangiContact, with empty strings for a missing email;
     * other types leave extraNameValues unchanged.
     */
    private fun setExtraNameValues(any: Any?) {
        if (any is ZangiContact) {
            extraNameValues = ArrayList()
            any.numbers.forEach {
                if (it?.number != null) {
                    extraNameValues?.let { it1 ->
                        it1.add(Pair(it.number
                            ?: "", it.email ?: ""))
                    }
                }
            }
        }
    }

    /**
     * Marks every number equal to s after without-plus normalization, then redraws the list and
     * saves the contact.
     */
    private fun setFavoriteNumber(s: String, favorite: Boolean) {
        contact?.let {
            val number = it.numbers
            val n = ArrayList<ContactNumber>()
            for (num in number!!) {
                if (PhoneUtils.toNumberWithoutPlus(num.number, PhoneUtils.getArmenianZipCode(), false) == PhoneUtils.toNumberWithoutPlus(s, PhoneUtils.getArmenianZipCode(), false)) {
                    n.add(num)
                }
            }
            for (num in n) {
                num.isFavorite = favorite
            }
            setupContactAdapter(it.numbers)
            ZangiEngine.getInstance().contactService.updateContact(it, true)
        }
    }

    /**
     * The conversation's displayEmail wins, else its number's email; with neither, both targets
     * stay unchanged.
     */
    private fun fillEmailFromConversation(conversation: Conversation?, conversationSms: RecentConversation?, details: ContactDetails?) {
        conversation?.let {
            if (!TextUtils.isEmpty(conversation!!.displayEmail)) {
                conversationSms?.setLastText(conversation!!.displayEmail)
                details?.displayName = conversation!!.displayEmail
            } else if (conversation!!.contactNumber?.email != null) {
                conversationSms?.setLastText(conversation!!.contactNumber?.email)
                details?.displayName = conversation!!.contactNumber?.email
            }
        }
    }

    /**
     * Dials when the normalized number is not blocked, else shows the block dialog; zangiNumber
     * goes to makeCall and decides what is stored under the IDENTITI_CALL_NUMBER key.
     */
    private fun callNumberOrShowBlock(number: String, zipCode: String?, zangiNumber: String?) {
        val c = number
        val n = PhoneUtils.toNumberWithoutPlus(c, zipCode, true)
        val blockContact = Engine.getInstance().callService.getBlockedNumber(n)

        if (blockContact == null) {
            CallUtils.makeCall(this@ContactInfoFragmentView.activity, number, zangiNumber)
            // A non-empty zangiNumber clears the stored number; otherwise the dialled number is
            // stored.
            if (!TextUtils.isEmpty(zangiNumber)) {
                BaseCallScreenFragment.getSettings().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            } else {
                BaseCallScreenFragment.getSettings().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
            }
        } else {
            CallUtils.showBlockDialog(this@ContactInfoFragmentView.activity, n, object : VisibilityListener2 {
                override fun onResult(blocked: Boolean) {
                    if (blocked) {
                        blockContactLayout?.let { layout ->
                            layout.setRowText(R.string.block_contact)
                        }
                    }
                }
            })
        }
    }

    private var infoDivider: View? = null
    private var numbersDivider: View? = null
    private var numbersLayout: LinearLayout? = null
    private var contactBitmap: Bitmap? = null
    private var rootLayout: RelativeLayout? = null
    private var nameTextView: SimpleTextView? = null
    private var isVisibleFlag = true
    private var zangiContact: ZangiContact? = null

    /**
     * Central refresh, run after view creation and on subject changes: stores the new subject,
     * fills the screen through one of four paths, then sets recent calls, the conversation's
     * numbers and the avatar.
     */
    override fun onContactChanged(
        contact: ZangiContact?,
        contactDetails: ContactDetails?,
        recentConversation: RecentConversation?,
        recentConversations: List<RecentConversation>,
        loadAvatar: Boolean
    ) {
        // Dropped while detached, before onViewCreated sets hasContactFlag, and when there is
        // nothing to show.
        if (activity == null && !isAdded) return
        if (!hasContactFlag) return

        if (contact == null && contactDetails == null && recentConversation == null) return

        zangiContact = contact
        recentContact = recentConversation
        contactInfo = contactDetails

        if (addContactFlag) {
            refreshOptionsMenu()
            addContactFlag = false
        }

        when {
            // No contact, but a recent entry
            zangiContact == null && recentContact != null -> {
                // loadRecentContact builds contact from the entry, so fillContactInfo then has
                // numbers to show.
                loadRecentContact()
                fillContactInfo()
            }

            // No contact, but cached details
            zangiContact == null && contactDetails != null -> {
                loadContactDetails()
            }

            // Contact without numbers, filled from the recent entry
            zangiContact != null && zangiContact!!.numbers?.size == 0 && recentContact != null -> {
                // A contact without numbers is rebuilt from the recent entry like an unknown one.
                loadRecentContact()
                fillContactInfo()
            }

            else -> {
                fillContactInfo()
            }
        }

        // Recent calls show only when isBlockedFlag is set and calls remain after filtering; the
        // heading is the recent entry's date.
        if (isBlockedFlag) {
            filterRecentCalls()
            recentInfoAdapter?.update(recentItems2)

            if (recentItems2.isNullOrEmpty()) {
                titleView2?.hide()
                headerView2?.hide()
                listView?.hide()
            } else if (recentContact != null) {
                titleView2?.show()
                headerView2?.show()
                listView?.show()
                titleView2?.text = DateTimeUtils.formatDate(recentContact!!.timestamp)
            }
        } else {
            listView?.hide()
            headerView2?.hide()
            titleView2?.hide()
        }

        syncNumbersToService()

        // conversation2 wins; otherwise the conversation is looked up by the recent jid in
        // normalized form.
        conversation = conversation2 ?: run {
            if (!TextUtils.isEmpty(PhoneUtils.normalizeNumber(recentContact?.jid))) {
                ZangiEngine.getInstance().transportService.getConversationByJid(PhoneUtils.normalizeNumber(recentContact?.jid) ?: "")
            } else null
        }

        if (conversation != null) {
            val loader = Ref.ObjectRef<MuteItem?>()
            // The mute state is read on a worker thread; ConversationLoaderRunnable then writes it
            // into the notification settings row.
            Thread(ConversationLoaderRunnable(loader, conversation!!)).start()

            // For a stored contact all its numbers are listed and the one matching the
            // conversation jid is marked current; activity text appears only with several numbers.
            val findContact = ContactsManager.findContactByNumber(conversation!!.conversationJid)
            if (findContact != null) {
                val itemsList = ArrayList<InfoNumberItemSource>()
                for (number in findContact.numbers) {
                    val zangi = number.isInternal
                    val isBlocked = number.fullNumber == conversation!!.conversationJid
                    val activity = if (findContact.numbers.size > 1) getLastActivityText(number) else ""
                    if (!number.number.isNullOrEmpty() || !number.email.isNullOrEmpty()) {
                        itemsList.add(
                            InfoNumberItemSource(
                                number.number, number.email, number.label, activity, zangi,
                                number.isFavorite, number, isBlocked, number.isIdNumber
                            )
                        )
                    }
                }
                contactAdapter?.setItems(itemsList)
            } else {
                val contactNumber = if (conversation2 != null) conversation2!!.contactNumber
                    else ZangiEngine.getInstance().transportService.getContactNumber(conversation!!.conversationJid)

                // Without a stored number a single row is built from the jid with a plus prefix,
                // marked internal and current.
                if (contactNumber == null) {
                    contactAdapter?.setItem(
                        InfoNumberItemSource("+${conversation!!.conversationJid}", conversation!!.displayEmail, null, null, true, false, null, true, false)
                    )
                } else {
                    val zangi = contactNumber.isInternal
                    if (TextUtils.isEmpty(contactNumber.email)) {
                        // A missing email is filled from the conversation's displayEmail, else the
                        // recent lastText, else empty.
                        contactNumber.email = if (!TextUtils.isEmpty(conversation!!.displayEmail)) conversation!!.displayEmail
                        else if (recentContact != null && !TextUtils.isEmpty(recentContact!!.lastText)) recentContact!!.lastText
                        else ""
                    }
                    contactAdapter?.setItem(
                        InfoNumberItemSource("+${conversation!!.conversationJid}", contactNumber.email, contactNumber.label, getLastActivityText(contactNumber), zangi, contactNumber.isFavorite, contactNumber, true, contactNumber.isIdNumber)
                    )
                }
            }
            // The chat background row needs a conversation and is hidden without one.
            blockLayout?.show()
            deleteDivider?.show()
        } else {
            blockLayout?.hide()
            deleteDivider?.hide()
        }

        // Saved or id-less contacts take this path, unsaved ones (-1) the next; both load the
        // avatar on a thread only when loadAvatar is set, then recount media.
        if (zangiContact != null && (zangiContact!!.extId == null || zangiContact!!.extId != -1L.toLong())) {
            if (loadAvatar) {
                Thread {
                    val context = getContext() ?: return@Thread
                    // The contact may change while the thread runs, so it is checked again; an
                    // unsaved one falls back to the recent entry or the details for the avatar.
                    if (zangiContact == null || zangiContact?.extId == -1L.toLong()) {
                        if (recentContact != null) {
                            val result = ContactsManager.resolveAvatar(recentContact, avatarWidth, avatarHeight, context)
                            avatarBitmap = result.first
                            isVisibleFlag = result.second ?: false
                        } else if (contactDetails != null) {
                            val result = ContactsManager.resolveAvatar(contactDetails, avatarWidth, avatarHeight, context)
                            avatarBitmap = result.first
                            isVisibleFlag = result.second ?: false
                        }
                    } else {
                        val result = ContactsManager.resolveAvatar(zangiContact, avatarWidth, avatarHeight, context)
                        avatarBitmap = result.first
                        isVisibleFlag = result.second ?: false
                    }
                    Handler(Looper.getMainLooper()).post { setAvatarBitmap(isVisibleFlag, avatarBitmap) }
                }.start()
            } else {
                setAvatarBitmap(isVisibleFlag, avatarBitmap)
            }
            ContactNumbersCountTask(WeakReference(createGroupLayout?.getRowValueView())).execute(zangiContact)
        } else if (zangiContact != null && zangiContact!!.extId != null && zangiContact!!.extId == -1L.toLong()) {
            if (loadAvatar) {
                Thread {
                    val context = getContext() ?: return@Thread
                    if (recentContact != null) {
                        val result = ContactsManager.resolveAvatar(recentContact, avatarWidth, avatarHeight, context)
                        avatarBitmap = result.first
                        isVisibleFlag = result.second ?: false
                    } else if (contactDetails != null) {
                        val result = ContactsManager.resolveAvatar(contactDetails, avatarWidth, avatarHeight, context)
                        avatarBitmap = result.first
                        isVisibleFlag = result.second ?: false
                    }
                    Handler(Looper.getMainLooper()).post { setAvatarBitmap(isVisibleFlag, avatarBitmap) }
                }.start()
            } else {
                setAvatarBitmap(isVisibleFlag, avatarBitmap)
            }
            ContactNumbersCountTask(WeakReference(createGroupLayout?.getRowValueView())).execute(zangiContact)
        }
    }

    /**
     * Any registration event sets addContactFlag; on REGISTRATION_OK a contact with internal
     * numbers has its numbers sent again.
     */
    fun onRegistrationEvent(args: RegistrationEventArgs) {
        addContactFlag = true
        try {
            Logger.info(className, "Main Signal Receive " + args.status + "!!!!!!!!!!")
            if (zangiContact != null) {
                val zContact = zangiContact as ZangiContact
                when (args.status) {
                    RegistrationStatus.REGISTRATION_OK -> {
                        if (zContact.onlyZangiNumbersList != null && !zContact.onlyZangiNumbersList.isEmpty()) {
                            syncNumbersToService()
                        }
                    }
                    else -> {
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.info(className, "mSignallingBroadcastReceiver exception message " + ex.message + "!!!!!!!!!!")
        }
    }

    /**
     * Label text of a row, its first child, or null when that child is not a TextView.
     */
    private fun LinearLayout.getLayoutText(): String? {
        val view = getChildAt(0)
        return if (view is TextView) view.text.toString() else null
    }

    /**
     * The copy menu opens only with an active network; otherwise a not-connected toast shows.
     */
    override fun onMoreClick(item: InfoNumberItemSource) {
        if (Engine.getInstance().networkService.isActive) {
            onItemLongClick(item)
        } else {
            showCustomToastRes(context, R.string.not_connected)
        }
    }

    /**
     * Saves an ID number for the shown contact: rejected when offline or empty, else set on a
     * worker thread with the result handled on the main thread.
     */
    override fun onSaveRequested(internalNumber: String, completition: () -> Unit) {
        if (!CallSettings.isConnected()) {
            showCustomToastRes(activity, R.string.not_connected_system_error)
            completition()
            return
        }
        if (internalNumber == "") {
            showCustomToastRes(activity, R.string.invalid_number)
            completition()
            return
        }
        ThreadUtils.runOnWorkerThread {
            if (ZangiEngine.getInstance().connectionService.setContact(internalNumber, zangiContact)) {
                ThreadUtils.runOnMainThread {
                    if (zangiContact != null) {
                        // A successful save announces CONTACT_LIST_CHANGED, reloads this contact
                        // and clears the input before completing.
                        NotificationCenter.postNotification(NotificationId.CONTACT_LIST_CHANGED, Intent())
                        refreshContactById(this.zangiContact!!.extId)
                        enterIdNumberView?.resset()
                        completition()
                    }
                }
            } else {
                ThreadUtils.runOnMainThread {
                    showCustomToastRes(activity, R.string.invalid_number)
                    completition()
                }
            }
        }
    }

    /**
     * Layout for cached details: action and favorite rows hidden, invite shown; clearing
     * isBlockedFlag hides recent calls later in the same onContactChanged pass.
     */
    private fun updateVisibility(b: Boolean?) {
        isBlockedFlag = false
        callLayout?.hide()
        callView?.hide()
        addLayout?.hide()
        addressView?.hide()
        actionsLayout?.hide()
        blockDivider?.hide()
        createGroupLayout?.hide()
        callDivider?.hide()
        blockLayout2?.hide()
        blockContactDivider?.hide()
        favoriteLayout?.hide()
        favoriteDivider?.hide()

        favoriteLayout?.hide()
        favoriteDivider?.hide()
        firstItemLayout?.show()
        headerView?.show()
        // b tells whether the details were found in the cache; found details hide the
        // create-contact row.
        if (b == true) {
            createContactLayout?.hide()
            avatarView?.hide()
        } else {
            createContactLayout?.show()
            avatarView?.show()
        }
    }

    private fun refreshContactById(id: Long) {
        // Only react when no contact is shown, the shown contact is unsaved (-1) or has the given id
        if (contact == null || contact!!.getExtId() == -1L || contact!!.getExtId() == id) {
            // For an unsaved contact, the contact with this id is adopted only if it shares at
            // least one number with the shown one.
            if (contact != null && contact!!.getExtId() == -1L) {
                val c = ContactsManager.findContactByExtId(id) ?: return
                var equal = false
                for (number in contact!!.numbers) {
                    if (c.numbers.contains(number)) {
                        equal = true
                        break
                    }
                }
                if (equal) {
                    addContactFlag = true
                    conversation = ZangiEngine.getInstance().transportService.getConversationByName(conversation?.conversationJid)
                    onContactChanged(c, contactInfo, recentContact, recentItems ?: ArrayList(), true)
                    ContactsManager.setCurrentContact(c)
                }
            } else {
                // Otherwise the avatar is cleared; a contact still found is reloaded, and an id
                // that no longer resolves goes to the loader as deleted.
                avatarBitmap = null
                ContactsManager.setAvatarBitmap(null)
                val c = ContactsManager.findContactByExtId(id)
                if (c != null) {
                    addContactFlag = true
                    onContactChanged(c, contactInfo, recentContact, recentItems ?: ArrayList(), true)
                    ContactsManager.setCurrentContact(c)
                } else {
                    addContactFlag = true
                    avatarController.reloadWithDeleted(true, true)
                }
            }
        }

    }

    /**
     * Handles the three registered broadcasts; with nothing shown the screen goes back.
     */
    fun handleIntent(intent: Intent) {
        if (contact == null && recentContact == null && contactInfo == null) {
            goBack()
        } else {
            addContactFlag = true
            var phone: String? = null
            // Only the avatar broadcast carries a number; for the other actions phone is null, and
            // a shown contact's avatar is reloaded anyway by the last branch.
            if ("com.zalrebex.sociosnetwork.UPDATE_SINGLE_CONTACT_AVATAR" == intent.action) {
                phone = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
            }
            if (contact != null && phone == contact!!.getPpUriSuffix()?.replace("+","")) {
                avatarController.reload(true)
            } else if (recentContact != null && phone == recentContact?.jid?.replace("+","")) {
                avatarController.reload(true)
            } else if (contactInfo != null && phone == contactInfo?.thumbnailUri?.replace("+","")) {
                avatarController.reload(true)
            } else if (contact != null) {
                avatarController.reload(true)
            }
        }

    }

    /**
     * Null bitmaps are ignored; square picks centre-crop with overlays, otherwise the image is
     * centred without overlays. The bitmap is set through the main handler.
     */
    private fun setAvatarBitmap(square: Boolean, bitmap: Bitmap?) {
        if (bitmap != null) {
            if (square) {
                avatarImage?.scaleType = ImageView.ScaleType.CENTER_CROP
                avatarOverlayTop?.show()
                avatarOverlayBottom?.show()
            } else {
                avatarImage?.scaleType = ImageView.ScaleType.CENTER
                avatarOverlayTop?.hide()
                avatarOverlayBottom?.hide()
            }
            MainApplication.mainHandler.post({ avatarImage?.setImageBitmap(bitmap) })
        }
    }

    /**
     * Single-number contacts are dialled directly; with several, the only internal number is
     * dialled or a sheet opens whose choice reaches handleAction.
     */
    private fun handleContactNumbers(action: ContactAction, name: String) {
        allowEdit = true
        var cont = contact
        if (cont == null) {
            if (contactInfo == null) return
            cont = ZangiContact()
            cont.numbers = contactInfo!!.numbers
            cont.extId = contactInfo!!.contactId
        }
        val numbers = cont.numbers ?: return
        if(numbers.isNotEmpty()) {
            val zipCode = PhoneUtils.getZipCode()
            if (numbers.size == 1) {
                // Short numbers keep their stored form; others use the plus-prefixed full number.
                val number: String = if (PhoneUtils.isShortNumber(numbers[0].number)) {
                    numbers[0].number?:""
                } else {
                    PhoneUtils.toPlusPrefixedNumber(numbers[0].fullNumber)
                }
                callNumberOrShowBlock(number, zipCode, numbers[0].email)
            } else {
                val zangiNumbers = cont.onlyZangiNumbersList
                if (zangiNumbers != null && !zangiNumbers.isEmpty() && zangiNumbers.size == 1) {
                    // The plain number is preferred over the full one; with neither, nothing is
                    // dialled.
                    val number = zangiNumbers[0].number?:zangiNumbers[0].fullNumber?: return
                    callNumberOrShowBlock(number, zipCode, zangiNumbers[0].email)
                } else {
                    val adapter = NumbersBottomSheetAdapter(activity, cont, NumbersBottomSheetAdapter.SheetFilter.ALL, allowEdit, false)
                    showNumbersBottomSheet(action, name, adapter)
                }
            }
        }
    }

    /**
     * The sheet shows only while the activity is not finishing; a choice passes that entry's
     * number and email to handleAction.
     */
    private fun showNumbersBottomSheet(action: ContactAction, name: String, adapter: NumbersBottomSheetAdapter) {
        val bottomSheet = CallTypeBottomSheet()
        bottomSheet.setItemClickListener(IntSelectionListener { position ->
            val n = adapter.zangiNumbers[position]
            handleAction(action, n.number, n.email)
        })
        bottomSheet.setAdapter(adapter)
        bottomSheet.setContactName(name)
        if (activity != null && !activity!!.isFinishing) {
            bottomSheet.show((activity as FragmentActivity).supportFragmentManager, "Numbers Bottom Sheet")
        }
    }

    private fun handleAction(action: ContactAction, number: String?, email: String?) {
        when (action) {
            ContactAction.FREE_CALL -> {
                if (number != null) {
                    val zipCode = PhoneUtils.getZipCode()
                    callNumberOrShowBlock(number, zipCode, email)
                }
            }
            ContactAction.FREE_VIDEO_CALL -> {
                if (number != null) {
                    val zipCode = PhoneUtils.getZipCode()
                    callNumberOrShowBlock(number, zipCode, email)
                }
            }
            ContactAction.MESSAGE -> {
                // MESSAGE on the open conversation's number goes back to it instead of opening a
                // new chat.
                val s = PhoneUtils.toNumberWithoutPlus(number, PhoneUtils.getZipCode(), false)
                if (conversation != null && conversation!!.conversationJid == s) {
                    (activity as FragmentActivity).onBackPressed()
                } else if (number != null) {
                    startChat(number, false)
                }
            }
            ContactAction.CALL_OUT -> {
                CallUtils.callWithCallback(activity, number, email, object : VisibilityListener2 {
                    override fun onResult(checked: Boolean) {
                        if (checked) {
                            blockLayout2?.setRowText(R.string.block_contact)
                        }
                    }
                })
            }
            ContactAction.CALL_BACK -> {
                if (number != null) {
                    callZangiNumber(number)
                }
            }
            ContactAction.CHAT_BACKGROUND -> {
                // The chooser opens now when the 1007 permission check passes, or from its
                // callback once granted.
                if (PermissionHelper.checkPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                            override fun onResult(grantPermissionResults: ArrayList<Pair<String, Boolean>>, requestCode: Boolean) {
                                if (requestCode) {
                                    if (number != null) {
                                        openBackgroundChooser(number)
                                    }
                                }
                            }

                        })) {
                    if (number != null) {
                        openBackgroundChooser(number)
                    }
                }
            }
            ContactAction.ADD_TO_FAVORITE -> {
                if (number != null) {
                    setFavoriteNumber(number, true)
                }
                // The favorites row disappears once no number of the contact is left unfavorited.
                if (!contact?.isAnyNotFavoriteNumber!!) {
                    favoriteLayout?.hide()
                    favoriteDivider?.hide()
                }
            }
            ContactAction.INVITE -> {
                // Invites by email when the entry has one, else through sendInvitation to the
                // number.
                if (!TextUtils.isEmpty(email)) {
                    sendInvitationByEmail(email!!, context)
                } else {
                    sendInvitation(number)
                }
            }
            ContactAction.CREATE_GROUP -> openSingleChatFragment(number, email, contact?.extId)
        }
    }

    /**
     * Icon-over-text button, 32dp wide and 70dp tall, with enabled and disabled text colours;
     * minLines 2 reserves two lines of text.
     */
    private fun styleButtonWithText(button: Button, icon: Int, text: Int): Button {
        button.layoutParams = LinearLayout.LayoutParams(collapsedHeightPx, dpToPx(70))
        val outValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)
        val drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            button.context.resources.getDrawable(icon, button.context.theme)
        else
            button.context.resources.getDrawable(icon)
        // mutate gives this button its own drawable state, so state changes do not touch other
        // users of the same resource.
        drawable.mutate()
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled))
        val colors = intArrayOf(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme) else ContextCompat.getColor(button.context, R.color.contact_info_call_button_color), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(R.color.color_gray, button.context.theme) else androidx.core.content.ContextCompat.getColor(button.context, R.color.color_gray))
        button.setTextColor(ColorStateList(states, colors))
        button.setText(button.context.resources.getText(text))
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_CALL_BUTTON)
        button.minLines = 2
        return button
    }

    /**
     * Same layout as styleButtonWithText, with a literal label and the shared colorStateList.
     */
    private fun styleButtonWithIcon(button: Button, icon: Int, text: String): Button {
        button.layoutParams = LinearLayout.LayoutParams(collapsedHeightPx, dpToPx(70))
        val outValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)
        button.setCompoundDrawablesWithIntrinsicBounds(null, androidx.core.content.ContextCompat.getDrawable(button.context, icon), null, null)
        button.setTextColor(colorStateList)
        button.text = text
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_CALL_BUTTON)
        button.minLines = 2
        return button
    }

    /**
     * Child 0 is the label, child 1 the optional value; setRowText, getLayoutText and
     * getRowValueView rely on these positions.
     */
    private fun setupRow(view: LinearLayout, hintColor: Int, hintText: Int, hasText: Boolean = false, text: String = ""): LinearLayout {
        view.orientation = LinearLayout.HORIZONTAL
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(49))
        params.setMargins(dpToPx(25), 0, dpToPx(25), 0)
        view.layoutParams = params
        view.gravity = Gravity.CENTER_VERTICAL
        view.isClickable = true
        view.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        val hintView = TextView(view.context)
        hintView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        hintView.text = hintView.resources.getString(hintText)
        hintView.setTextColor(androidx.core.content.ContextCompat.getColor(hintView.context, hintColor))
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON)
        view.addView(hintView)
        if (hasText) {
            val messageView = TextView(view.context)
            messageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY)
            messageView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.END
            messageView.text = text
            messageView.setTextColor(ContextCompat.getColor(messageView.context, R.color.contact_info_call_button_color))
            view.addView(messageView)
        }
        return view
    }

    /**
     * Changes the row label; a row whose first child is not a TextView is left alone.
     */
    private fun LinearLayout.setRowText(rid: Int) {
        val textView = this.getChildAt(0)
        if (textView is TextView) textView.setText(rid)
    }

    /**
     * Value view of a row built with hasText; null for label-only rows.
     */
    private fun LinearLayout.getRowValueView(): TextView? {
        val textView = this.getChildAt(1)
        if (textView is TextView) return textView
        return null
    }

    /**
     * Tapping a number row calls it: short numbers through makeCallIfAllowed, internal ones
     * through makeCall, others through callNumber; outside the short-number path the number is
     * then stored under IDENTITI_CALL_NUMBER.
     */
    override fun onItemClick(item: InfoNumberItemSource, view: View) {
        // Nothing happens while a call is already in progress.
        val isEmailItem = PhoneUtils.isShortNumber(item?.number)
        val formattedNumber = PhoneUtils.toNumberWithoutPlus(item?.number, PhoneUtils.getZipCode(), true)
        val callStatus = AvSession.getActiveSession()
        if (callStatus == null) {
            if (isEmailItem) {
                CallUtils.makeCallIfAllowed(activity, item?.number, formattedNumber, item?.displayName, true)
            } else {
                CallUtils.setCallsEnabled(false)
                if (item != null && item.isInternal) {
                    CallUtils.makeCall(activity, item.number, item.displayName)
                } else {
                    // A number that cannot be normalized clears the row's background and is not
                    // dialled.
                    if (formattedNumber == null) {
                        view?.background = null
                        return
                    }
                    CallUtils.callNumber(activity, item?.number, item?.displayName)
                }
                Engine.getInstance().profileService.setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", item?.number, true)
            }
        }
    }

    /**
     * Long press offers to copy the row's display name, or its number when there is no name.
     */
    override fun onItemLongClick(item: InfoNumberItemSource) {
        val items = item ?: return
        if (items.number == null && items.displayName == null) return
        val builder = DialogUtils.createBuilder(context)
        builder.setCancelable(true)

        val text = if (TextUtils.isEmpty(items.displayName)) items.number else items.displayName
        builder.setTitle(text)

        val copyTitle = context!!.getString(R.string.copy_title_message)
        builder.setItems(arrayOf<CharSequence>(copyTitle)) { dialog, which -> run {
            when (which) {
                0 -> {
                    val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    val clip = ClipData.newPlainText("phone_number", text)
                    clipboard?.setPrimaryClip(clip)
                }
            }
        }}

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        // Width comes from DialogUtils; -2 is the platform's WRAP_CONTENT height.
        dialog.window!!.setLayout(DialogUtils.getDialogWidth(), -2)
        DialogUtils.setCurrentDialog(dialog)
    }

    /**
     * Empty when the number has no activity or it is unavailable; a known status also marks the
     * number internal as a side effect.
     */
    private fun getLastActivityText(number: ContactNumber): String {
        var result = ""
        if (number.userLastActivity != null && number.userLastActivity!!.status != ActivityStatus.unavalabile) {
            number.isInternal = true
            if (number.userLastActivity!!.timestamp == 0L) {
                result = context?.resources?.getString(R.string.online) ?: ""
            } else {
                val cal = GregorianCalendar()
                // timestamp is the number of seconds since the last activity
                val lastActivityTime = System.currentTimeMillis() - number.userLastActivity!!.timestamp * 1000
                // e.g. a timestamp of 120 places the activity 120000 ms before now, and
                // formatMessageDate formats that date.
                cal.time = Date(lastActivityTime)
                result = DateTimeUtils.formatMessageDate(context, cal)
            }
        }
        return result
    }

    /**
     * Updates apply only while the fragment is added.
     */
    override fun onLastActivityUpdated(activities: ArrayList<LastActivity>) {
        if (isAdded) {
            updateLastActivities(activities)
        }
    }

    override fun setProgressVisible(visible: Boolean) {

    }

    // Sums the counts kept for the contact's Zangi numbers and shows the total in the given view
    class ContactNumbersCountTask(viewRef: WeakReference<TextView?>) : AsyncTask<ZangiContact, Unit, String>() {
        private val textViewRef: WeakReference<TextView?> = viewRef

        /**
         * Counts conversation media: with one internal number the key is ppUriSuffix, else the
         * first full number; with several, counts per stripped full number are summed, e.g. 3 + 5
         * gives "8". No internal numbers give "0".
         */
        override fun doInBackground(vararg contacts: ZangiContact?): String {
            if (contacts[0]?.onlyZangiNumbersList != null && contacts[0]?.onlyZangiNumbersList?.size!! > 0) {
                var contactIds: String? = ""
                contactIds =
                    if (contacts[0]?.ppUriSuffix != null) {
                        contacts[0]?.ppUriSuffix
                    } else {
                        if (contacts[0]?.numbers != null) {
                            if (contacts[0]?.numbers?.size!! > 0) {
                                contacts[0]?.numbers!![0].fullNumber!!
                            } else ""
                        } else ""
                    }
                if (contacts[0]?.onlyZangiNumbersList?.size!! == 1) {
                    return Engine.getInstance().transportService.getConversationMediaFiles(contactIds, false).size.toString()
                } else if (contacts[0]?.onlyZangiNumbersList?.size!! > 1) {
                    var count = 0
                    for (number in contacts[0]!!.onlyZangiNumbersList!!) {
                        count += Engine.getInstance().transportService.getConversationMediaFiles(PhoneUtils.stripLeadingSymbols(number.fullNumber), false).size
                    }
                    return count.toString()
                }
            }
            return "0"
        }

        /**
         * Runs on the main thread; a collected view reference drops the result.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            val textView = textViewRef.get()
            textView?.setText(result)
        }
    }

    /**
     * Saves on a worker thread: an empty value goes to insertContact, any other to setContact.
     */
    override fun onSaveNumber(internalNumber: String, completition: () -> Unit) {
        if (!CallSettings.isConnected()) {
            BaseCallScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error)
            completition()
            return
        }
        ThreadUtils.runOnWorkerThread {
            var isConnected = if (internalNumber == "") ZangiEngine.getInstance().connectionService.insertContact(internalNumber,
                contact
            ) else ZangiEngine.getInstance().connectionService.setContact(internalNumber,
                contact
            )
            if (isConnected) {
                ThreadUtils.runOnMainThread {
                    if (contact != null) {
                        NotificationCenter.postNotification(
                            NotificationCenter.NotificationId.CONTACT_LIST_CHANGED,
                            Intent()
                        )
                        refreshContactById(contact!!.extId)
                        numberInputView?.resset()
                        completition()
                    }
                }
            } else {
                // A failed insert reports a system error; a failed set reports an invalid number.
                if (internalNumber == "") {
                    ThreadUtils.runOnMainThread {
                        BaseCallScreenFragment.showCustomToastRes(
                            activity,
                            R.string.not_connected_system_error
                        )
                        completition()
                    }

                } else {
                    ThreadUtils.runOnMainThread {
                        BaseCallScreenFragment.showCustomToastRes(activity, R.string.invalid_number)
                        completition()
                    }
                }
            }
        }
    }
    private val featureEnabled: Boolean by lazy { BuildConfig.ENABLE_DEBUG_MODE }
    private val avatarSizePx: Int by lazy { (defaultMarginPx * resources.displayMetrics.density).toInt() }
    private val defaultMarginPx: Int by lazy { resources.getDimension(R.dimen.selectable_item_margin).toInt() }
    private val borderWidthPx: Float by lazy { 0.6f * resources.displayMetrics.density }
    /**
     * Screen height divided by 3.9, e.g. 2340 / 3.9 = 600.
     */
    private val textViewWidth: Int by lazy { (resources.displayMetrics.heightPixels / 3.9f).toInt() }
    private val pivotXFactor: Float by lazy { (resources.displayMetrics.widthPixels / 5f) }
    private val pivotYFactor: Float by lazy { (resources.displayMetrics.widthPixels / 5f) }
    private val eighthScreenWidth: Float by lazy { (resources.displayMetrics.widthPixels / 8f) }
    private val alphaFactor: Float by lazy { (resources.displayMetrics.widthPixels / 6f) }
    private val cornerRadiusPx: Float by lazy { 4f * resources.displayMetrics.density }
    /**
     * 32dp in pixels, e.g. 96 at density 3; the width of each action button.
     */
    private val collapsedHeightPx: Int by lazy { (32f * resources.displayMetrics.density).toInt() }
    /**
     * 31% of the screen width, e.g. 334 for 1080.
     */
    private val functionalButtonTextSize: Int by lazy { (resources.displayMetrics.widthPixels * 0.31f).toInt() }
    private val functionalButtonPropertyTextSize: Float by lazy { 0.4f * resources.displayMetrics.density }
    private val callButtonTextSize: Float by lazy { (12f * resources.displayMetrics.density) }
    /**
     * A fifth of the screen width, e.g. 216 for 1080.
     */
    private val collapsingToolbarOffsetEnd: Float by lazy { (resources.displayMetrics.widthPixels / 5f) }
    private val contactImageHeight: Float by lazy { resources.getDimension(R.dimen.contact_image_height) }
    private val avatarSize: Int by lazy { ((16 * resources.displayMetrics.density) ).toInt() }
    // transparent while pressed, white otherwise
    private val colorStateListDelegate: ColorStateList by lazy {
        ColorStateList(
            arrayOf(intArrayOf(16842919), intArrayOf()),
            intArrayOf(Color.TRANSPARENT, Color.WHITE)
        )
    }

    /**
     * These accessors let the nested animator classes reach the views through the fragment.
     */
    fun getAppBarLayout(): AppBarLayout? = appBarLayout

    fun getScrollView(): NestedScrollView? = scrollView

    fun getAvatarImageView(): ImageView? = avatarImage

    fun getActionLayout(): LinearLayout? = actionLayout

    /** App bar offset at which the whole avatar image is scrolled out of sight. */
    fun getHiddenOffset(): Int = CONTACT_IMAGE_HEIGHT

    /** App bar offset at which the screen opens: the avatar shows initialPosition of its height. */
    fun getCollapsedOffset(): Int = COLLAPSING_TOOLAR_OFFSET_END

    /**
     * Slides the app bar from the hidden offset to startOffset as the value goes from 0 to 1,
     * while the scroll view slides and fades in.
     */
    class SlideAnimatorUpdateListener(
            private val startOffset: Int,
            private val targetMargin: Int,
            private val view: ContactInfoFragmentView
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            val p = animator.animatedValue as Float
            val start = startOffset
            // Example: startOffset -399 and image height 1080 give distance -681, so p = 0 puts
            // the bar at -1080 and p = 1 at -399.
            val distance = -view.getHiddenOffset() - start
            val oneMinusAlpha = 1f - p
            // moves the app bar from the hidden offset to startOffset
            val offset = start + (distance * oneMinusAlpha).toInt()
            val appBarParams = view.getAppBarLayout()?.layoutParams as CoordinatorLayout.LayoutParams
            val behaviour = appBarParams.behavior
            if (behaviour != null) {
                (behaviour as AppBarLayout.Behavior).setTopAndBottomOffset(offset)
            }
            view.getAppBarLayout()?.requestLayout()
            view.getScrollView()?.apply {
                // Alpha goes from -0.5 to 0.5 as p runs from 0 to 1.
                alpha = p - 0.5f
            }
            view.getScrollView()?.apply {
                val layoutParams = this.layoutParams as CoordinatorLayout.LayoutParams
                // The top margin follows the app bar's bottom; the view starts 100dp to the right
                // and slides to 0.
                layoutParams.topMargin = targetMargin - (view.getAppBarLayout()?.bottom ?: 0)
                x = 100.dpToPx() * oneMinusAlpha
            }
        }
    }

    /**
     * Releases the hardware layers and finishes the activity when the animation ends; optionally
     * clears the scroll view's background when it starts.
     */
    class ExitAnimatorListener(
            private val clearBackgroundOnStart: Boolean,
            private val view: ContactInfoFragmentView
    ) : Animator.AnimatorListener {
        override fun onAnimationEnd(animator: Animator) {
            view.getAvatarImageView()?.setLayerType(View.LAYER_TYPE_NONE, null)
            view.getActionLayout()?.setLayerType(View.LAYER_TYPE_NONE, null)
            view.activity?.finish()
        }

        override fun onAnimationRepeat(animator: Animator) {}

        override fun onAnimationCancel(animator: Animator) {}

        override fun onAnimationStart(animator: Animator) {
            if (clearBackgroundOnStart) {
                view.getScrollView()?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Supplies a height from ScreenUtils.scaledSize at factor 0.8.
     */
    object DefaultHeightSupplier : () -> Int {
        override fun invoke(): Int = ScreenUtils.scaledSize(0.8f).toInt()
    }

    /**
     * Expanding runs the bar from the hidden offset to the collapsed one and brings in the scroll
     * view; otherwise each frame pins the bar at the collapsed offset.
     */
    class ToolbarAnimatorUpdateListener(
            private val expanding: Boolean,
            private val headerHeight: Lazy<Number>,
            private val headerHeightDelegate: KProperty<*>,
            private val view: ContactInfoFragmentView
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            if (expanding) {
                val p = animator.animatedValue as Float
                // moves the app bar from the hidden offset to the collapsed offset
                val offset = ((p - 1f) * view.getHiddenOffset() - view.getCollapsedOffset() * p).toInt()
                val appBarParams = view.getAppBarLayout()?.layoutParams as CoordinatorLayout.LayoutParams
                val behaviour = appBarParams.behavior
                if (behaviour != null) {
                    (behaviour as AppBarLayout.Behavior).setTopAndBottomOffset(offset)
                }
                view.getAppBarLayout()?.requestLayout()
                view.getScrollView()?.apply {
                    val layoutParams = this.layoutParams as CoordinatorLayout.LayoutParams
                    // The top margin shrinks from the header height to 0 while the view slides
                    // from 100dp to 0 and fades in.
                    layoutParams.topMargin = (headerHeight.value.toFloat() * (1 - p)).toInt()
                    x = 100.dpToPx() * (1f - p)
                }
                view.getScrollView()?.alpha = p
            } else {
                val appBarParams = view.getAppBarLayout()?.layoutParams as CoordinatorLayout.LayoutParams
                val behaviour = appBarParams.behavior
                if (behaviour != null) {
                    (behaviour as AppBarLayout.Behavior).setTopAndBottomOffset(
                            -view.getCollapsedOffset()
                    )
                }
            }
        }
    }

    /**
     * Matches the chosen text: on and off write true or false for each number, and the default
     * choice removes the per-number entries; each writes on a new thread, updates the row and
     * dismisses the dialog.
     */
    inner class OptionSelectionListener : AlertDialogHelper.Listener {
        override fun onItemSelected(_itemStr: String) {
            // The runnables hold the preferences weakly; once collected, their writes are skipped.
            val contactVariablePrefs = WeakReference(BooleanPreferences())

            if (_itemStr == context!!.getString(R.string.on)) {
                contactNumbers?.let {
                    val thread = Thread(EnableNotificationsRunnable(it,
                            this, contactVariablePrefs))
                    thread.start()

                    blockLayout2?.apply {
                        getRowValueView()?.text = this@ContactInfoFragmentView.resources.getString(R.string.on)
                    }

                    DialogUtils.dismissCurrentDialog()
                }
            } else if (_itemStr == context!!.getString(R.string.off)) {
                contactNumbers?.let {
                    val thread = Thread(DisableNotificationsRunnable(it,
                            this, contactVariablePrefs))
                    thread.start()

                    blockLayout2?.apply {
                        getRowValueView()?.text = this@ContactInfoFragmentView.resources.getString(R.string.off)
                    }
                    DialogUtils.dismissCurrentDialog()
                }
            } else if (_itemStr == context!!.getString(defaultTextId!!)) {
                contactNumbers?.let {
                    val thread = Thread(ClearNotificationRunnable(it,
                            this, contactVariablePrefs))
                    thread.start()

                    if (defaultTextId != null) {
                        blockLayout2?.apply {
                            getRowValueView()?.let { rowValueView ->
                                rowValueView.text = MainApplication.getMainContext().getString(defaultTextId!!)
                            }
                        }
                    } else {
                        // falls back to the global show-preview setting
                        val showPreview = contactVariablePrefs.get()?.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW")!!
                        defaultTextId = if (showPreview) R.string.show_preview_default_on else R.string.show_preview_default_off

                        blockLayout2?.apply {
                            getRowValueView()?.let { rowValueView ->
                                rowValueView.text = MainApplication.getMainContext().getString(defaultTextId!!)
                            }
                        }
                    }
                    DialogUtils.dismissCurrentDialog()
                }
            }
        }

        override fun onItemsSelected(_strList: List<String>) {
        }
    }

    /**
     * Writes true under "NOTIFICATION" + number for each number, the keys getPreviewSettingText
     * reads.
     */
    class EnableNotificationsRunnable(
            private val list: ArrayList<String>,
            optionSelectionListener: OptionSelectionListener,
            private val contactVariablePrefs: WeakReference<BooleanPreferences>
    ) : Runnable {
        override fun run() {
            for (item in list) {
                contactVariablePrefs.get()?.putBoolean("NOTIFICATION$item", true)
            }
        }
    }

    /**
     * Writes false under the same keys.
     */
    class DisableNotificationsRunnable(
            private val list: ArrayList<String>,
            optionSelectionListener: OptionSelectionListener,
            private val contactVariablePrefs: WeakReference<BooleanPreferences>
    ) : Runnable {
        override fun run() {
            for (item in list) {
                contactVariablePrefs.get()?.putBoolean("NOTIFICATION$item", false)
            }
        }
    }

    /**
     * Removes the keys, so getPreviewSettingText falls back to the default text.
     */
    class ClearNotificationRunnable(
            private val list: ArrayList<String>,
            optionSelectionListener: OptionSelectionListener,
            private val contactVariablePrefs: WeakReference<BooleanPreferences>
    ) : Runnable {
        override fun run() {
            for (item in list) {
                contactVariablePrefs.get()?.remove("NOTIFICATION$item")
            }
        }
    }

    /**
     * Reads the conversation's mute item off the main thread and hands it to the UI through the
     * shared ObjectRef.
     */
    inner class ConversationLoaderRunnable(
            private val muteItemRef: Ref.ObjectRef<MuteItem?>,
            private val conversation: Conversation
    ) : Runnable {

        override fun run() {
            // If the fragment has no activity by then, the result is not shown.
            muteItemRef.element = Engine.getInstance().notificationService.getMuteItem(conversation)

            activity?.runOnUiThread(ConversationUiUpdateRunnable())
        }

        /**
         * No mute item leaves the row's current text.
         */
        private inner class ConversationUiUpdateRunnable : Runnable {
            override fun run() {
                muteItemRef.element?.also { item ->
                    val rowValueView = actionsLayout?.getRowValueView()

                    setMuteStatusText(item.muteType, item.totalTime, rowValueView, true)
                }
            }

        }
    }
}
