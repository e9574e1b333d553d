/*
 * Draws a shared-contact message in a conversation as a fixed-size bubble, with an avatar, the
 * contact name, a right arrow and the inherited date view, all placed by hand at pixel offsets.
 * The constructor resolves padding sizes and, unless skipSetup is set, fixes the bubble at 250x63
 * dp, creates the child views and subscribes to profile-change notifications. updateItem binds one
 * message: it stores it, loads the avatar from the first shared contact entry, shows or hides the
 * name, rewires the click listeners and sets the date paddings by message direction. When a
 * profile changes for the number held in loadedNumber, the avatar is reloaded. Observers are
 * dropped when the view is detached.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import java.lang.ref.WeakReference

class ContactItem(context: Context, skipSetup: Boolean) : BaseItem(context) {
    private var imageAvatar: AvatarImageView? = null
    private val imageAvatarWidthHeight: Int
    private var imageArrowRight: ImageView? = null
    private var messageContactName: TextView? = null
    /**
     * Holds the identifier last passed to the avatar loader. The PROFILE_CHANGED observer compares
     * against it to decide whether to reload.
     */
    private var loadedNumber: String? = null

    private val imageAvatarLeftPadding: Int
    private val imageAvatarTopPadding: Int
    private val messageContactNameRightPadding: Int
    private val messageContactNameLeftPadding: Int
    /**
     * Holds the elapsedRealtime of the last accepted tap on a child view, and drives the debounce
     * in openContactInfoPage.
     */
    private var mLastClickTime: Long = 0

    private fun createImageArrowRight() {
        imageArrowRight = ImageView(context)
        imageArrowRight?.background = ContextCompat.getDrawable(context, R.drawable.arrow_right)
        addView(imageArrowRight)
    }

    private fun createImageAvatar() {
        imageAvatar = AvatarImageView(context)
        imageAvatar?.id = R.id.contact_row_image_avatar
        imageAvatar?.avatarSizeType = AvatarSizeType.SMALL
        imageAvatar?.defaultImageResId = R.drawable.ic_default_contact_avatar
        addView(imageAvatar)
    }

    private fun createMessageContactName() {
        messageContactName = TextView(context)
        messageContactName?.id = R.id.contact_row_contact_name
        // The single-argument setTextAppearance exists only from API 23, so older devices keep the
        // default style. The size, color and other settings below apply on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            messageContactName?.setTextAppearance(R.style.MediumStyleWithoutParams)
        }
        messageContactName?.maxLines = 1
        messageContactName?.gravity = Gravity.CENTER_VERTICAL
        // The dimension is resolved to whole pixels and applied in the PX unit, so it is not
        // scaled a second time. If resources are unavailable, it falls back to 0.
        val textSize = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size)?.toFloat() ?: 0f
        messageContactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        messageContactName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        messageContactName?.ellipsize = TextUtils.TruncateAt.END
        addView(messageContactName)
    }

    private fun createView() {
        createImageAvatar()
        createMessageContactName()
        createImageArrowRight()
    }

    private fun loadContactAvatar(message: ZangiMessage) {
        var number: String? = ""
        if (message.contactMessageInfo.size > 0) {
            number = if (message.contactMessageInfo.size > 0) {
                message.contactMessageInfo[0].fullNumber
            } else {
                ""
            }
            if (number == null || number == "") {
                number = message.contactMessageInfo[0].number
            }
            if (number == null || number == "") {
                number = if (!TextUtils.isEmpty(message.contactMessageInfo[0].fullNumber)) {
                    message.contactMessageInfo[0].fullNumber
                } else {
                    message.contactMessageInfo[0].email
                }
            }
            if (number == null || number == "") {
                number = message.contactMessageInfo[0].number
            }
        }
        loadedNumber = number
        // Only a non-empty, numeric identifier becomes the id: "12345" gives 12345L, while an
        // email or "" gives 0L.
        val id = if (!TextUtils.isEmpty(number) && AppUtils.isNumeric(number)) {
            number!!.toLong()
        } else {
            0L
        }
        imageAvatar?.loadAvatar(number, message.isGroup, id)

    }

    /**
     * Runs on every updateItem, replacing the previous listeners so their captured position and
     * message match the current binding. A long press on any part reports
     * itemsOnLongClickFunctionality and returns true, which consumes it so no click follows.
     */
    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        setOnClickListener {
            delegate?.bubbleClick(position, baseView, message)
        }

        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        imageAvatar?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        imageAvatar?.setOnClickListener {
            // In selection mode a tap toggles selection, as on the bubble. Otherwise it opens the
            // contact's profile.
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                openContactInfoPage(message)
            }
        }
        messageContactName?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        messageContactName?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                openContactInfoPage(message)
            }
        }
        imageArrowRight?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        imageArrowRight?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                openContactInfoPage(message)
            }
        }
    }

    private fun openContactInfoPage(message: ZangiMessage) {
        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        // Copies every shared entry, but only the first entry's number is passed on. zangi!!
        // throws if that flag is null, and an empty contactMessageInfo opens nothing.
        val list = ArrayList<ContactNumber>()
        val len = message.contactMessageInfo.size
        var i = 0
        while (i < len) {
            val contactNumber = ContactNumber()
            val fullNumber = message.contactMessageInfo[i].fullNumber
            contactNumber.fullNumber = fullNumber ?: ""
            contactNumber.number = message.contactMessageInfo[i].number
            contactNumber.email = message.contactMessageInfo[i].email
            contactNumber.label = message.contactMessageInfo[i].type
            contactNumber.isInternal = message.contactMessageInfo[i].zangi!!
            list.add(contactNumber)
            i++
        }
        if (list.isEmpty()) return
        delegate?.openUserProfileInfoPage(list[0].number)
    }

    /**
     * The padding and size values are vals, so they must be assigned here before any layout
     * happens. With skipSetup set, no child views are created, so the nullable children stay null
     * and measure and layout skip them through ?., and no observers are added.
     */
    init {
        val resource = context.resources
        this.imageAvatarLeftPadding = resource?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
        this.imageAvatarTopPadding = resource?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
        this.messageContactNameRightPadding = dpToPx(25)
        this.messageContactNameLeftPadding = dpToPx(10)
        this.imageAvatarWidthHeight = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        if (!skipSetup) {
            // This fixed size is what onMeasure always reports, and every right-aligned position
            // in onLayout is measured from baseItemWidth.
            baseItemHeight = dpToPx(63)
            baseItemWidth = dpToPx(250)
            createView()
            addObservers()
        }
    }

    /**
     * Reloads the avatar only while a message is bound and the notification's user number equals
     * loadedNumber. Notifications for other numbers are ignored.
     */
    fun addObservers() {
        NotificationCenter.addObserver(this, NotificationId.PROFILE_CHANGED) { `object` ->
            val intent = `object` as Intent
            val profileUserNumber = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
            if (profileUserNumber == loadedNumber) {
                if (message != null) {
                    loadContactAvatar(message!!)
                }
            }
        }
    }

    /**
     * Unregisters this view from every notification id, so the center stops invoking the closure
     * that references the detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserverFromAll(this)
    }

    /**
     * Positions use baseItemWidth rather than right - left. The avatar is a square at the padding
     * offsets. The name starts after the avatar plus a 10 dp gap, is inset 8 dp vertically within
     * the avatar band and ends 25 dp before the right edge. The arrow sits in the column from 25
     * dp to 5 dp before the right edge. The date is anchored at the bottom right using the
     * paddings set in updateItem.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        imageAvatar?.layout(imageAvatarLeftPadding, imageAvatarTopPadding,
                imageAvatarLeftPadding + imageAvatarWidthHeight, imageAvatarTopPadding + imageAvatarWidthHeight)
        messageContactName?.layout(imageAvatarLeftPadding + imageAvatarWidthHeight + messageContactNameLeftPadding,
                imageAvatarTopPadding + dpToPx(8),
                baseItemWidth - messageContactNameRightPadding,
                imageAvatarTopPadding + imageAvatarWidthHeight - dpToPx(8))
        imageArrowRight?.layout(baseItemWidth - dpToPx(25),
                imageAvatarTopPadding + dpToPx(10),
                baseItemWidth - dpToPx(5),
                imageAvatarTopPadding + imageAvatarWidthHeight - dpToPx(10))
        messageDate.layout(baseItemWidth - messageDate.getMeasuredWidth() - timeRightPadding,
                height - messageDate.getMeasuredHeight() - timeBottomPadding,
                baseItemWidth - timeRightPadding, height - timeBottomPadding)
    }

    /**
     * Parent specs are not consulted, and the bubble always measures baseItemWidth by
     * baseItemHeight. The name gets exactly the width left after the avatar, its left padding and
     * both name paddings. Its height comes from getTextHeight of the current text.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        View.MeasureSpec.getSize(widthMeasureSpec)
        imageAvatar?.measure(dpToPx(40), dpToPx(40))
        messageContactName?.let {
            val widthMeasuredSpec = View.MeasureSpec.makeMeasureSpec(
                    baseItemWidth - imageAvatarWidthHeight - imageAvatarLeftPadding - messageContactNameLeftPadding - messageContactNameRightPadding, View.MeasureSpec.EXACTLY)
            val messageContactNameWidth = getTextHeight(messageContactName!!.text.toString(), messageContactName!!.paint)
            it.measure(widthMeasuredSpec, View.MeasureSpec.makeMeasureSpec(messageContactNameWidth, View.MeasureSpec.EXACTLY))
        }
        imageArrowRight?.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(10), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dpToPx(10), View.MeasureSpec.EXACTLY))
        // The date's width is capped at its text width plus the drawable padding chosen in
        // updateItem, and its height is exactly the text height.
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * The message is kept so the profile observer can reload the avatar later. The date paddings
     * set at the end take effect on the next measure and layout pass.
     */
    fun updateItem(message: ZangiMessage, position: Int, chatHelper: ConversationAdapterHelper, isLast: Boolean, baseView: ConversationItemView) {
        this.baseView = WeakReference(baseView)
        this.message = message
        this.isLastMessage = isLast
        chatHelper.applyItemAlpha(message,baseView)
        loadContactAvatar(message)
        // Null, empty and the literal string "null" all count as having no name. In those cases
        // the TextView is set to GONE instead of showing text.
        if (message.msg == null || message.msg!!.isEmpty() || message.msg == "null") {
            messageContactName?.visibility = View.GONE
        } else {
            messageContactName?.text = message.msg
            messageContactName?.visibility = View.VISIBLE
        }
        makeClickListeners(position, baseView, message)
        // Outgoing messages leave room for the drawable beside the date and use the outgoing end
        // padding. Incoming messages get no drawable padding and use the incoming end padding.
        if(!message.isIncoming){
            this.timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            this.timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
        }else{
            this.timeRightDrawableLeftPadding = 0
            this.timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        }
    }
}
