/*
 * Builds a toolbar for a conversation screen that shows an avatar, a title and a status line below
 * it, which switches between online, last-visit, group, typing and waiting-for-network texts. When
 * built with create false, the init block builds the views and enables status changes only after
 * 1300 ms. Until then setOnlineStatus just records the requested state, and the delayed task
 * replays it. Status changes pass through the status setter, which fades the text, swaps it and
 * fades it back. Connection changes arrive through NotificationCenter while attached, and the
 * typing view's delegate callbacks restore the previous status.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.sms.TypingAnimation
import com.zalrebex.zangi.utils.SimpleTextView

import java.lang.ref.WeakReference
import java.util.GregorianCalendar

class ConversationTitleView(context: Context, create: Boolean) : Toolbar(context), TypingAnimation.TypingDelegate {

    /**
     * Assigned only in createStatusTextView, so the status setter and setOnlineStatus need the
     * title layout to have been built first.
     */
    lateinit var statusTextView: SimpleTextView

    var titleLayout: LinearLayout? = null

    var titleView: SimpleTextView? = null

    private var bottomLayout: LinearLayout? = null
    private var fadeIn: AlphaAnimation? = null
    private var fadeOut: AlphaAnimation? = null

    /**
     * True while the network runnable is posted, so a second disconnect does not post it again.
     */
    private var isDuringDelay: Boolean = false
    /**
     * Latest connection state; the runnable reads it when it fires, 7000 ms after the disconnect.
     */
    private var isNetwork: Boolean = false
    /**
     * False until the 1300 ms init delay ends; setOnlineStatus only stores its arguments while
     * this is false.
     */
    private var isSetStatus: Boolean = false

    /**
     * The backing field holds the settled status, and the fadeIn listener writes it to the view.
     * The early return compares against the displayed text, not the field.
     */
    var status: CharSequence? = null
        set(str) {
            if (statusTextView.text == str) {
                return
            }
            // While typing, the text goes straight to the view and the field keeps the pre-typing
            // status.
            if (statusState === StatusState.TYPING) {
                statusTextView.clearAnimation()
                statusTextView.text = str
                return
            }

            field = str
            // fadeIn stays null until createAnimation runs, which init calls after the title
            // layout is built.
            if (isChangeWithAnimation) {
                statusTextView.clearAnimation()
                statusTextView.startAnimation(fadeIn)
            } else {
                statusTextView.text = str
            }
        }

    /**
     * Text that PREV restores. WAITING_NETWORK and typing texts never overwrite it, so PREV
     * returns to the last real status.
     */
    private var lastStatus: CharSequence? = null
    private var _typingView: TypingAnimation? = null

    val calendar = GregorianCalendar()
    var contactAvatar: AvatarImageView? = null

    /**
     * Together with statusState, holds the state requested before isSetStatus was true, which the
     * delayed init task replays.
     */
    private var additional: Any = -1
    private var statusState: StatusState = StatusState.TAB_FOR_INFO

    /**
     * Held weakly, so a collected delegate just makes clicks do nothing.
     */
    var delegate: WeakReference<TitleClickDelegate>? = null

    var isChangeWithAnimation: Boolean = true

    var isShowOrHideContactAvatar: Boolean = true
        get() = field
        set(visible) {
            field = visible
            contactAvatar?.visibility = if (visible) View.VISIBLE else View.GONE
        }

    enum class StatusState {
        ONLINE,
        TAB_FOR_INFO,
        LAST_VISIT,
        GROUP,
        SYSTEM_MESSAGE,
        TYPING,
        PREV,
        PERSONAL,
        WAITING_NETWORK
    }

    /**
     * The views are built only when create is false.
     */
    init {
        if (!create) {
            setBackgroundColor(ContextCompat.getColor(context!!, R.color.app_main_color))
            createContactAvatar()
            createTitleLayout()

            // After 1300 ms, replays the stored state, which is TAB_FOR_INFO with -1 if nothing
            // was requested.
            MainApplication.getMainHandler().postDelayed({
                isSetStatus = true
                setOnlineStatus(statusState, additional)
            }, 1300)

            createAnimation()
        }
    }

    private fun createContactAvatar() {
        contactAvatar = AvatarImageView(context)
        // Width and height both come from the same dimension, falling back to 0 when resources are
        // unavailable.
        val params = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size)?:0, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size)?:0)
        params.marginStart = dpToPx(10)
        contactAvatar?.layoutParams = params
        contactAvatar?.id = R.id.contact_row_image_avatar
        contactAvatar?.avatarSizeType = AvatarSizeType.SMALL
        contactAvatar?.defaultImageResId = R.drawable.ic_default_contact_avatar
        contactAvatar?.isObservers = true
        // The avatar and the title column both forward clicks to the same delegate callback.
        contactAvatar?.setOnClickListener {
            delegate?.get()?.onTitleClicked()
        }
        contactAvatar?.let { addView(it) }
    }

    /**
     * Stops any fade, restores the previous status and cancels a pending waiting-network check.
     */
    fun cancelAnimation() {
        statusTextView.clearAnimation()
        setOnlineStatus(StatusState.PREV, -1)
        removeCallbacks(runnable)
        isDuringDelay = false
    }

    /**
     * Three cases: a null or system conversation shows the app icon bitmap; a conversation with no
     * contacts loads by jid and group flag; otherwise the first contact's extId is used.
     */
    fun configureAvatar(conversation: Conversation?) {
        contactAvatar?.visibility = View.VISIBLE
        if (conversation == null || conversation.isSystemMessage || conversation.contactNumber?.contacts.isNullOrEmpty()) {
            if (conversation == null || conversation.isSystemMessage) {
                contactAvatar?.setBackgroundResource(0)
                val bitmap: Bitmap = BitmapFactory.decodeResource(context.resources,
                        R.drawable.zangi_icon)
                contactAvatar?.setBitmapToView(bitmap)
            } else {
                contactAvatar?.loadAvatar(conversation.conversationJid, conversation.isGroup)
            }
        } else contactAvatar?.loadAvatar(conversation.contactNumber?.contacts?.elementAt(0)!!.extId)

    }

    /**
     * On reconnect, the previous status is restored at once; a runnable already posted still fires
     * but then also restores PREV. For example, a disconnect at 0 s followed by a reconnect at 3 s
     * never shows the waiting text.
     */
    fun connectionStatusChanged(isConnect: Boolean) {
        if (isConnect) {
            isNetwork = true
            setOnlineStatus(StatusState.PREV, -1)
        } else {
            isNetwork = false
            // The check is only scheduled while the title column is visible and no check is
            // pending.
            if (titleLayout != null && titleLayout!!.visibility == View.VISIBLE && !isDuringDelay) {
                isDuringDelay = true
                postDelayed(runnable, 7000)
            }
        }
    }

    /**
     * Runs 7000 ms after a disconnect and shows WAITING_NETWORK only if the connection is still
     * down.
     */
    val runnable = Runnable {
        isDuringDelay = false
        Logger.log("WAITING_NETWORK ", "connectionStatusChanged -> finish async task")
        if (!isNetwork) {
            Logger.log("WAITING_NETWORK ", "connectionStatusChanged -> async task isConnected = false")
            setOnlineStatus(StatusState.WAITING_NETWORK, -1)
            contentInsetStartWithNavigation = 0
        } else {
            setOnlineStatus(StatusState.PREV, -1)
        }
    }

    /**
     * fadeIn dims the text from 1.0 to 0.2 alpha over 250 ms and holds it there (fillAfter). Its
     * end listener swaps the text and runs fadeOut back to 1.0, so a full change takes about 500
     * ms.
     */
    fun createAnimation() {
        fadeIn = AlphaAnimation(1.0f, 0.2f)
        fadeIn!!.interpolator = DecelerateInterpolator()
        fadeIn!!.duration = 250
        fadeIn!!.fillAfter = true
        fadeOut = AlphaAnimation(0.2f, 1.0f)
        fadeOut!!.interpolator = AccelerateInterpolator()
        fadeOut!!.duration = 250
        fadeIn!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // Reads the status field at the end of the fade, so when status changes again mid-fade
            // the setter restarts fadeIn and only the latest value is shown.
            override fun onAnimationEnd(animation: Animation) {
                statusTextView.text = status
                statusTextView.clearAnimation()
                statusTextView.startAnimation(fadeOut)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    /**
     * A horizontal row under the title that holds the status text and, later, the typing view;
     * titleLayout must already exist.
     */
    fun createBottomLayout() {
        bottomLayout = LinearLayout(context)
        bottomLayout!!.orientation = LinearLayout.HORIZONTAL
        createStatusTextView()
        titleLayout!!.addView(bottomLayout)
    }

    fun createStatusTextView() {
        statusTextView = SimpleTextView(context)
        val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.topMargin = 5
        // In RTL the status text takes weight 15 against the typing view's weight 1 when spare
        // width is shared.
        if (LayoutDirectionManager.isRtl()) {
            params.weight = 15F
        }
        statusTextView.layoutParams = params
        statusTextView.textColor = ContextCompat.getColor(context, R.color.color_white)
        statusTextView.textSize = 13
        // isNewConversation is a one-shot flag cleared here. When it is set, the status reads like
        // "0 / 50 members".
        if (!AppConstants.isNewConversation) {
            // The view text is set before status so the setter's equality check returns early,
            // before fadeIn exists.
            statusTextView.text = context.getString(R.string.tab_for_info_contact)
            status = context.getString(R.string.tab_for_info_contact)
            lastStatus = status

        } else {
            AppConstants.isNewConversation = false
            val str = String.format("%s / %s", 0, "50 " + resources.getString(R.string.members_lowercase_text))
            statusTextView.text = str
            status = str
            lastStatus = status
        }
        bottomLayout!!.addView(statusTextView)
        contentInsetStartWithNavigation = 0

        // Server and personal conversations hide the status line; both flags must be non-null
        // here.
        val conv = ChatScreenManager.currentConversation
        if (conv != null) {
            if (conv.isFromServer!! || conv.isPersonal!!) {
                statusTextView.visibility = View.GONE
            }
        }
    }

    /**
     * A vertical column; the title is added before the bottom row, so it sits on top.
     */
    fun createTitleLayout() {
        titleLayout = LinearLayout(context)
        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        titleLayout!!.layoutParams = params
        titleLayout!!.gravity = Gravity.CENTER_VERTICAL
        titleLayout!!.setOnClickListener {
            delegate?.get()?.onTitleClicked()
        }

        titleLayout!!.setPadding(0, 0, MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.padding)?:0, 0)
        titleLayout!!.orientation = LinearLayout.VERTICAL
        createTitleView()
        createBottomLayout()
        addView(titleLayout)
    }

    fun createTitleView() {
        LayoutDirectionManager.isRtl()

        titleView = SimpleTextView(context)
        val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        titleView!!.textColor = ContextCompat.getColor(context, R.color.color_white)
        titleView!!.layoutParams = params
        titleView!!.textSize = 17
        // Two spaces until setConversationTitle supplies the real title.
        titleView!!.text = "  "

        val typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        titleView!!.typeface = typeface

        contentInsetStartWithNavigation = 0
        titleLayout!!.addView(titleView)
    }

    /**
     * The view starts GONE. In RTL it is appended after the status text; otherwise it is inserted
     * at index 0 so it comes before the status text.
     */
    fun createTypingView() {
        val isRtl = LayoutDirectionManager.isRtl()

        _typingView = TypingAnimation(context)
        val layoutParams = LinearLayout.LayoutParams(dpToPx(35), LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        if (isRtl) {
            layoutParams.weight = 1f
        }
        val paddingEnd = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size)?:0
        _typingView?.setPadding(0,0,paddingEnd,0)
        _typingView?.adjustViewBounds = true
        _typingView?.layoutParams = layoutParams
        _typingView?.clearAnimation()
        _typingView?.setAnimation("typing.json")
        _typingView?.delegate = WeakReference(this)
        _typingView?.visibility = View.GONE
        if (isRtl) {
            bottomLayout!!.addView(_typingView)
        } else {
            bottomLayout!!.addView(_typingView, 0)
        }
    }

    /**
     * Creates the typing view on first use, which needs bottomLayout to exist.
     */
    fun getTypingView(): TypingAnimation {
        if (_typingView == null) {
            createTypingView()
        }
        return _typingView!!
    }

    fun getConversationTitle(): CharSequence? {
        return titleView!!.text
    }

    /**
     * A null title clears the text to empty.
     */
    fun setConversationTitle(title: CharSequence?) {
        if (title != null) {
            titleView!!.text = title
        } else {
            titleView!!.text = ""
        }
    }

    /**
     * A count of 1 starts typing and sets the typing text: user names for a group typingObject, a
     * generic string otherwise. The TYPING branch sets statusState first, so the setter writes
     * this text directly. Any other count stops typing, but only if the view already exists, so
     * stopping never creates it.
     */
    fun onTypingAction(count: Int, typingObject: TypingObject? = null) {
        when (count) {
            1 -> {
                getTypingView().typingEvent(TypingAnimation.TypingState.START, typingObject)

                val typingStatusText = if (typingObject != null && typingObject.isGroup)
                    getTypingView().getTypingForGroupUsers(ChatScreenManager.currentConversation)
                else
                    context.resources.getString(R.string.subtitle_typing)

                status = typingStatusText
            }
            else -> {
                if (_typingView != null) {
                    getTypingView().typingEvent(TypingAnimation.TypingState.STOP, typingObject)
                }
            }
        }
    }

    /**
     * Set status of online person.
     */
    fun setOnlineStatus(statusState: StatusState, additional: Any, typingObject: TypingObject? = null) {
        // Before the delay ends, PREV and TYPING are dropped as transient, and any other state is
        // kept for replay. For example, LAST_VISIT requested at 500 ms appears at 1300 ms.
        if (!isSetStatus) {
            if (statusState != StatusState.PREV && statusState != StatusState.TYPING) {
                this.statusState = statusState
                this.additional = additional
            }
            return
        }
        // this.statusState still holds the previous state while each branch assigns status, so
        // leaving TYPING writes the new text straight to the view without a fade.
        when (statusState) {
            StatusState.ONLINE -> {
                onTypingAction(0, typingObject)
                status = context.getString(R.string.online)
                lastStatus = context.getString(R.string.online)
            }
            StatusState.TAB_FOR_INFO -> {
                onTypingAction(0, typingObject)
                status = context.getString(R.string.tab_for_info_contact)
                lastStatus = context.getString(R.string.tab_for_info_contact)
            }

            StatusState.LAST_VISIT -> {
                onTypingAction(0, typingObject)
                // LAST_VISIT and GROUP expect a String in additional.
                status = additional  as String
                lastStatus = additional
            }
            StatusState.GROUP -> {
                onTypingAction(0, typingObject)

                status = additional as String
                lastStatus = additional
            }

            StatusState.SYSTEM_MESSAGE -> {
                onTypingAction(0, typingObject)
                status = ""
                lastStatus = ""
            }

            StatusState.TYPING -> {
                this.statusState = statusState
                onTypingAction(1, typingObject)
            }

            StatusState.PREV -> {
                onTypingAction(0, typingObject)
                status = lastStatus ?: ""
            }
            StatusState.WAITING_NETWORK -> {
                onTypingAction(0, typingObject)
                status = context.resources.getString(R.string.waiting_network)
            }
            else -> {
            }
        }
        // Recorded after the branch so the status setter above sees the previous state.
        this.statusState = statusState

        // The status line is shown only when there is a current conversation that is neither from
        // the server nor personal.
        val conv = ChatScreenManager.currentConversation
        if (conv != null) {
            if (conv.isFromServer!! || conv.isPersonal!!) {
                statusTextView.visibility = View.GONE
            } else statusTextView.visibility = View.VISIBLE
        } else statusTextView.visibility = View.GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observes connection changes only while attached; detaching removes every observer this
        // view registered.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CONNECTION_STATUS_CHANGED)
        { x -> connectionStatusChanged(x as Boolean) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserverFromAll(this)
    }

    override fun startAnimatingTyping() {

    }

    /**
     * When the typing animation stops, the status shown before typing comes back.
     */
    override fun stopAnimatingTyping() {
        setOnlineStatus(StatusState.PREV, -1)
    }

    /**
     * Replaces the typing text with the current typing users; during TYPING the setter writes it
     * directly.
     */
    override fun typingCountChanged() {
        status = getTypingView().getTypingUsers()
    }

    interface TitleClickDelegate {
        fun onTitleClicked()
    }

}
