/*
 * Builds one row of a conversation list entirely in code: an avatar on the start side, then a name
 * line with a date, and below it a last-message, draft or typing line with optional pin and unread
 * badge. The constructor creates the fixed views once. configureItem then binds a Conversation by
 * running the configure* steps in order, and the pin, badge, checkboxes, online dot, group icon
 * and typing views are created only when first needed. While the row is attached to a window,
 * NotificationCenter observers update it in place for status changes, typing events, emoji loading
 * and clock ticks; detaching removes every observer.
 */
package com.zalrebex.zangi.items

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.EasyTextView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.managers.TypingManager
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.LayoutUtils
import com.zalrebex.zangi.screens.sms.TypingAnimation
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.AppFormats
import com.zalrebex.zangi.utils.MessageTextHelper
import com.zalrebex.zangi.utils.UIUtils
import java.lang.ref.WeakReference
import java.text.Bidi
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@Suppress("UNUSED_PARAMETER", "unused")
class ConversationListItem(context: Context?) : RelativeLayout(context), TypingAnimation.TypingDelegate {

    companion object {
        private val TAG = ConversationListItem.javaClass.canonicalName
        private var executorService = ThreadPoolExecutor(10, Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1), 500L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(), ThreadFactory { runnable -> Thread(runnable) })
    }

    /**
     * Side of the square green online dot, 9 dp converted to pixels once per row.
     */
    val ONLINE_STATUS_SIZE = 9.dpToPx()
    private var _isOnlineStatusView: View? = null

    /**
     * Typing payload from the last SHOW_TYPING notification. It is reset to null on every such
     * notification and when typing stops, so a non-null value always belongs to the latest event.
     */
    var mTypingObjectInfo: TypingObject? = null
    lateinit var avatarImageView: AvatarImageView
    /**
     * The bound conversation; every configure* method reads it and returns early or does nothing
     * when it is null.
     */
    var conversation: Conversation? = null
        set(value) {
            field = value
        }
    private lateinit var dateTextView: EasyTextView
    lateinit var dividerView: View
    private val avatarId = 10
    private var _pinnedImageView: ImageView? = null
    /**
     * Id of the message currently shown on the info line, refreshed by each configureInfo call.
     */
    var lastMsgId: String? = null
    private lateinit var infoTextView: TextView
    private lateinit var nameTextView: TextView
    private lateinit var rightContainer: RelativeLayout
    private lateinit var topR: RelativeLayout
    private lateinit var bottomL: LinearLayout
    private lateinit var nameLayout: RelativeLayout
    private var _typingContainer: RelativeLayout? = null
    private var _typingText: TextView? = null
    private var _typingView: TypingAnimation? = null
    /**
     * Typing state sent to onTypingAction; the code only sets 1 (typing) and -1 (idle), and any
     * value other than 1 takes the stop path.
     */
    private var mTypingState = -1
    private var _groupIconImageView: ImageView? = null
    private var _badgeTextView: TextView? = null
    private var _checkBox: ImageView? = null
    private var _checkboxSystemMessage: ImageView? = null
    /**
     * Selecting paints the selected background and creates the check box on first use. Deselecting
     * restores the plain background and only hides the check box if it already exists, so rows
     * that were never selected never allocate it.
     */
    var itemSelected: Boolean = false
        set(value) {
            field = value
            if (value) {
                setBackgroundColor(ContextCompat.getColor(context, R.color.selected_item_bg_in_chat_screen))
                getCheckBox().visibility = View.VISIBLE
            } else {
                setBackgroundColor(ContextCompat.getColor(context, R.color.sc_light_bg_color))
                if (_checkBox != null) {
                    getCheckBox().visibility = View.GONE
                }
            }
        }
    /**
     * Space available to the last-message text: the screen width minus 18 dp and 125 dp of
     * padding, avatar and margins. updateInfoTextWidth overwrites it with a 126 dp offset before
     * ellipsizing.
     */
    private var lastMsgWidth = ZangiEngine.getInstance().configurationService.screenWidth - 18.dpToPx() - 125.dpToPx()
    var delegate: LongClickDelegate? = null
    var searchKey: String? = null
    /**
     * Cached typing caption, so typingCountChanged can redraw it without recomputing it.
     */
    private var typingInfo = ""
    /**
     * Read once at construction; every layout rule below branches on it, so a change of layout
     * direction only shows in newly created rows.
     */
    private var isRTL = false

    init {
        id = R.id.list_entry_base
        // Row height comes from a dimension resource; with a null context the height falls back to
        // 0.
        val dimensionPixelOffset = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_height) ?: 0
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dimensionPixelOffset)
        relativeParams.topMargin = 20.dpToPx()

        layoutParams = relativeParams
        minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_height) ?: 0
        // Long clicks are always consumed (the listener returns true), even when no delegate is
        // set, so they never turn into a normal click.
        setOnLongClickListener {
            if (delegate != null) {
                delegate?.OnItemLongClick(this@ConversationListItem)
            }
            true
        }

        isRTL = LayoutDirectionManager.isRtl()
        // Must run after isRTL is set, because createContentView picks margins and alignment rules
        // from it.
        createContentView()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Observers exist only while attached, so detached or recycled rows receive no
        // notifications.
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Drops every subscription this row holds, which balances all the addObserver calls made
        // in onAttachedToWindow.
        NotificationCenter.removeObserverFromAll(this)
    }

    private fun addObservers() {
        // The payload is a map with "msgId", and optionally "status" as an Int and "seen" as a
        // Boolean. It only affects this row when msgId equals the id of the cached last message;
        // the status and seen flags are copied into that message before the info line is rebuilt,
        // which updates the delivery tick.
        NotificationCenter.addObserver(this, NotificationId.MESSAGE_STATUS_CHANGED_LIST) {
            val map = it as HashMap<String, Any>
            if (map["msgId"] == conversation?.zangiMessages?.msgId) {
                if (map["status"] != null) {
                    conversation?.zangiMessages?.status = MessageStatus.fromInt(map["status"] as Int)
                }

                if (map["seen"] != null) {
                    conversation?.zangiMessages?.isSeen = map["seen"] as Boolean
                }
                configureInfo()
            }
        }

        NotificationCenter.addObserver(this, NotificationId.SHOW_TYPING) {
            val intent = it as Intent
            // Stale typing info is cleared before any check, so a notification that is ignored
            // also stops an earlier typing state from being shown again.
            mTypingObjectInfo = null

            // While a chat screen is active, typing is not shown in the list at all.
            if (ChatScreenManager.isActive()) {
                return@addObserver
            }

            val obj = intent.getSerializableExtra(" TYPING_INFO")
            if (obj != null) {
                mTypingObjectInfo = obj as TypingObject
            }

            // Only the row whose conversation jid equals the typing jid switches to state 1.
            // configureInfo then reaches onTypingAction through its final typing check.
            if (mTypingObjectInfo?.jid != null && conversation?.conversationJid == mTypingObjectInfo?.jid) {
                mTypingState = 1
                configureInfo()
            }
        }

        // The payload is a jid string; only the matching row is deselected, and the itemSelected
        // setter restores its background.
        NotificationCenter.addObserver(this, NotificationId.CONVERSATION_LIST_ITEM_SET_UNCHECKED) {
            val s = it as String
            if (s == conversation?.conversationJid) {
                itemSelected = false
            }
        }

        NotificationCenter.addObserver(this, NotificationId.EMOJI_LOADED) {
            // Redraws the info line so emoji spans that were drawn before their images had loaded
            // pick up the images.
            infoTextView.invalidate()
        }

        // Refreshes the relative timestamp without rebinding the row. If the last message has time
        // 0, lastUpdateDate is used instead; for example, a message with time 0 and lastUpdateDate
        // 1700000000000 is formatted from 1700000000000.
        NotificationCenter.addObserver(this, NotificationId.UPDATE_TIME_IN_CONVERSATION) {
            if (dateTextView.text == null) return@addObserver
            if (conversation?.zangiMessages == null) return@addObserver
            val time: Long = if (conversation?.zangiMessages != null && conversation?.zangiMessages?.time == 0L) {
                conversation?.lastUpdateDate ?: 0L
            } else conversation?.zangiMessages?.time ?: 0L
            dateTextView.text = AppFormats.formatTimestamp(time)
            dateTextView.requestLayout()
        }
    }

    /**
     * Chooses the avatar source. System conversations get the bundled app icon bitmap. Other
     * conversations with at least one linked contact load by the first contact's ext id, and all
     * remaining ones load by conversation jid, flagged as group or not.
     */
    private fun configureAvatarImageView() {
        conversation ?: return
        if (!conversation!!.isSystemMessage) {
            if ((conversation?.contactNumber?.contacts != null) && conversation?.contactNumber?.contacts?.isNotEmpty() == true) {
                val contact = conversation?.contactNumber?.contacts?.elementAt(0)
                val id = contact!!.getExtId()
                avatarImageView.loadAvatar(id)
            } else {
                val _AccountJid = conversation?.conversationJid
                val isGroup = conversation?.isGroup ?: false
                avatarImageView.loadAvatar(_AccountJid, isGroup)
            }
        } else {
            avatarImageView.setBackgroundResource(0)
            val bm = BitmapFactory.decodeResource(context.resources, R.drawable.zangi_icon)

            avatarImageView.setBitmapToView(bm)
        }

        // The online dot is created on first access even when it ends up hidden, so from here on
        // every bound row owns one.
        if (conversation?.isOnline == true) {
            isOnlineStatusView().visibility = View.VISIBLE
        } else {
            isOnlineStatusView().visibility = View.GONE
        }
    }

    /**
     * Lazily creates the online dot and anchors it to the bottom of the row. Its bottom margin is
     * half of the item height minus 40 dp; for example, a 72 dp row gives (72 − 40) / 2 = 16 dp.
     * Its start margin is 40 dp, which places it over the avatar's lower corner.
     */
    private fun isOnlineStatusView(): View {
        if (_isOnlineStatusView == null) {
            _isOnlineStatusView = View(context)
            _isOnlineStatusView?.background = ContextCompat.getDrawable(context, R.drawable.sc_online_status_back)

            _isOnlineStatusView?.visibility = View.GONE

            val relativeParams = RelativeLayout.LayoutParams(ONLINE_STATUS_SIZE, ONLINE_STATUS_SIZE)

            val dimensionPixelOffset = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_height)
            // The non-null assertion throws if the context or its resources are null, unlike the 0
            // fallbacks used elsewhere.
            val paddingBottom = (dimensionPixelOffset!! - 40.dpToPx()) / 2
            val dimensionPixelOffset1 = 40.dpToPx()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeParams.marginStart = dimensionPixelOffset1
            } else {
                relativeParams.leftMargin = dimensionPixelOffset1
            }
            relativeParams.bottomMargin = paddingBottom
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeParams.marginEnd = paddingBottom
            }

            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            _isOnlineStatusView!!.layoutParams = relativeParams

            addView(_isOnlineStatusView)
        }

        return _isOnlineStatusView!!
    }

    /**
     * Shows the unread count as a badge when it is above zero, for example 3 unread gives "3".
     * With zero unread the badge is hidden and the info text goes back to gray, but only if a
     * badge was created before; rows that never had unread messages never allocate one.
     */
    private fun configureBadge() {
        if (conversation != null && conversation!!.unreadMsgCount > 0) {
            val badge = conversation!!.unreadMsgCount.toString()
            getBadgeTextView().text = badge
            getBadgeTextView().visibility = View.VISIBLE
        } else if (_badgeTextView != null) {
            infoTextView.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
            getBadgeTextView().visibility = View.GONE
        }
    }

    /**
     * The small check next to the name is shown only when the last message is verified. It is
     * hidden only if it already exists.
     */
    private fun configureCheckboxSystemMessage() {
        val zangiMessage = conversation?.zangiMessages
        if (zangiMessage != null && zangiMessage.isVerified) {
            getCheckboxSystemMessage().visibility = View.VISIBLE
        } else if (_checkboxSystemMessage != null) {
            getCheckboxSystemMessage().visibility = View.GONE
        }
    }

    /**
     * Replaces the date's layout params on every call, aligning it to the parent's right/end edge
     * and vertical center instead of the CENTER_IN_PARENT rule set when the view was created.
     */
    private fun configureDate(time: Long) {
        dateTextView.text = AppFormats.formatTimestamp(time)
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)

        dateTextView.layoutParams = relativeParams
    }

    /**
     * Rebuilds the second line. There are two paths: a draft preview, or a preview of the last
     * message chosen by message type. Each complete path ends by applying the delivery tick and
     * then either handing over to the typing indicator or making the bottom row visible.
     */
    private fun configureInfo() {
        conversation ?: return
        // The bottom row is made INVISIBLE, not GONE, so it keeps its height while being rebuilt.
        // Every path that finishes normally sets it visible again, except the file branch when
        // file info is missing.
        bottomL.visibility = View.INVISIBLE
        _typingContainer?.visibility = View.GONE

        val zangiMessage = conversation!!.zangiMessages
        lastMsgId = zangiMessage?.msgId

        // A time of 0 means the message has no timestamp, so the conversation's last update date
        // is shown instead.
        if (zangiMessage != null && zangiMessage.time != 0L) {
            configureDate(zangiMessage.time)
        } else {
            configureDate(conversation!!.lastUpdateDate)
        }

        val msgType = zangiMessage?.messageType ?: MessageType.text
        // The last message wins over the draft when there is no draft, or when the last message is
        // incoming and still unread. For example, a draft "hi" with an incoming message and 2
        // unread shows the message; the same draft with 0 unread shows the draft.
        val showText = TextUtils.isEmpty(conversation!!.incompleteText) || (zangiMessage != null && zangiMessage.isIncoming && conversation!!.unreadMsgCount != 0)

        if (!TextUtils.isEmpty(conversation!!.incompleteText) && !showText) {
            val spanText = StringBuilder()
            // Unread drafts are shown as they are, read ones get the "draft" prefix
            val s = if (conversation!!.unreadMsgCount > 0) {
                conversation!!.incompleteText
            } else {
                if (!conversation!!.incompleteText.isNullOrEmpty()) {
                    StringBuilder().append(context.resources.getString(R.string.draft)).append(" ").append(conversation!!.incompleteText).toString()
                } else {
                    conversation!!.incompleteText
                }
            }
            // Newlines become spaces so the whole draft fits on the single-line info view.
            val withoutNewLine = s?.replace("\n", " ")
            // Emoji are converted into markup in spanText. Html.fromHtml then turns that markup
            // back into a Spanned, using SmileGetterItem to supply the images.
            SmileGetterItem.parseEmojisResult(withoutNewLine, spanText)

            val ss = spanText.toString()
            val spanned = Html.fromHtml(ss, SmileGetterItem(context.resources, false), null)

            UIUtils.replaceImageSpans(spanText, spanned)
            var textWillBeSet: CharSequence? = ""
            // An empty parse result falls back to the plain draft text, so a draft is never shown
            // as blank.
            if (spanned.isEmpty()) {
                textWillBeSet = withoutNewLine
                highlightText(textWillBeSet, false)
            } else {
                // Emoji are scaled to 18 dp and aligned with the info view's font metrics, so they
                // sit on the text baseline.
                val emojiSize = AppUtils.scaleDpToPx(18)
                textWillBeSet = Emoji.replaceEmoji(spanned, infoTextView.paint.fontMetricsInt, emojiSize, false)
                // configureDraft is false because the draft prefix was already added to s above;
                // highlightText then only colours that prefix and any search match.
                highlightText(textWillBeSet, false)
            }

            showLastMessageStatus(zangiMessage)

            // If someone is typing in this conversation, the typing indicator replaces the draft
            // and the bottom row visibility is left to onTypingAction.
            if (mTypingObjectInfo != null && mTypingObjectInfo!!.jid == conversation!!.conversationJid) {
                onTypingAction(mTypingState, mTypingObjectInfo)
                return
            }
            bottomL.visibility = View.VISIBLE
            return
        } else {
            val text = zangiMessage?.msg
            // In an LTR app, text whose Bidi base level is not 0 (right-to-left text such as
            // Hebrew or Arabic) is aligned to the end, and LTR text keeps the default gravity. RTL
            // apps skip this check.
            if (!isRTL && text != null) {
                val bidi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
                val baseLevel = bidi.baseLevel
                val int = if (baseLevel == 0) {
                    Gravity.NO_GRAVITY
                } else {
                    Gravity.END
                }
                infoTextView.gravity = int
            }
            when(msgType) {
                // Media types show a fixed caption instead of the raw message body; image and
                // thumbnail messages with the GIF flag get the GIF caption.
                MessageType.image, MessageType.thumb_image -> {
                    if (zangiMessage != null && zangiMessage.isGif) {
                        infoTextView.setText(R.string.gif_message)
                    } else {
                        infoTextView.setText(R.string.image_message)
                    }
                }
                MessageType.sticker -> {
                    infoTextView.setText(R.string.sticker_message)
                }
                MessageType.voice -> {
                    infoTextView.setText(R.string.voice_message)
                }
                MessageType.contact -> {
                    infoTextView.setText(R.string.contact_message)
                }
                MessageType.video, MessageType.thumb_video -> {
                    infoTextView.setText(R.string.video_message)
                }
                MessageType.location -> {
                    infoTextView.setText(R.string.location_message)
                }
                MessageType.file -> {
                    // A file message without file info returns here, before the status tick and
                    // before the bottom row is made visible again.
                    val fileInfo = zangiMessage?.zangiFileInfo ?: return
                    val ext = ImageFileUtils.getFileExtensionType(fileInfo.fileType)
                    // Files are split only by extension type: audio extensions get the audio
                    // caption and everything else the generic file caption.
                    if (ext == FileExtensionType.AUDIO)
                        infoTextView.setText(R.string.audio_message)
                    else
                        infoTextView.setText(R.string.file_message)
                }
                MessageType.text -> {
                    // Plain text is ellipsized against the computed width, using the
                    // conversation's prepared spannable.
                    updateInfoTextWidth()
                }
                // Group and call event messages have no delivery tick. Their text comes from
                // MessageTextHelper, and the method returns before both the status tick and the
                // typing check.
                MessageType.group_create, MessageType.group_delete, MessageType.join, MessageType.kick, MessageType.leave, MessageType.changename,
                MessageType.change_avatar, MessageType.delete, MessageType.start_group_call, MessageType.join_group_call, MessageType.leave_group_call, MessageType.decline_group_call, MessageType.end_group_call -> {
                    infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    infoTextView.compoundDrawablePadding = 0
                    bottomL.visibility = View.VISIBLE
                    MessageTextHelper.setMessageText(context, infoTextView, zangiMessage)
                    return
                }
                else -> {
                    // Any other type shows its raw body, or an empty string when the body is null.
                    infoTextView.text = zangiMessage?.msg ?: ""
                }
            }

            // Runs after the text is set, because it only changes the compound drawable of
            // infoTextView.
            showLastMessageStatus(zangiMessage)

            if (mTypingObjectInfo != null && mTypingObjectInfo!!.jid == conversation!!.conversationJid) {
                onTypingAction(mTypingState, mTypingObjectInfo)
                // Typing state is reset after it is applied here, so a later rebind does not start
                // the indicator again without a new notification.
                mTypingState = -1
                return
            }

            bottomL.visibility = View.VISIBLE
            infoTextView.visibility = View.VISIBLE
        }
    }

    private fun configureSelected() {

    }

    private fun configureMute() {
        // Muted conversations get a mute icon after the name with 14 dp padding; unmuted ones have
        // all compound drawables cleared.
        if (conversation?.currentMute?.isMuted == true) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mute_notifications, 0)
            nameTextView.compoundDrawablePadding = 14.dpToPx()
        } else {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun configureName() {
        conversation ?: return
        val isGroup = conversation!!.isGroup
        // Group names are padded 23 dp on the start side (right in RTL, left in LTR) to make room
        // for the group icon, which topR draws over the start of the name line.
        if (isGroup) {
            if (isRTL) {
                nameTextView.setPadding(0, 0, 23.dpToPx(), 2.dpToPx())
            } else {
                nameTextView.setPadding(23.dpToPx(), 0, 0, 2.dpToPx())
            }
            groupIconImageView.visibility = View.VISIBLE
        } else {
            // Non-group rows reset the padding only when the group icon exists, so a row reused
            // after showing a group loses both the padding and the icon.
            if (_groupIconImageView != null) {
                nameTextView.setPadding(0, 0, 0, 0)
                groupIconImageView.visibility = View.GONE
            }
        }

        // A group with no stored name shows the literal "Group" and returns early, skipping the
        // colour, search highlight and verified-check steps below.
        if (isGroup && conversation?.zangiGroup?.filedName.isNullOrEmpty()) {
            nameTextView.text = "Group"
            return
        }

        // Only non-personal conversations are checked. An e164 number that contains "gid" (in any
        // case) is treated as a group id and is never looked up. Any other number must parse as a
        // Long, or toLong throws NumberFormatException.
        val isAppNumber: Boolean = if (conversation != null && !conversation!!.isPersonal) {
            val e164number = conversation?.e164number
            if (!TextUtils.isEmpty(e164number) && e164number != null && !e164number.contains("gid", true)) {
                ContactCache.isAppUser(e164number.toLong())
            } else {
                false
            }
        } else {
            false
        }

        val name = conversation?.name ?: ""
        // App users get the main app colour for their name and everyone else gets black; the
        // colour comes from the application context, not the row's context.
        if (isAppNumber) {
            nameTextView.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.app_main_color))
        } else {
            nameTextView.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.sc_text_black_color))
        }

        // With a search key the name is drawn as spannable text, with the matching part
        // highlighted by AppUtils.
        if (!TextUtils.isEmpty(searchKey)) {
            AppUtils.setHighlightedText(nameTextView, name, searchKey, TextView.BufferType.SPANNABLE)
        } else {
            nameTextView.text = name
        }

        configureCheckboxSystemMessage()
    }

    private fun configurePined() {
        // The pin icon is shown only for pinned conversations outside search results. Pinned rows
        // also get the light background, and unpinned rows only hide an existing icon.
        if (conversation != null && conversation!!.isPinned && TextUtils.isEmpty(searchKey)) {
            pinnedImageView.hidden(false)
            setBackgroundResource(R.color.sc_light_bg_color)
        } else {
            if (_pinnedImageView != null) {
                pinnedImageView.hidden(true)
            }
        }
    }

    /**
     * Entry point for binding a row. The order matters: configureInfo must run before
     * configureBadge, which can reset the info text colour and, when it creates the badge, re-adds
     * infoTextView to the bottom row.
     */
    fun configureItem(conversation: Conversation) {
        this.conversation = conversation
        configureAvatarImageView()
        configureName()
        configureInfo()
        configureMute()
        configureBadge()
        configureSelected()
        configurePined()
    }

    /**
     * Sets infoTextView from text. A draft prefix is added when configureDraft is true and the
     * conversation has a draft with no unread messages; that prefix is coloured, and any
     * search-key match is given a span.
     */
    fun highlightText(text: CharSequence?, configureDraft: Boolean = true) {
        if (text == null) return

        val notes = context.resources.getString(R.string.draft)
        val mydraft = notes.toCharArray()
        // Because the elvis operator binds tighter than <=, this reads (unread count, or 0 without
        // a conversation) <= 0 and the draft is not empty. For example, 0 unread with draft "hi"
        // gives true.
        val checkNotes = conversation?.unreadMsgCount ?: 0 <= 0 && !conversation?.incompleteText.isNullOrEmpty()
        val textWillBeSet: CharSequence = if (checkNotes == true && configureDraft) {
            val str = StringBuilder()
            str.append(notes)
            str.append(" ")
            str.append(text)
            str.toString()
        } else {
            text
        }

        // The result holds a start index and a length, with -1 as the start when searchKey does
        // not occur in text.
        val mtagTextColorHighlight = AppUtils.findHighlightRange(text.toString(), searchKey)
        if (mtagTextColorHighlight[0] == -1) {
            //text not included
            if (checkNotes) {
                val spanText = SpannableString(textWillBeSet)
                try {
                    // The colour covers the first mydraft.size characters, which is the length of
                    // the draft string, so only the prefix is coloured. Any exception from setSpan
                    // is logged instead of being thrown.
                    spanText.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.app_main_color)), 0, mydraft.size, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    spanText.setSpan(context.resources.getString(R.string.draft), 0, mydraft.size, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } catch (e: Exception) {
                    Logger.error(TAG, "Crash")
                }
                infoTextView.text = spanText
            } else {
                infoTextView.text = textWillBeSet
            }
        } else {
            //text included in string
            val spanText = SpannableString(textWillBeSet)
            // The match span runs from start to start plus length; for example, start 4 and length
            // 3 covers indices 4 to 7, exclusive.
            spanText.setSpan(searchKey, mtagTextColorHighlight[0], mtagTextColorHighlight[0] + mtagTextColorHighlight[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (checkNotes) {
                spanText.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.app_main_color)), 0, mydraft.size, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                spanText.setSpan(context.resources.getString(R.string.draft), 0, mydraft.size, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                infoTextView.text = spanText
            } else {
                infoTextView.text = spanText
            }
        }
    }

    /**
     * Draws a delivery-status tick before the info text, but only for outgoing messages in
     * non-personal conversations. The tick goes on the right in RTL and on the left in LTR, with
     * 10 px padding; incoming messages and personal conversations have their compound drawables
     * cleared.
     */
    private fun showLastMessageStatus(zangiMessage: ZangiMessage?) {
        if (zangiMessage != null && conversation != null) {
            conversation?.isPersonal?.also {
                if (!zangiMessage.isIncoming && !it) {
                    val statusRes = getStatusImage(zangiMessage)

                    if (isRTL) {
                        infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusRes, 0)
                    } else {
                        infoTextView.setCompoundDrawablesWithIntrinsicBounds(statusRes, 0, 0, 0)
                    }
                    infoTextView.compoundDrawablePadding = 10
                } else {
                    infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    infoTextView.compoundDrawablePadding = 0
                }
            }
        }
    }

    /**
     * Maps a message status to a tick drawable. It returns 0 (no drawable) while a draft exists,
     * when the message body is null, or for any status not listed, for example pending gives the
     * trying icon and seen gives the seen icon.
     */
    private fun getStatusImage(message: ZangiMessage): Int {
        var imgResource = 0
        val res = if ((conversation?.incompleteText != null) && (conversation?.incompleteText != "")) {
            0
        } else {
            when (message.status) {
                MessageStatus.pending -> R.drawable.status_trying_big
                MessageStatus.preAckServer -> R.drawable.status_sent_big
                MessageStatus.serverRecived -> R.drawable.status_sent_big
                MessageStatus.delivery -> R.drawable.status_delivered_big
                MessageStatus.seen -> R.drawable.status_seen_big
                else -> 0
            }
        }
        if (message.msg != null) {
            imgResource = res
        }

        return imgResource
    }

    /**
     * State 1 shows the typing container and hides the info text, then starts the animation and
     * sets the caption: group conversations get the names of the users typing, and other
     * conversations get the plain "typing" subtitle. Any other state stops the animation, if it
     * exists, and brings back the bottom row.
     */
    private fun onTypingAction(state: Int, typingObject: TypingObject?) {
        if (state == 1) {
            // Accessing typingContainer first creates the container; typingView and typingText
            // attach themselves to it through a safe call, so they must be created after it to
            // become visible.
            typingContainer.visibility = this@ConversationListItem.visibility
            // The animation view stays GONE while it receives START, so only the caption is
            // visible.
            typingView.visibility = View.GONE
            infoTextView.visibility = View.GONE
            bottomL.visibility = View.VISIBLE
            typingView.typingEvent(TypingAnimation.TypingState.START, typingObject)
            if (conversation != null && conversation!!.isGroup) {
                typingInfo = typingView.getTypingForGroupUsers(conversation)
            } else {
                typingInfo = context.resources.getString(R.string.subtitle_typing)
            }
            typingText.text = typingInfo
        } else {
            if (_typingView != null) {
                typingView.typingEvent(TypingAnimation.TypingState.STOP, typingObject)
            }
            _typingContainer?.visibility = View.GONE
            bottomL.visibility = View.VISIBLE
        }
    }

    override fun startAnimatingTyping() {

    }

    /**
     * Called by the typing animation when typing ends. It clears both the local and the shared
     * TypingManager typing objects, so configureInfo does not restart the indicator, and then
     * restores the last-message line.
     */
    override fun stopAnimatingTyping() {
        _typingContainer?.visibility = View.GONE
        bottomL.visibility = View.VISIBLE
        infoTextView.visibility = View.VISIBLE
        mTypingObjectInfo = null
        TypingManager.typingObject = null
        configureInfo()
    }

    override fun typingCountChanged() {
        // The caption update is posted to the main handler, so the TextView is only changed on the
        // main thread whatever thread the delegate call arrives on.
        MainApplication.getMainHandler().post {
            typingText.text = typingInfo
        }
    }

    /**
     * Ellipsizes the prepared spannable to the available width. For example, a 1080 px screen at 3
     * px per dp gives 1080 − 54 − 378 = 648 px.
     */
    private fun updateInfoTextWidth() {
        val orientation = context.resources.configuration.orientation
        val width = when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                ZangiEngine.getInstance().configurationService.screenWidth - 18.dpToPx() - 126.dpToPx()
            }
            else -> {
                ZangiEngine.getInstance().configurationService.screenWidth - 18.dpToPx() - 126.dpToPx()
            }
        }
        lastMsgWidth = width
        val infoTextViewSpanText: CharSequence = conversation?.lastMessageSpanable ?: ""
        val text = TextUtils.ellipsize(infoTextViewSpanText, infoTextView.paint, lastMsgWidth.toFloat(), TextUtils.TruncateAt.END)
        // An empty ellipsize result falls back to the first non-empty source: the spannable, then
        // the plain last-message text, then the raw message body; the view's own END truncation is
        // set for these.
        if (TextUtils.isEmpty(text)) {
            infoTextView.ellipsize = TextUtils.TruncateAt.END
            if (conversation?.lastMessageSpanable?.isNotEmpty() == true) {
                infoTextView.text = conversation?.lastMessageSpanable
            } else if (conversation?.lastMessage?.isNotEmpty() == true) {
                infoTextView.text = conversation?.lastMessage
            } else {
                infoTextView.text = conversation?.zangiMessages?.msg
            }
        } else {
            infoTextView.text = text
        }

    }

    /**
     * The order matters: the avatar must exist before the right container positions itself END_OF
     * the avatar's id, and the right container must exist before the divider aligns to its start.
     */
    private fun createContentView() {
        createAvatarViewRelativeLayout()
        createRightContainer()
        createDividerView()
    }

    /**
     * The avatar uses the fixed id avatarId (10) so siblings can refer to it. It is sized from a
     * dimension resource and placed on the start side with start padding.
     */
    private fun createAvatarViewRelativeLayout() {
        avatarImageView = AvatarImageView(context)
        avatarImageView.id = avatarId
        avatarImageView.avatarSizeType = AvatarSizeType.BIG
        avatarImageView.defaultImageResId = R.drawable.girlcircle
        val dd: Int = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start) ?: 0
        val dimensionPixelOffset = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height) ?: 0
        val dimensionPixelOffset1 = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height) ?: 0
        val relativeParams = RelativeLayout.LayoutParams(dimensionPixelOffset, dimensionPixelOffset1)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.marginStart = dd
        }
        relativeParams.leftMargin = dd
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        avatarImageView.layoutParams = relativeParams
        addView(avatarImageView)
    }

    /**
     * Holds the name/date row and the message row, placed after the avatar with a 34 dp start
     * margin and 4 dp top and bottom margins. In RTL these margins are only applied on SDK
     * versions above JELLY_BEAN_MR2.
     */
    private fun createRightContainer() {
        rightContainer = RelativeLayout(context)
        rightContainer.id = R.id.right_container
        rightContainer.gravity = Gravity.CENTER
        val diff2 = 34.dpToPx()
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        if (isRTL) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                val bottom = 4.dpToPx()
                val top = 4.dpToPx()
                relativeParams.bottomMargin = bottom
                relativeParams.topMargin = top
                val start = 16.dpToPx()
                LayoutUtils.getLayoutParams(relativeParams, start)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    relativeParams.marginStart = diff2
                } else {
                    relativeParams.leftMargin = diff2
                }
            }
        } else {
            val bottom = 4.dpToPx()
            val top = 4.dpToPx()
            relativeParams.bottomMargin = bottom
            relativeParams.topMargin = top
            val start = 16.dpToPx()
            LayoutUtils.getLayoutParams(relativeParams, start)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeParams.marginStart = diff2
            } else {
                relativeParams.leftMargin = diff2
            }
        }

        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val id = avatarImageView.id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.addRule(RelativeLayout.END_OF, id)
        } else {
            relativeParams.addRule(RelativeLayout.RIGHT_OF, id)
        }
        rightContainer.layoutParams = relativeParams
        // topR is built before bottomL because bottomL's BELOW rule refers to topR.
        createTopR()
        createBottomL()
        addView(rightContainer)
    }

    private fun createTopR() {
        topR = RelativeLayout(context)
        topR.setPadding(0, 0, 2.dpToPx(), 0)

        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        topR.layoutParams = relativeParams
        createDateTextView()
        createNameLayout()
        rightContainer.addView(topR)
    }

    /**
     * Created on first access and attached to rightContainer. It occupies the same position as
     * bottomL, so the typing line takes the place of the message line.
     */
    private val typingContainer: RelativeLayout
        get() {
            if (_typingContainer == null) {
                createTypingContainer()
            }
            return _typingContainer!!
        }

    private val typingView: TypingAnimation
        get() {
            if (_typingView == null) {
                createTypingView()
            }
            return _typingView!!
        }

    private val typingText: TextView
        get() {
            if (_typingText == null) {
                createTypingText()
            }
            return _typingText!!
        }

    /**
     * Lazily creates the selection check mark at the bottom of the row. Its bottom margin is half
     * of the item height minus the avatar size; for example, a 72 dp row with a 52 dp avatar gives
     * 10 dp.
     */
    private fun getCheckBox(): ImageView {
        if (_checkBox == null) {
            _checkBox = ImageView(context)
            _checkBox!!.id = R.id.selected_item_chech_box
            _checkBox!!.setImageResource(R.drawable.ic_select_chat)
            _checkBox!!.setBackgroundResource(R.drawable.check_box_shape)
            _checkBox!!.visibility = View.GONE

            val dimension = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_height)
            val dimension1 = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)

            val paddingBottom = (dimension!! - dimension1!!) / 2
            val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            val dimensionPixelOffset = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_end) ?: 0
            relativeParams.leftMargin =dimensionPixelOffset
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeParams.marginStart = dimensionPixelOffset
            }
            relativeParams.bottomMargin = paddingBottom
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeParams.marginEnd = paddingBottom
            }
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            _checkBox!!.layoutParams = relativeParams
            addView(_checkBox)
        }
        return _checkBox!!
    }

    /**
     * Holds the name and the verified check. Its LEFT_OF/RIGHT_OF rule points at the date view's
     * id, so it must be added to topR after createDateTextView has given that id. In LTR, 45 dp of
     * end padding keeps long names off the date.
     */
    private fun createNameLayout() {
        nameLayout = RelativeLayout(context)
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)
        nameLayout.layoutParams = relativeParams

        if (isRTL) {
            relativeParams.addRule(RelativeLayout.RIGHT_OF, R.id.data_text_id)
        } else {
            relativeParams.addRule(RelativeLayout.LEFT_OF, R.id.data_text_id)
            nameLayout.setPadding(0, 0, 45.dpToPx(), 0)
        }

        createNameTextView()
        createCheckBoxSystem()
        topR.addView(nameLayout)
    }

    /**
     * A single-line bold name that ends in an ellipsis; the displayed value comes from
     * configureName.
     */
    private fun createNameTextView() {
        nameTextView = TextView(context)
        nameTextView.id = R.id.display_name
        nameTextView.isSingleLine = true
        nameTextView.text = ""
        val textSize = 14f
        nameTextView.textSize = textSize
        nameTextView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        if (isRTL) {
            nameTextView.gravity = Gravity.END
        } else {
            relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)
            nameTextView.gravity = Gravity.START
        }

        nameTextView.layoutParams = relativeParams
        nameLayout.addView(nameTextView)
    }

    /**
     * Lazily creates the verified check mark right after the display name, inside nameLayout, with
     * 11 dp start padding.
     */
    private fun getCheckboxSystemMessage(): ImageView {
        if (_checkboxSystemMessage == null) {
            _checkboxSystemMessage = ImageView(context)
            _checkboxSystemMessage!!.setImageResource(R.drawable.ic_select_chat)

            val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeParams.addRule(RelativeLayout.END_OF, R.id.display_name)
            } else {
                relativeParams.addRule(RelativeLayout.RIGHT_OF, R.id.display_name)
            }
            val start = 11.dpToPx()
            val top = 0
            val end = 0
            _checkboxSystemMessage!!.setPadding(start, top, end, 0)
            _checkboxSystemMessage!!.layoutParams = relativeParams
            nameLayout.addView(_checkboxSystemMessage)
        }
        return _checkboxSystemMessage!!
    }

    /**
     * Lazily created group icon, vertically centred in topR at its start; configureName pads the
     * name by 23 dp to leave room for it.
     */
    private val groupIconImageView: ImageView
        get() {
            if (_groupIconImageView == null) {
                _groupIconImageView = ImageView(context)
                _groupIconImageView!!.id = R.id.group_icon
                _groupIconImageView!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_group_icon))
                _groupIconImageView!!.visibility = View.GONE

                val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)
                _groupIconImageView!!.layoutParams = relativeParams
                topR.addView(_groupIconImageView)
            }
            return _groupIconImageView!!
        }

    /**
     * Lazily created pin icon added to the end of the message row. Its margin and padding come
     * from the conversation_audio_play_left_margin dimension.
     */
    private val pinnedImageView: ImageView
        get() {
            if (_pinnedImageView == null) {
                _pinnedImageView = ImageView(context)
                _pinnedImageView!!.id = R.id.pinned_icon
                _pinnedImageView!!.setImageResource(R.drawable.ic_pinned_notification)
                _pinnedImageView!!.visibility = View.GONE

                val rightMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_audio_play_left_margin) ?: 0
                val linearParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                linearParams.rightMargin = rightMargin
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    val marginEnd = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_audio_play_left_margin) ?: 0
                    linearParams.marginEnd = marginEnd
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    linearParams.gravity = Gravity.END or RelativeLayout.CENTER_VERTICAL
                } else {
                    linearParams.gravity = Gravity.RIGHT or RelativeLayout.CENTER_VERTICAL
                }
                _pinnedImageView!!.layoutParams = linearParams

                val padding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_audio_play_left_margin) ?: 0
                _pinnedImageView!!.setPadding(padding, 0, 0, 0)
                bottomL.addView(_pinnedImageView)
            }
            return _pinnedImageView!!
        }

    /**
     * A small italic light date at the end of topR. Its id is what nameLayout aligns against, and
     * configureDate later replaces its layout params.
     */
    private fun createDateTextView() {
        dateTextView = EasyTextView(context)
        dateTextView.id = R.id.data_text_id
        val textSize = 12
        dateTextView.textSize = textSize
        dateTextView.text = ""
        dateTextView.paint.typeface = Typeface.create("sans-serif-light", Typeface.ITALIC)
        dateTextView.setPadding(14.dpToPx(), 0, 0, 0)
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT)

        dateTextView.layoutParams = relativeParams
        topR.addView(dateTextView)
    }

    /**
     * A horizontal row below the name line with a 25 dp top margin. Its children appear in the
     * order the lazy getters add them: info text, then the optional pin and badge.
     */
    private fun createBottomL() {
        bottomL = LinearLayout(context)
        bottomL.setPadding(0, 2.dpToPx(), 0, 0)

        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        relativeParams.addRule(RelativeLayout.BELOW, topR.id)
        relativeParams.topMargin = 25.dpToPx()
        bottomL.orientation = LinearLayout.HORIZONTAL
        bottomL.layoutParams = relativeParams
        bottomL.gravity = Gravity.END
        createInfoTextView()
        rightContainer.addView(bottomL)
    }

    /**
     * Lazily creates the white-on-background unread badge. RTL rows also get a left margin of the
     * same dimension.
     */
    private fun getBadgeTextView(): TextView {
        if (_badgeTextView == null) {
            _badgeTextView = TextView(context)
            _badgeTextView!!.id = R.id.conversation_history_item_badge
            _badgeTextView!!.gravity = Gravity.CENTER
            _badgeTextView!!.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            _badgeTextView!!.textSize = 14f
            _badgeTextView!!.visibility = View.GONE
            _badgeTextView!!.text = ""
            _badgeTextView!!.isSingleLine = true
            _badgeTextView!!.background = ContextCompat.getDrawable(context, R.drawable.conversation_history_tab_badge_background)

            val linearParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            val badgeMargin = context?.resources?.getDimension(R.dimen.conversation_list_item_badge_margin)?.toInt() ?: 0

            linearParams.rightMargin = badgeMargin

            if (isRTL) {
                val leftBadgeMargin = context?.resources?.getDimension(R.dimen.conversation_list_item_badge_margin)?.toInt() ?: 0
                linearParams.leftMargin = leftBadgeMargin
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                linearParams.gravity = Gravity.END or RelativeLayout.CENTER_VERTICAL
            } else {
                linearParams.gravity = Gravity.RIGHT or RelativeLayout.CENTER_VERTICAL
            }
            _badgeTextView!!.layoutParams = linearParams

            // Re-add the views so the badge ends up last in the row
            bottomL.removeView(infoTextView)
            // Removing and re-adding infoTextView and the pin moves the badge to the end of the
            // row: info text, pin, badge. A pin created later is appended after the badge.
            bottomL.addView(infoTextView)
            if (_pinnedImageView != null) {
                bottomL.removeView(_pinnedImageView)
                bottomL.addView(_pinnedImageView)
            }
            bottomL.addView(_badgeTextView)
        }
        return _badgeTextView!!
    }

    /**
     * The message preview takes the remaining width of the row (layout weight 2). It is
     * single-line with end ellipsis and 18 dp of end padding, which keeps it away from the pin and
     * badge.
     */
    private fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView.id = R.id.last_message
        val linearParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
        infoTextView.layoutParams = linearParams
        infoTextView.maxLines = 1
        infoTextView.text = ""
        infoTextView.ellipsize = TextUtils.TruncateAt.END
        infoTextView.setPadding(0, 0, 0, 0)
        infoTextView.setTextColor(ContextCompat.getColor(context, R.color.sc_text_black_color))
        infoTextView.textSize = 15f
        infoTextView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        infoTextView.measure(0, 0)
        infoTextView.setPadding(0, 0, 18.dpToPx(), 0)
        bottomL.addView(infoTextView)
    }

    /**
     * Uses the same BELOW rule, top margin and padding as bottomL, so the typing line sits exactly
     * where the message line is.
     */
    private fun createTypingContainer() {
        _typingContainer = RelativeLayout(context)
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        relativeParams.addRule(RelativeLayout.BELOW, topR.id)
        relativeParams.topMargin = 25.dpToPx()
        _typingContainer!!.setPadding(0, 2.dpToPx(), 0, 0)
        _typingContainer!!.layoutParams = relativeParams
        rightContainer.addView(_typingContainer)
    }

    /**
     * A 35 dp wide typing animation, loaded from the "blue_typing.json" asset. The delegate is
     * held through a WeakReference, so the animation does not keep this row alive; it is added
     * only if the container already exists.
     */
    private fun createTypingView() {
        _typingView = TypingAnimation(context)
        _typingView!!.id = R.id.typing_view
        val relativeParams = RelativeLayout.LayoutParams(35.dpToPx(), RelativeLayout.LayoutParams.WRAP_CONTENT)
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)
        _typingView!!.layoutParams = relativeParams
        val dd: Int = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        _typingView!!.setPadding(0, 0, dd, 0)
        _typingView!!.adjustViewBounds = true
        _typingView!!.delegate = WeakReference(this)
        _typingView!!.clearAnimation()
        _typingView!!.setAnimation("blue_typing.json")
        _typingView!!.visibility = View.GONE
        _typingContainer?.addView(_typingView)
    }

    private fun createTypingText() {
        _typingText = TextView(context)
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // Reading typingView here creates the animation view if needed, so the text can be placed
        // END_OF its id.
        val id = typingView.id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.addRule(RelativeLayout.END_OF, id)
        } else {
            relativeParams.addRule(RelativeLayout.RIGHT_OF, id)
        }
        _typingText!!.layoutParams = relativeParams
        typingText.isSingleLine = true
        _typingText!!.ellipsize = TextUtils.TruncateAt.END
        _typingText!!.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        _typingContainer?.addView(_typingText)
    }

    private fun createCheckBoxSystem() {
    }

    /**
     * A hairline at the bottom of the row, aligned to the start of the right container, so the
     * divider begins under the text rather than under the avatar.
     */
    private fun createDividerView() {
        dividerView = View(context)
        dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        val left = 0
        dividerView.setPadding(left, 0, 0, 0)
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.horizontal_line_height) ?: 0
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        relativeParams.addRule(RelativeLayout.ALIGN_LEFT, rightContainer.id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeParams.addRule(RelativeLayout.ALIGN_START, rightContainer.id)
        }
        dividerView.layoutParams = relativeParams
        addView(dividerView)
    }

    /**
     * Receives long clicks on a row, with the row itself passed in so the handler can read its
     * conversation or selection state.
     */
    interface LongClickDelegate {
        fun OnItemLongClick(conversationListItem: ConversationListItem)
    }
}
