/*
 * Implements the conversation adapter callbacks by forwarding each one to the owning
 * ConversationFragment, its bottom sheet and screen views, ChatScreenManager or the call session
 * manager. Most methods are small UI toggles. scrollToMessageId may start a MessageLoader thread,
 * and its MessageLoadCallback returns to the UI thread to update the list and scroll. openMedia
 * debounces taps and opens the gallery either as an activity or, through a posted
 * MediaBrowserOpener, as a fragment. Most view access is null-safe, so callbacks that arrive after
 * the views are gone usually do nothing.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.navigation.VoiceMessageManager

internal class MessageActionHandler(val fragment: ConversationFragment) :
    ConversationAdapter.ConversationCallbacks {

    override fun playVoiceMessage(z: Boolean, zangiMessage: ZangiMessage) {
        fragment.showReplyView(z, zangiMessage)
    }

    override fun showAvatarDetail(message: ZangiMessage) {
        fragment.handleMessageAction(message)
    }

    /**
     * Clears any reply target and the current message, then puts the given message into edit mode
     * in the bottom sheet. It focuses the input with the cursor at the end and reports to the call
     * service with a group flag.
     */
    override fun onMessageDeleted(message: ZangiMessage) {

        if (fragment.bottomSheet2?.mReplyMessage != null) {
            fragment.bottomSheet2?.mReplyMessage = null
        }
        if (ChatScreenManager.currentMessage != null) {
            ChatScreenManager.currentMessage = null
        }
        fragment.bottomSheet2?.setEditedMessage(message)
        dismissPopups()
        fragment.bottomSheet2?.messageInput?.requestFocus()
        // The cursor moves to the end of the current text, or to 0 when the input or its text is
        // null.
        fragment.bottomSheet2?.messageInput?.setSelection(fragment.bottomSheet2?.messageInput?.text?.length ?: 0)
        // 1 for a group conversation, and 0 otherwise, including when there is no conversation.
        var isGroupChat = 0
        if (fragment.conversation2 != null && fragment.conversation2!!.isGroup) {
            isGroupChat = 1
        }

        // Skipped when there is no conversation jid. Edit mode is reported as false when the
        // bottom sheet is missing.
        fragment.conversation2?.conversationJid?.let { ConversationFragment.getCallService(fragment)?.onSendResult(fragment.bottomSheet2?.isEditMode() == true, it, isGroupChat) }
    }

    override fun isInteractive(): Boolean {
        return ChatScreenManager.isEnabled
    }

    override fun refreshList() {
        ConversationFragment.runRefreshMessages(fragment)
    }

    override fun clearUnreadView() {
        fragment.conversationScreen2?.infoNewMessage?.visibility = View.GONE
    }

    /**
     * Stops playback only while a voice message is in the IN_PLAY state; other states are left
     * alone.
     */
    override fun notifyDataChanged() {
        if (BaseCallScreenFragment.getCallSessionManager()
                .playState == VoiceMessageManager.VoiceState.IN_PLAY
        ) {
            BaseCallScreenFragment.getCallSessionManager().stopPlayback()
        }
    }

    override fun getUnreadView(): TextView? {
        return fragment.conversationScreen2?.mInfoNewMessage
    }

    override fun isUnreadViewHidden(): Boolean {
        return ConversationFragment.isAttached(fragment)
    }

    /**
     * Resets the bottom sheet to its first state only while a voice message is playing; otherwise
     * nothing changes.
     */
    override fun dismissPopups() {
        if (BaseCallScreenFragment.getCallSessionManager()
                .playState == VoiceMessageManager.VoiceState.IN_PLAY
        ) {
            fragment.bottomSheet2?.backToFirstState()
        }
    }

    /**
     * True unless the conversation has a group with a member list that does not contain a
     * ChatMember built from the identity username with the OWNER role. The match depends on
     * ChatMember equality. Conversations without a group or without a member list count as active.
     */
    override fun isSelectionActive(): Boolean {
        var isActive = true
        if (fragment.conversation2 != null) {
            if (fragment.conversation2!!.zangiGroup != null && fragment.conversation2!!.zangiGroup!!.actualMembers != null) {
                isActive = fragment.conversation2!!.zangiGroup!!.actualMembers
                    .contains(ChatMember(fragment.identityUsername, MemberRole.OWNER))
            }
        }
        return isActive
    }

    override fun scrollToEnd() {
        fragment.conversationScreen2?.scrollButton?.visibility = View.GONE
    }

    /**
     * True when the keyboard is open; otherwise true only if the smiles view exists and is
     * visible. False when there is no bottom sheet.
     */
    override fun hasPendingSelection(): Boolean {
        var pending = false
        if (fragment.bottomSheet2?.keyboardIsOpen == true) {
            pending = true
        } else if (fragment.bottomSheet2?.chatSmilesView != null) {
            pending = fragment.bottomSheet2?.chatSmilesView?.visibility == View.VISIBLE
        }
        return pending
    }

    override fun openUserProfileInfoPage(s1: String?) {
        fragment.openProfile(s1)
    }

    /**
     * A null flag throws because of the non-null assertion.
     */
    override fun setEmptyPlaceholder(b1: Boolean?) {
        fragment.conversationScreen2?.showTransparentLayerOnBackground(b1!!)
    }

    /**
     * Scrolls straight to the message when its id is among the adapter's loaded messages.
     * Otherwise, a background thread loads a page anchored at l and scrolls after that page is
     * applied. Example: with ids 10 to 20 loaded, l = 15 scrolls at once, while l = 3 starts a
     * MessageLoader.
     */
    override fun scrollToMessageId(l: Long) {
        val messages = ConversationFragment.getMessageAdapter(fragment)?.messages

        // Shared holder that starts with the current list. MessageLoader later replaces its
        // element with the loaded page, which MessageLoadCallback then reads.
        val result = Ref.ObjectRef<Any?>()

        result.element = messages
        var flag = false
        // A null message list is treated as empty, which forces a load.
        for (msg in (result.element as List<*>?).orEmpty()) {
            if ((msg as ZangiMessage).id == l) {
                flag = true
                break
            }
        }
        // The message is not in the loaded list yet, so load the page around it first
        if (!flag) {
            val ml = MessageLoader(this, result, l)
            val thread = Thread(ml)
            thread.start()
        } else {
            // The timestamp is set before scrolling, the same order MessageLoadCallback uses.
            fragment.timestamp = l
            fragment.scrollToMessage(l)
        }
    }

    override fun setScrollToBottomListener(infoClickListener: View.OnClickListener) {
        fragment.conversationScreen2?.infoNewMessage?.setOnClickListener(infoClickListener)
        fragment.conversationScreen2?.infoNewMessage?.visibility = View.VISIBLE
    }

    /**
     * Marks the keyboard closed before hiding it, so hasPendingSelection reports false for the
     * keyboard afterwards.
     */
    override fun clearSelection() {
        fragment.bottomSheet2?.keyboardIsOpen = false
        fragment.hideKeyboard(fragment.bottomSheet2?.messageInput)
        fragment.bottomSheet2?.backToFirstState()
    }

    override fun setPersonalChat(z: Boolean) {
        ConversationFragment.setPersonalChat(fragment, z)
    }

    /**
     * Skipped when the fragment is not added to an activity.
     */
    override fun showMessageDetail(zangiMessage: ZangiMessage) {
        if (fragment.isAdded) {
            fragment.prepareMessageInfo(zangiMessage)
        }
    }

    override fun openMedia(view: View, message: ZangiMessage, currentMsgId: String) {

        fragment.hideKeyboard(fragment.bottomSheet2?.messageInput)
        fragment.bottomSheet2?.messageInput?.clearFocus()
        // API 18 and lower open the gallery as a separate activity with request code 500, passing
        // the chat jid and message id as extras; the tap debounce below does not apply there.
        if (Build.VERSION.SDK_INT <= 18) {
            val jidUser = message.chat
            val id = message.msgId
            val galeryBrowser = Intent(fragment.activity, ApplicationGalleryBrowser::class.java)
            galeryBrowser.putExtra("message_jid", jidUser)
            galeryBrowser.putExtra("message_id", id)
            galeryBrowser.putExtra("reverse_order", false)
            fragment.startActivityForResult(galeryBrowser, 500)
        } else {
            // Taps within 1000 ms of the value from getSelectedMessageId are ignored. For example,
            // a tap at 5000 after 4500 returns, while one at 5600 proceeds and is stored as the
            // new last time.
            val tapTime = System.currentTimeMillis()

            val mSelectedMessageId = ConversationFragment.getSelectedMessageId(fragment)
            if (tapTime - mSelectedMessageId < 1000) {
                return
            }
            ConversationFragment.setLastTimestamp(fragment, tapTime)
            fragment.activity?.let {
                // When the keyboard is showing, it is hidden first and opening waits 100 ms;
                // otherwise the opener is posted with no delay.
                var delayMillis = 0L
                if (fragment.isKeyboardVisible) {
                    fragment.hideKeyboard(view)
                    delayMillis = 100L
                }

                view.postDelayed(
                    MediaBrowserOpener(it, this, currentMsgId, message),
                    delayMillis
                )
            }
        }
    }
}
