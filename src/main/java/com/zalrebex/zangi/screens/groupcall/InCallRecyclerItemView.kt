/*
 * Shows one conference member in an in-call cell through an AvatarAndNameImage, and sizes the cell
 * from the member count and its position. configItem binds a member in a fixed order. It stores
 * the member and listener, registers this view as the avatar's cancel-button listener, and sets
 * the status caption. It then sets size, colour and flags, and finally the name and avatar.
 * onMeasure reports only the size from the last configItem, so binding must come before layout.
 * Working out the caption can consume a pending UI event from ConferenceManager and rewrite the
 * member's callState.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.dpToPx
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class InCallRecyclerItemView(context: Context, val screenHeight: Int, private val screenWith: Int) : FrameLayout(context), AvatarAndNameImage.CancelButtonListener {

    var avatarAndName: AvatarAndNameImage = AvatarAndNameImage(context)
    /**
     * Pixel size set by itemWithAndHeightCheck. It is left unchanged for member counts outside 1
     * to 4. A fresh item then measures 0 by 0, and a reused item keeps its previous size.
     */
    private var itemWith: Int = 0
    private var itemHeight: Int = 0
    private var delegate: WeakReference<GroupCallListener>? = null
    private var chatmember: ChatMember? = null

    init {
        avatarAndName.setBackgroundResource(R.color.color_black)
        addView(avatarAndName)
    }


    /**
     * A pending UI event from ConferenceManager takes priority. It overwrites item.callState and
     * is removed, so it is applied once. Without an event, RINGING shows the ringing text, IN_CALL
     * shows nothing, and any other state shows the calling text. Example: a member in IN_CALL with
     * a pending RINGING event becomes RINGING and shows the ringing text. A second pass then finds
     * no event and keeps that text.
     */
    private fun checkItemCallStatus(item: ChatMember, avatarAndName: AvatarAndNameImage) {
        if (item.callState == ChatMember.CallState.RINGING) {
            val state = ConferenceManager.checkUiEvent(item.memberJid)
            if (state == null) {
                avatarAndName.setCallingText(MainApplication.getMainContext().getString(R.string.ringing_txt))
            } else {
                item.callState = state
                ConferenceManager.removeUiEvent(item.memberJid)
                avatarAndName.setCallingText(getStateText(state))
            }
        } else if (item.callState == ChatMember.CallState.IN_CALL) {
            val state = ConferenceManager.checkUiEvent(item.memberJid)
            if (state == null) {
                avatarAndName.setCallingText("")
            } else {
                item.callState = state
                ConferenceManager.removeUiEvent(item.memberJid)
                avatarAndName.setCallingText(getStateText(state))
            }
        } else {
            val state = ConferenceManager.checkUiEvent(item.memberJid)
            if (state == null) {
                avatarAndName.setCallingText(MainApplication.getMainContext().getString(R.string.calling))
            } else {
                item.callState = state
                ConferenceManager.removeUiEvent(item.memberJid)
                avatarAndName.setCallingText(getStateText(state))
            }
        }
    }

    private fun getStateText(state: ChatMember.CallState): String {
        when (state) {
            ChatMember.CallState.CALLING -> {
                return MainApplication.getMainContext().getString(R.string.calling)
            }
            ChatMember.CallState.RINGING -> {
                return MainApplication.getMainContext().getString(R.string.ringing_txt)
            }
            ChatMember.CallState.IN_CALL -> {
                return ""
            }
            else -> {
                return MainApplication.getMainContext().getString(R.string.calling)
            }
        }
    }

    /**
     * Screen sizes are halved before dpToPx, so screenWith and screenHeight are treated as dp.
     * Example: four members on a 360 by 640 screen give 180 by 320 dp per cell, converted to
     * pixels, which forms a 2 by 2 grid. Each position also gets its own colour and the personal
     * and bottom flags.
     */
    private fun itemWithAndHeightCheck(memberCount: Int, position: Int) {
        when (memberCount) {
            4 -> {
                itemWith = (screenWith / 2).dpToPx()
                itemHeight = (screenHeight / 2).dpToPx()
                avatarAndName.setItemWith(itemWith)
                avatarAndName.setIteHeight(itemHeight)
                // Positions 2 and 3 form the bottom row, and only position 1 is personal.
                // Positions above 3 leave the flags and colour from any earlier binding.
                when (position) {
                    0 -> {
                        avatarAndName.setItemIsBottom(false)
                        avatarAndName.setPersonal(false)
                        avatarAndName.setColorResourceId(R.color.call_screen_color_item_0)
                    }
                    1 -> {
                        avatarAndName.setItemIsBottom(false)
                        avatarAndName.setPersonal(true)
                        avatarAndName.setColorResourceId(R.color.call_screen_color_item_1)
                    }
                    2 -> {
                        avatarAndName.setItemIsBottom(true)
                        avatarAndName.setPersonal(false)
                        avatarAndName.setColorResourceId(R.color.call_screen_color_item_2)
                    }
                    3 -> {
                        avatarAndName.setItemIsBottom(true)
                        avatarAndName.setPersonal(false)
                        avatarAndName.setColorResourceId(R.color.call_screen_color_item_3)
                    }
                }
            }
            // Positions 0 and 1 share the top half side by side. Position 2 spans the full width
            // of the bottom half. Only position 1 is personal.
            3 -> {
                if (position != 2) {
                    itemWith = (screenWith / 2).dpToPx()
                    itemHeight = (screenHeight / 2).dpToPx()
                    avatarAndName.setItemWith(itemWith)
                    avatarAndName.setIteHeight(itemHeight)
                } else {
                    itemWith = (screenWith).dpToPx()
                    itemHeight = (screenHeight / 2).dpToPx()
                    avatarAndName.setItemWith(itemWith)
                    avatarAndName.setIteHeight(itemHeight)

                }
                when (position) {
                    0 -> {
                        avatarAndName.setPersonal(false)
                        avatarAndName.setItemIsBottom(false)
                        avatarAndName.setColorResourceId(R.color.call_screen_color_item_0)
                    }
                    1 -> {
                        avatarAndName.setPersonal(true)
                        avatarAndName.setItemIsBottom(false)
                        avatarAndName.setColorResourceId(R.color.call_screen_color_item_1)
                    }
                    2 -> {
                        avatarAndName.setPersonal(false)
                        avatarAndName.setItemIsBottom(true)
                        avatarAndName.setColorResourceId(R.color.call_screen_color_item_2)
                    }
                }
            }
            // Two full-width halves stacked vertically. The top one, position 0, is personal.
            2 -> {
                itemWith = (screenWith).dpToPx()
                itemHeight = (screenHeight / 2).dpToPx()
                avatarAndName.setItemWith(itemWith)
                avatarAndName.setIteHeight(itemHeight)
                when (position) {
                    0 -> {
                        avatarAndName.setPersonal(true)
                        avatarAndName.setItemIsBottom(false)
                        avatarAndName.setColorResourceId(R.color.call_screen_color_item_0)
                    }
                    1 -> {
                        avatarAndName.setItemIsBottom(true)
                        avatarAndName.setPersonal(false)
                        avatarAndName.setColorResourceId(R.color.call_screen_color_item_1)
                    }
                }
            }
            // A single member fills the whole screen and is personal.
            1 -> {
                itemWith = screenWith.dpToPx()
                itemHeight = screenHeight.dpToPx()
                avatarAndName.setItemWith(itemWith)
                avatarAndName.setIteHeight(itemHeight)
                avatarAndName.setPersonal(true)
                avatarAndName.setItemIsBottom(false)
                avatarAndName.setColorResourceId(R.color.call_screen_color_item_0)
            }
        }
    }


    /**
     * The avatar's cancel button reports the current member to onCancelMember. The delegate is
     * weak, so nothing happens once the listener is gone.
     */
    override fun cancelButtonClick() {
        delegate?.get()?.onCancelMember(chatmember)
    }

    /**
     * The caption is set before sizing, and it may change item.callState for the caller too. The
     * delegate is stored before the avatar's listener is registered, so a cancel click reaches the
     * current listener.
     */
    fun configItem(memberCount: Int, position: Int, item: ChatMember, delegate: WeakReference<GroupCallListener>?) {
        this.chatmember = item
        this.delegate = delegate
        avatarAndName.setDelegate(this)
        avatarAndName.setPosition(position)
        checkItemCallStatus(item, avatarAndName)
        itemWithAndHeightCheck(memberCount, position)
        avatarAndName.setName(item.displayName.toString())
        avatarAndName.loadAvatar(item.number, false)
    }

    /**
     * Ignores the parent's measure specs and reports the size computed by the last configItem.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        avatarAndName.measure(itemWith, itemHeight)
        setMeasuredDimension(itemWith, itemHeight)
    }
}
