/*
 * Turns incoming signaling events into local state and builds some outgoing chat messages.
 * onSignalingEvent parses each event into a signaling object. Status events (server received,
 * received, delivered, seen) update message status and remove acknowledgements from pendingQueue;
 * other events go to dispatchSignalingEvent. Text messages become message objects and pass through
 * an ordered chain of handlers (network, crypt, delete/edit, friend, group call, file part) before
 * eventListener stores them, and batch containers are unpacked entry by entry. All methods share
 * messageStore, eventListener and configurationService, which must be set from outside, as well as
 * the pending queue and two lazily cached settings.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import android.text.TextUtils
import com.zalrebex.zangi.core.FileWorker.BadMessageBean
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.FileWorker.MessagingServiceEncryption
import com.zalrebex.zangi.core.MessageEvent
import com.zalrebex.zangi.core.ChatEventAction
import com.zalrebex.zangi.core.EventType
import com.zalrebex.zangi.core.Signaling.Factory
import com.zalrebex.zangi.core.Signaling.SignalingBase
import com.zalrebex.zangi.core.Signaling.SignalingBatch
import com.zalrebex.zangi.core.Signaling.SignalingGroupInfo
import com.zalrebex.zangi.core.Signaling.SignalingMessage
import com.zalrebex.zangi.core.Signaling.SignalingMessageFromConference
import com.zalrebex.zangi.core.Signaling.SignalingPartMessage
import com.zalrebex.zangi.core.Signaling.SignalingStatus
import com.zalrebex.zangi.core.Signaling.SignalingTransferFileUrls
import com.zalrebex.zangi.core.Signaling.SignalingTyping
import com.zalrebex.zangi.core.Signaling.SignalingUserActivityList
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.endtoend.services.BAD_MESSAGE
import com.zalrebex.zangi.core.enums.FriendRequestType
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.giphy.ImageCache
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RequestServiceNativeController
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.http.VirtualNetworkErrorMSG
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SystemMessageProfileModul
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.pending.PendingMessage
import com.zalrebex.zangi.core.pending.PendingMessageType
import com.zalrebex.zangi.core.pending.PendingQueue
import com.zalrebex.zangi.core.pending.PendingType
import com.zalrebex.zangi.core.dataaccess.dao.GiphyDao
import com.zalrebex.zangi.core.api2.PreferenceStore
import com.zalrebex.zangi.core.activity.LastActivityManager
import com.zalrebex.zangi.core.cache.MessageCache
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.utils.CallNameHolder
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.screens.ChatScreenManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A single shared instance, so every field below is process-wide state; parseBatchMessage locks on
 * this object so that only one batch is unpacked at a time.
 */
object SignalingMessageHandler {
  /**
   * Most reads and writes go through safe calls, so while this is unset they do nothing;
   * isShowSeenEnabled still needs it set, because the cached flag is asserted non-null there.
   */
  var messageStore: ZangiDatabase? = null
  /**
   * Receives the storage, UI and group callbacks; when it is null those steps are skipped, and
   * processIncoming never returns true, so no message reaches receivedMessages.
   */
  var eventListener: MessagingService? = null
  /**
   * Held weakly; getGiphyDao needs the context still alive on its first call, after which the DAO
   * is kept.
   */
  var contextRef: WeakReference<Context>? = null

  /**
   * identityUsername falls back to "" when the key is missing, while requireIdentityUsername
   * throws if this service is unset.
   */
  var configurationService: PreferenceStore? = null
  /**
   * Lazily loaded from the SHOW_SEEN setting (default true); resetShowSeenCache clears it so the
   * next check rereads the stored value.
   */
  private var showSeenCache: Boolean? = null
  /**
   * Lazily loaded from the profile's "continue" flag (default false); setContinueFlag can override
   * it, and passing null forces a reload on the next check.
   */
  private var continueCache: Boolean? = null
  private var dbHelper: GiphyDao? = null

  /**
   * Holds messages that eventListener accepted through processIncoming; handleTextMessage passes
   * this list and deletedMessages to sendNotifications after each text event.
   */
  private val receivedMessages: MutableList<ZangiMessage> = Collections.synchronizedList(ArrayList())
  /**
   * Receives the delete command messages themselves (not the messages they remove) from
   * handleDeleteMessage.
   */
  private val deletedMessages: MutableList<ZangiMessage> = Collections.synchronizedList(ArrayList())
  /**
   * Ids of edit messages already applied, so a second delivery of the same edit is ignored; the
   * list only grows.
   */
  private val editedMessageIds = ArrayList<String>()

  val identityUsername: String?
    get() = configurationService?.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")

  private val requireIdentityUsername: String
    get() = (configurationService ?: throw NullPointerException()).getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)

  /**
   * Holds outgoing delivery/seen acknowledgements and sent messages that still wait for a server
   * answer, looked up by message id.
   */
  private val pendingQueue = PendingQueue()

  /**
   * Creates the DAO on first use from the weakly held context, then returns the same instance on
   * later calls.
   */
  fun getGiphyDao(): GiphyDao {
    if (dbHelper == null) {
      dbHelper = GiphyDao(contextRef?.get() ?: throw NullPointerException())
    }
    return dbHelper ?: throw NullPointerException()
  }

  /**
   * Accepts either a JSON object or a JSON array. For example "[1,2]" fails as an object, then
   * parses as an array and returns true, while "abc" fails both and returns false; null and ""
   * return false before any parsing.
   */
  fun isValidJson(jsonString: String?): Boolean {
    if (TextUtils.isEmpty(jsonString)) {
      return false
    }
    try {
      JSONObject(jsonString)
    } catch (ex: JSONException) {
      try {
        JSONArray(jsonString)
      } catch (ex1: JSONException) {
        Logger.info("tomo", "invalid Json invalid invalid invalid " + jsonString + " " + ex1.message)
        return false
      }
    }
    return true
  }

  /**
   * Does nothing when showing seen is disabled; otherwise the seen report for one message runs on
   * a worker thread.
   */
  fun sendSeenForMessage(messageId: String) {
    if (!isShowSeenEnabled()) return
    ThreadUtils.runOnWorkerThread(MarkMessageSeenTask(messageId))
  }

  /**
   * Same as sendSeenForMessage, but for a whole chat identified by uid.
   */
  fun sendSeenForUid(uid: String) {
    if (!isShowSeenEnabled()) return
    ThreadUtils.runOnWorkerThread(MarkChatSeenTask(uid))
  }

  /**
   * A null entry is ignored; otherwise the entry is enqueued without being sent here.
   */
  fun savePending(pending: PendingMessage?) {
    if (pending == null) return
    pendingQueue.enqueue(pending)
  }

  fun clearPendingQueue() {
    pendingQueue.reloadFromCache()
  }

  fun queuePendingList(list: ArrayList<PendingMessage>) {
    pendingQueue.requeueAll(list)
  }

  fun hasPending(msgId: String): Boolean {
    return pendingQueue.hasMessage(msgId)
  }

  /**
   * Drops every queued entry for the id without using the result; reached for delivery-check
   * responses and delivery-notify results.
   */
  private fun clearPendingDelivery(messageId: String?) {
    if (messageId == null) return
    pendingQueue.takeMessagesById(messageId)
  }

  private fun clearPendingById(messageId: String?) {
    if (messageId == null) return
    pendingQueue.takeMessagesById(messageId)
  }

  /**
   * Picks the acknowledgement to queue for a received message and sets the message status to
   * match. An empty sender gives null and leaves the status untouched. When
   * createPendingForMessage returns null (own or network message, group-range type, acks disabled,
   * not deliverable), a delivery entry is created anyway and the status becomes delivery. When it
   * returns an entry, the status becomes seen, even if that entry is of type delivery.
   */
  private fun resolvePending(message: ZangiMessage): PendingMessage? {
    if (message.from == "") return null
    var pending = createPendingForMessage(message)

    if (pending == null) {
      message.status = MessageStatus.delivery

      pending = createPending(PendingMessageType.delivery, message)
    } else {
      message.status = MessageStatus.seen
    }
    return pending
  }

  /**
   * Removes the queued entries for the id, marks them preAckServer through savePendingList, then
   * tells the listener that each message-type entry reached the server.
   */
  private fun onServerReceived(messageId: String?) {
    if (messageId == null) return
    val fetchList = pendingQueue.takeMessagesById(messageId)

    savePendingList(fetchList)

    for (pending in fetchList) {
      if (pending.messageType === PendingMessageType.message) {
        eventListener?.markMessageServerReceived(pending.messageId)
      }
    }
  }

  /**
   * The order of the checks matters: each handler that returns true consumes the message.
   * handlePartMessage may return false after rewriting msgId to the related id, so the message
   * goes on as the original file message. Only messages that processIncoming accepts are kept for
   * notifications.
   */
  private fun onMessageReceived(message: ZangiMessage) {
    Logger.info(MessagingServiceTag.tag, "didReceiveMessage messagID = " + message.msgId)
    if (handleNetworkMessage(message)) return

    // Encrypted messages stop here; whatever handling they need happens inside
    // MessagingServiceEncryption.
    if (MessagingServiceEncryption.isCryptMessage(message)) return

    if (handleDeleteMessage(message)) return

    if (handleFriendMessage(message)) return

    // Returns false both for group-call messages, which it has already handled, and for group
    // messages that should not be shown.
    if (!shouldDisplayMessage(message)) return
    if (handlePartMessage(message)) return
    // Notification messages get their system profile set before the listener sees them.
    if (message.messageType === MessageType.notification) {
      SystemMessageProfileModul.getSystemMessageProfile(message)
    }
    if (eventListener?.processIncoming(message) == true) {
      receivedMessages.add(message)
    }
  }

  /**
   * Addresses the bad-message report to the message's conversation id, with an empty email when
   * none is stored; it throws if the conversation or msgId is missing.
   */
  private fun buildBadMessageBean(dbMsg: ZangiMessage): BadMessageBean {
    val badMessageBean = BadMessageBean()
    val dbMsgConversation = dbMsg.conversation ?: throw NullPointerException()
    badMessageBean.to = dbMsgConversation.conversationId
    badMessageBean.email = dbMsg.email ?: ""
    badMessageBean.msgId = dbMsg.msgId ?: throw NullPointerException()
    return badMessageBean
  }

  /**
   * Like onServerReceived, but reads the entries with findByMessageId instead of takeMessagesById
   * and reports a pre-ack to the listener.
   */
  private fun onReceivedStatus(messageId: String?) {
    if (messageId == null) return
    val list = pendingQueue.findByMessageId(messageId)
    savePendingList(list)
    for (pending in list) {
      if (pending.messageType === PendingMessageType.message) {
        eventListener?.markMessagePreAck(pending.messageId)
      }
    }
  }

  /**
   * Unpacks a batch container. The container itself is acknowledged first. Its entries are then
   * sorted by time, converted, acknowledged, marked silent except for the last one, and handled
   * one by one. Nested transport_locked entries recurse into this method; the JVM monitor behind
   * synchronized is reentrant, so the nested call does not block on the lock it already holds.
   */
  private fun parseBatchMessage(message: ZangiMessage) {
    synchronized<Unit>(this@SignalingMessageHandler) {
      val pending = resolvePending(message)
      if (pending != null) {
        pendingQueue.enqueueAndSend(pending)
      }
      // A missing msgInfo is parsed as an empty string; any result that is not a batch ends in the
      // error log at the end of this method.
      val response = Factory.signalingObject(message.msgInfo ?: "", ChatEventAction.batch)
      if (response is SignalingBatch) {
        val msgList = response.messages
        val statusList = response.statuses
        val pendingList = ArrayList<PendingMessage>()
        if (msgList != null) {
          // MessageTimeComparator puts the entries in time order, so the last entry in the sorted
          // list is the one that is not silent.
          val sortedList = msgList.sortedWith(MessageTimeComparator())
          // Bad-message reporting is held back for the whole batch. It is released and flushed
          // only after every entry and status has been handled. If the loop throws, the lock is
          // still released.
          MessagingServiceEncryption.lockBadMessages()
          try {
          for (i in sortedList.indices) {
            val msg = sortedList[i]
            val convMsg = ZangiMessage()
            convMsg.configure(msg)
            Logger.info(MessagingServiceTag.tag, "MG:msgId = " + convMsg.msgId + " time = " + convMsg.time)
            // The check is on the outer container's type, so entries unpacked from a
            // transport_locked container get no acknowledgement here.
            if (message.messageType !== MessageType.transport_locked) {
              val pendingMsg = resolvePending(convMsg)
              if (pendingMsg != null) {
                // A single entry is acknowledged at once. With three entries, all three
                // acknowledgements are gathered and requeued together after the statuses are
                // handled.
                if (sortedList.size == 1) {
                  pendingQueue.enqueueAndSend(pendingMsg)
                } else {
                  pendingList.add(pendingMsg)
                }
              }
            }
            // only the last message of a batch is not silent
            convMsg.isSilent = sortedList.size != 1 && i != sortedList.size - 1
            convMsg.isIncoming = true

            // A nested locked container is unpacked recursively, still inside this lock.
            if (convMsg.messageType === MessageType.transport_locked) {
              parseBatchMessage(convMsg)
            } else {
              onMessageReceived(convMsg)
            }
          }
          if (statusList != null) {
            for (signalingStatus in statusList) {
              // A "seen" status is recorded as delivered when the local show-seen setting is off;
              // status strings other than "seen" and "delivered" are skipped.
              if (signalingStatus.status == "seen") {
                if (isShowSeenEnabled()) {
                  handleSeen(signalingStatus, false)
                } else {
                  handleDelivered(signalingStatus, false)
                }
              } else if (signalingStatus.status == "delivered") {
                handleDelivered(signalingStatus, false)
              }
            }
          }
          if (pendingList.size > 0) pendingQueue.requeueAll(pendingList)
          } finally {
            MessagingServiceEncryption.unlockBadMessages()
          }
          // Runs only after the loop finishes without throwing; after an exception the lock is
          // still released, but nothing is flushed here.
          MessagingServiceEncryption.sendAllBadMessages()
        }
      } else {
        Logger.error(MessagingServiceTag.tag, "info is null can't pars msgInfo " + message.msgInfo)
      }
    }
  }

  /**
   * Only message-type entries with an id are marked preAckServer; delivery and seen
   * acknowledgements are skipped.
   */
  fun savePendingList(list: ArrayList<PendingMessage>) {
    for (pending in list) {
      if (pending.messageType === PendingMessageType.message) {
        if (pending.messageId != null) {
          updateStatus(pending.messageId ?: throw NullPointerException(), MessageStatus.preAckServer)
        }
      }
    }
  }

  /**
   * Saves the message through the transport service and then refreshes its chat; a null message is
   * ignored.
   */
  fun sendMessage(message: ZangiMessage?) {
    if (message == null) return
    ZangiEngine.getInstance().transportService.saveMessage(message)
    eventListener?.updateChatUi(message, message.chat)
  }

  /**
   * Writes the changed message back through updateMessage rather than removing it, then refreshes
   * the chat.
   */
  fun deleteMessage(message: ZangiMessage?) {
    if (message == null) return
    ZangiEngine.getInstance().transportService.updateMessage(message)
    eventListener?.updateChatUi(message, message.chat)
  }

  fun removeMessage(message: ZangiMessage) {
    ZangiEngine.getInstance().transportService.deleteMessage(message)
  }

  /**
   * Leaves everything unchanged when the cache cannot supply the message; the status is applied
   * only to a view state that already exists.
   */
  fun updateStatus(messageId: String, status: MessageStatus) {
    val vm = MessageCache.takeOrLoad(messageId, null, true) ?: return
    vm.viewState?.applyStatus(status)
  }

  /**
   * Entry point for every signaling event. Nothing is handled until the continue flag is true and
   * the event and its payload are present. Status events are handled inline and return; every
   * other event, including instant messages whose action is not seen, falls through to
   * dispatchSignalingEvent.
   */
  fun onSignalingEvent(m: MessageEvent?) {
    if (!isContinueEnabled()) {
      Logger.error(MessagingServiceTag.tag, "user is not log in")
      return
    }
    if (m == null) {
      Logger.error(MessagingServiceTag.tag, "event is null")
      return
    }

    // An event or action code that does not look up throws NullPointerException instead of being
    // logged and skipped.
    val type = EventType.lookup(m.eventType) ?: throw NullPointerException()
    val isntType = ChatEventAction.lookup(m.instMessageType) ?: throw NullPointerException()
    if (m.message == null) {
      Logger.error(MessagingServiceTag.tag, "event messageType is null")
      return
    }
    // The raw payload is decoded as UTF-8 only for this log line; parsing works on the bytes.
    Logger.info(MessagingServiceTag.tag, "SIGNALING_EVENT <- " + String(m.message!!, Charset.forName("UTF-8")) + " type = " + type + " isntType = " + isntType)

    // Uses both type codes and the optional JSON to choose the signaling class; a payload that
    // cannot be parsed ends with an error log.
    val obj = Factory.signalingObject(m.message!!, type, isntType, m.json)
    if (obj == null) {
      Logger.error(MessagingServiceTag.tag, "can't parse event")
      return
    }

    when (type) {
      EventType.chat_event_type_txt_msg_server_recieved -> {
        onServerReceived(if (obj is SignalingStatus) obj.msgId else null)
        return
      }

      EventType.chat_event_type_txt_msg_recieved -> {
        onReceivedStatus(if (obj is SignalingStatus) obj.msgId else null)
        return
      }

      EventType.chat_event_type_txt_msg_check_delivery_response, EventType.chat_event_result_dlv_notify -> {
        clearPendingDelivery(if (obj is SignalingStatus) obj.msgId else null)
        return
      }

      EventType.chat_event_type_txt_msg_delivered -> {
        handleDelivered(obj as? SignalingStatus)
        return
      }

      // A seen report is stored as delivered when the local user has turned showing seen off, so
      // that the seen state is never recorded.
      EventType.chat_event_type_inst_message -> {
        if (isntType === ChatEventAction.seen) {
          if (isShowSeenEnabled()) {
            handleSeen(obj as? SignalingStatus)
          } else {
            handleDelivered(obj as? SignalingStatus)
          }
          return
        }
      }

      // The server's answer to a seen report only clears that report from the queue.
      EventType.chat_event_type_inst_result_message -> {
        if (isntType === ChatEventAction.seen) {
          clearPendingById(if (obj is SignalingStatus) obj.msgId else null)
          return
        }
      }

      else -> {}
    }

    dispatchSignalingEvent(obj, type, m.thumb, isntType)
  }

  /**
   * Routes the remaining events by type; a reject is treated like an instant message, and unknown
   * types are ignored.
   */
  private fun dispatchSignalingEvent(obj: SignalingBase, type: EventType, thumb: ByteArray?, isntType: ChatEventAction) {
    Logger.info("tomik", "---------------------------" + type)
    when (type) {
      EventType.chat_event_type_txt_message -> handleTextMessage(obj as? SignalingMessage, thumb)

      EventType.chat_event_type_inst_message -> dispatchInstantMessage(obj, isntType)

      EventType.chat_event_type_inst_result_message -> dispatchInstantResult(obj, isntType)

      EventType.chat_event_type_reject -> dispatchInstantMessage(obj, isntType)

      EventType.chat_event_type_status_list -> handleUserActivity(obj as? SignalingUserActivityList)

      // These conference call acknowledgements only remove the matching queued request; a payload
      // without a msgId leaves the queue unchanged.
      EventType.call_event_conf_call_existing_ack,
      EventType.call_event_result_conf_cancel,
      EventType.call_event_result_conf_mute,
      EventType.call_event_result_conf_mute_all,
      EventType.call_event_result_conf_change_initiator -> {
        val msgId = (obj as? SignalingMessage)?.msgId
        if (msgId != null) pendingQueue.takeMessagesById(msgId)
      }

      // File parts are dropped until the encryption keys have been sent to the server.
      EventType.chat_event_type_part_message -> {
        if (!CryptManager.isSentKeysToServer()) return
        FileTransferManager.addPart((obj as? SignalingPartMessage))
      }

      EventType.group_call_event_mute -> ConferenceManager.groupCallEventMute(obj as? SignalingMessageFromConference)

      EventType.group_call_event_mute_all -> ConferenceManager.groupCallEventMuteAll(obj as? SignalingMessageFromConference)

      EventType.group_call_event_change_initiator -> ConferenceManager.groupCallEventChangeInitiator(obj as? SignalingMessageFromConference)

      EventType.group_call_event_create -> ConferenceManager.groupCallEventCreate(obj as? SignalingMessageFromConference)

      EventType.group_call_event_join -> ConferenceManager.groupCallEventJoin(obj as? SignalingMessageFromConference)

      EventType.group_call_event_add -> ConferenceManager.groupCallEventAdd(obj as? SignalingMessageFromConference)

      EventType.group_call_event_check -> ConferenceManager.groupCallEventCheck(obj as? SignalingMessageFromConference)

      EventType.group_call_event_end -> ConferenceManager.groupCallEventEnd(obj as? SignalingMessageFromConference)

      EventType.chat_event_transfer_file_paths -> RequestServiceNativeController.recivePaths(obj as SignalingTransferFileUrls)
      else -> {}
    }
  }

  /**
   * Handles server results for group commands this client sent: each one clears the matching
   * pending state in the listener, and a role change only posts a notification.
   */
  private fun dispatchInstantResult(base: SignalingBase?, action: ChatEventAction) {
    when (action) {
      ChatEventAction.group_create -> eventListener?.clearGroupCreatedState(base as? SignalingGroupInfo)
      ChatEventAction.group_join -> eventListener?.clearGroupCreatedStateOnRetry(base as? SignalingGroupInfo)
      ChatEventAction.group_leave -> eventListener?.onMemberDeleted(base as? SignalingGroupInfo)
      ChatEventAction.group_invite -> eventListener?.clearMemberAddedState(base as? SignalingGroupInfo)
      ChatEventAction.group_kick -> eventListener?.clearMemberRemovedState(base as? SignalingGroupInfo)
      ChatEventAction.group_changename -> eventListener?.clearNameChangedState(base as? SignalingGroupInfo)
      ChatEventAction.group_change_group_avatar -> eventListener?.clearAvatarChangedState(base as? SignalingGroupInfo)
      ChatEventAction.group_change_role -> NotificationCenter.postNotification(NotificationCenter.NotificationId.GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT, null)
      else -> {}
    }
  }

  /**
   * Handles group and presence events from others. Most group actions first refresh the group
   * through handleGroupInfo and then report the matching GroupCommand to RoomManager. A null info
   * skips the refresh, but RoomManager.response is still called with null.
   */
  private fun dispatchInstantMessage(base: SignalingBase?, action: ChatEventAction) {
    when (action) {
      ChatEventAction.composing -> handleTyping(base as? SignalingTyping, true)
      ChatEventAction.paused -> handleTyping(base as? SignalingTyping, false)
      ChatEventAction.onlinestatus -> handleUserActivity(base as? SignalingUserActivityList)
      ChatEventAction.group_create -> eventListener?.createdGroupEvent(base as? SignalingGroupInfo)
      ChatEventAction.group_create_info -> eventListener?.createdGroupEvent(base as? SignalingGroupInfo)
      ChatEventAction.group_leave -> handleGroupInfo(base as? SignalingGroupInfo)
      ChatEventAction.group_info -> handleGroupInfo(base as? SignalingGroupInfo)
      ChatEventAction.group_change_role_all -> {
        val `val` = base as? SignalingGroupInfo
        handleGroupInfo(`val`)
        RoomManager.response(GroupCommand.changeRoleAll, `val`)
      }
      ChatEventAction.group_change_role -> {
        val `val` = base as? SignalingGroupInfo
        handleGroupInfo(`val`)
        RoomManager.response(GroupCommand.changeRole, `val`)
      }
      ChatEventAction.group_member_edit_name -> {
        val `val` = base as? SignalingGroupInfo
        handleGroupInfo(`val`)
        RoomManager.response(GroupCommand.memberEditName, `val`)
      }
      ChatEventAction.group_member_edit_avatar -> {
        val `val` = base as? SignalingGroupInfo
        handleGroupInfo(`val`)
        RoomManager.response(GroupCommand.memberEditAvatar, `val`)
      }
      ChatEventAction.group_member_add_member -> {
        val `val` = base as? SignalingGroupInfo
        handleGroupInfo(`val`)
        RoomManager.response(GroupCommand.memberAddMember, `val`)
      }
      ChatEventAction.group_change_role_leave -> {
        val `val` = base as? SignalingGroupInfo
        handleGroupInfo(`val`)
        RoomManager.response(GroupCommand.changeRoleAndLeave, `val`)
      }
      ChatEventAction.group_delete_room -> {
        eventListener?.onSignalingGroupDeleted(base as? SignalingGroupInfo)
        RoomManager.response(GroupCommand.delete, base as? SignalingGroupInfo)
      }
      else -> {}
    }
  }

  /**
   * The listener stores the new group info before RoomManager is told about the change.
   */
  private fun handleGroupInfo(info: SignalingGroupInfo?) {
    if (info == null) return
    eventListener?.onSignalingGroupInfo(info)
    RoomManager.infoChanged(info)
  }

  /**
   * Transport messages are unpacked as batches. All other messages take the thumbnail bytes, queue
   * an acknowledgement and go through onMessageReceived. While keys are not yet on the server and
   * contacts sync is on, both paths drop the message; only the transport path also asks for a new
   * registration once keys are added.
   */
  private fun handleTextMessage(message: SignalingMessage?, thumb: ByteArray?) {
    if (message == null) return
    val msg = ZangiMessage()
    msg.configure(message)
    if (msg.messageType == MessageType.transport || msg.messageType == MessageType.transport_locked) {
      if (!CryptManager.isSentKeysToServer() && AppConstants.contactsSyncEnabled) {
        CryptManager.setRegisterToServerAgainAfterAddKeys(true)
        return
      }
      parseBatchMessage(msg)
    } else {
      if (!CryptManager.isSentKeysToServer() && AppConstants.contactsSyncEnabled) {
        return
      }
      msg.byteData = thumb
      val pending = resolvePending(msg)
      if (pending != null) {
        setBlockBatch(pending)
      }
      // For a message the listener can deliver, with show-seen on, the entry is of type seen, so
      // the message is marked silent.
      msg.isSilent = (pending ?: throw NullPointerException()).messageType === PendingMessageType.seen
      onMessageReceived(msg)
    }
    // Reached on both paths unless an early return was taken, so the notification lists are handed
    // on after every handled text event.
    eventListener?.sendNotifications(receivedMessages, deletedMessages)
  }

  private fun handleTyping(`val`: SignalingTyping?, state: Boolean) {
    if (`val` == null) return
    eventListener?.onTypingReceived(`val`)
  }

  /**
   * Ignores statuses without an id or sender. A status from the user's own account skips the
   * status update and the encryption-state change, but still clears the queue and informs the
   * listener; isE2ESupport counts as true only when it equals 1.
   */
  private fun handleDelivered(`val`: SignalingStatus?, updateStatus: Boolean = true) {
    if (`val` == null) return

    val isE2e = `val`.isE2ESupport == 1
    val msgId = `val`.msgId
    val from = `val`.from
    if (from == null || msgId == null) return
    if (from != UserProfileHelper.getUsername()) {
      updateStatus(msgId, MessageStatus.delivery)
      CryptManager.changeEncryptionState(isE2e, from)
    }

    pendingQueue.takeMessagesById(msgId)
    eventListener?.updateDeliveryStatus(msgId, from, isE2e)
    ZangiWrapper.messageProcessEnd(msgId)
  }

  /**
   * Mirrors handleDelivered with seen status and the seen ack, including the same own-account
   * rule.
   */
  private fun handleSeen(`val`: SignalingStatus?, updateStatus: Boolean = true) {
    if (`val` == null) return
    val isE2e = `val`.isE2ESupport == 1
    val msgId = `val`.msgId
    val from = `val`.from

    if (msgId == null || from == null) return
    if (from != UserProfileHelper.getUsername()) {
      updateStatus(msgId, MessageStatus.seen)
      CryptManager.changeEncryptionState(isE2e, from)
    }

    pendingQueue.takeMessagesById(msgId)

    Logger.info(MessagingServiceTag.tag, "SEEN Response - value: $msgId!!")

    eventListener?.updateSeenStatus(msgId, from, isE2e)
    ZangiWrapper.messageSeenAck(msgId)
  }

  /**
   * Returns false only for messages without a related id or of other types. A delete whose target
   * message or conversation is missing, or whose target is already deleted, is consumed without
   * any change. Otherwise the stored target becomes a delete-type row with the command's msgInfo
   * and empty text, and its flags are cleared.
   */
  private fun handleDeleteMessage(message: ZangiMessage): Boolean {
    if (message.rel == null) return false

    if (message.messageType === MessageType.delete) {
      val msg = messageStore?.getMessageById(message.rel ?: "")
      if (msg == null) return true

      val conversation = messageStore?.getConversation(msg.chat)
      if (conversation == null) return true

      if (MessageType.delete == msg.messageType) return true

      msg.messageType = MessageType.delete
      msg.msgInfo = message.msgInfo
      msg.msg = ""
      messageStore?.clearMessageFlags(msg)

      if (eventListener?.presenter != null) {
        eventListener?.presenter?.onMessageDeleted(msg)
      }

      // When the deleted message was the conversation's last message, the conversation row and its
      // chat are refreshed as well.
      val lastMessage = messageStore?.getLastMessage(conversation.conversationJid)
      if (lastMessage != null && lastMessage.msgId == message.rel) {
        eventListener?.updateChatUi(lastMessage, lastMessage.chat)
        messageStore?.updateConversationLastMessage(conversation, lastMessage, null)
      }

      deletedMessages.add(message)
      eventListener?.updateChatUi(msg, msg.chat)
      return true
    } else if (message.messageType === MessageType.edit) {
      return handleEditMessage(message)
    }
    return false
  }

  /**
   * Seven types, including none, are consumed here and passed to handleFriendRequest.
   */
  private fun handleFriendMessage(message: ZangiMessage): Boolean {
    if (message.msgType == MessageType.fromType(MessageType.friend_request) || message.msgType == MessageType.fromType(MessageType.friend_cancel) || message.msgType == MessageType.fromType(MessageType.friend_accept) || message.msgType == MessageType.fromType(MessageType.friend_decline) || message.msgType == MessageType.fromType(MessageType.friend_ignore) || message.msgType == MessageType.fromType(MessageType.friend_delete) || message.msgType == MessageType.fromType(MessageType.none)) {
      handleFriendRequest(message)
      return true
    }
    return false
  }

  /**
   * Reads the nickname and the referred flag from msgInfo when it holds valid JSON; plain text is
   * taken as the nickname, with referred 0. The JSON form must carry both keys, since org.json's
   * getString and getInt throw JSONException when a key is absent, and an empty nickname falls
   * back to firstName.
   */
  fun handleFriendRequest(msg: ZangiMessage) {
    val avatarHash = msg.avatarHash
    var from = msg.from
    val email = msg.email
    Logger.info("inviteFriendsRequestResponceWithType", "               " + msg.msgInfo)
    val isJson = isValidJson(msg.msgInfo)
    var nickname: String
    val referred: Int
    if (isJson) {
      val jsonObj = JSONObject(msg.msgInfo)
      nickname = jsonObj.getString("nickname")
      referred = jsonObj.getInt("referred")
    } else {
      nickname = msg.msgInfo ?: ""
      referred = 0
    }
    if (TextUtils.isEmpty(nickname)) {
      nickname = msg.firstName ?: ""
    }
    val inviteStatus = if (msg.msgType == MessageType.fromType(MessageType.friend_request)) {
      FriendRequestType.RECIVEDREQUEST.ordinal
    } else if (msg.msgType == MessageType.fromType(MessageType.friend_cancel)) {
      FriendRequestType.SENDCANCEL.ordinal
    } else if (msg.msgType == MessageType.fromType(MessageType.friend_accept)) {
      FriendRequestType.REQUESTACCEPT.ordinal
    } else if (msg.msgType == MessageType.fromType(MessageType.friend_decline)) {
      FriendRequestType.REQUESTDECLINE.ordinal
    } else if (msg.msgType == MessageType.fromType(MessageType.friend_delete)) {
      FriendRequestType.FRIEND_DELETE.ordinal
    } else {
      // Uses code rather than ordinal, unlike the other branches.
      FriendRequestType.NONE.code
    }

    // Loads the stored profile or starts a new one, then always overwrites its nickname and avatar
    // hash.
    val profile = ZangiEngine.getInstance().transportService.getProfile(from) ?: Profile()
    profile.nickName = nickname
    profile.img = avatarHash

    // The lookup by ext id and the new contact parse the sender as a Long, so a sender that is not
    // numeric throws NumberFormatException.
    var contact = ZangiEngine.getInstance().contactService.findContactByNumber(from)
    if (contact == null) {
      contact = ZangiEngine.getInstance().transportService.getContactByExtId((from ?: throw NullPointerException()).toLong())
    }
    // A contact that cannot be found is built from the sender, with a single number entry that
    // carries the profile.
    if (contact == null) {
      contact = ZangiContact()
      contact.firstName = nickname
      contact.lastName = ""
      contact.displayNumber = from
      contact.extId = (from ?: throw NullPointerException()).toLong()
      val number = ContactNumber()
      number.number = from
      number.fullNumber = from
      number.email = email
      number.setName(nickname)
      number.profile = profile
      val numbers = ArrayList<ContactNumber>()
      numbers.add(number)
      contact.numbers = numbers
    }
    contact.inviteFriendsStatus = inviteStatus
    contact.setIsMyRefer(referred)
    contact.inviteFriendText = msg.msg ?: ""
    contact.createDate = System.currentTimeMillis()

    // A delete removes the contact; a decline or cancel removes it and refreshes the SMS tab; a
    // request, accept, ignore or none saves the profile and the contact.
    if (inviteStatus == FriendRequestType.FRIEND_DELETE.ordinal) {
      ZangiEngine.getInstance().contactService.deleteContact(contact)
      NotificationCenter.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, contact)
      NotificationCenter.postNotification(NotificationCenter.NotificationId.FRIEND_DELETE, from)
    } else if (inviteStatus != FriendRequestType.REQUESTDECLINE.ordinal && inviteStatus != FriendRequestType.SENDCANCEL.ordinal) {
      ZangiEngine.getInstance().transportService.saveProfile(profile, from)
      ZangiEngine.getInstance().transportService.saveOrUpdateContact(contact, true)
    } else {
      ZangiEngine.getInstance().contactService.deleteContact(contact)
      NotificationCenter.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, contact)
      NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_SMS_TAB_LIST, from)
    }
    ContactCache.reload()
    // The contact-tab notification carries the sender only for an accept, so every other status
    // posts null.
    if (inviteStatus != FriendRequestType.REQUESTACCEPT.ordinal) {
      from = null
    }
    if (inviteStatus == FriendRequestType.RECIVEDREQUEST.ordinal) {
      NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_SMS_TAB_LIST, contact)
    }
    NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_CONTACT_TAB_LIST, from)
  }

  /**
   * Group-call messages were consumed and return false, and non-group messages are always shown. A
   * group message needs a sender that does not contain the own username as a substring, and a
   * leave message needs an existing conversation.
   */
  private fun shouldDisplayMessage(message: ZangiMessage): Boolean {
    if (handleGroupCallMessage(message)) return false

    if (!message.isGroup) return true

    val conversationJid = message.chat
    val from = message.from
    // Throws if the own username is not yet known.
    if (from == null || from.contains(UserProfileHelper.getUsername() ?: throw NullPointerException())) {
      return false
    }

    val conversation = messageStore?.getConversation(conversationJid)
    return message.messageType !== MessageType.leave || conversation != null
  }

  /**
   * Returns true for every group-call type, except that start_group_call is consumed only when the
   * listener returns a non-null answer, and that answer is returned as it is. Ringing, join, leave
   * and decline call ConferenceManager only when both from and msgInfo are present; leave and
   * decline still notify the listener without them.
   */
  private fun handleGroupCallMessage(message: ZangiMessage): Boolean {
    var result = false
    when (message.messageType) {
      MessageType.start_group_call -> {
        Logger.info("ssssssssssssssssssss", "ROOM_CALL_START __________$message")
        eventListener?.let {
          val response = eventListener?.handleGroupCallMessage(message, 39)
          if (response != null) {
            return response
          }
        }

        return result
      }
      MessageType.ringing_group_call -> {
        if (message.from != null && message.msgInfo != null) {
          Logger.info("ssssssssssssssssssss", "ROOM_CALL_RINGING____________ " + message.from)

          ConferenceManager.roomCallRinging(message)
        }
      }
      MessageType.join_group_call -> {
        if (message.from != null && message.msgInfo != null) {
          ConferenceManager.roomCallJoin(message)
          eventListener?.handleGroupCallMessage(message, 41)
        }
        Logger.info("ssssssssssssssssssss", "ROOM_CALL_JOIN ___________$message")
      }
      MessageType.leave_group_call -> {
        if (message.from != null && message.msgInfo != null) {
          ConferenceManager.roomCallLeave(message)
        }
        eventListener?.handleGroupCallMessage(message, 42)
        Logger.info("ssssssssssssssssssss", "ROOM_CALL_LEAVE _________ " + message.from)
      }
      MessageType.decline_group_call -> {
        if (message.from != null && message.msgInfo != null) {
          ConferenceManager.roomCallDecline(message)
        }
        eventListener?.handleGroupCallMessage(message, 43)
        Logger.info("ssssssssssssssssssss", "ROOM_CALL_DECLINE _________" + message.from)
      }
      MessageType.end_group_call -> {
        ConferenceManager.roomCallEnd(message)
        eventListener?.handleGroupCallMessage(message, 44)
        Logger.info("ssssssssssssssssssss", "ROOM_CALL_END _________$message")
      }
      MessageType.group_call_video -> {
        Logger.info("ssssssssssssssssssss", "ROOM_CALL_VIDEO" + message.from)
      }
      MessageType.group_call_current_members -> {
        Logger.info("ssssssssssssssssssss", "ROOM_CALL_CURRENT_MEMBERS _______ $message")
        ConferenceManager.changeOrCreateCurrentMembersInConference(message)
      }
      MessageType.group_call_mute -> {
        Logger.info("ssssssssssssssssssss", "ROOM_CALL_MUTE __________$message")
        ConferenceManager.handleMuteEvent(message)
      }
      MessageType.group_change_initiator -> {
        ConferenceManager.roomCallChangeInitiator(message)
        Logger.info("ssssssssssssssssssss", "ROOM_CALL_CHANGE_INITIATOR __________" + message.from)
      }
      else -> return result
    }
    return true
  }

  /**
   * Handles file-part control messages that point at a stored file message through rel. An empty
   * rel lets the message pass. A cancel or failure cancels the transfer and passes the message on
   * as the original. A bare number reuploads that part and consumes the message. Otherwise the
   * part is added and the message passes on.
   */
  private fun handlePartMessage(message: ZangiMessage): Boolean {
    if (message.rel == null || message.rel == "") return false

    Logger.info(MessagingServiceTag.tag, "part -> transfer message " + message.msgId)
    val dbMessage = ZangiEngine.getInstance().transportService.getMessageById(message.rel)
    val partMessage = SignalingPartMessage()
    partMessage.configure(message)
    /*when part_message is canceled or transfer is broke by error*/
    if (message.transferStatus === MessageTransferStatus.transferCancel || message.transferStatus === MessageTransferStatus.transferFailed || message.transferStatus === MessageTransferStatus.transferFaildByEncryption) {
      // When the stored message is missing, both comparisons are true, so the transfer is still
      // cancelled.
      if (dbMessage?.transferStatus !== MessageTransferStatus.transferFailed && dbMessage?.transferStatus !== MessageTransferStatus.transferDone) {
        FileTransferManager.cancelTransfer(message.rel ?: throw NullPointerException(), MessageTransferStatus.transferCancel)
      }
      message.msgId = message.rel ?: throw NullPointerException()
      message.rel = null
      return false
    } else if (message.msg != "" && !(message.msg ?: throw NullPointerException()).contains("msgId")) {
      partMessage.partNumber = Integer.parseInt(message.msg ?: throw NullPointerException())
      FileTransferManager.reUploadPart(partMessage)
      return true
    }

    // When the stored message is missing, this is true and the part is still added; a stored size
    // of 0 is first filled from the part's size string.
    if (dbMessage?.transferStatus !== MessageTransferStatus.transferDone) {
      if (dbMessage != null) {
        if (dbMessage.fileSize == 0L) {
          dbMessage.fileSize = java.lang.Long.parseLong(partMessage.fileSize)
        }
      }

      FileTransferManager.addPart(partMessage)
    }

    // The message now carries the original file message's id, so later handlers treat it as that
    // message.
    message.msgId = message.rel ?: throw NullPointerException()
    message.rel = null
    return false
  }

  /**
   * Always consumes the message. Guards drop edits with no rel, edits whose target is missing, and
   * edits already applied. Only incoming one-to-one targets that are not crypt or bad messages
   * have the new text decrypted, and only when the edit has a key; group and outgoing edits use
   * the text as it is.
   */
  private fun handleEditMessage(message: ZangiMessage): Boolean {
    if (message.rel == null) return true
    var text = message.msg ?: ""
    val dbMessage = messageStore?.getMessageById(message.rel ?: "") ?: run {
      Logger.info(MessagingServiceTag.tag, "can't find edited message " + message.msgId)
      return true
    }

    if (editedMessageIds.contains(message.msgId)) {
      Logger.info(MessagingServiceTag.tag, "message already edited " + message.msgId)
      return true
    }

    // The id is recorded before decryption, so an edit whose decryption fails is also never tried
    // again under the same id.
    editedMessageIds.add(message.msgId ?: throw NullPointerException())

    if (dbMessage.isIncoming && message.isExistKey == 1 && dbMessage.messageType !== MessageType.crypt && dbMessage.msgInfo != BAD_MESSAGE) {
      if (!message.isGroup) {
        var success = false
        if (text != "") {
          val fields = TreeMap<MessageField, Any>()
          fields[MessageField.A_MSG_TEXT] = text
          val result = CryptManager.decrypt(message.msgId ?: "", dbMessage.chat ?: "", fields, message.isExistKey, message.isReset)

          if (result != null) {
            text = result[MessageField.A_MSG_TEXT] as? String ?: ""
            success = true
          }
        }
        // Empty text or a failed decryption reports the target as a bad message and leaves the
        // stored text unchanged.
        if (!success) {
          val badMessageBean = buildBadMessageBean(dbMessage)
          MessagingServiceEncryption.sendCryptMessage(badMessageBean)
          return true
        }
      }
    }

    eventListener?.editMessage(dbMessage, text)
    return true
  }

  /**
   * The flag is read once from the profile service and then served from continueCache until
   * setContinueFlag changes it.
   */
  private fun isContinueEnabled(): Boolean {
    if (continueCache == null) {
      continueCache = ZangiEngine.getInstance().profileService.getBoolean("continue", false)
    }
    return continueCache ?: throw NullPointerException()
  }

  fun setContinueFlag(value: Boolean?) {
    continueCache = value
  }

  /**
   * The setting is read once and reused until resetShowSeenCache clears it.
   */
  private fun isShowSeenEnabled(): Boolean {
    if (showSeenCache == null) {
      showSeenCache = messageStore?.getBooleanSetting("SHOW_SEEN", true)
    }
    return showSeenCache ?: throw NullPointerException()
  }

  fun resetShowSeenCache() {
    showSeenCache = null
  }

  /**
   * Does nothing when the result has no id or URL. When the download finishes, the bottom-sheet
   * GIF state is refreshed; the elapsed time is logged in seconds, so 2500 ms is logged as 2.5.
   */
  fun onGiphyResult(giphyResult: GiphyResult) {
    val time = System.currentTimeMillis()
    ImageCache.downloadGif(giphyResult.id ?: return, giphyResult.urlGif ?: return, object : ImageCache.Listener {
      override fun onImageReady(file: File, width: Int, height: Int) {
        val filePath = file.absolutePath
        Logger.info("GIF_DOWNLOAD", "Download gif finished " + filePath + "" + (System.currentTimeMillis() - time) / 1000.0)
        NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_BOTTOM_SHEET_GIF_STATE, giphyResult)
      }

      override fun onError(msg: String) {
        Logger.info("GIF_DOWNLOAD", "Download failed " + giphyResult + " " + msg)
      }
    })
  }

  /**
   * Skips types whose value is above start_group_call and up to end_group_call inclusive, so
   * start_group_call itself is still counted. Seen messages and a null conversation add nothing.
   */
  fun increaseUnreadCount(message: ZangiMessage, conversation: Conversation?) {
    if (message.messageType.value > MessageType.start_group_call.value && message.messageType.value <= MessageType.end_group_call.value) return
    if (message.status == MessageStatus.seen) return
    if (conversation == null) return
    conversation.unreadMsgCount++
  }

  /**
   * Returns null for an empty sender or the own account, for network and service types, for types
   * strictly between group_begin and group_end, when acks are disabled, and when the listener
   * cannot deliver the message. Otherwise it returns a delivery entry when show-seen is off and a
   * seen entry when it is on.
   */
  fun createPendingForMessage(message: ZangiMessage): PendingMessage? {
    if (message.from == "" || message.from == UserProfileHelper.getUsername()) return null

    when (message.messageType) {
      MessageType.network_update, MessageType.network_join, MessageType.network_delete, MessageType.network_leave, MessageType.network_kick, MessageType.join_service, MessageType.remove_service -> return null
      else -> {
        if (message.messageType.value > MessageType.group_begin.value && message.messageType.value < MessageType.group_end.value) return null

        if (CallSettings.isAckDisabled()) return null

        if (eventListener?.isMessageDeliverable(message) == true) {
          if (!isShowSeenEnabled()) {
            return createPending(PendingMessageType.delivery, message)
          } else {
            return createPending(PendingMessageType.seen, message)
          }
        }
        return null
      }
    }
  }

  /**
   * Builds the acknowledgement payload: "to" is the original sender and "from" the own username,
   * status is "delivered" or "seen", and isE2ESupport is always 1. The message must have an id, or
   * this throws.
   */
  fun createPending(pendingMessageType: PendingMessageType, message: ZangiMessage): PendingMessage {
    val createDate = System.currentTimeMillis()
    val dictionary = HashMap<String, Any>()
    dictionary["to"] = message.from as Any
    dictionary["msgId"] = message.msgId as Any
    if (pendingMessageType === PendingMessageType.delivery) {
      dictionary["status"] = "delivered"
    } else {
      dictionary["status"] = "seen"
    }

    dictionary["roomName"] = message.groupId() as Any
    dictionary["from"] = UserProfileHelper.getUsername() as Any
    dictionary["isE2ESupport"] = 1

    return PendingMessage(dictionary, createDate, message.msgId ?: throw NullPointerException(), true, pendingMessageType)
  }

  /**
   * A message with no recipient is not stored. A message to oneself is stored as seen and read,
   * without crypt info. Any other message is stored unread with the given crypt type. A
   * NullPointerException during this is logged, not thrown.
   */
  fun storeMessage(msg: ZangiMessage, _cryptType: CryptType) {
    val to = msg.to
    if (to == null || to.length == 0) return

    try {
      if (!msg.isPersonal) {
        msg.isUnread = true
        msg.cryptInfo = _cryptType
      } else {
        msg.status = MessageStatus.seen
        msg.isSeen = true
        msg.isUnread = false
      }

      messageStore?.updateMessage(msg)
    } catch (e: NullPointerException) {
      Logger.error(MessagingServiceTag.tag, e.message, e)
    }

  }

  /**
   * Makes a detached copy for use as a reply: at time 1000 its id is "msgId1001", rel points to
   * the source id, chat is blank and convId is 0. For non-GIF sources, extra holds the source file
   * path and the copy throws when that path is null; the status is always seen.
   */
  fun copyMessage(orifinal: ZangiMessage): ZangiMessage {
    val msg = ZangiMessage()
    msg.msg = orifinal.msg
    msg.msgId = "msgId" + (System.currentTimeMillis() + 1).toString()
    msg.convId = 0L
    msg.chat = ""
    msg.rel = orifinal.msgId
    msg.isIncoming = orifinal.isIncoming
    msg.msgInfo = orifinal.msgInfo
    msg.replyMessage = orifinal.replyMessage
    msg.aspectRatio = orifinal.aspectRatio
    msg.byteData = orifinal.byteData
    msg.ext = orifinal.ext
    msg.fileDescription = orifinal.fileDescription
    if (orifinal.isGif) {
      msg.extra = orifinal.extra
    } else {
      msg.extra = orifinal.filePath ?: throw NullPointerException()
    }
    msg.status = MessageStatus.seen
    msg.filePath = orifinal.filePath
    msg.isEdited = orifinal.isEdited
    msg.imageUrl = orifinal.imageUrl
    msg.fileRemotePath = orifinal.fileRemotePath
    msg.zangiMessageInfo = orifinal.zangiMessageInfo
    msg.zangiFileInfo = orifinal.zangiFileInfo
    msg.time = orifinal.time
    msg.from = orifinal.from
    msg.messageType = orifinal.messageType
    return msg
  }

  /**
   * A null list is ignored; otherwise every last-activity listener gets it.
   */
  private fun handleUserActivity(signalingUserActivityList: SignalingUserActivityList?) {
    if (signalingUserActivityList == null) return

    LastActivityManager.notifyListeners(signalingUserActivityList)
  }

  /**
   * Consumes network and service messages. For join or update, msgInfo is first read as an error,
   * and an INVALID_NETWORK or NETWORK_BLOCKED error is dropped with no change. Otherwise msgInfo
   * is read as the network, which is saved and published; with empty msgInfo, null is published.
   * Leave, kick and delete clear stored networks; kick and delete also reset the message listener.
   */
  private fun handleNetworkMessage(message: ZangiMessage?): Boolean {
    if (message == null) return false
    if (message.messageType === MessageType.network_join || message.messageType === MessageType.network_update) {
      var network: VirtualNetwork? = null
      val msgInfo = message.msgInfo
      val errorMsg: VirtualNetworkErrorMSG? = if (msgInfo != null && !msgInfo.isEmpty()) {
        val errorMSGToken = object : TypeToken<VirtualNetworkErrorMSG>() {

        }
        Gson().fromJson<VirtualNetworkErrorMSG>(msgInfo, errorMSGToken.type)
      } else {
        null
      }
      if (errorMsg != null && errorMsg.error && errorMsg.errorMessage != null) {
        if (errorMsg.errorMessage == "INVALID_NETWORK" || errorMsg.errorMessage == "NETWORK_BLOCKED") {
          return true
        }
      }

      if (msgInfo != null && !msgInfo.isEmpty()) {
        val token = object : TypeToken<VirtualNetwork>() {

        }
        network = Gson().fromJson<VirtualNetwork>(msgInfo, token.type)
      }
      if (network != null) {
        messageStore?.saveVirtualNetwork(network)
      }
      CallNameHolder.getCurrentNetwork().postValue(network)
      if (network != null) {
        ZangiEngine.getInstance().transportService.updateNetwork(network.networkId, network.callName)
      }
      return true

    } else if (message.messageType === MessageType.network_leave) {
      messageStore?.clearVirtualNetworks()
      CallNameHolder.getCurrentNetwork().postValue(null)
      return true
    } else if (message.messageType === MessageType.network_kick || message.messageType === MessageType.network_delete) {
      messageStore?.clearVirtualNetworks()
      CallNameHolder.getCurrentNetwork().postValue(null)
      eventListener?.messageListener?.reset()
      return true
    }
    // join_service and remove_service are consumed without any action; every other type returns
    // false.
    return message.messageType === MessageType.join_service || message.messageType === MessageType.remove_service
  }

  /**
   * Joins the non-empty numbers with ';': ["1", "", "2"] becomes "1;2". An empty list is only
   * logged, but a list of blanks still sends "".
   */
  fun sendNumbersBatch(numbers: ArrayList<String>) {
    if (numbers.size == 0) {
      Logger.error(MessagingServiceTag.tag, "numbers count is 0")
      return
    }

    var listString = ""

    for (s in numbers) {
      if (s != "") {
        if (listString == "") {
          listString = s
        } else {
          listString = "$listString;$s"
        }
      }
    }

    Logger.info(MessagingServiceTag.tag, listString)
    ThreadUtils.runOnWorkerThread(SendStatusNumberListTask(listString))
  }

  /**
   * Queues a sent message so that it waits for the server's answer; a date of zero or less is
   * replaced with the current time, and a null payload or id is ignored.
   */
  fun addPendingMessage(dictionary: HashMap<String, Any>?, msgId: String?, date: Long, isSeen: Boolean) {
    if (dictionary == null || msgId == null) return

    val currentDate = if (date <= 0) System.currentTimeMillis() else date
    val pending = PendingMessage(dictionary, currentDate, msgId, isSeen, PendingMessageType.message, PendingType.none)

    pendingQueue.enqueueAndSend(pending)

  }

  fun addPendingList(list: ArrayList<PendingMessage>) {
    pendingQueue.enqueueBatch(list)
  }

  /**
   * Only enqueues and sends the entry; handleTextMessage uses it for single acknowledgements.
   */
  fun setBlockBatch(pending: PendingMessage) {
    pendingQueue.enqueueAndSend(pending)
  }

  /**
   * Converts the map to JSON before handing it to the native sender.
   */
  fun sendPartMessage(dict: HashMap<String, Any>) {
    ZangiWrapper.sendPartMessage(JsonUtils.toJsonMap(dict))
  }

  /**
   * A null message, a crypt-type message, or any message while contacts sync is off goes straight
   * to the callback. Otherwise the non-empty text, info and remote path, the readable file bytes
   * and the thumbnail are encrypted for the number taken from the recipient jid. The callback then
   * gets the same message object, and the five values from encryption are not used.
   */
  fun encryptMessage(message: ZangiMessage?, file: File?, text: String?, info: String?, remotePath: String?, thumb: ByteArray?, callback: ((ZangiMessage?) -> Unit)?) {
    if (message != null && message.messageType != MessageType.crypt) {
      if (!AppConstants.contactsSyncEnabled) {
        callback?.invoke(message)
        return
      }
      val fields = TreeMap<MessageField, Any>()
      if (text != null && text != "") {
        fields[MessageField.A_MSG_TEXT] = text
      }
      if (info != null && info != "") {
        fields[MessageField.C_MSG_INFO] = info
      }
      if (remotePath != null && remotePath != "") {
        fields[MessageField.D_FILE_MSG_REMOTE_PATH] = remotePath
      }
      if (file != null) {
        val fileBytes = DisplayUtils.readFileBytes(file.absolutePath)
        if (fileBytes != null) {
          fields[MessageField.E_FILE] = fileBytes
        }
      }
      if (thumb != null) {
        fields[MessageField.B_MSG_THUMB] = thumb
      }
      val msgId = message.msgId ?: throw NullPointerException()
      val number = PhoneUtils.getNumberFromJid(message.to)
      CryptManager.encrypt(false, msgId, number, fields) { _, _, _, _, _ ->
        callback?.invoke(message)
      }
      return
    }
    callback?.invoke(message)
  }

  /**
   * The result is the key prefix followed by the given key.
   */
  fun buildKey(key: String): String {
    return KeyStorage.getKeyPrefix() + key
  }

  /**
   * Builds, stores and sends an outgoing contact message; the id comes from the creation time and
   * the message is personal when sent to oneself. A new message serializes the contacts with
   * Jackson, while a forward copies text and info. A reply copy is inserted first so that repId
   * names a stored row. The message is stored as NEED_TO_ENCRYPT before the packet is sent.
   */
  fun createContactMessage(jid: String, forwardMessage: ZangiMessage?, contacts: List<ContactMessageInfo>?, text: String?, isGroup: Boolean, replyMessage: ZangiMessage?): ZangiMessage {
    val msg = ZangiMessage()
    msg.to = jid
    msg.chat = jid
    msg.from = requireIdentityUsername
    msg.messageType = MessageType.contact
    msg.isPersonal = jid == requireIdentityUsername
    msg.isIncoming = false
    val time = System.currentTimeMillis()
    msg.time = time
    msg.msgId = "msgId" + time.toString()
    msg.isGroup = isGroup
    if (forwardMessage == null) {
      msg.msg = text ?: ""
      if (contacts != null) {
        msg.msgInfo = ObjectMapper().writeValueAsString(contacts)
      } else {
        msg.msgInfo = ""
      }
    } else {
      msg.msg = forwardMessage.msg
      msg.msgInfo = forwardMessage.msgInfo
    }
    if (replyMessage != null) {
      val reply = copyMessage(replyMessage)
      messageStore?.insertMessage(reply)
      msg.repId = reply.msgId
      msg.replyMessage = reply
    }
    storeMessage(msg, CryptType.NEED_TO_ENCRYPT)
    eventListener?.sendMessagePacket(msg, msg.to)
    return msg
  }

  /**
   * Each file is deleted only when it exists, and the thumbnail only when deleteThumb is true.
   */
  fun deleteGifFiles(gifId: String, deleteThumb: Boolean) {
    if (ImageFileUtils.getGifFile(gifId) != null) {
      (ImageFileUtils.getGifFile(gifId) ?: throw NullPointerException()).delete()
    }
    if (ImageFileUtils.getGifThumbFile(gifId) != null && deleteThumb) {
      (ImageFileUtils.getGifThumbFile(gifId) ?: throw NullPointerException()).delete()
    }
  }

  /**
   * Id and time are fixed before the download starts, so the message keeps the time of the
   * request; a result without an id or URL sends nothing.
   */
  fun sendGif(giphyResult: GiphyResult, jid: String, isGroup: Boolean, isPersonal: Boolean, replyMessage: ZangiMessage?) {
    val time = System.currentTimeMillis()
    val msgId = "msgId" + time.toString()
    ImageCache.downloadGif(giphyResult.id ?: return, giphyResult.urlGif ?: return, object : ImageCache.Listener {
      override fun onImageReady(file: File, width: Int, height: Int) {
        // a GIF message names its GIF by id, as received ones do: the chat finds the file by it, a peer fetches it by it
        val gifMessage = createImageMessage(jid, isGroup, isPersonal, msgId, time, giphyResult.id, 0, giphyResult.id, "gif")
        if (replyMessage != null) {
          val reply = copyMessage(replyMessage)
          messageStore?.insertMessage(reply)
          gifMessage.repId = reply.msgId
          gifMessage.replyMessage = reply
        }
        storeMessage(gifMessage, CryptType.NEED_TO_ENCRYPT)
        eventListener?.sendMessagePacket(gifMessage, gifMessage.to)
        // the open chat shows it as it shows a text or sticker it sends (ConversationFragment.addMessage)
        ThreadUtils.runOnUiThread { if (ChatScreenManager.isConversationOpen(jid)) ChatScreenManager.conversationScreenRef?.get()?.addMessage(gifMessage, true) }
      }

      override fun onError(msg: String) {
        Logger.info("GIF_DOWNLOAD", "Download failed " + giphyResult + " " + msg)
      }
    })
  }

  /** Downloads the gif and its thumbnail, then stores it among the saved gifs (GiphyDownloadCallback). */
  fun saveGif(giphyResult: GiphyResult) {
    ImageCache.downloadGif(giphyResult.id ?: return, giphyResult.urlGif ?: return, GiphyDownloadCallback(giphyResult, System.currentTimeMillis()))
  }

  /**
   * When no stored record exists, the GIF and thumbnail files are deleted; when a record exists,
   * only the record is removed. The bottom sheet is refreshed either way.
   */
  fun removeGif(giphyResult: GiphyResult) {
    if (messageStore == null) return
    if (messageStore?.getGiphy(giphyResult.id) == null) {
      deleteGifFiles(giphyResult.id ?: throw NullPointerException(), true)
    }
    messageStore?.getGiphy(giphyResult.id)?.let { messageStore?.deleteGiphy(it) }
    NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
  }

  /**
   * Builds an outgoing image message; a null id becomes "", a null time 0, and the sender is
   * identityUsername, which is "" when the key is missing.
   */
  fun createImageMessage(jid: String, isGroup: Boolean, isPersonal: Boolean, msgId: String?, time: Long?, remotePath: String?, aspectRatio: Int, extra: String?, ext: String?): ZangiMessage {
    val message = ZangiMessage()
    message.msgId = msgId ?: ""
    if (message.msgId == null) {
      message.msgId = "msgId" + time
    }
    message.to = jid
    message.chat = jid
    message.from = identityUsername
    message.isIncoming = false
    message.isGroup = isGroup
    message.messageType = MessageType.image
    message.fileRemotePath = remotePath ?: ""
    message.time = time ?: 0L
    message.aspectRatio = aspectRatio
    message.ext = ext ?: ""
    message.extra = extra ?: ""
    message.isPersonal = isPersonal
    return message
  }
}
