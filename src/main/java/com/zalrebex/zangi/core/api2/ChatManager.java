/*
 * Contract for the chat layer: builds ZangiMessage objects through createMessage overloads and
 * typed factories for text, contacts, locations and stickers, then sends, edits, forwards,
 * retries, encrypts and deletes them. It also covers conversations (open, load, clear, mute flag,
 * pin, name, members), typing and read state, transfer callbacks and Giphy results. Callers
 * register a ConversationCallback and a ChatServiceListener through two setters, and
 * getMessageService and getMessageStore return objects of those same two types.
 */
package com.zalrebex.zangi.core.api2;

import android.graphics.Bitmap;

import com.zalrebex.zangi.core.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.ChatServiceListener;
import com.zalrebex.zangi.core.services.impl.ConversationCallback;

import java.util.List;
import java.util.Map;

public interface ChatManager extends Startable {
    /**
     * Returns an int rather than a message, unlike the create methods, which each return the built
     * ZangiMessage.
     */
    int sendTextMessage(ZangiMessage textMessage, String type);

    /**
     * Builds, stores and sends a text message to destination.
     */
    ZangiMessage createTextMessage(String destination, String text, String email, boolean isGroup, Map<String, Integer> messageInfo, ZangiMessage relatedMessage, Boolean outgoingSMS);

    /**
     * The four createMessage overloads all return a ZangiMessage but order their String, boolean
     * and message arguments differently, and the boolean is named typeName in two of them and
     * localSendList in the other two, so match a call by argument types and position.
     */
    ZangiMessage createMessage(String zangiId, String message, String type, boolean typeName, Map<String, Integer> unreadCounters, ZangiMessage lastSendTextMessage, Boolean isArchive);

    ZangiMessage createMessage(String zangiId, String message, boolean localSendList, ZangiMessage lastSendTextMessage);

    ZangiMessage createMessage(String zangiId, String message, boolean typeName, String type, ZangiMessage lastSendTextMessage);

    ZangiMessage createMessage(String zangiId, boolean localSendList, String type, ZangiMessage lastSendTextMessage);

    /**
     * Takes two ZangiMessage arguments, lastSendTextMessage second and zangiMessage1 last; both
     * have the same type, so swapping them still compiles.
     */
    ZangiMessage createContactMessage(String uri, ZangiMessage lastSendTextMessage, List<ContactMessageInfo> list, String type, boolean newConversation, ZangiMessage zangiMessage1);

    ZangiMessage createLocationMessage(String to, String msgInfo, boolean isGroup, String text, ZangiMessage relatedMessage);

    ZangiMessage createStickerMessage(String chat, String text, boolean isGroup, ZangiMessage relatedMessage);

    void editMessage(ZangiMessage message, String text);

    void onRegistrationEvent(RegistrationEventArgs event);

    void deleteConversation(String id);

    void removeConversation(String conversationJid);

    ChatServiceListener getMessageStore();

    byte[] getAttachmentData(String s);

    void loadConversation(Conversation conversation);

    void connect();

    void replaceId(String newId, String oldId);

    void sendMessageTo(String conversationJid, boolean toAllMembers, ZangiMessage zangiMessage);

    void sendFileMessage(ZangiMessage message, ZangiMessage relatedMessage);

    /**
     * Two handleEvent overloads take a GiphyResult; the five-argument one adds a conversation jid,
     * boxed video and gif flags and a message.
     */
    void handleEvent(GiphyResult giphyResult);

    void updateStatus(boolean online, String number, int status);

    /**
     * Takes a boxed Boolean add flag, where addMember3 takes no flag.
     */
    void addMember2(Conversation conversation, ChatMember member, Boolean add);

    void removeListener(GiphyResult result);

    void updateMessage(ZangiMessage message, String doneType, String filePath);

    void setContactName(ZangiContact contact, String name);

    void setConversationFlag(Conversation conversation, boolean is_muted);

    void attachMessage(ZangiMessage zangiMessage, TransferCallback transferCallback);

    /** Detaches every callback attachMessage registered, whichever screen attached it. */
    void clearTransferCallbacks();

    void connectTo(String host);

    void setTyping(boolean isTyping);

    ConversationCallback getMessageService();

    void deleteMessages(List<ZangiMessage> messages);

    /**
     * Takes the source Bitmap and an int size and returns a Bitmap.
     */
    Bitmap resizeBitmap(Bitmap getPhotoPickUri, int size);

    boolean isMessageDeliverable(ZangiMessage message);

    void markAllRead();

    void openConversation(String conversationJid);

    void handleEvent(GiphyResult result, String conversationJid, Boolean isVideo, Boolean isGif, ZangiMessage message);

    void updateMessageState(boolean is_sent, ZangiMessage msgDelete);


    void clearHistory();

    LiveDuration getLiveDuration(String conversationJid);

    void forwardMessage(ZangiMessage msg);

    void setConversationName(Conversation conversation, String name);

    void clearConversation(Conversation conversation);

    void setMessageListener(ConversationCallback callback);

    void setChatListener(ChatServiceListener listener);

    void setActiveChat(String address);

    Conversation getCurrentConversation();

    void addMember3(Conversation conversation, ChatMember userNotFound);

    ZangiMessage copyMessage(ZangiMessage message);

    void refreshChats();

    void markMessageRead(ZangiMessage zangiMessage);

    void setConversationPinned(Conversation conversation, boolean pinned);

    /**
     * Takes the replacement first and the message being retried second; retryMessage takes only
     * the latter.
     */
    void replaceMessage(ZangiMessage message, ZangiMessage messageToRetry);

    void retryMessage(ZangiMessage messageToRetry);

    void encryptMessage(ZangiMessage message, CryptType type);

}
