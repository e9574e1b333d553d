/*
 * Draws one row of the group-call members list straight onto a canvas: either a gray section
 * header or a member row with avatar, name, call status, microphone icon and a text button on the
 * right. configureItem fills the fields from a MemberListItem, and the setters invalidate or
 * request layout so onDraw and onMeasure pick up the changes. drawMuteUnMuteButton records the
 * button's touch rectangle, and onTouchEvent later tests taps against it to report mute, cancel or
 * add actions to the delegate. Avatars load on a queue and arrive through a listener that sets
 * avatarBitmap.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.PaintManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.groupcall.MemberListItem.Section

import java.lang.ref.WeakReference

class MembersViewRecyclerItemView(context: Context) : View(context) {

    /**
     * Full height of a member row; section headers measure and draw at half of it.
     */
    private val itemHeight = 76.dpToPx()

    private val avatarPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_avatar)

    private val namePaint = PaintManager.getContactNamePaint()
    private val callStatusPaint = PaintManager.getSubTextPaint()
    private val muteUnMutePaint = PaintManager.getTabIconPaint()
    private val dividerPaint = PaintManager.getDividerPaint()
    private val sectionPaint = PaintManager.getSubTextBoldPaint()

    private var callStatusDrawable: Drawable? = null

    /**
     * The avatar request in flight; loadAvatar cancels it before posting a new one.
     */
    private var task: AvatarImageView.Companion.AvatarLoadTask? = null
    /**
     * Number of in-call items passed in by the adapter; NOT_IN_CALL_ITEM rows show the add button
     * only while it is below 4.
     */
    private var inCallItemsSize = 0
    private var itemType: Section? = null
    /**
     * Touch area of the right-hand button, rebuilt each time drawItem runs; it stays null until a
     * member row has been drawn.
     */
    private var muteStatusRect: Rect? = null

    /**
     * Adapter position, passed back unchanged in every delegate callback.
     */
    private var position = 0
    var avatarBitmap: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }
    var name: String? = null
        set(value) {
            field = value
            requestLayout()
        }

    var callStatus: String? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Title of the right-hand button; when it is empty, onTouchEvent ignores the touch area.
     */
    var muteOrUnMute: String  = ""
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Set from item.isSelected; when true the row shows the member type in place of the status,
     * icon and button, and the name is centred vertically.
     */
    private var hostIsChange = false

    private var memberType = ""

    /**
     * Resolves the drawable once here so drawing needs no lookup; null removes the icon and moves
     * the status text back left.
     */
    var callStatusDrawableResId: Int? = null
        set(value) {
            field = value
            if (value != null) {
                callStatusDrawable = ContextCompat.getDrawable(context, value)
                invalidate()
            } else {
                callStatusDrawable = null
                invalidate()
            }
        }

    var delegate: MemberActionListener? = null

    /**
     * Read once at construction, so later changes to who started the call do not reach an existing
     * view.
     */
    private var initByMy: Boolean = ConferenceManager.isInitiateByMy()

    private fun drawAvatar(canvas: Canvas) {
        avatarBitmap?.let {
            canvas.drawBitmap(it, 16.dpToPx().toFloat(), 9.dpToPx().toFloat(), null)
        }
    }

    /**
     * The status baseline sits at 52dp; with a mic icon the text starts 12dp further right to
     * clear the 8dp-wide icon.
     */
    private fun drawCallStatus(canvas: Canvas) {
        val status = callStatus ?: return
        val rect = Rect()
        callStatusPaint.getTextBounds(status, 0, status.length, rect)
        val x = if (callStatusDrawable == null) {
            16.dpToPx() + avatarPadding + 57.dpToPx()
        } else {
            16.dpToPx() + avatarPadding + 57.dpToPx() + 12.dpToPx()
        }.toFloat()
        val y: Float = 52.dpToPx().toFloat()
        canvas.drawText(status, x, y, callStatusPaint)
    }

    private fun drawCallStatusIcon(canvas: Canvas) {
        // The icon fills an 8dp by 10dp box at the start of the text column; in a 76dp row its top
        // is 42dp and its bottom 52dp, level with the status baseline.
        val left = 16.dpToPx() + avatarPadding + 57.dpToPx()
        val right = left + 8.dpToPx()
        val top = itemHeight / 2 + 4.dpToPx()
        val bottom = top + 10.dpToPx()
        callStatusDrawable?.setBounds(left, top, right, bottom)
        callStatusDrawable?.draw(canvas)
    }


    private fun drawDivider(canvas: Canvas) {
        // The divider starts under the text column rather than under the avatar and runs to the
        // right edge at the bottom of the row.
        val startX = 16.dpToPx() + 57.dpToPx() + avatarPadding
        val startY = 75.dpToPx().toFloat()
        val stopX = width.toFloat()
        val stopY = itemHeight.toFloat()
        canvas.drawLine(startX.toFloat(), startY.toFloat(), stopX, stopY, dividerPaint)
    }

    private fun drawHostChangedItem(canvas: Canvas) {
        drawAvatar(canvas)
        drawName(canvas)
        drawItemType(canvas, memberType)
        drawDivider(canvas)
    }

    private fun drawItem(canvas: Canvas, buttonTitle: String) {
        drawAvatar(canvas)
        drawName(canvas)
        drawMuteUnMuteButton(canvas, buttonTitle)
        drawCallStatusIcon(canvas)
        drawCallStatus(canvas)
        drawDivider(canvas)
    }

    private fun drawItemType(canvas: Canvas, memberType: String) {
        val rect = Rect()
        callStatusPaint.getTextBounds(memberType, 0, memberType.length, rect)
        // Right-aligned with a 16dp margin and centred vertically using the measured text height.
        val x = width - 16.dpToPx() - rect.width()
        val y = itemHeight / 2 + rect.height() / 2
        canvas.drawText(memberType, x.toFloat(), y.toFloat(), callStatusPaint)
    }

    private fun drawMuteUnMuteButton(canvas: Canvas, buttonTitle: String) {
        val buttonHeight = 28.dpToPx()
        // The 28dp button box is centred in the row; for 76dp the top margin is 24dp.
        val buttonTopMargin = (itemHeight - 28.dpToPx()) / 2

        val rect = Rect()
        muteUnMutePaint.getTextBounds(buttonTitle, 0, buttonTitle.length, rect)
        muteStatusRect = Rect()

        // The baseline centres the text in the button box; x leaves 31dp plus the text width from
        // the right edge.
        val y = buttonTopMargin + rect.height() + (buttonHeight - rect.height()) / 2
        val x = width - 16.dpToPx() - rect.width() - 15.dpToPx()

        // The touch rectangle is built around the text baseline with 16dp of padding on the top,
        // left and bottom; onTouchEvent tests taps against it.
        muteStatusRect?.top = y - 16.dpToPx()
        muteStatusRect?.left = x - 16.dpToPx()
        muteStatusRect?.bottom = y + rect.height() + 16.dpToPx()
        muteStatusRect?.right = x + rect.width()

        canvas.drawText(buttonTitle, x.toFloat(), y.toFloat(), muteUnMutePaint)
    }

    private fun drawName(canvas: Canvas) {
        name?.let {
            val rect = Rect()
            // Measures the button title, not the name, so the width left for the name shrinks by
            // the button's width before the name is ellipsized.
            namePaint.getTextBounds(muteOrUnMute, 0, muteOrUnMute.length, rect)
            val width =
                width - 57.dpToPx() - 16.dpToPx() - 10.dpToPx() - 16.dpToPx() - 15.dpToPx() * 2 - rect.width().toFloat()
            val title = TextUtils.ellipsize(
                it, namePaint, width, TextUtils.TruncateAt.END
            ).toString()
            val x = 16.dpToPx() + avatarPadding + 57.dpToPx()
            // Selected rows centre the name because no status line sits below it; normal rows put
            // the baseline 4dp above the middle, which is 34dp in a 76dp row.
            val y = if (hostIsChange) {
                val rect1 = Rect()
                namePaint.getTextBounds(it, 0, it.length, rect1)
                itemHeight / 2 + rect1.height() / 2
            } else {
                itemHeight / 2 - 4.dpToPx()
            }
            canvas.drawText(title, x.toFloat(), y.toFloat(), namePaint)
        }
    }

    private fun drawSaction(canvas: Canvas, sectionTitle: String) {
        canvas.drawColor(ContextCompat.getColor(context, R.color.app_gray_6))
        val rect = Rect()
        sectionPaint.getTextBounds(sectionTitle, 0, sectionTitle.length, rect)
        // Headers are half a row tall (38dp), so a quarter-row offset plus half the text height
        // centres the title.
        val y = itemHeight / 2 / 2 + rect.height() / 2
        canvas.drawText(sectionTitle, 16.dpToPx().toFloat(), y.toFloat(), sectionPaint)
    }

    fun configureItem(item: MemberListItem?, position: Int, inCallItemsSize: Int) {
        // Position and in-call count are stored before the null check, so a null item still
        // updates them but keeps every other field from the previous bind.
        this.inCallItemsSize = inCallItemsSize

        this.position = position
        if (item == null) return
        val member = item.member
        val memberSid = member?.memberJid ?: ""
        hostIsChange = item.isSelected

        memberType = member?.memberType?.name ?: ""

        itemType = item.section

        if (member != null) {
            // Adds a host label to active statuses when this member started the call; declined and
            // left statuses never get it.
            val callInitiator = if (member.memberJid == ConferenceManager.getCallInitiator()) {
                val initiator = " (${MainApplication.getMainContext().getString(R.string.host)})"
                initiator
            } else {
                ""
            }


            // DECLINE and LEAVE show the same text; any other unlisted state shows not-in-call.
            when (member.callState) {
                ChatMember.CallState.CALLING -> {
                    callStatus = MainApplication.getMainContext().getString(R.string.calling) + callInitiator
                }
                ChatMember.CallState.RINGING -> {
                    callStatus = MainApplication.getMainContext().getString(R.string.ringing_txt) + callInitiator
                }
                ChatMember.CallState.IN_CALL -> {
                    callStatus = MainApplication.getMainContext().getString(R.string.in_call) + callInitiator
                }
                ChatMember.CallState.DECLINE -> {
                    callStatus = MainApplication.getMainContext().getString(R.string.left)
                }
                ChatMember.CallState.LEAVE -> {
                    callStatus = MainApplication.getMainContext().getString(R.string.left)
                }
                else -> {
                    callStatus = MainApplication.getMainContext().getString(R.string.not_in_call)
                }
            }
        }
        name = member?.displayName?.toString()

        // The mic icon appears only for members in the call; a missing mute entry counts as muted,
        // the same as the value "1".
        if (member?.callState == ChatMember.CallState.IN_CALL) {
            val muteStatus = ConferenceManager.getParticipantMuteMap()?.get(memberSid)
            callStatusDrawableResId =
                if (muteStatus == null || muteStatus == "1") R.drawable.ic_mic_off else R.drawable.ic_mic_on
        } else {
            callStatusDrawableResId = null
        }

        // An initiator sees cancel for other members whose status is not exactly the in-call text
        // and mute or unmute otherwise, so an in-call host with the suffix gets cancel. Other
        // users get a toggle only on their own row, matched against the default display name.
        muteOrUnMute = if (initByMy) {
            if (callStatus != MainApplication.getMainContext().getString(R.string.in_call) && member?.memberJid != PhoneUtils.getDefaultDisplayName()) {
                MainApplication.getMainContext().getString(R.string.cancel)
            } else {
                val muteStatus = ConferenceManager.getParticipantMuteMap()?.get(memberSid)
                if (muteStatus == null || muteStatus == "1") {
                    context.getString(R.string.anmute_member)
                } else {
                    context.getString(R.string.mut_member)
                }
            }
        } else {
            if (memberSid == PhoneUtils.getDefaultDisplayName()) {
                val muteStatus = ConferenceManager.getParticipantMuteMap()?.get(memberSid)
                if (muteStatus == null || muteStatus == "1") context.getString(R.string.anmute_member) else context.getString(
                    R.string.mut_member
                )
            } else {
                ""
            }
        }
        // Avatars are keyed by phone number; a member without a number keeps whatever bitmap the
        // view already had.
        member?.number?.let { loadAvatar(it) }
    }

    /**
     * Cancels the earlier request, then posts a new task to the shared avatar queue; the listener
     * sets avatarBitmap, whose setter redraws. data becomes forceRefresh, and a null number does
     * nothing.
     */
    fun loadAvatar(number: String?, data: Boolean = false) {
        number ?: return
        task?.let {
            it.cancel()
        }

        val parameters = AvatarImageView.Companion.AvatarLoadParams().apply {
            key = number
            forceRefresh = data
            contextRef = WeakReference(context)
            sizeType = AvatarSizeType.BIG
            useCache = true
            listener = (object : AvatarAndNameImage.BitmapReadyListener {
                override fun onBitmapReady(bitmap: Bitmap, data: Boolean) {
                    avatarBitmap = bitmap
                }

            })
        }
        task = AvatarImageView.Companion.AvatarLoadTask(parameters)
        AvatarImageView.getQueue().post(task!!)
    }

    override fun onDraw(canvas: Canvas) {
        if (canvas == null) return
        // Selected rows always use the host-changed layout whatever their section; otherwise the
        // section chooses between a header and a row.
        if (hostIsChange) {
            drawHostChangedItem(canvas)
        } else itemType?.let {
            when (it) {
                Section.IN_CALL_SECTION -> {
                    drawSaction(canvas, context.getString(R.string.in_call))
                }
                Section.IN_CALL_ITEM -> {
                    // Rows drawn by someone other than the initiator show a button title only at
                    // position 1.
                    if (initByMy) {
                        drawItem(canvas, muteOrUnMute)
                    } else {
                        if (position == 1) {
                            drawItem(canvas, muteOrUnMute)
                        } else {
                            drawItem(canvas, "")
                        }
                    }
                }
                Section.NOT_IN_CALL_SECTION -> {
                    drawSaction(canvas, context.getString(R.string.not_in_call))
                }
                Section.NOT_IN_CALL_ITEM -> {
                    // The add button shows only when the local user started the call and fewer
                    // than 4 members are in it: 3 shows Add, 4 shows none.
                    if (ConferenceManager.getCallInitiator() == PhoneUtils.getDefaultDisplayName() && inCallItemsSize < 4) {
                        drawItem(canvas, context.getString(R.string.add_button))
                    } else {
                        drawItem(canvas, "")
                    }
                }
                else -> {

                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height depends only on the section: item rows take itemHeight and headers half of it.
        itemType?.let {
            when (it) {
                Section.IN_CALL_ITEM, Section.NOT_IN_CALL_ITEM -> {
                    setMeasuredDimension(widthMeasureSpec, itemHeight)
                }
                Section.IN_CALL_SECTION, Section.NOT_IN_CALL_SECTION -> {
                    setMeasuredDimension(widthMeasureSpec, itemHeight / 2)
                }
                else -> {

                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.onTouchEvent(event)
        // A tap counts only on ACTION_DOWN inside the last drawn button rectangle while a title is
        // set, and it is consumed there.
        if (muteStatusRect != null && muteOrUnMute.isNotEmpty()) {
            if (muteStatusRect?.contains(event.x.toInt(), event.y.toInt()) == true) {
                if (event.action == MotionEvent.ACTION_DOWN) {

                    itemType?.also {
                        when (it) {
                            Section.IN_CALL_ITEM -> {
                                // The button title doubles as state: unmute sends "0" and switches
                                // to mute, mute sends "1" and switches to unmute, and cancel only
                                // notifies. "1" means muted, the same as configureItem reads it
                                // from the mute map.
                                if (muteOrUnMute == context.getString(R.string.anmute_member)) {
                                    delegate?.onMuteStateChanged(position, "0")
                                    muteOrUnMute = context.getString(R.string.mut_member)
                                } else if (muteOrUnMute == context.getString(R.string.mut_member)) {
                                    delegate?.onMuteStateChanged(position, "1")
                                    muteOrUnMute = context.getString(R.string.anmute_member)
                                } else if (muteOrUnMute == MainApplication.getMainContext().getString(R.string.cancel)) {
                                    delegate?.onCancelClick(position)
                                }
                            }
                            // Any tap on the button area of a not-in-call row reports add.
                            Section.NOT_IN_CALL_ITEM -> delegate?.onAddClick(position)
                            else -> {

                            }
                        }

                    }
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Receives row actions keyed by adapter position; state is "0" to unmute and "1" to mute.
     */
    interface MemberActionListener {
        fun onMuteStateChanged(position: Int, state: String)

        fun onAddClick(position: Int)

        fun onCancelClick(position: Int)
    }
}
