/*
 * Tracks a multi-selection of chat messages as three lazily created lists: list positions, the
 * message objects and their type values. Adding or removing a message updates these lists and
 * reports the new count to the optional listener. Each non-null type change also recomputes and
 * reports whether any media type remains. canDeleteAll combines the selected messages with
 * ChatScreenManager's current conversation.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.utils.DateTimeUtils

class MessageSelection(private var selectionEnabled: Boolean) {
   private var positions: ArrayList<Int>? = null
   private var messages: ArrayList<ZangiMessage>? = null
   /**
    * Holds one entry per selected message type, duplicates included, so deselecting one of two
    * images still leaves an image value behind.
    */
   private var messageTypes: ArrayList<Int>? = null
   private var listener: SelectionListener? = null

   fun setListener(listener: SelectionListener?) {
      this.listener = listener
   }

   interface SelectionListener {
      fun onCountChanged(count: Int)
      fun onMediaStateChanged(allow: Boolean)
   }

   fun getPositions(): ArrayList<Int> {
      if (positions == null) {
         positions = ArrayList()
      }
      return positions!!
   }

   fun clearPositions() {
      positions?.clear()
   }

   fun getMessages(): ArrayList<ZangiMessage> {
      if (messages == null) {
         messages = ArrayList()
      }
      return messages!!
   }

   private fun getMessageTypes(): ArrayList<Int> {
      if (messageTypes == null) {
         messageTypes = ArrayList()
      }
      return messageTypes!!
   }

   fun getSelectionEnabled(): Boolean {
      return selectionEnabled
   }

   fun isEmpty(): Boolean {
      // Checks for null first so that asking about emptiness does not create the list.
      return messages == null || getMessages().isEmpty()
   }

   fun clearMessages() {
      getMessages().clear()
      getMessageTypes().clear()
      listener?.onCountChanged(getMessages().size)
      listener?.onMediaStateChanged(false)
   }

   fun addMessage(message: ZangiMessage, position: Int) {
      // A negative position records no position, but the message is still added.
      if (position >= 0) getPositions().add(position)
      getMessages().add(message)
      addType(message.messageType.value)
      listener?.onCountChanged(getMessages().size)
   }

   fun removeMessage(message: ZangiMessage, position: Int) {
      // On a list of Int this removes the first entry equal to position, not the entry at that
      // index.
      if (position >= 0) positions?.remove(position)
      getMessages().remove(message)
      removeType(message.messageType.value)
      listener?.onCountChanged(getMessages().size)
   }

   private fun addType(type: Int?) {
      if (type == null) return
      getMessageTypes().add(type)
      updateMediaState()
   }

   private fun removeType(type: Int?) {
      if (type == null) return
      getMessageTypes().remove(type)
      updateMediaState()
   }

   // Tells the listener whether the selection holds any media, file or location message.
   private fun updateMediaState() {
      if (
         getMessageTypes().contains(MessageType.location.value) ||
         getMessageTypes().contains(MessageType.image.value) ||
         getMessageTypes().contains(MessageType.video.value) ||
         getMessageTypes().contains(MessageType.sticker.value) ||
         getMessageTypes().contains(MessageType.file.value) ||
         getMessageTypes().contains(MessageType.voice.value)
      ) {
         listener?.onMediaStateChanged(true)
      } else {
         listener?.onMediaStateChanged(false)
      }
   }

   /**
    * An empty selection passes both message checks, so the result then depends only on the
    * conversation, and a null conversation counts as not personal.
    */
   fun canDeleteAll(): Boolean {
      return !hasIncoming(getMessages()) &&
              allExpired(getMessages()) &&
              ChatScreenManager.currentConversation?.isPersonal != true
   }

   fun isMessageExpired(zangiMessage: ZangiMessage): Boolean =
      DateTimeUtils.isWithin48Hours(zangiMessage.time)

   private fun hasIncoming(list: List<ZangiMessage>): Boolean {
      for (msg in list) if (msg.isIncoming) return true
      return false
   }

   private fun allExpired(list: List<ZangiMessage>): Boolean {
      // Stops at the first message failing isWithin48Hours.
      for (i in list.indices) {
         if (!DateTimeUtils.isWithin48Hours(list[i].time)) return false
      }
      return true
   }

}
