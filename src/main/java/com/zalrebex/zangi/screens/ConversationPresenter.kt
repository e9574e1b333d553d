/*
 * Receives chat-service callbacks for the conversation screen. Most events go to a screen listener
 * held through a weak reference, so nothing is delivered until setListener is called or after that
 * screen is collected. Storage work goes to NotificationHelper's transportService, and message
 * building goes to BaseCallScreenFragment's invite manager. An incoming message is checked against
 * ChatScreenManager.currentConversation to decide between playing a sound and handing it to the
 * listener. Draft text is saved on MainApplication.mainExecutor by an inner runnable, which posts
 * the caller's callback to the main thread only when the stored draft actually changed.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.text.TextUtils
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatServiceListener
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.utils.ImageLoader
import java.lang.ref.WeakReference

class ConversationPresenter : ChatServiceListener {
    private var tag = "ConversationPresenter"
    /**
     * Held weakly so the presenter does not keep the screen alive; every listener?.get() call does
     * nothing while this is null or the screen has been collected.
     */
    private var listener: WeakReference<ChatEventListener>? = null

    override fun onMessageReceived(message: ZangiMessage) {
        message?.let { Logger.info(tag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived=" + it.msgId) } ?: Logger.error(tag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived = is Null")
        // Returns before message.chat is read below.
        message ?: return
        val conversation = ChatScreenManager.currentConversation
        // The message counts as not shown when no chat is open, when the open chat is new, or when
        // its jid differs from message.chat; with chat "a" open and a message for "b", the sound
        // path runs and the listener is not told.
        if (conversation == null || conversation.isNew || conversation.conversationJid != message.chat) {
            Logger.info(tag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived conversation not opened=" + message.msgId)
            // The sound plays only when the chat sound setting is stored as true; a missing
            // setting reads as false.
            if (BaseCallScreenFragment.getSettings().getBoolean(AppConstants.chatSettingsSoundKey, false)) {
                // MediaPlayer.create may return null, hence the safe call; no reference is kept,
                // so the completion listener releases the player itself.
                MediaPlayer.create(MainApplication.getContext(), R.raw.receive_message)?.apply {
                    setOnCompletionListener { it.release() }
                    start()
                }
            }
        } else {
            Logger.info(tag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived conversation dont know =" + message.msgId)
            listener?.get()?.onMessageReceived(message)
        }
        // Runs after both branches, setting animateOnShow whenever isVideoActive is true.
        NotificationHelper.getInstance().settingsService.apply { if (this.isVideoActive) ChatScreenManager.animateOnShow = true }
    }

    override fun onMessageSentState(isSuccess: Boolean, message: ZangiMessage) {
        listener?.get()?.onMessageSentChanged(isSuccess, message)
    }

    override fun onMessageStatusChanged(message: ZangiMessage, jid: String) {
        message?.let {
            // A null or empty jid falls back to message.chat as the chat whose message state is
            // updated.
            if (jid.isNullOrEmpty())
                listener?.get()?.onMessageStateUpdated(message, message.chat)
            else
                listener?.get()?.onMessageStateUpdated(message, jid)
        } ?: Logger.error(tag, "updateConversationWithMessage -> message is null")
    }

    override fun onConversationAdded(conversation: Conversation) {
        // Only stores the conversation; the listener is not notified here.
        NotificationHelper.getInstance().transportService.insertConversation(conversation)
    }
    override fun onJidSelected(jid: String) {
        // The chat on screen is read: its unread count is cleared, and seen receipts are sent.
        if (ChatScreenManager.isConversationOpen(jid)) {
            NotificationHelper.getInstance().conversationStore.markConversationAsRead(jid)
            SignalingMessageHandler.sendSeenForUid(jid)
            Logger.info(tag, "sendMessagesSeen")
        }
    }

    override fun onConversationNameChanged(conversation: Conversation, action: String) {
        listener?.get()?.onConversationUpdated(conversation, action)
    }

    override fun onRegistrationEvent(args: RegistrationEventArgs) {
        listener?.get()?.onRegistrationEvent(args)
    }

    override fun onMessageFlagChanged(key: String, isSuccess: Boolean, message: ZangiMessage) {
        BaseCallScreenFragment.getInviteManager().updateMessageState(isSuccess, message)
    }

    override fun onJidRemoved(jid: String) {
        listener?.get()?.onTitleChanged(jid)
    }

    override fun onSendResult(result: Boolean, json: String, width: Int) {
        BaseCallScreenFragment.getInviteManager().updateStatus(result, json, width)
    }
    override fun createReplyMessage(location: String, canCopy: Boolean, msg: String, message: ZangiMessage): ZangiMessage? {
        // The msg argument is passed on as the reply text.
        return BaseCallScreenFragment.getInviteManager().createMessage(location, canCopy, msg, message)
    }

    override fun createMessage(jid: String, filePath: String, thumbnail: String, isImage: Boolean, attr: Map<String, Int>?, replayMessage: ZangiMessage?, isComressed: Boolean): ZangiMessage? {
        return BaseCallScreenFragment.getInviteManager().createMessage(jid, filePath, thumbnail, isImage, attr, replayMessage, isComressed)
    }

    override fun sendText(selectedConversation: Conversation, text: CharSequence, callback: (String) -> Unit) {
        // The conversation is looked up and saved on MainApplication.mainExecutor; the
        // callback is later posted through MainApplication.mainHandler.
        MainApplication.mainExecutor.execute(IncompleteTextUpdater(NotificationHelper.getInstance().transportService.getConversationByJid(selectedConversation.conversationJid), text, callback))
    }

    override fun getUnreadCount(conversationJid: String): Int {
        // Returns 0 for a null jid; otherwise the count is the size of the list of unread
        // messages.
        conversationJid ?: return 0
        return NotificationHelper.getInstance().transportService.getUnreadMessages(conversationJid).size
    }

    override fun getMessagesPage(conversationJid: String?, count: Int, offset: Int, msgId: Long?): List<ZangiMessage>? {
        conversationJid ?: return null
        // A null msgId picks the count/offset overload; a non-null msgId is passed on as an extra
        // argument to the other getMessages overload.
        return if (msgId == null) NotificationHelper.getInstance().transportService.getMessages(conversationJid, count, offset) else NotificationHelper.getInstance().transportService.getMessages(conversationJid, count, offset, msgId)
    }

    override fun onMembersChanged(jid: String, chatMember: List<ChatMember>) {
        // Only the open conversation is updated: its in-memory member list is replaced, then the
        // listener is asked to reset.
        if (ChatScreenManager.currentConversationJid == jid) {
            getCurrentConversation()?.zangiGroup?.actualMembers = chatMember
            listener?.get()?.onSessionReset()
        }
    }

    override fun onMessageDeleted(message: ZangiMessage) {
        listener?.get()?.onMessageDelivered(message)
    }

    override fun getMessageById(messageId: String): ZangiMessage? {
        return NotificationHelper.getInstance().transportService.getMessageById(messageId)
    }

    override fun onTransferEvent(state: MessagingService.CompressState, progress: Int, msgId: String?, fileSize: Long) {
        listener?.get()?.onFileTransferProgress(state, progress, msgId, fileSize)
    }

    override fun onMessageDelivered(message: ZangiMessage) {
        if (ChatScreenManager.currentConversation?.conversationJid == message.chat) {
            listener?.get()?.onMessageRemoved(message)
        }
        NotificationHelper.getInstance().settingsService.apply { if (this.isVideoActive) ChatScreenManager.animateOnShow = true }
    }

    override fun getCurrentConversation(): Conversation? {
        return ChatScreenManager.currentConversation
    }

    override fun onJidAdded(msgId: String) {
        listener?.get()?.onStatusText(msgId)
    }

    override fun onMessageFailed(message: ZangiMessage) {
        listener?.get()?.onMessageRead(message)
    }

    override fun onContactUpdated(type: String, msgId1: String?, msgId2: String) {
        listener?.get()?.onContactUpdated(type, msgId1, msgId2)
    }

    override fun onMessageRead(message: ZangiMessage) {
        message?.let {
            listener?.get()?.onMessageFailed(message, message.chat)
        } ?: Logger.error(tag, "updateConversationWithMessage -> message is null")
    }

    override fun onRefresh() {
        listener?.get()?.onRefresh()
    }

    override fun getConversationByJid(number: String?): Conversation? {
        return NotificationHelper.getInstance().transportService.getConversationByJid(number)
    }

    override fun showNotification(message: ZangiMessage, bitmapKey: String, context: Context, replayMessage: ZangiMessage?) {
        // The cached bitmap under bitmapKey is moved into message.cachedThumb: it is read, then
        // removed, so the cache no longer holds it after this call.
        ImageLoader.getCache().also { imageCache ->
            bitmapKey?.let {
                message.cachedThumb = imageCache.getBitmapFromCache(it)
                imageCache.removeBitmapFromCache(it)
            }
        }
         // Runs after the thumbnail is attached, so the replacing message already carries
         // cachedThumb.
         BaseCallScreenFragment.getInviteManager().replaceMessage(message, replayMessage)
    }

    /**
     * Takes the conversation looked up when sendText ran; if that is null or its jid is empty, run
     * does nothing and the callback is never called.
     */
    private inner class IncompleteTextUpdater(private val conversation: Conversation?, private val text: CharSequence?, private val callback: ((String) -> Unit)?) : Runnable {
        override fun run() {
            if (conversation != null && !TextUtils.isEmpty(conversation.conversationJid)) {
                // Inserts the conversation when transportService lacks it, so updateConversation
                // below has an entry to change.
                if (!NotificationHelper.getInstance().transportService.hasConversation(conversation.conversationJid)) NotificationHelper.getInstance().transportService.insertConversation(conversation)
                // A null text is stored as an empty draft.
                val textValue = text?.let { text?.toString() } ?: ""
                // An unchanged draft causes no save, no callback and no notification; with
                // incompleteText "hi" and text "hi", nothing happens.
                if (!TextUtils.equals(conversation.incompleteText, textValue)) {
                    conversation.incompleteText = textValue
                    Logger.log(tag, "__setIncompleteText__  SET  jid = " + conversation.conversationJid + " setIncompleteText = " + textValue)
                    NotificationHelper.getInstance().transportService.updateConversation(conversation)
                    // The callback is posted to the main thread before CONVERSATION_CHANGED is
                    // sent, but it runs later on the main thread.
                    MainApplication.mainHandler.post(JidCallbackTask())
                    val intent = Intent()
                    // CONVERSATION_CHANGED observers read the changed jid from this extra.
                    intent.putExtra("com.zalrebex.sociosnetwork.c_jid", conversation.conversationJid)
                    NotificationCenter.postNotification(NotificationCenter.NotificationId.CONVERSATION_CHANGED, intent)
                }
            }
        }

        /**
         * Reads the enclosing runnable's callback and conversation; it is posted only after run
         * found both conversation and its jid non-empty, which the !! below relies on.
         */
        private inner class JidCallbackTask() : Runnable {
            override fun run() {
                callback?.let { c -> c(conversation?.conversationJid!!) }
            }
        }
    }

    /**
     * Passing null detaches the screen; forwarded events are then dropped.
     */
    fun setListener(listener: WeakReference<ChatEventListener>?) {
        this.listener = listener
    }

    fun getTag(): String {
        return tag
    }

}
