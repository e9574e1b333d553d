package com.zalrebex.zangi.screens.contacts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.UiUtils
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.contact.ContactData
import com.zalrebex.zangi.core.activity.LastActivityListener
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.CallNameHolder
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.callbacks.ScreenCallback
import com.zalrebex.zangi.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.lang.ref.WeakReference
import java.util.ArrayList
import org.jsoup.helper.StringUtil

/*
 * Contact info screen: builds its header, action buttons and detail rows
 * in code and fills them with the contact data.
 */
class ContactInfoFragmentView : BaseScreen(), ScreenCallback, ContactInfoAdapter.Listener, AlertScreen.Callback,
    LastActivityListener, EnterIdNumberView.Listener {

    private var contentLayout2: RelativeLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var avatarImage: ImageView? = null
    private var avatarOverlayTop: View? = null
    private var avatarOverlayBottom: View? = null
    private var numberView: SimpleTextView? = null
    private var titleView: SimpleTextView? = null
    private var actionLayout: LinearLayout? = null
    private var scrollView: NestedScrollView? = null
    private var buttonsLayout: LinearLayout? = null
    private var contentLayout: LinearLayout? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var chatButton: Button? = null
    private var addButton: Button? = null
    private var enterIdNumberView: EnterIdNumberView? = null
    private var firstItemLayout: LinearLayout? = null
    private var createContactLayout: LinearLayout? = null
    private var blockContactLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    private var blockLayout: LinearLayout? = null
    private var addLayout: LinearLayout? = null
    private var createGroupLayout: LinearLayout? = null
    private var actionsLayout: LinearLayout? = null
    private var blockLayout2: LinearLayout? = null
    private var avatarDivider: View? = null
    private var headerView: View? = null
    private var avatarView: View? = null
    private var callView: View? = null
    private var favoriteDivider: View? = null
    private var addressView: View? = null
    private var callDivider: View? = null
    private var blockDivider: View? = null
    private var deleteDivider: View? = null
    private var blockContactDivider: View? = null
    private var avatarBitmap: Bitmap? = null
    private val horizontalMargin: Int
    private val endScale: Float
    private val subtitleTextSize: Int
    private val bottomMargin: Int
    private var isVisibleState: Boolean = true
    private var titleView2: TextView? = null
    private var headerView2: View? = null
    private var listView: ListView? = null
    private var recyclerView: RecyclerView? = null
    private var recentInfoAdapter: RecentInfoAdapter? = null
    private var displayName: String? = null
    private var bottomOffset: Int? = null
    private var extraNameValues: ArrayList<Pair<String, String>>? = null
    private var contact: ZangiContact? = null
    private var avatarBitmap2: Bitmap? = null
    private var recentItems2: ArrayList<RecentCall>? = null
    private var recentContact: RecentEntry? = null
    private var conversation2: Conversation? = null
    private val className: String = ContactInfoFragmentView::class.java.canonicalName
    private var contactInfo: ContactData? = null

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
            appBarLayout?.apply {
                setExpanded(false)
                addOnOffsetChangedListener(createOffsetListener())
                // The offset is applied in a post because the behavior is only reachable once the
                // AppBarLayout is laid out inside the CoordinatorLayout; it starts the bar shifted
                // up by the collapse offset, so the header opens collapsed, in line with
                // setExpanded(false) above.
                post {
                    (appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams).behavior?.let {
                        (it as AppBarLayout.Behavior).setTopAndBottomOffset(-getCollapseOffset())
                    }
                }
            }

            // Collapsing toolbar
            collapsingToolbar = CollapsingToolbarLayout(act)
            appBarLayout?.addView(collapsingToolbar)
            (collapsingToolbar?.layoutParams as AppBarLayout.LayoutParams).apply {
                // SCROLL together with EXIT_UNTIL_COLLAPSED lets the header scroll away only down
                // to the pinned toolbar's height, rather than leaving the screen entirely.
                scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            }

            // Avatar image
            avatarImage = ImageView(act).apply {
                layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getAvatarSizePx()).apply {
                    // Parallax mode moves the avatar more slowly than the content as the header
                    // collapses.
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
                // With a multiplier of 1 the top shade moves fully with the scroll, so it stays
                // fixed against the avatar image.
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
                layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusColorRes().toInt()).apply {
                    // Pin mode keeps the toolbar in place while the rest of the header collapses,
                    // so the back arrow stays reachable.
                    collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
                    // statusBarColor exists only from Lollipop on. The top margin there keeps the
                    // toolbar clear of the area under the status bar.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        act.window.statusBarColor =
                            ContextCompat.getColor(act, R.color.contact_info_status_bar_color)
                        setMargins(0, getCornerRadiusPx(), 0, 0)
                    }
                }
                // The toolbar becomes the activity's action bar so the home-as-up arrow and the
                // options menu appear. The title is cleared because the name is drawn by titleView
                // instead.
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
                    // The horizontal and bottom margins come from fields fixed at construction,
                    // which position the name and number block at the header's bottom edge.
                    setMargins(horizontalMargin, 0, horizontalMargin, this@ContactInfoFragmentView.bottomMargin)
                }
                gravity = Gravity.CENTER_VERTICAL
            }

            // Title TextView
            titleView = SimpleTextView(act).apply {
                setTextSize(endScale.toInt())
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(-0x1)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            titleView?.let { actionLayout?.addView(it) }

            // Subtitle TextView
            numberView = SimpleTextView(act).apply {
                setTextSize(subtitleTextSize)
                // Placeholder spaces give the subtitle a line height before the real number is
                // set, so the header does not jump when text arrives.
                text = "    "
                setTextColor(-0x1)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = UiUtils.dpFloat(1.4f).toInt()
                }
            }
            numberView?.let { actionLayout?.addView(it) }

            // Scroll view
            scrollView = NestedScrollView(act).apply {
                layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    // ScrollingViewBehavior places the scroll content below the AppBarLayout and
                    // routes nested scrolls to it, which is what drives the collapse.
                    behavior = AppBarLayout.ScrollingViewBehavior()
                }
                // clipToPadding is off so content may draw into the padding while scrolling.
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
                styleButtonWithIcon(this, R.drawable.contact_info_call_button_selector, R.string.free_call)
            }

            // Video call button
            messageButton = Button(act).apply {
                styleButtonWithIcon(this, R.drawable.contact_info_video_button_selector, R.string.video_call)
            }

            // Chat button
            chatButton = Button(getContext()).apply {
                styleButtonWithIcon(this, R.drawable.contact_info_chat_button_selector, R.string.message_from_message)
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
                        styleButtonWithIcon(this, R.drawable.contact_info_zangiout_button_selector, R.string.call_out)
                    }
                }

            // The observer is bound to this fragment's lifecycle, so updates stop once the
            // fragment is destroyed. An empty or null value restores the default label.
            CallNameHolder.getCallName().observe(this, Observer<String> { s ->
                if (TextUtils.isEmpty(s)) {
                    addButton?.text = this@ContactInfoFragmentView.context?.getString(R.string.call_out)
                } else {
                    addButton?.text = s
                }
            })

            // Set click listeners
            callButton?.setOnClickListener { getContactItem() }
            messageButton?.setOnClickListener { callB2() }
            chatButton?.setOnClickListener { startMessaging() }
            addButton?.setOnClickListener { refreshContactView() }

            // Add buttons to layout
            buttonsLayout?.addView(callButton)
            buttonsLayout?.addView(messageButton)
            buttonsLayout?.addView(chatButton)
            buttonsLayout?.addView(addButton)
            val firstTextView = TextView(act).apply {
                // The view is added before its layout params are read, because the parent supplies
                // LinearLayout params only on addView. Casting earlier would fail on null params.
                contentLayout?.addView(this)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaleXFactor())
                setTextColor(ContextCompat.getColor(this.context, R.color.color_black))
                val params = this.layoutParams as LinearLayout.LayoutParams
                params.setMargins(UiUtils.dp(25), 0, UiUtils.dp(25), UiUtils.dp(13))
                // Font creation is guarded so a device font problem is only logged and the default
                // typeface remains.
                try {
                    typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
                } catch (e: Exception) {
                    Logger.error(className, "OS has bug in font")
                }
                UiUtils.prepareView(this)
            }
            titleView2 = firstTextView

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

            // Dividers start hidden and are shown later together with the sections they separate.
            headerView2 = addDividerView()
            headerView2?.visibility = View.GONE

            if (Constants.ID_NUMBER_ENABLED) {
                addNumberInputView()
            }

            recyclerView = RecyclerView(act).apply {
                layoutManager = LinearLayoutManager(act)
                // Nested scrolling is off so the list expands inside the NestedScrollView, and the
                // outer view alone scrolls and drives the collapsing header.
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

            avatarView = addDividerView()
            avatarView?.visibility = View.GONE

            // First Layout (Invite Friends)
            firstItemLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.contact_info_call_button_color, R.string.invite_btn_in_info)
                setOnClickListener { callFreeVideo() }
            }
            contentLayout?.addView(firstItemLayout)

            callView = addDividerView()

            // Second Layout (Create New Contact)
            createContactLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.contact_info_call_button_color, R.string.create_new_contact)
                setOnClickListener { getSectionLayout() }
            }
            contentLayout?.addView(createContactLayout)

            blockDivider = addDividerView()

            // Third Layout (Create Group)
            createGroupLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.contact_info_call_button_color, R.string.create_group)
                setOnClickListener { getActionsLayout() }
            }
            contentLayout?.addView(createGroupLayout)

            deleteDivider = addDividerView()

            // Fourth Layout (Add to Favorites)
            favoriteLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.contact_info_call_button_color, R.string.add_to_favorites)
                setOnClickListener { getFavoriteLayout() }
            }
            contentLayout?.addView(favoriteLayout)

            favoriteDivider = addDividerView()

            // Fifth Layout (Chat Background)
            blockLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.color_black, R.string.chat_bg)
                setOnClickListener { getChatBg() }
            }
            contentLayout?.addView(blockLayout)

            addressView = addDividerView()

            // Sixth Layout (Shared Media)
            addLayout = LinearLayout(getContext()).apply {
                // The shared media row starts with a value of "0" until a count is known.
                setupRow(this, R.color.color_black, R.string.shared_media_text, true, "0")
                setOnClickListener { getSharedMedia() }
            }
            contentLayout?.addView(addLayout)

            callDivider = addDividerView()
            
            // Seventh Layout (Notification Settings)
            actionsLayout = LinearLayout(getContext()).apply {
                val onSummary = getResources().getString(R.string.on)
                setupRow(this, R.color.color_black, R.string.notification_settings, true, onSummary)
                setOnClickListener {
                    // An existing conversation is preferred; otherwise one is obtained through
                    // getConversation before the settings are shown.
                    val conversation = if (conversation() == null) getConversation() else conversation()
                    showNotificationSettings(conversation, getRecentContact())
                }
            }
            contentLayout?.addView(actionsLayout)

            headerView = addDividerView()

            // Eighth Layout (Notification Preview)
            blockLayout2 = LinearLayout(getContext()).apply {
                val onSummary = getResources().getString(R.string.on)
                setupRow(this, R.color.color_black, R.string.notification_preview_text, true, onSummary)
                setOnClickListener { getNotificationPreview() }
            }
            contentLayout?.addView(blockLayout2)

            avatarDivider = addDividerView()

            // Ninth Layout (Block Contact)
            blockContactLayout = LinearLayout(getContext()).apply {
                setupRow(this, R.color.contact_info_block_contact_color, R.string.block_contact)
                setOnClickListener { getBlock() }
            }
            contentLayout?.addView(blockContactLayout)

            val tempDivider = View(act).apply {
                contentLayout?.addView(this)
            }

            // This divider is added first and styled afterwards; the params are set after addView,
            // so they replace the ones the parent assigned.
            blockContactDivider = tempDivider.apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDividerHeight()).apply {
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
                val subtitle = getSubtitleText()
                Handler(Looper.getMainLooper()).post {
                    actionsLayout?.let { it.getRowValueView()?.setText(subtitle) }
                }
            }.start()

            recentItems2 = ArrayList()

            // Set display name
            displayName = when {
                contact != null -> contact?.name ?: ""
                recentContact != null -> {
                    if (!TextUtils.isEmpty(recentContact?.displayName)) {
                        recentContact?.displayName ?: ""
                    } else {
                        val name = recentContact?.number ?: ""
                        // An id number replaces the phone number only when the feature is enabled,
                        // the id number is non-empty, and the number is all digits once "+" is
                        // stripped. For example, "+37499123456" qualifies, while a name-like value
                        // does not.
                        if (recentContact?.idNumber != null && recentContact?.idNumber != "" &&
                            StringUtil.isNumeric(name.replace("+", "")) && Constants.ID_NUMBER_ENABLED
                        ) {
                            recentContact?.idNumber ?: ""
                        } else name
                    }
                }
                contactInfo != null -> {
                    if (!TextUtils.isEmpty(contactInfo?.name)) {
                        contactInfo?.name ?: ""
                    } else {
                        contactInfo?.number ?: ""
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
                    Engine.getInstance().storageService.getProfileImagePath(contact?.ppUriSuffix), BitmapFactory.Options())
                recentContact != null -> avatarBitmap = BitmapFactory.decodeFile(
                    Engine.getInstance().storageService.getProfileImagePath(recentContact?.number), BitmapFactory.Options())
                contactInfo != null -> avatarBitmap = BitmapFactory.decodeFile(
                    Engine.getInstance().storageService.getProfileImagePath(contactInfo?.number), BitmapFactory.Options())
            }

            // avatarBitmap2 is filled only when it is still empty, so a bitmap already held there
            // is never overwritten by the freshly decoded file.
            if (avatarBitmap != null && avatarBitmap2 == null) {
                avatarBitmap2 = avatarBitmap
            }

            // The progress state is updated only when no avatar could be decoded; decodeFile
            // returns null for a missing or unreadable file.
            if (avatarBitmap2 == null) {
                setProgressVisible(isVisibleState, avatarBitmap2)
            }

            // Caching instance
            contentLayout2?.post {
                // The instance reference is published only after the root has been posted, so
                // callers of getInstance see a screen whose view tree is already attached. It is
                // weak, so holding it never keeps a destroyed fragment alive.
                Companion.setInstance(WeakReference(this))
            }
        }
        // The result is null when the fragment has no activity, because all of the building above
        // is skipped in that case.
        return contentLayout2
    }

    companion object {
        /**
         * A single shared slot, so a later screen replaces the earlier one's reference. Callers
         * must handle both a null reference and a cleared one.
         */
        private var instanceRef: WeakReference<ContactInfoFragmentView>? = null

        fun getInstance(): WeakReference<ContactInfoFragmentView>? = instanceRef
        fun setInstance(reference: WeakReference<ContactInfoFragmentView>) {
            instanceRef = reference
        }
    }

}
