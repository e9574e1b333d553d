/*
 * Runs the chat side of the engine: it builds outgoing text, sticker, location, file and
 * group-control messages, and turns incoming messages and signaling events into stored messages,
 * status updates, group-state changes and notifications. Outgoing messages go from a create or
 * send method through encryptMessage and sendMessagePacket to deliverMessage, which queues a
 * PendingMessage in the SignalingMessageHandler singleton. Incoming ones enter processIncoming,
 * which drops duplicates, decrypts, stores, applies group changes and then starts file downloads.
 * Group requests that still need the server are kept as states in each group's state set and
 * replayed by GroupCheckThread after connect, which only runs once start has set the started flag.
 * Results reach the UI through the presenter listener, the conversation callback,
 * NotificationCenter posts and Android broadcasts.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Pair;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.BadMessageBean;
import com.zalrebex.zangi.core.FileWorker.FileTransferBean;
import com.zalrebex.zangi.core.FileWorker.FileTransferManager;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.FileWorker.MessagingServiceEncryption;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.Signaling.SignalingGroupInfo;
import com.zalrebex.zangi.core.Signaling.SignalingTyping;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.cache.MessageCache;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.api2.ChatManager;
import com.zalrebex.zangi.core.transfer.GroupImageTransfer;
import com.zalrebex.zangi.core.transfer.MessageFileTransfer;
import com.zalrebex.zangi.core.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.transfer.callback.TransferController;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.MessageField;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.enums.FriendRequestType;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.managers.AvatarManager;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.giphy.EventHandler;
import com.zalrebex.zangi.core.giphy.EventSink;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.giphy.ImageLoader;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestTyping;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MessageConversationType;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.TypingObject;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.pending.PendingMessage;
import com.zalrebex.zangi.core.pending.PendingMessageType;
import com.zalrebex.zangi.core.pending.PendingType;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NetworkUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.UserProfileHelper;
import com.zalrebex.zangi.core.wrapper.CallMessageListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.zalrebex.sociosnetwork.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.json.JSONObject;

public class MessagingService extends EngineServiceBase implements ChatManager, EventHandler {

    /**
     * Log tag passed to the Logger calls made with TAG in this class.
     */
    private static final String TAG = "com.zalrebex.zangi.core.services.impl.f3";
    private final String badValue = "BAD";
    /**
     * Held in onEvent around loading the thumbnail bitmap, saving the message and writing the
     * bitmap, so two GIF results never run those three steps at the same time.
     */
    private final Object thumbnailLock = new Object();
    /**
     * Attachment bytes by id, read by getAttachmentData; refreshChats sets the field to null,
     * after which getAttachmentData returns null for every id.
     */
    HashMap<String, byte[]> byteDataCache = new HashMap<>();
    /**
     * Chats (a group uid or a number) that wait for a profile sync; applyConversationType passes
     * this map to each outgoing message, and markMessageServerReceived removes entries from it.
     */
    HashMap<String, String> syncProfileMaps = new HashMap<>();
    /**
     * UI listener set by setChatListener; it may be null, so calls on it are guarded, and methods
     * that need the current conversation return early without it.
     */
    ChatServiceListener presenter;
    /**
     * Conversation callback set by setMessageListener; showMessageNotification, showNotification
     * and generateGroupEvent call it without a guard, so it has to be set before they run, while
     * isChatSuppressed treats a missing callback as an inactive chat.
     */
    ConversationCallback messageListener;
    /**
     * Mirrors the last typing state actually sent; updateStatus drops a typing-stopped request
     * while it is false, so a stop packet only follows a start packet.
     */
    private boolean typingSent = false;
    /**
     * Serialises processIncoming, so the duplicate check and the store of one message finish
     * before the next message is checked.
     */
    private final Object messageLock = new Object();
    /**
     * Transport service obtained once in the constructor from the engine; used for conversation,
     * group, member and contact-number lookups and writes.
     */
    private ZangiDatabase conversationStore;
    /**
     * File transfer controller for messages, keyed by transfer id: started in start, asked in
     * isMessageDeliverable whether a transfer was cancelled, and given UI callbacks through
     * attachMessage.
     */
    private TransferController<ZangiMessage, String> messageLoader;
    /**
     * Group image transfer controller; uploadProfileImages enqueues a plain task and
     * setConversationFlag a task with retry, and both learn which file finished from the path
     * given to onComplete.
     */
    private TransferController<Conversation, Long> avatarLoader;
    /**
     * Set by start and cleared by stop; startGroupCheck does nothing while it is false, so group
     * states are only replayed after start.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Written by setTyping; while true, processIncoming never suppresses a notification for the
     * chat that is open.
     */
    private boolean inCall = false;
    /**
     * Only GroupCheckThread takes this lock; no other method in this class synchronises on it.
     */
    private final Object groupLock = new Object();
    /**
     * Lenient JSON mapper built in the constructor; processIncoming reads image and video sizes
     * from msgInfo with it, and markAllRead writes the online-status packet with it.
     */
    ObjectMapper jsonMapper;
    /**
     * GIF fetcher; requestFileDownload sends it a remote path together with its message, and the
     * result comes back to onEvent because the constructor adds this service as its listener.
     */
    private EventSink fileDownloader = new ImageLoader();

    /**
     * Wires the service to its collaborators: the store comes from the engine, ZangiWrapper gets a
     * forwarder for incoming message events, and the SignalingMessageHandler singleton gets this
     * service as its event listener plus the storage, configuration and context it works with.
     */
    public MessagingService() {
        conversationStore = ZangiEngine.getInstance().getTransportService();
        jsonMapper = new ObjectMapper();
        // Accepting backslash escapes of any character and raw control characters, and ignoring
        // unknown properties, lets a msgInfo JSON with loose escaping or extra keys parse instead
        // of throwing.
        jsonMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        // Events from ZangiWrapper reach MessageEventForwarder, which hands each one to
        // SignalingMessageHandler.onSignalingEvent.
        ZangiWrapper.setMsgCallBack(new MessageEventForwarder(this));
        messageLoader = new MessageFileTransfer(this);
        avatarLoader = new GroupImageTransfer();
        fileDownloader.addListener(this);
        SignalingMessageHandler.INSTANCE.setEventListener(this);
        SignalingMessageHandler.INSTANCE.setMessageStore(getStorageService());
        SignalingMessageHandler.INSTANCE.setConfigurationService(getConfigurationService());
        // The context is held through a WeakReference, so the handler does not keep the
        // application context reachable by itself.
        SignalingMessageHandler.INSTANCE.setContextRef(new WeakReference<Context>(MainApplication.Companion.getContext()));
    }

    /**
     * Starts the download (or the GIF fetch) for an incoming file message and then writes the
     * message to storage; retryMessage calls it once storage permission is granted.
     */
    private void storeMessage(ZangiMessage msg) {
        startFileDownload(msg);
        if (msg.isGif()) {
            // A GIF gets transfer id 1 while its fetch is running; requestFileDownload sets it
            // back to 0 on failure and onEvent does so when the fetched file is valid.
            msg.setFileTransferId(1);
        }
        getStorageService().updateMessage(msg);
    }

    /**
     * True for single chats, for group messages whose conversation is not attached, and for groups
     * whose creation is confirmed; deliverMessage holds back messages for which it is false.
     */
    private Boolean isConversationReady(ZangiMessage msg) {
        if (msg.isGroup() && msg.getConversation() != null) {
            return msg.getConversation().isGroupCreated();
        }
        return true;
    }

    /**
     * Asks storage whether a conversation exists for the jid; createdGroupEvent uses it to add the
     * local group_create event only once.
     */
    private boolean isMessageStored(String id) {
        return getStorageService().hasConversation(id);
    }

    /**
     * Chooses how an incoming file is fetched: a GIF goes to the GIF fetcher, any other file goes
     * to FileTransferManager after its size is checked against the auto-download limit of the
     * current network type.
     */
    private void startFileDownload(ZangiMessage msg) {
        if (msg.isGif()) {
            requestFileDownload(msg);
            return;
        }
        int index;
        // The network service count is compared with ConnectivityManager.TYPE_WIFI and
        // TYPE_MOBILE; each has its own stored size index with default 4, and any other network
        // type uses index 0, the smallest limit.
        if (ZangiEngine.getInstance().getNetworkService().getCount() == ConnectivityManager.TYPE_WIFI) {
            index = ZangiEngine.getInstance().getProfileService().getInt("DOWNLOAD_FROM_WI_FI_MAX_SIZE", 4);
        } else if (ZangiEngine.getInstance().getNetworkService().getCount() == ConnectivityManager.TYPE_MOBILE) {
            index = ZangiEngine.getInstance().getProfileService().getInt("DOWNLOAD_FROM_CELLULAR_MAX_SIZE", 4);
        } else {
            index = 0;
        }
        // size index 0..3 maps to a byte limit, any other index means no limit
        int autoDownloadMaxFileSize =  index != 0 ?  (index != 1 ?  (index != 2 ?  (index != 3 ? 0 : 250000000) : 100000000) : 50000000) : 10000000;
        // Example: on Wi-Fi with index 1 the limit is 50000000 bytes, so a 60000000-byte video is
        // marked transferFaildByLowDataUsage, saved and reported through onMessageFailed; with the
        // default index 4 the limit is 0 and this check is skipped. A message already in either
        // failed state is not re-marked and falls through to the download.
        if (autoDownloadMaxFileSize != 0 && autoDownloadMaxFileSize < msg.getFileSize() && msg.getTransferStatus() != MessageTransferStatus.transferFaildByLowDataUsage && msg.getTransferStatus() != MessageTransferStatus.transferFailed) {
            msg.changeTransferStatus(MessageTransferStatus.transferFaildByLowDataUsage);
            getStorageService().updateMessageTransferState(msg);
            if (presenter != null) {
                presenter.onMessageFailed(msg);
            }
            return;
        }
        // Reached by files within the limit and by files already marked failed, which are
        // downloaded whatever their size.
        msg.changeTransferStatus(MessageTransferStatus.transferDownloading);
        FileTransferManager.INSTANCE.downloadFile(msg);
    }

    /**
     * With a remote path the fetch is started and its result arrives in onEvent; without one there
     * is nothing to fetch, so the GIF is marked failed with transfer id 0, saved, and its chat
     * refreshed.
     */
    private void requestFileDownload(ZangiMessage msg) {
        if (msg.getFileRemotePath() != null) {
            fileDownloader.sendEvent(msg.getFileRemotePath(), msg);
        } else {
            msg.setTransferStatus(MessageTransferStatus.transferFailed);
            msg.setFileTransferId(0);
            getStorageService().updateMessage(msg);
            updateChatUi(msg, msg.getChat());
        }
    }

    /**
     * Sends a message that needs encryption: the text, msgInfo, remote path and payload go to
     * SignalingMessageHandler.encryptMessage, and deliverMessage runs from its completion
     * callback, so the pending packet is built only after encryption. Messages flagged
     * DO_NOT_ENCRYPT or DO_NOT_DECRYPT are delivered at once, and null input is ignored.
     */
    private void encryptThenSend(ZangiMessage msg) {
        if (msg == null) {
            return;
        }

        byte[] data = msg.getByteData();
        // For a GIF the thumbnail bytes, not the message byte data, are the payload handed to
        // encryption.
        if (msg.isGif()) {
            data = msg.getGifThumb();
        }

        if (msg.getCryptInfo() == CryptType.DO_NOT_ENCRYPT || msg.getCryptInfo() == CryptType.DO_NOT_DECRYPT) {
            deliverMessage(msg);
        } else {
            // The handler takes a Kotlin function, so the lambda returns Unit.INSTANCE; its
            // argument is not read, and deliverMessage works on the message object itself.
            SignalingMessageHandler.INSTANCE.encryptMessage(msg, null, msg.getMsg(), msg.getMsgInfo(), msg.getFileRemotePath(), data, param -> {
                deliverMessage(msg);
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Loads the message's conversation by convId. When none exists and the message has no parent
     * (parentId below 1), the message is deleted from storage by msgId; a grouped child message is
     * left in place. Either way the lookup result, possibly null, is returned.
     */
    private Conversation findConversation(ZangiMessage msg) {
        long convId = msg.getConvId();
        Conversation conversation = conversationStore.getConversationById(convId);
        if (conversation == null && msg.getParentId() < 1L) {
            Logger.error(TAG, "NO SUCH CONVERSATION id=" + convId);
            ZangiEngine.getInstance().getTransportService().deleteMessageById(msg.getMsgId());
        }
        return conversation;
    }

    /**
     * Last step of sending: fills the routing fields from the conversation and queues the message
     * as a PendingMessage in SignalingMessageHandler. It returns without queuing when the
     * conversation is missing or the group is not confirmed, and any exception is only logged.
     */
    private void deliverMessage(ZangiMessage msg) {
        try {
            Conversation conversation = findConversation(msg);
            if (conversation == null) {
                return;
            }
            applyConversationType(msg, conversation);
            attachContactNumber(msg, conversation);
            // The recipient becomes the conversation jid with its domain suffix removed, replacing
            // whatever the caller set.
            msg.setTo(PhoneUtils.stripDomainSuffix(conversation.getConversationJid()));
            // An outgoing message without an email carries the user's nickname.
            if (TextUtils.isEmpty(msg.getEmail())) {
                msg.setEmail(UserProfileHelper.INSTANCE.getNickName());
            }
            if (msg.getMsgId() != null) {
                // Only messages with an id go into MessageCache, keyed by that id.
                MessageCache.Companion.takeOrLoad(msg.getMsgId(), msg, true);
            }
            // Messages of unconfirmed groups stop here; clearGroupCreatedState and
            // createdGroupEvent call clearHistory after removing GROUP_CREATED, which sends the
            // stored pending messages again.
            if (!isConversationReady(msg)) {
                return;
            }
            // The pending entry holds the message as a map, the current time, its id, the
            // outgoing-SMS flag and the message kind.
            PendingMessage pending = new PendingMessage(msg.toMap(), System.currentTimeMillis(),
                    msg.getMsgId(), msg.isOutgoingSMS(), PendingMessageType.message,
                    PendingType.none);
            SignalingMessageHandler.INSTANCE.savePending(pending);
        } catch (Exception e) {
            Logger.error(TAG, "CANT SENT MESSAGE" + e.getMessage() + "  " + e.toString());
        }
    }

    /**
     * Replays the pending group operations recorded in each group conversation's state set, one request
     * per state. groupLock keeps two runs from overlapping.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {
            if (!getSignallingService().isConnected() || !SystemServiceManager.INSTANCE.isNetworkConnected()) {
                Logger.info(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
            }
            // Example: a second thread started by a quick repeat of connect waits here until the
            // first has walked every group.
            synchronized (groupLock) {
                List<Conversation> list = ConversationCache.INSTANCE.getGroupConversations();
                if (list == null) {
                    return;
                }
                for (Conversation conversation : list) {
                    // Kicked groups are skipped, so their recorded states stay in the set for a
                    // later run.
                    if (conversation.isKicked()) {
                        continue;
                    }
                    for (ZangiGroup.GroupState state : conversation.getZangiGroup().getStateSet()) {
                        // Each state waits 200 ms on this thread object before its request, so a
                        // group with three recorded states takes at least 600 ms; an interrupt
                        // only cuts the wait short and is logged.
                        synchronized (this) {
                            try {
                                this.wait(200L);
                            } catch (InterruptedException e) {
                                Logger.error(TAG, e.getMessage());
                            }
                        }
                        // States are not removed here; the clear…State methods below remove them,
                        // so a state whose clear method never runs is sent again on the next run.
                        switch (state) {
                            case MEMBER_ADDED:
                                Logger.log(TAG, "GroupCheckThread group JOIN needed g_name=" + conversation.getZangiGroup().getFiledName());
                                sendGroupInvite(conversation.getZangiGroup());
                                break;
                            case MEMBER_REMOVED:
                                Logger.log(TAG, "GroupCheckThread group LEAVE needed g_name=" + conversation.getZangiGroup().getFiledName());
                                sendGroupLeave(conversation);
                                break;
                            case NAME_CHANGED:
                                Logger.log(TAG, "GroupCheckThread group NAME_CHANGED needed g_name=" + conversation.getZangiGroup().getFiledName());
                                sendGroupNameChange(conversation);
                                break;
                            case AVATAR_CHANGED:
                                Logger.log(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + conversation.getZangiGroup().getFiledName());
                                // Both avatar states upload the group image through
                                // setConversationFlag; AVATAR_CHANGED_FIRST_TIME passes true,
                                // which on completion only records an avatar size instead of
                                // sending a change_avatar message.
                                setConversationFlag(conversation, false);
                                break;
                            case AVATAR_CHANGED_FIRST_TIME:
                                Logger.log(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + conversation.getZangiGroup().getFiledName());
                                setConversationFlag(conversation, true);
                                break;
                            case GROUP_CREATED:
                                Logger.log(TAG, "GroupCheckThread group CREATE needed g_name=" + conversation.getZangiGroup().getFiledName());
                                sendGroupCreate(conversation);
                                break;
                            case INFO_NEEDED:
                                Logger.log(TAG, "GroupCheckThread group INFO needed g_name=" + conversation.getZangiGroup().getFiledName());
                                sendGroupInfo(conversation);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Buckets messages by chat for a batch notification, keyed by a MsgNotification built from the
     * first message of each chat; lookup is a linear scan comparing the key's jid with the
     * message's chat. Example: messages from chats A, B, A give two entries, A holding two
     * messages.
     */
    private HashMap<MsgNotification, List<ZangiMessage>> groupByChat(List<ZangiMessage> list) {
        HashMap<MsgNotification, List<ZangiMessage>> result = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            ZangiMessage msg = list.get(i);
            List<ZangiMessage> found = findNotificationGroup(result, msg.getChat());
            if (found != null) {
                found.add(msg);
            } else {
                addNotificationGroup(msg, result);
            }
        }
        return result;
    }

    /**
     * Applies an incoming group control message (join, leave, kick, rename, avatar change) to the
     * local group and rewrites its text for display; other group messages only drop the LEAVED and
     * DELETED states of a kicked group. Single-chat messages are returned unchanged. It works out
     * the sender's display name and, for join, the added member's label before calling the
     * matching handle method.
     */
    private ZangiMessage handleGroupMessage(final ZangiMessage message) {
        String fromNumber = "";
        String nameToDisplay = null;
        // action stays 1 only when a join adds me: a found contact, or a number not containing my
        // username, sets it to 0, and every other type sets 0. Example with username 222: msgInfo
        // 111|Ann gives 0 and the member_added text; msgInfo 222|Me gives 1 and member_added_you.
        int action = 1;

        if (message.getConversationType().equals(MessageConversationType.GROUP_CHAT)) {
            message.getFrom();
            String grUid = message.getChat();
            // A message counts as mine when the sender contains my username as a substring.
            boolean fromMe = message.getFrom().contains(getMyUsername());
            final Conversation conversation = conversationStore.getConversationByName(grUid);

            // An empty group name means the group details are missing here: INFO_NEEDED is
            // recorded and saved so GroupCheckThread requests them again, an info request goes out
            // now, the group images are fetched, and ConferenceManager is asked to check the
            // group.
            String groupName = conversation.getZangiGroup().getFiledName();
            if (groupName == null || groupName.equals("")) {
                ZangiGroup zangiGroup = conversation.getZangiGroup();
                Logger.info(TAG, "Group INFO needed gr_name=" + zangiGroup.getFiledUid());
                zangiGroup.addToStateSet(ZangiGroup.GroupState.INFO_NEEDED);
                conversationStore.updateGroup(zangiGroup);
                sendGroupInfo(conversation);
                uploadProfileImages(conversation);
                ConferenceManager.INSTANCE.checkGroupExist(message, zangiGroup);
            }

            // My own leave is broadcast and reported to the presenter, and handling stops there
            // when the group has at most one member left; my own text messages are returned with
            // no further handling.
            if (fromMe && message.getMessageType() == MessageType.leave) {
                broadcastGroupRoom(grUid, "com.zalrebex.sociosnetwork.GROUP_CHAT_LEAVE_ROOM");
                Conversation conversation1 = conversationStore.getConversationByName(grUid);
                if (presenter != null) {
                    presenter.onConversationNameChanged(conversation1, "com.zalrebex.sociosnetwork.GROUP_CHAT_LEAVE_ROOM");
                }
                if (conversation1.getZangiGroup().getAllMembers().size() <= 1) {
                    return message;
                }
            } else if (fromMe && message.getMessageType() == MessageType.text) {
                return message;
            }
            // Sender name order: contact by number, contact by the external id of the stored
            // "+"-prefixed number, profile first and last name, profile first name, message email,
            // and last "+" plus the sender with ZangiWrapper's PREFIX string removed.
            ZangiContact fromContact = ZangiEngine.getInstance().getConnectionService().findContactByNumber(message.getFrom());
            if (fromContact == null) {
                ContactNumber number = ZangiEngine.getInstance().getTransportService().getContactNumber("+" + message.getFrom());
                if (number != null && number.getContactExtId() > 0L) {
                    fromContact = ZangiEngine.getInstance().getConnectionService().findContactById(Long.valueOf(number.getContactExtId()));
                }
            }
            if (fromContact != null) {
                nameToDisplay = fromContact.getDisplayName();
            } else {
                Profile profile = ZangiEngine.getInstance().getLocationService().getProfile(message.getFrom());
                if (profile != null) {
                    if (!StringUtils.isEmpty(profile.getFirstName()) && !StringUtils.isEmpty(profile.getLastName())) {
                        nameToDisplay = profile.getFirstName() + " " + profile.getLastName();
                    } else {
                        if (!StringUtils.isEmpty(profile.getFirstName())) {
                            nameToDisplay = profile.getFirstName();
                        } else {
                            if (TextUtils.isEmpty(message.getEmail())) {
                                nameToDisplay = "+" + message.getFrom().replace(ZangiWrapper.getUrlByType(ApiMethod.PREFIX.ordinal()), "");
                            } else {
                                nameToDisplay = message.getEmail();
                            }
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(message.getEmail())) {
                        nameToDisplay = "+" + message.getFrom().replace(ZangiWrapper.getUrlByType(ApiMethod.PREFIX.ordinal()), "");
                    } else {
                        nameToDisplay = message.getEmail();
                    }
                }
            }
            // msgInfo of a join is "number" or "number|name", as sendAddMessage builds it; the
            // added member's label is the contact's email or display name, else the name part,
            // else "+number".
            if (message.getMessageType() == MessageType.join) {
                String[] info = message.getMsgInfo().split("\\|");
                ZangiContact contact;
                if (info.length > 1) {
                    contact = ZangiEngine.getInstance().getConnectionService().getContactsCache().findContactByNumber(null, info[1]);
                } else {
                    contact = ZangiEngine.getInstance().getConnectionService().findContactByNumber(info[0]);
                }
                if (contact != null) {
                    ContactNumber number = contact.getNumbers().get(0);
                    if (TextUtils.isEmpty(number.getEmail())){
                        fromNumber = contact.getDisplayName();
                    } else {
                        fromNumber = String.valueOf(number.getEmail());
                    }
                    action = 0;
                } else {
                    String[] array = message.getMsgInfo().split("\\|");
                    if (array.length > 1) {
                        fromNumber = array[1];
                        if (!array[0].contains(getMyUsername())) {
                            action = 0;
                        }
                    } else {
                        fromNumber = "+" + array[0];
                        if (!fromNumber.contains(getMyUsername())) {
                            action = 0;
                        }
                    }
                }
            } else {
                action = 0;
            }
            if (message.getMessageType() == MessageType.leave) {
                handleLeaveMessage(fromMe, message, conversation, nameToDisplay);
            } else if (message.getMessageType() == MessageType.join) {
                // oneMember is true only when action stayed 1; for a kick it starts false, because
                // action is 0 for every non-join type, and handleKickMessage decides it itself.
                handleJoinMessage(conversation, message, fromMe, fromNumber, nameToDisplay, action == 0 ? false : true);
            } else if (message.getMessageType() == MessageType.changename) {
                handleChangeNameMessage(fromMe, conversation, message);
            } else if (message.getMessageType() == MessageType.change_avatar) {
                handleAvatarMessage(conversation, fromMe, nameToDisplay, message);
            } else if (message.getMessageType() == MessageType.kick) {
                handleKickMessage(fromMe, conversation, message, fromContact, action == 0 ? false : true, nameToDisplay);
            } else {
                // Any other group message to a kicked group clears its LEAVED and DELETED states.
                if (conversation.isKicked()) {
                    removeLeftGroupStates(conversation);
                }
            }
        }
        return message;
    }

    /**
     * Drops the LEAVED and DELETED group states of a conversation, passing true to
     * removeGroupState for both.
     */
    private void removeLeftGroupStates(Conversation conversation) {
        conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
        conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
    }

    private void handleKickMessage(boolean fromMe, Conversation conversation, ZangiMessage message, ZangiContact contact, boolean oneMember, String newName) {
        String msgText;
        if (!fromMe) {
            conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
            if (message.getMsgInfo().contains(UserProfileHelper.INSTANCE.getUsername())) {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            }
            conversationStore.updateGroup(conversation.getZangiGroup());
            if (presenter != null) {
                presenter.onConversationNameChanged(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER");
            }
            broadcastGroupRoom(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER");
        }
        Logger.info(TAG, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        String numberText;
        // msgInfo is "number" or "number|name"; the kicked member is looked up as a contact, else
        // labelled by the name part or "+number", and a number containing my username switches to
        // the member_kicked_you text. Example with username 222: msgInfo 222|Me and no contact
        // give member_kicked_you with the sender's name.
        String[] array = message.getMsgInfo().split("\\|");
        ZangiContact number;
        if (array.length > 1) {
            number = ZangiEngine.getInstance().getConnectionService().getContactsCache().findContactByNumber(null, array[1]);
        } else {
            number = ZangiEngine.getInstance().getConnectionService().findContactByNumber(array[0]);
        }
        if (number != null) {
            numberText = number.getName();
        } else {
            if (array.length > 1) {
                numberText = array[1];
                if (array[0].contains(getMyUsername())) {
                    oneMember = true;
                }
            } else {
                numberText = "+" + array[0];
                if (numberText.contains(getMyUsername())) {
                    oneMember = true;
                }
            }
        }
        if (fromMe) {
            msgText = String.format(MainApplication.Companion.getContext().getString(R.string.member_you_kicked), numberText);
        } else if (oneMember) {
            msgText = String.format(MainApplication.Companion.getContext().getString(R.string.member_kicked_you), newName);
        } else {
            msgText = String.format(MainApplication.Companion.getContext().getString(R.string.member_kicked), newName, numberText);
        }
        message.setMsg(msgText);
        conversationStore.updateMessage(message);
        RoomManager.INSTANCE.membersChanged(conversation);
    }

    private void handleAvatarMessage(Conversation conversation, boolean fromMe, String newName, ZangiMessage message) {
        if (conversation.isKicked()) {
            conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
            conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
        }
        if (!fromMe) {
            conversation.removeGroupAvatar();
            broadcastGroupAvatarChanged(conversation);
            uploadProfileImages(conversation);
        }
        Logger.info(TAG, "Group change_avatar gr_name=" + conversation.getZangiGroup().getFiledName());
        String msgText;
        if (fromMe) {
            msgText = MainApplication.Companion.getContext().getString(R.string.you_changed_avatar);
        } else {
            msgText = String.format(MainApplication.Companion.getContext().getString(R.string.member_changed_avatar), newName);
        }
        message.setMsg(msgText);
        conversationStore.updateMessage(message);
    }

    /**
     * Applies a rename: for another member's message msgInfo holds the new name and is saved; a
     * kicked group loses LEAVED and DELETED, and GROUP_CHANGED is posted in every case.
     */
    private void handleChangeNameMessage(boolean fromMe, Conversation conversation, final ZangiMessage message) {
        if (!fromMe) {
            conversation.getZangiGroup().setFiledName(message.getMsgInfo());
            conversationStore.updateGroup(conversation.getZangiGroup());
        }
        Logger.info(TAG, "Group change_room grid=" + conversation.getZangiGroup().getFiledUid());
        if (conversation.isKicked()) {
            conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
            conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
        }
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
        // Without a custom avatar, listeners also get GROUP_AVATAR_CHANGED after a rename.
        if (!conversation.isGroupAvatarExist()) {
            broadcastGroupAvatarChanged(conversation);
        }
    }

    /**
     * Applies a join. When msgInfo contains my username and no conversation is stored for the
     * group jid, a local group_create event is added first. For another member's join the member
     * is added with role ADMIN in an all-admin group and MEMBER otherwise, saved, and UI listeners
     * and RoomManager are told; a join that adds me also sends a group info request.
     */
    private void handleJoinMessage(Conversation conversation, ZangiMessage message, boolean fromMe, String number, String name, boolean oneMember) {
        String msgText;
        if (message.getMsgInfo().contains(getMyUsername()) && !getStorageService().hasConversation(conversation.getConversationJid())) {
            generateGroupEvent(message, conversation.getConversationJid(), MessageType.group_create);
        }
        if (!fromMe) {
            if (conversation.isKicked()) {
                conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, false);
                conversation.removeGroupState(ZangiGroup.GroupState.DELETED, false);
            }
            MemberRole role = MemberRole.ADMIN;
            if (conversation.getAdminState() != AdminState.ALL_ADMIN) {
                role = MemberRole.MEMBER;
            }
            // Only an exact match with my username, not a substring, fetches the group images.
            if (message.getMsgInfo().equals(getMyUsername())) {
                uploadProfileImages(conversation);
            }
            conversation.getZangiGroup().addMember(new ChatMember(message.getMsgInfo(), role));
            conversationStore.updateGroup(conversation.getZangiGroup());
            if (presenter != null) {
                presenter.onConversationNameChanged(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_JOIN_ROOM");
            }
            broadcastGroupRoom(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_JOIN_ROOM");
            RoomManager.INSTANCE.membersChanged(conversation);
        }
        Logger.info(TAG, "Group JOIN room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        if (fromMe) {
            msgText = String.format(MainApplication.Companion.getContext().getString(R.string.member_you_added), number);
        } else if (oneMember) {
            msgText = String.format(MainApplication.Companion.getContext().getString(R.string.member_added_you), name);
            sendGroupInfo(conversation);
        } else {
            msgText = String.format(MainApplication.Companion.getContext().getString(R.string.member_added), name, number);
        }
        message.setMsg(msgText);
        conversationStore.updateMessage(message);
    }

    /**
     * Applies a leave: for another member's leave the member named in msgInfo is removed (matched
     * as a ChatMember with role ADMIN) and the group is marked LEAVED when msgInfo contains my
     * username; the text, presenter, broadcast and RoomManager updates happen for every leave.
     */
    private void handleLeaveMessage(boolean fromMe, ZangiMessage message, Conversation conversation, String newName) {
        if (!fromMe) {
            conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
            if (message.getMsgInfo().contains(UserProfileHelper.INSTANCE.getUsername())) {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            }
            conversationStore.updateGroup(conversation.getZangiGroup());
        }
        Logger.info(TAG, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        String msgText;
        if (fromMe) {
            msgText = MainApplication.Companion.getContext().getString(R.string.member_you_left);
        } else {
            msgText = String.format(MainApplication.Companion.getContext().getString(R.string.member_left), newName);
        }
        message.setMsg(msgText);
        conversationStore.updateMessage(message);
        if (presenter != null) {
            presenter.onConversationNameChanged(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_LEAVE_ROOM");
        }
        broadcastGroupRoom(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_LEAVE_ROOM");
        RoomManager.INSTANCE.membersChanged(conversation);
    }

    /**
     * Builds an outgoing video message for a chat without storing or sending it; the id is "msgId"
     * plus the creation time, e.g. msgId1000 for a message made at time 1000.
     */
    public static ZangiMessage createVideoMessage(String to, String sender, String filePath, String fileDescription, boolean isGroup) {
        ZangiMessage message = new ZangiMessage();
        final long timestamp = System.currentTimeMillis();
        message.setTo(to);
        message.setChat(to);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setFilePath(filePath);
        message.setTime(timestamp);
        message.setMsgId("msgId" + String.valueOf(timestamp));
        message.setMessageType(MessageType.video);
        message.setFileDescription(fileDescription);
        return message;
    }

    /**
     * Same as createVideoMessage, but of type image.
     */
    public static ZangiMessage createImageMessage(String to, String sender, String filePath, String fileDescription, boolean isGroup) {
        ZangiMessage message = new ZangiMessage();
        final long timestamp = System.currentTimeMillis();
        message.setTo(to);
        message.setChat(to);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setFilePath(filePath);
        message.setTime(timestamp);
        message.setMsgId("msgId" + timestamp);
        message.setMessageType(MessageType.image);
        message.setFileDescription(fileDescription);
        return message;
    }

    /**
     * Group info events update the stored group with notifications turned on.
     */
    void onSignalingGroupInfo(SignalingGroupInfo event) {
        updateGroupInfo(event, Boolean.valueOf(true));
    }

    /**
     * Handles a group deletion event. If the conversation is already gone, the room uid is kept in
     * the DELETED_GROUP shared preferences; otherwise the group is marked DELETED and saved, its
     * unread count rises by one, a local group_delete event from the owner is added, and listeners
     * are told.
     */
    public void onSignalingGroupDeleted(SignalingGroupInfo event) {
        if (event == null) {
            Logger.error(TAG, "can't delete group event is null");
            return;
        }
        Conversation conversation = conversationStore.getConversationByName(event.getRoomUid());
        if (conversation == null || conversation.getConversationJid() == null) {
            Logger.error(TAG, "can't delete group conversation allready deleted is null");
            SharedPreferences sp = MainApplication.Companion.getContext().getSharedPreferences("DELETED_GROUP", 0);
            Set<String> set = sp.getStringSet("DELETED_GROUP_SET", null);
            if (set == null) {
                set = new HashSet<>();
            }
            set.add(event.getRoomUid());
            SharedPreferences.Editor editor = sp.edit();
            // editor.clear removes every other key of the DELETED_GROUP preferences file before
            // the set is written back.
            editor.clear();
            editor.putStringSet("DELETED_GROUP_SET", set).apply();
            return;
        }
        conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
        conversationStore.updateGroup(conversation.getZangiGroup());
        getStorageService().updateUnreadMessageCount(conversation.getUnreadMsgCount() + 1, conversation);
        sendGroupDeleteMessage(conversation.getConversationJid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());
        if (presenter != null) {
            presenter.onConversationNameChanged(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER");
        }
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
    }

    /**
     * Turns a typing packet into a TypingObject for TypingManager. For group typing the contact
     * key is the group id, otherwise the sender; typing from my own username is ignored, as is
     * typing from a number that has a session AvSession reports as not terminated.
     */
    void onTypingReceived(SignalingTyping typing) {
        Boolean isGroup = false;
        String contact = typing.getFrom();
        if (typing.is_group() != 0) {
            isGroup = true;
            contact = typing.getGroupId();
        }
        Logger.info("TypingEvent", "                     "+typing.getEmail());
        Logger.info("TypingEvent", "                     "+typing.getFrom());
        Logger.info("TypingEvent", "                     "+typing.getGroupId());
        final String jid = typing.getFrom();
        if (jid != null && !jid.equals(UserProfileHelper.INSTANCE.getUsername())) {
            String email = typing.getEmail();
            if (email == null) email = "";
            if (AvSession.findSessionBy(session -> session != null && session.isNotTerminated() && jid.equals(session.getPhoneNumber())) != null) {
                return;
            }
            TypingObject obj = new TypingObject(jid, email, contact, isGroup);
            TypingManager.INSTANCE.setTypingObject(obj);
            TypingManager.INSTANCE.notifyForTyping();
        }
    }

    @Override
    public ChatServiceListener getMessageStore() {
        return presenter;
    }

    @Override
    public Conversation getCurrentConversation() {
        if (presenter == null) {
            return null;
        }
        return presenter.getCurrentConversation();
    }

    /**
     * When the profile flag continue is true, walks storage's pending messages on the executor and
     * sends again each one that has not failed, has an id, belongs to a created and active
     * conversation, and is not already pending in SignalingMessageHandler. It is called after a
     * group is confirmed, so messages deliverMessage held back go out.
     */
    @Override
    public void clearHistory() {
        if (!ZangiEngine.getInstance().getProfileService().getBoolean("continue", false)) {
            return;
        }
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<ZangiMessage> messages = getStorageService().getPendingMessages();
                for (ZangiMessage message : messages) {
                    if (message.isMessageTransferStatusFaild()) {
                        continue;
                    }
                    Conversation found = getStorageService().getConversationByName(message.getChat());
                    if (found == null) {
                        continue;
                    }
                    if (!found.isGroupCreated() || !found.isActive()) {
                        continue;
                    }
                    if (message.getMsgId() == null) {
                        continue;
                    }
                    if (!SignalingMessageHandler.INSTANCE.hasPending(message.getMsgId())) {
                        sendMessagePacket(message, message.getTo());
                    }
                }
            }
        });
    }

    /**
     * Sends my online-status setting to the server on the executor.
     */
    @Override
    public void markAllRead() {
        // While disconnected, DELIVERED_ONLINE_STATUS is set to true so that onConnected sends the
        // status after the next connect.
        if (!getSignallingService().isConnected()) {
            getStorageService().saveSetting("DELIVERED_ONLINE_STATUS", String.valueOf(true));
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String content = null;
                try {
                    // The value is the stored SHOW_ONLINE_STATUS setting, which falls back to the
                    // configuration value, which falls back to true.
                    OnlineStatus onlineStatus = new OnlineStatus(getStorageService().getBooleanSetting("SHOW_ONLINE_STATUS", getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true)));
                    content = jsonMapper.writeValueAsString(onlineStatus);
                    getStorageService().saveSetting("DELIVERED_ONLINE_STATUS", String.valueOf(false));
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                ZangiWrapper.sendUserStatus(content);
            }
        };
        MainApplication.Companion.getExecutor().execute(r);
    }

    /**
     * Drops the attachment cache; getAttachmentData returns null afterwards.
     */
    @Override
    public void refreshChats() {
        byteDataCache = null;
    }

    /**
     * Does nothing while AvSession reports an active session. Otherwise onConnected runs on the
     * executor while GroupCheckThread starts on its own thread, which only happens after start has
     * run.
     */
    @Override
    public void connect() {
        if (AvSession.hasActiveSession()) {
            return;
        }
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                onConnected();
            }
        });
        startGroupCheck();
    }

    public void startGroupCheck() {
        if(!started.get()) return;
        new GroupCheckThread().start();
    }

    /**
     * Checked again because this runs later on the executor, after connect has returned.
     */
    private void onConnected() {
        if (AvSession.hasActiveSession()) {
            return;
        }
        // A status that could not be sent while offline is sent now.
        boolean online = getStorageService().getBooleanSetting("DELIVERED_ONLINE_STATUS", false);
        if (online) {
            markAllRead();
        }
        SignalingMessageHandler.INSTANCE.clearPendingQueue();
    }

    /**
     * Run from start: pending messages with an empty chat are deleted, and file messages without a
     * failed status are marked transferFailed and saved, so none is left showing a transfer in
     * progress.
     */
    private void failStuckTransfers() {
        List<ZangiMessage> messages = getStorageService().getPendingMessages();
        for (ZangiMessage message : messages) {
            if (message.getChat().equals("")) {
                ZangiEngine.getInstance().getTransportService().deleteMessageById(message.getMsgId());
                continue;
            }
            if (message.isFileMessage() && !message.isMessageTransferStatusFaild()) {
                message.setTransferStatus(MessageTransferStatus.transferFailed);
                getStorageService().updateMessage(message);
                Logger.error(TAG, "faild -> 3");
            }
        }
    }

    /**
     * Returns null when refreshChats has cleared the cache.
     */
    @Override
    public byte[] getAttachmentData(String id) {
        if (byteDataCache != null) {
            return byteDataCache.get(id);
        }
        return null;
    }

    /**
     * Writes the conversation back through the store's updateConversation; updateConversation in
     * this class calls it after raising the unread count.
     */
    @Override
    public void clearConversation(Conversation conversation) {
        conversationStore.updateConversation(conversation);
    }

    /**
     * Inserts the conversation into the store.
     */
    @Override
    public void loadConversation(Conversation conversation) {
        conversationStore.insertConversation(conversation);
    }

    /**
     * Jid of the conversation the presenter shows, or null when there is no presenter or no
     * conversation.
     */
    private String getCurrentChatJid() {
        if (presenter == null) {
            return null;
        }
        Conversation conversation = presenter.getCurrentConversation();
        if (conversation != null) {
            return conversation.getConversationJid();
        }
        return null;
    }

    /**
     * Creates a LiveDuration stamped with the current time in whole seconds, saves it and returns
     * it; e.g. 1500 ms gives 1. Callers in this class pass a message id as the argument.
     */
    @Override
    public LiveDuration getLiveDuration(String chatJid) {
        final long timestamp = System.currentTimeMillis();
        final LiveDuration ld = new LiveDuration(TimeUnit.MILLISECONDS.toSeconds(timestamp), chatJid);
        getStorageService().saveLiveDuration(ld);
        return ld;
    }

    private String getMyEmail() {
        return UserProfileHelper.INSTANCE.getNickName();
    }

    /**
     * Reads the identity username from the configuration service, null when unset; many methods
     * compare it with senders and recipients.
     */
    private String getMyUsername() {
        return getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    /**
     * Cancels any transfer of the message, with reason transferCancel for an outgoing one and
     * transferFailed for an incoming one, and returns true only when the loader reports its
     * transfer id as cancelled, resetting that id to 0. deleteMessages skips an in-progress file
     * message for which this returns false.
     */
    @Override
    public boolean isMessageDeliverable(ZangiMessage message) {
        if (message != null) {
            if (message.getMsgId() != null) {
                MessageTransferStatus reason = MessageTransferStatus.transferCancel;
                if (message.isIncoming()) {
                    reason = MessageTransferStatus.transferFailed;
                }
                FileTransferManager.INSTANCE.cancelTransfer(message.getMsgId(), reason);
            }
            if (messageLoader.isCancelled(message.getFileTransferId())) {
                message.setFileTransferId(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Enqueues the group's images on avatarLoader; on completion a path ending in avatar or
     * avatar.png posts GROUP_AVATAR_CHANGED, one ending in image or image.png posts
     * GROUP_IMAGE_CHANGED, and any other path and the other callbacks do nothing.
     */
    public void uploadProfileImages(Conversation conversation) {
        final Conversation finalConversation = conversation;
        avatarLoader.enqueueTask(conversation, new TransferCallback() {
            @Override
            public void onStart(int id) {
            }

            @Override
            public void onCancel(int id) {
            }

            @Override
            public void onProgress(int id, long bytes) {
            }

            @Override
            public void onComplete(int id, String path) {
                if (path.endsWith("avatar.png") || path.endsWith("avatar")) {
                    broadcastGroupAvatarChanged(finalConversation);
                } else if (path.endsWith("image.png") || path.endsWith("image")) {
                    broadcastGroupImageChanged(finalConversation);
                }

            }

            @Override
            public void onStop() {
            }
        });
    }

    /**
     * Posts GROUP_AVATAR_CHANGED with the room id and jid; the cached profile image for the jid is
     * removed first, but only while the engine has a listener.
     */
    private void broadcastGroupAvatarChanged(Conversation finalConversation) {
        if (ZangiEngine.getInstance().getListener() != null) {
            AvatarManager.INSTANCE.removeProfileImageCache(finalConversation.getConversationJid());
        }
        Intent i = new Intent();
        i.putExtra("com.zalrebex.sociosnetwork.GROUP_CHAT_ROOMID", finalConversation.getZangiGroup().getFiledUid());
        i.putExtra("com.zalrebex.sociosnetwork.c_jid", finalConversation.getConversationJid());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_AVATAR_CHANGED, i);
    }

    private void broadcastGroupImageChanged(Conversation finalConversation) {
        Intent i = new Intent();
        i.putExtra("com.zalrebex.sociosnetwork.GROUP_CHAT_ROOMID", finalConversation.getZangiGroup().getFiledUid());
        i.putExtra("com.zalrebex.sociosnetwork.c_jid", finalConversation.getConversationJid());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_IMAGE_CHANGED, i);
    }

    /**
     * Tells the presenter the message is delivered, sends an Android broadcast with no action, and
     * posts CONVERSATION_CHANGED with the chat jid and the update-position flag; every locally
     * created or generated message passes through here.
     */
    @Override
    public void forwardMessage(ZangiMessage message) {
        if (message != null && presenter != null) {
            presenter.onMessageDelivered(message);
        }

        if (message != null) {
            Intent i = new Intent();
            i.putExtra("com.zalrebex.sociosnetwork.c_jid", message.getChat());
            i.putExtra("com.zalrebex.sociosnetwork.c_update_position", true);
            MainApplication.Companion.getContext().sendBroadcast(i);
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONVERSATION_CHANGED, i);
        }
    }

    /**
     * Order: started flag, login-action notice, loader start, then stuck transfers are failed;
     * always returns true.
     */
    @Override
    public boolean start() {
        started.set(true);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.SEND_LOGIN_ACTION, (Object) null);
        messageLoader.start();
        failStuckTransfers();
        Logger.info(TAG, "Messaging Service started");
        return true;
    }

    /**
     * Only clears the started flag; the loaders, listeners and handler wiring stay as they are.
     */
    @Override
    public synchronized boolean stop() {
        if (!started.get()) {
            return true;
        }
        Logger.info(TAG, "MessagingService stopping");
        started.set(false);
        return true;
    }

    /**
     * Opening a chat requests fresh group info; for a single chat or an unknown jid sendGroupInfo
     * returns without sending.
     */
    @Override
    public void openConversation(String jid) {
        if (jid == null) {
            return;
        }
        sendGroupInfo(getStorageService().getConversationByName(jid));
    }

    /**
     * Starts an incoming file download once storage permission is settled: when requestPermission
     * returns true the download starts at once; otherwise the message is marked failed now, and
     * the callback starts it when it reports every permission granted and marks it failed
     * otherwise.
     */
    @Override
    public void retryMessage(final ZangiMessage message) {
        if (PermissionHelper.requestPermission(ZangiEngine.getInstance().getForegroundActivity(), 1007, true, new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> states, boolean allSuccess) {
                if (allSuccess) {
                    storeMessage(message);
                } else {
                    markDownloadFailed(message);
                    Logger.error(TAG, "faild -> 1");
                }
            }
        })) {
            storeMessage(message);
        } else {
            markDownloadFailed(message);
            Logger.error(TAG, "faild -> 2");
        }
    }

    /**
     * Creates and stores the message's info record: hasSmile is 1 when the emoji parser finds
     * emoji in the text and 0 otherwise, while hasLink and both widths start at -1.
     */
    void attachMessageInfo(ZangiMessage message) {
        ZangiMessageInfo info = new ZangiMessageInfo();
        StringBuilder sb = new StringBuilder();
        Boolean hasSmile = SmileGetterItem.Companion.parseEmojisResult(message.getMsg(), sb);
        info.setMsgId(message.getMsgId());
        if(hasSmile) {
            info.setHasSmile(1);
        } else {
            info.setHasSmile(0);
        }
        info.setHasLink(-1);
        info.setlWidth(-1.0F);
        info.setWidth(-1.0F);
        getStorageService().insertMessageInfo(info);
        message.setZangiMessageInfo(info);
    }

    /**
     * Moves a message to serverRecived on the server's acknowledgement. Crypt and edit messages
     * are deleted instead, thumbnail messages are ignored, and a status already at or above
     * serverRecived is kept, so a late acknowledgement never lowers a delivered or seen message.
     */
    public void markMessageServerReceived(String jid) {
        ZangiMessage message = getStorageService().getMessageByIdFiltered(jid, true);
        if (message != null) {
            if (message.getMessageType() == MessageType.crypt) {
                getStorageService().deleteMessageById(message.getMsgId());
                return;
            }
            if (message.getMessageType() == MessageType.edit) {
                getStorageService().deleteMessageById(message.getMsgId());
                return;
            }
            if (message.isThumbnailMessage()) {
                return;
            }
            if (message.getStatus().getValue() >= MessageStatus.serverRecived.getValue()) {
                return;
            }
            message.setStatus(MessageStatus.serverRecived);
            notifyStatusChanged(message);
            getStorageService().updateMessage(message);
            String to = message.getChat();
            // A chat waiting for a profile sync is resolved on its first server acknowledgement:
            // the group, or the number with the message email, is marked as having the profile.
            if (syncProfileMaps.containsKey(to)) {
                syncProfileMaps.remove(to);
                if (message.isGroup()) {
                    ZangiEngine.getInstance().getTransportService().markGroupSyncProfile(message.getChat());
                } else {
                    ZangiEngine.getInstance().getTransportService().markNumberSyncProfile(to, message.getEmail());
                }
            }
            // The chat is refreshed and the conversation's cached last message replaced, so the
            // chat list shows the new status.
            updateChatUi(message, message.getChat());
            updateLastMessage(message);
        }
    }

    /**
     * Hands the message to the conversation callback; setMessageListener must have run.
     */
    public void showMessageNotification(ZangiMessage message) {
        messageListener.onMessage(message);
    }

    @Override
    public void deleteConversation(String groupId) {
        ZangiWrapper.sendDeleteSupperGroup(groupId);
    }

    /**
     * Marks the message transferFaildByLowDataUsage whatever its current status, then saves it and
     * refreshes the chat.
     */
    public void markLowDataFailure(ZangiMessage message) {
        Logger.error(TAG, "File loading fail " + message.getMsgId());
        message.setTransferStatus(MessageTransferStatus.transferFaildByLowDataUsage);
        getStorageService().updateMessage(message);
        updateChatUi(message, message.getChat());
    }

    /**
     * Marks a file transfer failed unless it already has a failed status, then saves it and
     * refreshes the chat.
     */
    public void markDownloadFailed(ZangiMessage message) {
        if (message.isMessageTransferStatusFaild()) {
            return;
        }
        Logger.error(TAG, "File loading fail " + message.getMsgId());
        message.setTransferStatus(MessageTransferStatus.transferFailed);
        getStorageService().updateMessage(message);
        updateChatUi(message, message.getChat());
    }

    /**
     * Asks the conversation callback whether the message's chat is active; false without a
     * callback, and a null message is checked as chat " ".
     */
    public Boolean isChatSuppressed(final ZangiMessage message) {
        if (messageListener == null) {
            return false;
        }
        return messageListener.isActive(message != null ?  message.getChat() : " ");
    }

    /**
     * Broadcasts the action with the group uid in both the room-id and jid extras; the
     * Conversation overload puts the conversation's jid in the jid extra instead.
     */
    private void broadcastGroupRoom(final String grUid, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("com.zalrebex.sociosnetwork.GROUP_CHAT_ROOMID", grUid);
        intent.putExtra("com.zalrebex.sociosnetwork.c_jid", grUid);
        MainApplication.Companion.getContext().sendBroadcast(intent);
    }

    /**
     * Moves a message to preAckServer. Edit, crypt and thumbnail messages are ignored, and a
     * status above preAckServer is kept; a message already at preAckServer is set and announced
     * again.
     */
    public void markMessagePreAck(String jid) {
        ZangiMessage message = getStorageService().getMessageByIdFiltered(jid, true);
        if (message != null) {
            if (message.getMessageType() == MessageType.edit) {
                return;
            }
            if (message.getMessageType() == MessageType.crypt) {
                return;
            }
            if (message.isThumbnailMessage()) {
                return;
            }
            if (message.getStatus().getValue() > MessageStatus.preAckServer.getValue()) {
                return;
            }
            message.setStatus(MessageStatus.preAckServer);
            notifyStatusChanged(message);
            getStorageService().updateMessage(message);
            updateChatUi(message, message.getChat());
            updateLastMessage(message);
        }
    }

    @Override
    public ConversationCallback getMessageService() {
        return messageListener;
    }

    /**
     * This and the following clear methods run when a group request is confirmed: each loads the
     * group for the room uid, removes the matching state and passes the group to the store's
     * deleteGroup. The room uid must match a stored conversation.
     */
    void clearMemberAddedState(SignalingGroupInfo event) {
        ZangiGroup g = conversationStore.getConversationByName(event.getRoomUid()).getZangiGroup();
        if (g != null) {
            g.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
            conversationStore.deleteGroup(g);
        }
    }

    void clearMemberRemovedState(SignalingGroupInfo event) {
        ZangiGroup g = conversationStore.getConversationByName(event.getRoomUid()).getZangiGroup();
        if (g != null) {
            g.removeFromStateSet(ZangiGroup.GroupState.MEMBER_REMOVED);
            conversationStore.deleteGroup(g);
        }
    }

    void clearNameChangedState(SignalingGroupInfo event) {
        ZangiGroup g = conversationStore.getConversationByName(event.getRoomUid()).getZangiGroup();
        if (g != null) {
            g.removeFromStateSet(ZangiGroup.GroupState.NAME_CHANGED);
            conversationStore.deleteGroup(g);
        }
    }

    /**
     * Saves each member of the group whose role is DELETED.
     */
    void onMemberDeleted(SignalingGroupInfo event) {
        Conversation conversation = conversationStore.getConversationByName(event.getRoomUid());
        ZangiGroup group = conversation.getZangiGroup();
        List<ChatMember> zmemList = group.getAllMembers();
        for (ChatMember member : zmemList) {
            if (member.getMemberType() == MemberRole.DELETED) {
                conversationStore.saveChatMember(member);
            }
        }
    }

    void clearAvatarChangedState(SignalingGroupInfo event) {
        ZangiGroup g = conversationStore.getConversationByName(event.getRoomUid()).getZangiGroup();
        if (g != null) {
            g.removeChangeGroupAvatarState();
            conversationStore.deleteGroup(g);
        }
    }

    /**
     * After GROUP_CREATED is removed, clearHistory sends the pending messages deliverMessage held
     * back for the group.
     */
    void clearGroupCreatedState(SignalingGroupInfo event) {
        ZangiGroup g = conversationStore.getConversationByName(event.getRoomUid()).getZangiGroup();
        if (g != null) {
            g.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
            conversationStore.deleteGroup(g);
            clearHistory();
        }
    }

    /**
     * Unlike clearGroupCreatedState, this removes MEMBER_ADDED and does not call clearHistory.
     */
    void clearGroupCreatedStateOnRetry(SignalingGroupInfo event) {
        ZangiGroup g = conversationStore.getConversationByName(event.getRoomUid()).getZangiGroup();
        if (g != null) {
            g.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
            conversationStore.deleteGroup(g);
        }
    }

    /**
     * Posts a map of chat jid, msgId, numeric status and seen flag to both status notifications,
     * and tells the presenter through onMessageRead.
     */
    private void notifyStatusChanged(ZangiMessage message) {
        Map<String, Object> data = new HashMap<>();
        data.put("jid", message.getChat());
        data.put("msgId", message.getMsgId());
        data.put("status",  message.getStatus().getValue());
        data.put("seen", message.isSeen());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED, data);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED_LIST, data);
        if (presenter != null) {
            presenter.onMessageRead(message);
        }
    }

    /**
     * Tells the presenter about the status change for the chat and posts CONVERSATION_CHANGED with
     * the message's chat jid; most status and transfer changes end here.
     */
    void updateChatUi(ZangiMessage message, String chat) {
        if (presenter != null) {
            Logger.info(TAG, "presenter get message with id -> " + message.getMsgId());
            presenter.onMessageStatusChanged(message, chat);
        }
        Logger.info(TAG, "aspect updateChat ");
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.sociosnetwork.c_jid", message.getChat());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONVERSATION_CHANGED, intent);
    }

    /**
     * Builds a detached copy used as the quoted message of a reply: no conversation (convId -1,
     * chat null), a new id, status seen, and rel set to the original's id. Callers insert it into
     * storage and point repId at its id.
     */
    @Override
    public ZangiMessage copyMessage(ZangiMessage message) {
        ZangiMessage copy = new ZangiMessage();
        copy.setMsg(message.getMsg());
        // Example: at time 1000 the copy's id is msgId1001.
        final long timestamp = System.currentTimeMillis() + 1L;
        copy.setMsgId("msgId" + String.valueOf(timestamp));
        copy.setConvId(-1L);
        copy.setIncoming(message.isIncoming());
        copy.setChat(null);
        copy.setRel(message.getMsgId());
        copy.setMsgInfo(message.getMsgInfo());
        copy.setReplyMessage(message.getReplyMessage());
        copy.setAspectRatio(message.getAspectRatio());
        copy.setByteData(message.getByteData());
        copy.setExt(message.getExt());
        copy.setFileDescription(message.getFileDescription());
        // For a non-GIF image, extra holds the original's local file path; every other message
        // keeps its extra.
        if (message.getMessageType() == MessageType.image) {
            if (message.isGif()) {
                copy.setExtra(message.getExtra());
            } else {
                copy.setExtra(message.getFilePath());
            }
        } else {
            copy.setExtra(message.getExtra());
        }
        copy.setStatus(MessageStatus.seen);
        copy.setFilePath(message.getFilePath());
        copy.setEdited(message.isEdited());
        copy.setImageUrl(message.getImageUrl());
        copy.setFileRemotePath(message.getFileRemotePath());
        copy.setZangiMessageInfo(message.getZangiMessageInfo());
        copy.setZangiFileInfo(message.getZangiFileInfo());
        copy.setTime(message.getTime());
        copy.setFrom(message.getFrom());
        copy.setMessageType(message.getMessageType());

        return copy;
    }

    @Override
    public void setMessageListener(ConversationCallback messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void setChatListener(ChatServiceListener presenter) {
        this.presenter = presenter;
    }

    /**
     * Sends the group's current name with its room uid; GroupCheckThread uses it for NAME_CHANGED.
     */
    private void sendGroupNameChange(final Conversation conversation) {
        final ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(conversation.getZangiGroup().getFiledUid());
        json.setTitle(conversation.getZangiGroup().getFiledName());
        final String jsonString = ZangiGroupChatJson.toJsonString(json);
        ZangiWrapper.sendChangeGroupName(jsonString);
    }

    /**
     * Sends an info request built from the group; returns without sending for a null conversation
     * or group, or when the JSON is null.
     */
    private void sendGroupInfo(final Conversation conversation) {
        if (conversation == null || conversation.getZangiGroup() == null) {
            return;
        }
        final String jsonString = ZangiGroup.toGroupInfoJsonObj(conversation.getZangiGroup()).toJsonString();
        if (jsonString == null) {
            return;
        }
        Logger.log("GROUP_SENDING ", "sendChatGroupINFOJson, json ", jsonString);
        ZangiWrapper.sendChatGroupINFO(jsonString);
    }

    /**
     * Sends the group as JSON to invite its members; GroupCheckThread uses it for MEMBER_ADDED.
     */
    private void sendGroupInvite(final ZangiGroup zangiGroup) {
        final String jsonString = ZangiGroupChatJson.toJsonString(ZangiGroup.toJsonObj(zangiGroup));
        ZangiWrapper.sendInviteMembersToJoinGroup(jsonString);
    }

    /**
     * For each related message, removes the first message whose id equals the related message's
     * rel. Example: messages [m1, m2] and a related r with rel m2 leave [m1].
     */
    private void removeDuplicateRelated(List<ZangiMessage> messageList, List<ZangiMessage> relatedMessageList) {
        for (ZangiMessage relatedMsg : relatedMessageList) {
            for (ZangiMessage msg : messageList) {
                if (relatedMsg.getRel() != null && relatedMsg.getRel().equals(msg.getMsgId())) {
                    // The break right after remove matters: continuing the for-each over the list
                    // after a removal would throw ConcurrentModificationException.
                    messageList.remove(msg);
                    break;
                }
            }
        }
    }

    /**
     * Sends a leave request carrying only the room uid; GroupCheckThread uses it for
     * MEMBER_REMOVED.
     */
    private void sendGroupLeave(final Conversation conversation1) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(conversation1.getZangiGroup().getFiledUid());
        final String jsonString = ZangiGroupChatJson.toJsonString(json);
        Logger.log("GROUP ", "sendLeaveGroup Json : ", jsonString, ", conversation: " + conversation1);
        ZangiWrapper.sendLeaveFromGroup(jsonString);
    }

    /**
     * Sends the create request built from the group; used by GroupCheckThread and
     * setConversationPinnedState.
     */
    private void sendGroupCreate(final Conversation conversation) {
        final String jsonString = ZangiGroup.toJsonObjForCreateGroup(conversation.getZangiGroup()).toJsonString();
        Logger.log("GROUP ", "sendGroupCreateJson : ", jsonString, ", zangiConversation: " + conversation);
        ZangiWrapper.sendCreateGroup(jsonString);
    }

    /**
     * True when free storage minus the file's length exceeds 10485760 bytes. Example: 20000000
     * bytes free and a 5000000-byte file leave 15000000, so the check passes; a missing file
     * counts as length 0.
     */
    private boolean hasEnoughStorage(Context context, ZangiMessage message) {
        File file = new File(message.getFilePath());
        long fileLength = file.length();
        return ImageFileUtils.availableStorageBytes() - fileLength > 10485760L;
    }

    /**
     * Saves the message, then starts its upload through FileTransferManager with a bean configured
     * from the message.
     */
    @Override
    public void updateMessage(ZangiMessage message, String filePath, String fileName) {
        Logger.info(TAG, "Start uploading " + message.getMsgId());
        getStorageService().updateMessage(message);
        FileTransferBean bean = new FileTransferBean();
        bean.configure(message);
        FileTransferManager.INSTANCE.uploadFile(bean);
    }

    /**
     * Only the three compress states reach notifyCompressState; upload and download states are not
     * forwarded from here.
     */
    public void onCompressState(int progress, CompressState state, String msgId, long fileSize) {
        switch (state) {
            case COMPRESSED:
            case COMPRESSING:
            case COMPRESS_FAILED:
                notifyCompressState(state, progress, msgId, fileSize);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a seen receipt for the message id. A receipt from someone else first raises the
     * message to at least delivery; when SHOW_SEEN is off nothing more happens. In a group the
     * sender's per-member row is set to seen; then a message not yet seen is set to seen and the
     * presenter and chat are updated.
     */
    void updateSeenStatus(String id, String sender, Boolean group) {
        // The empty map is posted before anything is checked, so status listeners get a notice
        // even when the message is missing.
        HashMap<String, Object> map = new HashMap<>();
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED, map);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED_LIST, map);
        ZangiMessage message = getStorageService().getMessageByIdFiltered(id, true);

        String jid = "";
        if(sender != null) {
            // Example: sender "12345/phone" gives jid "12345"; a null sender leaves jid empty.
            jid = sender.split("/")[0];
        }
        if (message != null) {
            Logger.info(TAG, "seen -> update start " + id);
            if (!TextUtils.isEmpty(jid) && !getMyUsername().equals(jid)) {
                if (message.getStatus().getValue() < MessageStatus.delivery.getValue()) {
                    message.setStatus(MessageStatus.delivery);
                    getStorageService().updateMessage(message);
                }
            }
            boolean showSeen = getStorageService().getBooleanSetting("SHOW_SEEN", true);
            if (!showSeen) {
                Logger.info(TAG, "seen -> seen is off return " + id);
                return;
            }
            // In a group, my own receipt stops here; another member's receipt adds or updates that
            // member's row, and the message itself becomes seen below.
            if (message.isGroup() && sender != null && !TextUtils.isEmpty(jid)) {
                if (getMyUsername().equals(jid)) {
                    Logger.info(TAG, "seen -> return " + id);
                    return;
                }
                MessageStatusInfo statusInf = getStorageService().getMessageStatus(message.getMsgId(), jid);
                if (statusInf != null) {
                    if (statusInf.getMsgStatus() != MessageStatus.seen.getValue()) {
                        Logger.info(TAG, "seen -> update in storage 1 " + id);
                        getStorageService().updateMessageStatusInfo(new MessageStatusInfo(message.getMsgId(), message.getChat(), jid, MessageStatus.seen.getValue(), System.currentTimeMillis()));
                    }
                }
                else {
                    Logger.info(TAG, "seen -> update in storage 2 " + id);
                    getStorageService().saveMessageStatusInfo(new MessageStatusInfo(message.getMsgId(), message.getChat(), jid, MessageStatus.seen.getValue(), System.currentTimeMillis()));
                }

            }

            // A message already seen is not processed again.
            if (message.getStatus() == MessageStatus.seen) {
                Logger.info(TAG, "seen -> message already seen return " + id);
                return;
            }
            Logger.info(TAG, "seen -> update in storage 3 " + id);
            // Storage is updated first, then the conversation's cached last message is replaced,
            // then the in-memory object is set to seen and announced.
            getStorageService().clearMessageFlags(message);
            updateLastMessage(message);
            message.setStatus(MessageStatus.seen);
            message.setSeen(true);
            if (presenter != null) {
                Logger.info(TAG, "notifyMessageStatusChanged with id -> " + message.getMsgId());
                presenter.onMessageRead(message);
            }
            Logger.info(TAG, "seen -> update chat " + id);
            updateChatUi(message, message.getChat());
        } else {
            Logger.info(TAG, "seen -> message is null " + id);
        }
    }

    /**
     * Flushes buffered notifications: both input lists are copied and cleared, so the caller's
     * buffers are emptied, and messages a related message points to are dropped. One message left
     * gives a single notification; several give a batch grouped by chat. An empty message list
     * returns at once and leaves both lists as they are.
     */
    public void sendNotifications(List<ZangiMessage> messageList, List<ZangiMessage> relatedMessageList) {
        if (messageList.size() == 0) {
            return;
        }
        List<ZangiMessage> msgList = new ArrayList<>(messageList);
        List<ZangiMessage> relatedList = new ArrayList<>(relatedMessageList);
        messageList.clear();
        relatedMessageList.clear();
        removeDuplicateRelated(msgList, relatedList);
        if (isSingleMessage(msgList)) {
            showNotification(msgList.get(0));
        } else {
            HashMap<MsgNotification, List<ZangiMessage>> grouped = groupByChat(msgList);
            getMessageService().onNotificationsBatch(grouped);
        }
    }

    /**
     * True only for exactly one message.
     */
    private Boolean isSingleMessage(List<ZangiMessage> ls) {
        return ls.size() == 1 ? true : false;
    }

    /**
     * Starts a bucket for a chat, keyed by a notification built from this message.
     */
    private void addNotificationGroup(ZangiMessage msg, Map<MsgNotification, List<ZangiMessage>> result) {
        List<ZangiMessage> list = new ArrayList<ZangiMessage>();
        list.add(msg);
        result.put(buildNotification(msg), list);
    }

    /**
     * Returns the bucket whose key jid equals the chat, or null.
     */
    private List<ZangiMessage> findNotificationGroup(Map<MsgNotification, List<ZangiMessage>> notifications, final String jid) {
        for (Map.Entry<MsgNotification, List<ZangiMessage>> entry : notifications.entrySet()) {
            if (entry.getKey().getJid().equals(jid)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Builds the notification for the message and passes it to the conversation callback.
     */
    private void showNotification(ZangiMessage message) {
        MsgNotification note = buildNotification(message);
        messageListener.onNotification(note, message);
    }

    /**
     * Shows the notification for message, with relatedMessage, when given, as the message it
     * replies to.
     */
    @Override
    public void replaceMessage(ZangiMessage message, ZangiMessage relatedMessage) {
        if (relatedMessage != null) {
            message.setReplyMessage(relatedMessage);
        }
        showNotification(message);
    }

    /** Marks the message seen in storage. */
    @Override
    public void markMessageRead(ZangiMessage message) {
        getStorageService().clearMessageFlags(message);
    }

    /**
     * Builds the notification shown for an incoming message. The number label is a fixed name for
     * one fixed sender id, the first name for msgInfo NOTIFICATION, and the "+"-prefixed sender
     * otherwise. Group notifications take name, jid and number from the conversation, or "" when
     * it is missing; single chats use the sender as jid and a resolved name. Media types replace
     * the text with a localized label.
     */
    private MsgNotification buildNotification(final ZangiMessage m1) {
        String number = null;
        if (m1.getFrom().equalsIgnoreCase("15550000000")) {
            number = "Acme";
        } else if (m1.getMsgInfo() != null && m1.getMsgInfo().equals("NOTIFICATION")) {
            number = m1.getFirstName();
        } else {
            number = PhoneUtils.toPlusPrefixedNumber(m1.getFrom());
        }
        MsgNotification note = new MsgNotification();
        note.setTimesTamp(m1.getTime());
        note.setRealMessage(m1);
        if (m1.getConversationType() == MessageConversationType.GROUP_CHAT) {
            Conversation conversation = getStorageService().getConversationByName(m1.getChat());
            note.setGroup(true);
            if (conversation != null) {
                note.setDisplayName(conversation.getName());
                note.setJid(conversation.getConversationJid());
                note.setDisplayNumber(conversation.getDisplayNumber());
            } else {
                note.setDisplayName("");
                note.setJid("");
                note.setDisplayNumber("");
            }
        } else {
            note.setGroup(false);
            note.setJid(m1.getFrom());
            String name = resolveDisplayName(number, m1.getEmail());
            if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(m1.getEmail())) {
                name = m1.getEmail();
            }
            note.setDisplayName(name);
            note.setDisplayEmail(m1.getEmail());
            note.setDisplayNumber(number);
        }
        // These run for both branches, so group notifications also carry the sender's email and
        // the number label.
        note.setDisplayEmail(m1.getEmail());
        note.setDisplayNumber(number);
        String body = m1.getMsg();
        note.setMessage(body);
        if (m1.getMessageType() == MessageType.voice) {
            note.setMessage(MainApplication.Companion.getContext().getString(R.string.send_audio_message));
        } else if (m1.getMessageType() == MessageType.contact) {
            note.setMessage(MainApplication.Companion.getContext().getString(R.string.contact_message));
        } else if (m1.getMessageType() == MessageType.file) {
            note.setMessage(MainApplication.Companion.getContext().getString(R.string.send_file_message));
        } else if (m1.getMessageType() == MessageType.image || m1.getMessageType() == MessageType.thumb_image) {
            if (m1.isGif()) {
                note.setMessage(MainApplication.Companion.getContext().getString(R.string.send_gif_message));
            } else {
                note.setMessage(MainApplication.Companion.getContext().getString(R.string.send_image_message));
            }
        } else if (m1.getMessageType() == MessageType.video || m1.getMessageType() == MessageType.thumb_video) {
            note.setMessage(MainApplication.Companion.getContext().getString(R.string.send_video_message));
        } else if (m1.getMessageType() == MessageType.location) {
            note.setMessage(MainApplication.Companion.getContext().getString(R.string.send_location_message));
        } else if (m1.getMessageType() == MessageType.sticker) {
            note.setMessage(MainApplication.Companion.getContext().getString(R.string.send_sticker));
        }
        return note;
    }

    /**
     * Name for a single-chat notification: the contact found by number and email, or else the
     * contact whose name matches the email; a non-empty contact name wins, then the email when
     * push is enabled, then the number.
     */
    private String resolveDisplayName(String number, String email) {
        String result = number;
        ZangiContact contact = getContactService().getContactsCache().findContactByNumber(number, email);
        if (contact == null) {
            contact = getContactService().getContactByName(email);
        }
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            return contact.getName();
        } else if(!TextUtils.isEmpty(email) && AppConstants.pushEnabled){
            return email;
        }
        return result;
    }

    /**
     * Applies a delivery receipt. Crypt messages are deleted and thumbnail messages ignored. In a
     * group only other members' receipts count: that member's row becomes delivery unless it is
     * already delivery or seen, an outgoing message becomes delivery and an incoming one only
     * refreshes the chat. A single-chat message becomes delivery and the recipient's crypt
     * subscription follows the online flag.
     */
    public void updateDeliveryStatus(String id, String jid, Boolean online) {
        ZangiMessage message = getStorageService().getMessageByIdFiltered(id, true);
        if (message != null) {
            if (message.getMessageType() == MessageType.crypt) {
                getStorageService().deleteMessageById(message.getMsgId());
                ZangiWrapper.messageProcessEnd(message.getMsgId());
                return;
            }
            if (message.isThumbnailMessage()) {
                return;
            }
            if (message.isGroup()) {
                if (jid != null && !jid.equals(getMyUsername())) {
                    MessageStatusInfo statusInf = getStorageService().getMessageStatus(id, jid);
                    if (statusInf != null) {
                        if ((statusInf.getMsgStatus() != MessageStatus.delivery.getValue() && statusInf.getMsgStatus() != MessageStatus.seen.getValue())) {
                            getStorageService().updateMessageStatusInfo(new MessageStatusInfo(id, message.getChat(), jid, MessageStatus.delivery.getValue(), System.currentTimeMillis()));
                        }
                    }
                    else {
                        getStorageService().saveMessageStatusInfo(new MessageStatusInfo(id, message.getChat(), jid, MessageStatus.delivery.getValue(), System.currentTimeMillis()));
                    }
                    message.setUnread(false);
                    if (!message.isIncoming()) {
                        message.setStatus(MessageStatus.delivery);
                        notifyStatusChanged(message);
                    } else {
                        updateChatUi(message, message.getChat());
                    }
                    getStorageService().updateMessage(message);
                    updateLastMessage(message);
                }
            } else {
                String number = PhoneUtils.stripDomainSuffix(message.getTo());
                if (online) {
                    CryptManager.INSTANCE.setCryptSubscription(number, CryptSubscriptionStatus.ON);
                } else {
                    CryptManager.INSTANCE.setCryptSubscription(number, CryptSubscriptionStatus.OFF);
                }
                message.setStatus(MessageStatus.delivery);
                notifyStatusChanged(message);
                message.setUnread(false);
                getStorageService().updateMessage(message);
                updateLastMessage(message);
            }
        }
        // Reached for missing messages too; only the thumbnail branch returns without telling
        // ZangiWrapper that processing of the id has ended.
        ZangiWrapper.messageProcessEnd(id);
    }

    /**
     * Replaces the conversation's cached last message with this object only when both have the
     * same msgId, so the chat list shows its new state.
     */
    private void updateLastMessage(ZangiMessage message) {
        Conversation conversation = ZangiEngine.getInstance().getTransportService().getConversationByName(message.getChat());
        if (conversation != null && conversation.getZangiMessages() != null
                && conversation.getZangiMessages().getMsgId() != null
                && conversation.getZangiMessages().getMsgId().equals(message.getMsgId())) {
            conversation.setZangiMessages(message);
        }
    }

    /**
     * Raises the unread count through SignalingMessageHandler, then writes the conversation back
     * through clearConversation.
     */
    private void updateConversation(ZangiMessage message) {
        Conversation conversation = conversationStore.getConversationByName(message.getChat());
        SignalingMessageHandler.INSTANCE.increaseUnreadCount(message, conversation);
        clearConversation(conversation);
    }

    /**
     * Posts CONVERSATION_CHANGED with the update-position flag and hands the message to the
     * presenter as received.
     */
    private void notifyMessageChanged(final ZangiMessage zangiMessage) {
        Intent iUpdatePosition = new Intent();
        iUpdatePosition.putExtra("com.zalrebex.sociosnetwork.c_jid", zangiMessage.getChat());
        iUpdatePosition.putExtra("com.zalrebex.sociosnetwork.c_update_position", true);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONVERSATION_CHANGED, iUpdatePosition);
        if (presenter != null) {
            presenter.onMessageReceived(zangiMessage);
        }
    }

    /**
     * Tells the presenter that the message with the old id in this chat now has the new id.
     */
    private void notifyMessageIdsUpdated(final ZangiMessage zangiMessageTmp, final ZangiMessage zangiMessage) {
        if (presenter != null) {
            presenter.onContactUpdated(zangiMessageTmp.getChat(), zangiMessageTmp.getMsgId(), zangiMessage.getMsgId());
        }
    }

    /**
     * Sends the role-change-and-leave request for the group uid through ZangiWrapper.
     */
    @Override
    public void removeConversation(String grUid) {
        ZangiWrapper.sendChangeRoleAndLeave(grUid);
    }

    @Override
    public void connectTo(String json) {
        ZangiWrapper.changeRoles(json);
    }

    /**
     * Adds a local incoming text message announcing the invite bonus from the message's system
     * info; it is stored with DO_NOT_DECRYPT and shown through forwardMessage.
     */
    public void generateInviteResultMessage(ZangiMessage message) {
        ZangiMessage inviteMessage = new ZangiMessage();
        inviteMessage.setTo(message.getChat());
        inviteMessage.setChat(message.getChat());
        inviteMessage.setFrom(message.getFrom());
        inviteMessage.setPersonal(false);
        inviteMessage.setMsg(String.format(MainApplication.Companion.getContext().getResources().getString(R.string.invite_result_text),
                message.getSystemMessageInfo().getBonus()));
        inviteMessage.setIncoming(true);
        inviteMessage.setGroup(false);
        inviteMessage.setMessageType(MessageType.text);
        long timeStamp = System.currentTimeMillis();
        inviteMessage.setTime(timeStamp);
        inviteMessage.setMsgId("msgId" + String.valueOf(timeStamp));
        prepareAndStore(inviteMessage, CryptType.DO_NOT_DECRYPT);
        forwardMessage(inviteMessage);
        Logger.log("GROUP_SENDING ", "generateAndStoreInviteResultMessage, msg ", inviteMessage.toString());
    }

    /**
     * Applies an edit locally: the text is replaced, extra and image URL are cleared, stored links
     * are deleted and the info record is reset to -1 values, then the text is saved and the
     * presenter told.
     */
    public void editMessage(ZangiMessage message, String text) {
        message.setEdited(true);
        message.setMsg(text);
        message.setExtra("");
        message.setImageUrl(null);
        getStorageService().deleteMessageLinks(message.getMsgId());
        if (message.getZangiMessageInfo() != null) {
            message.getZangiMessageInfo().setWidth(-1.0F);
            message.getZangiMessageInfo().setlWidth(-1.0F);
            message.getZangiMessageInfo().setHasLink(-1);
            message.getZangiMessageInfo().setHasSmile(-1);
            getStorageService().updateMessageInfo(message.getZangiMessageInfo());
        }
        getStorageService().updateMessageText(message);
        if (presenter != null) {
            presenter.onMessageStatusChanged(message, message.getChat());
        }
        getStorageService().updateMessageText(message);
        // When the edited message is the chat's last one, the chat list entry is refreshed as
        // well.
        ZangiMessage lastMessage = getStorageService().getLastMessage(message.getChat());
        if (lastMessage != null && lastMessage.getMsgId().equals(message.getMsgId())) {
            updateChatUi(lastMessage, lastMessage.getChat());
            Conversation conversation = getStorageService().getConversationByName(message.getChat());
            // Example: a last message at time 5000 gives the conversation a last-update date of
            // 4999 before it is stored as its last message.
            conversation.setLastUpdateDate(lastMessage.getTime() - 1L);
            getStorageService().updateConversationLastMessage(conversation, lastMessage, null);
        }
    }

    @Override
    public void setConversationPinned(Conversation conversation, boolean pinned) {
        if (conversation == null) {
            return;
        }
        ZangiGroup zangiGroup = conversation.getZangiGroup();
        if (zangiGroup != null) {
            zangiGroup.removeMember(new ChatMember(getMyUsername(), MemberRole.MEMBER));
            conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            conversationStore.updateGroup(zangiGroup);
            if (pinned) {
                sendLeaveMessage(conversation);
                getStorageService().removeConversation(conversation);
            } else {
                broadcastGroupRoom(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_LEAVE_ROOM");
                sendLeaveMessage(conversation);
            }
        }
        // The presenter receives the group's remaining actual members.
        if (presenter != null && zangiGroup != null) {
            presenter.onMembersChanged(conversation.getConversationJid(), conversation.getZangiGroup().getActualMembers());
        }
    }

    /**
     * Deletes messages in the presenter's current conversation and tells the other side. For each
     * message: an in-progress file transfer must be cancelled first, media sizes are recalculated,
     * a delete packet whose rel is the message id is sent, grouped children and the parent's child
     * list are updated, and the local message becomes an empty delete message.
     */
    @Override
    public void deleteMessages(List<ZangiMessage> messages) {
        if (presenter == null) {
            return;
        }
        Conversation conversation = presenter.getCurrentConversation();
        if (conversation == null) {
            return;
        }
        ZangiMessage lastMessage = getStorageService().getLastMessage(conversation.getConversationJid());
        for (ZangiMessage message : messages) {
            // A file message still downloading or sending is skipped unless isMessageDeliverable
            // confirms its transfer was cancelled.
            if (message.isFileMessage() && (message.getTransferStatus() == MessageTransferStatus.transferDownloading
                    || message.getTransferStatus() == MessageTransferStatus.transferSending) && !isMessageDeliverable(message)) {
                continue;
            }
            int i = 0;
            switch (message.getMessageType()) {
                case voice:
                case file:
                case image:
                case video:
                    ConversationSize.recalculate(message, Boolean.valueOf(false));
                    break;
                default:
                    break;
            }
            // The delete packet reuses the original chat, sender and time, gets a fresh id, and
            // carries my username in msgInfo.
            ZangiMessage deleteMessage = new ZangiMessage();
            deleteMessage.setTo(message.getChat());
            deleteMessage.setChat(message.getChat());
            deleteMessage.setFrom(message.getFrom());
            deleteMessage.setIncoming(false);
            deleteMessage.setGroup(message.isGroup());
            deleteMessage.setMessageType(MessageType.delete);
            deleteMessage.setMsgInfo(getMyUsername());
            deleteMessage.setMsg("");
            deleteMessage.setRel(message.getMsgId());
            deleteMessage.setMsgId("msgId" + System.currentTimeMillis());
            deleteMessage.setTime(message.getTime());
            deleteMessage.setConvId(message.getConvId());
            sendMessagePacket(deleteMessage, deleteMessage.getTo());
            if (message.getMessagesIdsList() != null && !message.getMessagesIdsList().isEmpty()) {
                getStorageService().deleteGroupedMessages(message, message.getMessagesIdsList());
            }
            if (message.getParentId() > 0L) {
                ZangiMessage parent = getStorageService().getMessage(message.getParentId());
                if (parent != null && parent.getMessagesIdsList() != null) {
                    StringBuilder builder = new StringBuilder();
                    // The parent's child list is rebuilt as "id/aspect," entries without this
                    // message. Example: ids 5, 7, 9 with aspects 1, 0, 1 and message 7 deleted
                    // give "5/1,9/1,"; when nothing is left the parent is not updated.
                    for (; i < parent.getMessagesIdsList().size(); i++) {
                        if (parent.getMessagesIdsList().get(i).longValue() != message.getId()) {
                            builder.append(parent.getMessagesIdsList().get(i).toString());
                            builder.append("/");
                            builder.append(parent.getAspectRatioList().get(i));
                            builder.append(",");
                        }
                    }
                    if (!TextUtils.isEmpty(builder)) {
                        parent.setGroupMessagesIds(builder.toString());
                        getStorageService().updateMessage(parent);
                    }
                }
            }
            message.setGroupMessagesSet(null);
            message.setGroupMessagesIds(null);
            message.setParentId(0L);
            message.setMessageType(MessageType.delete);
            message.setMsgInfo(getMyUsername());
            message.setMsg("");
            getStorageService().updateMessageText(message);
            updateLastMessage(message);
            if (presenter != null) {
                presenter.onMessageDeleted(message);
            }
            // The chat is refreshed only when the deleted message was the chat's last one, or when
            // no last message was found.
            if (lastMessage != null && lastMessage.getId() != message.getId()) {
                continue;
            }
            updateChatUi(message, message.getChat());
        }
    }

    /**
     * Removes the member from the group, saves it, tells UI listeners and sends a kick message;
     * with a null member or group only the UI listeners are told.
     */
    @Override
    public void addMember3(Conversation conversation, ChatMember chatMember) {
        if (conversation == null) {
            return;
        }
        ZangiGroup zangiGroup = conversation.getZangiGroup();
        if (chatMember == null || zangiGroup == null) {
            if (presenter != null) {
                presenter.onConversationNameChanged(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER");
            }
            broadcastGroupRoom(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER");
            return;
        }
        zangiGroup.removeMember(chatMember);
        conversationStore.updateGroup(zangiGroup);
        if (presenter != null) {
            presenter.onConversationNameChanged(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER");
        }
        broadcastGroupRoom(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_KICK_USER");
        sendKickMessage(conversation, chatMember);
    }

    /**
     * Sends a join control message for the added member. The sender is my email when set, else my
     * username, and encryptMessage gets DO_NOT_ENCRYPT before sendMessagePacket routes this group
     * message straight to deliverMessage.
     */
    private void sendAddMessage(Conversation conversation, ChatMember chatMember) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(conversation.getZangiGroup().getFiledUid());
        message.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getMyEmail())) {
            message.setFrom(getMyUsername());
        } else {
            message.setFrom(getMyEmail());
        }
        // Example: member jid 111 with nickname Ann gives msgInfo "111|Ann"; without nickname the
        // email follows the bar, and with neither it is just "111". handleJoinMessage splits on
        // the bar.
        String member = PhoneUtils.stripDomainSuffix(chatMember.getMemberJid());
        if (!TextUtils.isEmpty(chatMember.getMemberNikeName())) {
            member += "|" + chatMember.getMemberNikeName();
        } else if (!TextUtils.isEmpty(chatMember.getMemberEmail())) {
            member += "|" + chatMember.getMemberEmail();
        }
        message.setMsgInfo(member);
        message.setIncoming(false);
        message.setGroup(true);
        message.setMessageType(MessageType.join);
        long timeStamp = System.currentTimeMillis();
        message.setTime(timeStamp);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        encryptMessage(message, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(message, message.getTo());
        forwardMessage(message);
        Logger.log("GROUP_SENDING ", "sendAddMember, msg ", message.toString());
    }

    /**
     * Sends a kick control message; the sender and msgInfo follow the same rules as
     * sendAddMessage, and handleKickMessage splits msgInfo on the bar.
     */
    private void sendKickMessage(Conversation conversation, ChatMember chatMember) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(conversation.getZangiGroup().getFiledUid());
        message.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getMyEmail())) {
            message.setFrom(getMyUsername());
        } else {
            message.setFrom(getMyEmail());
        }
        String member = PhoneUtils.stripDomainSuffix(chatMember.getMemberJid());
        if (!TextUtils.isEmpty(chatMember.getMemberNikeName())) {
            member += "|" + chatMember.getMemberNikeName();
        } else if (!TextUtils.isEmpty(chatMember.getMemberEmail())) {
            member += "|" + chatMember.getMemberEmail();
        }
        message.setMsgInfo(member);
        message.setIncoming(false);
        message.setGroup(true);
        message.setMessageType(MessageType.kick);
        long timeStamp = System.currentTimeMillis();
        message.setTime(timeStamp);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        encryptMessage(message, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(message, message.getTo());
        forwardMessage(message);
        Logger.log("GROUP_SENDING ", "sendKickMember, msg ", message.toString());
    }

    /**
     * Records a group call message in its group. A group not yet confirmed is marked created,
     * saved, and its held-back messages are sent again; a local message of the call message's type
     * from the caller is added, and group and tab-change notifications are posted. Returns true
     * only when the chat is non-empty and its conversation exists.
     */
    public Boolean handleGroupCallMessage(ZangiMessage message, int callType) {
        String chat = message.getChat();
        Boolean result = false;
        if (chat != null && !chat.isEmpty()) {
            Conversation conversation = conversationStore.getConversationByName(chat);
            if (conversation == null) {
                return result;
            }
            ZangiGroup zangiGroup = conversation.getZangiGroup();
            if (zangiGroup != null && !conversation.isGroupCreated()) {
                zangiGroup.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                conversation.setZangiGroup(zangiGroup);
                conversationStore.updateConversation(conversation);
                conversationStore.updateGroup(zangiGroup);
                clearHistory();
            }
            ChatMember member = ZangiEngine.getInstance().getTransportService().getChatMember(message.getFrom());
            String email = member != null ? member.getMemberEmail() : "";
            generateGroupMessage(chat, message.getFrom(), email, message.getMessageType(), Long.valueOf(message.getTime()));
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CHANGE_TABS_WHEN_STARTED_GROUP_CALL, (Object) null);
            return true;
        }
        return result;
    }

    /**
     * Stores the flag in inCall, which processIncoming reads.
     */
    @Override
    public void setTyping(final boolean inCall) {
        this.inCall = inCall;
    }

    /**
     * Sends a typing start or stop for the jid on the executor.
     */
    @Override
    public void updateStatus(final boolean typing, final String jid, final int typingType) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Example: stop, stop sends nothing; start, stop sends both.
                if (!typing && !typingSent) {
                    return;
                }
                if (!getSignallingService().isConnected()) {
                    Logger.info(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    return;
                }

                Logger.info(TAG, "Send typing to " + jid + " " + typing );

                // With no jid or with SHOW_TYPING off nothing is sent and typingSent keeps its
                // value.
                if (!(jid != null
                        && getStorageService().getBooleanSetting("SHOW_TYPING", true))) {
                    return;

                }

                typingSent = typing;

                String number = UserProfileHelper.INSTANCE.getDisplayNickName();
                // The name sent is the nickname when set, else the display nickname.
                String lastName = !TextUtils.isEmpty(UserProfileHelper.INSTANCE.getNickName()) ? UserProfileHelper.INSTANCE.getNickName() : number;

                InstMessageRequestTyping data = new InstMessageRequestTyping(jid, typingType, lastName);
                final String typing_ = data.toJsonString();

                ZangiWrapper.sendTyping(typing_, typing);
            }
        };
        MainApplication.Companion.getExecutor().execute(r);
    }

    /**
     * Does nothing without a presenter; otherwise the presenter gets state, progress, id and size,
     * and MEDIA_FILE_COMPRESS is posted with progress and id.
     */
    public void notifyCompressState(CompressState cState, int state, String msgId, long fileSize) {
        ChatServiceListener chatServiceListener = presenter;
        if (chatServiceListener != null) {
            chatServiceListener.onTransferEvent(cState, state, msgId, fileSize);

            Intent compress = new Intent();
            compress.putExtra("progress", state);
            compress.putExtra("msgId", msgId);
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MEDIA_FILE_COMPRESS, compress);
        }
    }

    /**
     * Passes the registration event to the presenter when one is set.
     */
    @Override
    public void onRegistrationEvent(RegistrationEventArgs args) {
        ChatServiceListener localPresenter = presenter;
        if (localPresenter != null) {
            localPresenter.onRegistrationEvent(args);
        }
    }

    /**
     * Result of a GIF fetch: the first argument becomes the message's file path, the thumbnail is
     * loaded and written again, the message is saved, and its transfer status is set from whether
     * the file is valid.
     */
    @Override
    public void onEvent(final String respons, Object data) {
        ZangiMessage message = (ZangiMessage) data;
        ZangiMessage fullMessage = getStorageService().getLatestMessage(message.getMsgId());
        // A GIF whose stored copy has already failed only has its fetched files deleted.
        if (fullMessage != null && fullMessage.getTransferStatus() == MessageTransferStatus.transferFailed) {
            SignalingMessageHandler.INSTANCE.deleteGifFiles(fullMessage.getExtra(), false);
            return;
        }
        message.setFilePath(respons);
        try {
            synchronized (thumbnailLock) {
                Bitmap b = ImageFileUtils.loadSampledBitmap(message.getThumbPath(), ImageFileUtils.getMaxImageSize());
                int orientation = ImageFileUtils.getBitmapOrientation(b);
                // An orientation of -1 leaves the aspect ratio as it was.
                if (orientation != -1) {
                    message.setAspectRatio(orientation);
                }
                getStorageService().saveMessage(message);
                ImageFileUtils.saveAndRecycleBitmap(StoragePaths.INSTANCE.getTempDir() + message.getFileName(), b);
            }
        } catch (Exception e) {
            Logger.error(TAG, "IOException = " + e.toString());
        }

        message.setFileDuration(0);
        if (messageListener != null) {
            messageListener.onRemoved(message.getMsgId());
        }
        ConversationSize.recalculate(message, Boolean.valueOf(true));
        // A valid file becomes transferDone and serverRecived with transfer id 0; otherwise it is
        // marked transferFailed. Both outcomes are saved and shown.
        if (!message.isValidFile()) {
            Logger.error(TAG, "file NOT YET DOWNLOADED, CANT delete");
            message.setTransferStatus(MessageTransferStatus.transferFailed);
        } else {
            message.setTransferStatus(MessageTransferStatus.transferDone);
            message.setStatus(MessageStatus.serverRecived);
            message.setFileTransferId(0);
        }
        getStorageService().updateMessage(message);
        updateChatUi(message, message.getChat());
    }

    /**
     * Attaches a UI callback to the message's running transfer by its transfer id.
     */
    @Override
    public void attachMessage(final ZangiMessage zangiMessageTmp, final TransferCallback callback) {
        messageLoader.startTask(zangiMessageTmp.getFileTransferId(), callback);
    }

    /**
     * Removes the UI callbacks from the file transfer controller.
     */
    @Override
    public void clearTransferCallbacks() {
        messageLoader.clearCallbacks();
    }

    /**
     * Adds a member. The group is re-read from the store by the conversation's field id, so that
     * conversation must exist there; the inviter also saves the group and tells UI listeners, and
     * a join message is sent in every case.
     */
    @Override
    public void addMember2(Conversation conversation, ChatMember chatMember, Boolean inviter) {
        if (conversation == null) {
            return;
        }
        ZangiGroup zangiGroup = conversationStore.getConversationById(conversation.getConversationFildId()).getZangiGroup();
		zangiGroup.addMember(chatMember);
		conversation.setZangiGroup(zangiGroup);
		if (inviter) {
			conversationStore.updateGroup(zangiGroup);
			if (presenter != null) {
				presenter.onConversationNameChanged(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_JOIN_ROOM");
			}
			broadcastGroupRoom(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_JOIN_ROOM");
		}
		sendAddMessage(conversation, chatMember);
    }

    /**
     * Renames the group: the name is saved, GROUP_CHANGED is posted and a changename message is
     * sent; a conversation without a group is left unchanged.
     */
    @Override
    public void setConversationName(Conversation conversation, String owner) {
		if (conversation == null) {
			return;
		}

		ZangiGroup zangiGroup = conversation.getZangiGroup();
		if (zangiGroup != null) {
			zangiGroup.setFiledName(owner);
			Logger.info(TAG, "Group change_room grid=" + zangiGroup.getFiledUid());
			conversationStore.updateGroup(zangiGroup);
			NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
			sendGroupNameChangeMessage(conversation, zangiGroup);
		}
    }

    /**
     * Uploads the group avatar with retry. The avatar-change state is recorded and saved first, so
     * GroupCheckThread can repeat the upload if it never completes. On completion with an avatar
     * path, needSync true only sets an avatar size of 100; false removes the state, saves the
     * group and sends a change_avatar message.
     */
    @Override
    public void setConversationFlag(Conversation conversation, final boolean needSync){
        final Conversation zconversation = conversation;

		final ZangiGroup zangiGroup = conversation.getZangiGroup();
		zangiGroup.addChangeGroupAvatarState();
		conversationStore.updateGroup(zangiGroup);
		Logger.info(TAG, "uploading group avatars");
		avatarLoader.enqueueTaskWithRetry(conversation, new TransferCallback() {
            @Override
            public void onStart(int dummy) {
            }
            @Override
            public void onCancel(int dummy) {
            }
            @Override
            public void onProgress(int a, long b) {
            }
            @Override
            public void onStop() {
            }
			@Override
			public void onComplete(int type, String filePath) {
				Logger.info("GROUP_CHAT_AVATAR_UPLOAD_LISTENER", "uploading group avatars file path ===== " + filePath);

				// Completions for non-avatar paths, such as the group image, end here.
				if (!(filePath.endsWith("avatar.png") || filePath.endsWith("avatar"))) {
					return;
				}
				if (needSync) {
					zconversation.getZangiGroup().setAvatarSize(100L);
				} else {
					Logger.info(TAG, "uploading group avatars SUCCESSFUL grid=" + zconversation.getZangiGroup().getFiledUid());
					zconversation.getZangiGroup().removeChangeGroupAvatarState();
					conversationStore.deleteGroup(zconversation.getZangiGroup());
					sendGroupAvatarChange(zconversation, zconversation.getZangiGroup());
				}

			}
		}, 0);
    }

	/**
	 * Broadcasts the action with the group's room uid and the conversation jid as extras.
	 */
	private void broadcastGroupRoom(final Conversation conversation, final String intendAction) {
		final String groupRoomId = conversation.getZangiGroup().getFiledUid();
		final String c_jid = conversation.getConversationJid();
		Intent i = new Intent(intendAction);
		i.putExtra("com.zalrebex.sociosnetwork.GROUP_CHAT_ROOMID", groupRoomId);
		i.putExtra("com.zalrebex.sociosnetwork.c_jid", c_jid);
		MainApplication.Companion.getContext().sendBroadcast(i);
	}

    /**
     * Sends a profile-sync packet (type "chat|syncProfile") with a text to the contact's first
     * number. msgType follows the contact's invite status, e.g. the SENDREQUEST ordinal gives
     * FRIEND_REQUEST and any unmatched value gives NONE; the avatar hash and names come from my
     * profile.
     */
    @Override
    public void setContactName(ZangiContact contact, String msg) {
        if (contact == null) {
            return;
        }
        String nickName;
        String avatartHash;
        String sendCancel;
        if (contact.getInviteFriendsStatus().intValue() == FriendRequestType.SENDREQUEST.ordinal()) {
            sendCancel = "FRIEND_REQUEST";
        } else if (contact.getInviteFriendsStatus().intValue() == FriendRequestType.SENDCANCEL.ordinal()) {
            sendCancel = "FRIEND_CANCEL";
        } else if (contact.getInviteFriendsStatus().intValue() == FriendRequestType.REQUESTACCEPT.ordinal()) {
            sendCancel = "FRIEND_ACCEPT";
        } else if (contact.getInviteFriendsStatus().intValue() == FriendRequestType.REQUESTDECLINE.ordinal()) {
            sendCancel = "FRIEND_DECLINE";
        } else if (contact.getInviteFriendsStatus().intValue() == FriendRequestType.REQUESTIGNORE.ordinal()) {
            sendCancel = "FRIEND_IGNORE";
        } else if (contact.getInviteFriendsStatus().intValue() == FriendRequestType.FRIEND_DELETE.ordinal()) {
            sendCancel = "FRIEND_DELETE";
        } else {
            sendCancel = "NONE";
        }
        Profile user = ZangiEngine.getInstance().getLocationService().getMyProfile();
        if (user != null) {
            avatartHash = user.getImg();
            user.getFirstName();
            user.getLastName();
            nickName = user.getNickName();
        } else {
            nickName = null;
            avatartHash = null;
        }
        // The contact must have at least one number.
        String to = contact.getNumbers().get(0).getNumber();
        getMyUsername();
        contact.getNumbers().get(0).getEmail();

        HashMap<String, Object> map = new HashMap<>();
        map.put("to", to);
        map.put("msg", msg);
        map.put("avatarHash", avatartHash == null ? "" : avatartHash);
        map.put("firstName", nickName == null ? "" : nickName);
        // firstName and lastName both carry the nickname, and both are empty when there is no
        // profile.
        map.put("lastName", nickName == null ? "" : nickName);
        map.put("time", System.currentTimeMillis());
        map.put("msgId", "msgId" + System.currentTimeMillis());
        map.put("msgInfo", nickName);
        map.put("msgType", sendCancel);
        map.put("fileSize", "");
        map.put("repId", "");
        map.put("type", "chat|syncProfile");
        if (UserProfileHelper.INSTANCE.hasDisplayName()) {
            map.put("email", UserProfileHelper.INSTANCE.getDisplayNickName());
        }

        JSONObject jsonObject = new JSONObject(map);
        Logger.info("FriendRequest", "      >         "+jsonObject);
        // Sent directly through ZangiWrapper as UTF-8 JSON bytes, without storage or the pending
        // queue.
        ZangiWrapper.sendMessage(jsonObject.toString().getBytes(Charset.forName("UTF-8")), null);
    }

    /**
     * Builds a local incoming contact_join message with the given text for the jid and hands it to
     * the UI through notifyMessageChanged; this method does not store it.
     */
    @Override
    public void replaceId(String jid, String text) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(jid);
        message.setChat(jid);
        message.setFrom(jid);
        message.setPersonal(false);
        message.setMsgInfo("");
        message.setMsg(text);
        message.setIncoming(true);
        message.setGroup(false);
        message.setMessageType(MessageType.contact_join);
        long timeStamp = System.currentTimeMillis();
        message.setTime(timeStamp);
        message.setMsgId("msgId" + String.valueOf(timeStamp));
        notifyMessageChanged(message);
        Logger.log("GROUP_SENDING ", "generateAndStoreContactJoinMessage, msg ", message.toString());
    }

    /**
     * Creates a group on the server: GROUP_CREATED is added to the state set until
     * createdGroupEvent or clearGroupCreatedState removes it, the group is passed to the store's
     * deleteGroup, the create request is sent, the conversation is saved and a created broadcast
     * goes out.
     */
    public void setConversationPinnedState(final Conversation conversation) {
        if (conversation == null) {
            return;
        }
            ZangiGroup zangiGroup = conversation.getZangiGroup();
            if (zangiGroup != null) {
                zangiGroup.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                conversationStore.deleteGroup(zangiGroup);
                conversation.setZangiGroup(zangiGroup);
                sendGroupCreate(conversation);
                Logger.info("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + conversation.getConversationJid());
                conversationStore.updateConversation(conversation);
                if (presenter != null) {
                    presenter.onConversationNameChanged(conversation, "com.zalrebex.sociosnetwork.GROUP_CHAT_CREATED");
                }
                broadcastGroupRoom(zangiGroup.getFiledUid(), "com.zalrebex.sociosnetwork.GROUP_CHAT_CREATED");
            }
    }

    /**
     * Finishes an outgoing file message from its transfer bean: reloads the stored message by id
     * (null when missing), copies chat, remote path, URL and text, rebuilds thumbnails, stamps the
     * current time, then saves it and hands it to the socket service's forwardMessage.
     */
    public static ZangiMessage updateFromTransfer(FileTransferBean bean) {
        ZangiMessage message = ZangiEngine.getInstance().getTransportService().getLatestMessage(bean.getMsgId());
        if (message == null) {
            return null;
        }
        message.setChat(bean.getTo());
        // An empty remote path in the bean keeps the message's own.
        if (!bean.getFileRemotePath().equals("")) {
            message.setFileRemotePath(bean.getFileRemotePath());
        }
        if (bean.getFileUrl() != null) {
            message.setExtra(bean.getFileUrl());
        }
        message.setPersonal(bean.isPersonal());
        message.setTime(System.currentTimeMillis());
        message.createThumbnails();
        message.setMsg(bean.getMsg());
        // A message to myself is saved and forwarded without the encryption flag, live duration or
        // reply handling.
        if (message.isPersonal()) {
            ZangiEngine.getInstance().getTransportService().saveMessage(message);
            ZangiEngine.getInstance().getSocketService().forwardMessage(message);
            return message;
        }
        message.setCryptInfo(CryptType.NEED_TO_ENCRYPT);
        // A message still compressing keeps that status instead of becoming transferSending.
        if (message.getTransferStatus() != MessageTransferStatus.transferCompress) {
            message.changeTransferStatus(MessageTransferStatus.transferSending);
        }

        switch (message.getMessageType()) {
            case video:
            case image:
                message.setLiveDuration(ZangiEngine.getInstance().getSocketService().getLiveDuration(message.getMsgId()));
                break;
            default:
                break;
        }

        // The reply id comes from the bean, or else from the socket service's message service
        // getName.
        String relatedId = bean.getReplyId();
        if (relatedId == null) {
            relatedId = ZangiEngine.getInstance().getSocketService().getMessageService().getName();
        }

        // The replied-to message is copied and inserted, and the message points at the copy.
        if (relatedId != null) {
            ZangiMessage related = ZangiEngine.getInstance().getTransportService().getLatestMessage(relatedId);
            if (related != null) {
                ZangiMessage tempRelated = ZangiEngine.getInstance().getSocketService().copyMessage(related);
                ZangiEngine.getInstance().getTransportService().insertMessage(tempRelated);
                message.setRepId(tempRelated.getMsgId());
                message.setReplyMessage(tempRelated);
            }
        }
        ZangiEngine.getInstance().getTransportService().saveMessage(message);
        ZangiEngine.getInstance().getSocketService().forwardMessage(message);
        return message;
    }

    /**
     * Builds an outgoing file message from its transfer bean, from my username, and saves it; a
     * message to myself is saved as seen with transferDone.
     */
    public static ZangiMessage fromFileTransferBean(FileTransferBean bean) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(bean.getMsgId());
        message.setTime(System.currentTimeMillis());
        message.setMessageType(bean.getMessageType());
        message.setEmail(bean.getEmail());
        message.setExt(bean.getFileExtension());
        message.setIncoming(false);
        message.setStatus(bean.getStatus());
        message.changeTransferStatus(bean.getTransferStatus());
        message.setFileSize(bean.getLenght());
        message.setFileRemotePath(bean.getFileRemotePath());
        message.setMsgInfo(bean.getMsgInfo());
        message.setMsg(bean.getMsg());
        message.setTo(bean.getTo());
        message.setFrom(UserProfileHelper.INSTANCE.getUsername());
        message.setGroup(bean.isGroup());
        message.setByteData(bean.getByteData());

        if (bean.getFileUrl() != null) {
            message.setExtra(bean.getFileUrl());
        }
        if (bean.isPersonal()) {
            message.setStatus(MessageStatus.seen);
            message.changeTransferStatus(MessageTransferStatus.transferDone);
        }
        message.setChat(bean.getTo());
        ZangiEngine.getInstance().getTransportService().saveMessage(message);
        return message;
    }

    /**
     * Handles a group creation event. An unknown group gets a conversation, its info is applied
     * without notifications and its images fetched; a known one loses GROUP_CREATED, is saved, has
     * its held-back messages sent again, and has its conference call id checked on a new thread. A
     * local group_create event is added once, and GROUP_CHANGED is posted.
     */
    void createdGroupEvent(SignalingGroupInfo event) {
        Logger.error(TAG, "createdGroup event.getRoomUid() == " + event.getRoomUid());
        Conversation conversation = conversationStore.getConversationByName(event.getRoomUid());
        if (conversation == null) {
            getStorageService().getOrCreateGroupConversation(event.getRoomUid());
            conversation = updateGroupInfo(event, Boolean.valueOf(false));
            uploadProfileImages(conversation);
        } else {
            final ZangiGroup zangiGroup = conversation.getZangiGroup();
            if (zangiGroup != null) {
                zangiGroup.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                Logger.info(TAG, "Group CREATE ZLChatGroup_CREATE_INFO needed gr_name=" + zangiGroup.getFiledName());
                conversation.setZangiGroup(zangiGroup);
                conversationStore.updateConversation(conversation);
                conversationStore.updateGroup(zangiGroup);
                clearHistory();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConferenceManager.INSTANCE.checkConferenceCallId(zangiGroup);
                    }
                }).start();
            }
        }
        // The group_create event is added only when no conversation is stored for the jid, with
        // unread count 1 unless the chat is active.
        if (!isMessageStored(conversation.getConversationJid())) {
            sendGroupCreateMessage(event.getRoomUid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberNikeName());
            if (!getMessageService().isActive(conversation.getConversationJid())) {
                getStorageService().updateUnreadMessageCount(1, conversation);
            }
        }
        Logger.error(TAG, "createdGroup Invalidate ->inProgressCreatedConversationForGroupJid");
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
    }

    /**
     * Sends my leave as a group control message; msgInfo is my username without domain suffix,
     * followed by "|" and my email when set, e.g. "222|me@x" or "222".
     */
    private void sendLeaveMessage(Conversation conversation) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(conversation.getZangiGroup().getFiledUid());
        zangiMessage.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getMyEmail())) {
            zangiMessage.setFrom(getMyUsername());
        } else {
            zangiMessage.setFrom(getMyEmail());
        }
        String member = PhoneUtils.stripDomainSuffix(getMyUsername());
        if (!TextUtils.isEmpty(getMyEmail())) {
            member += "|" + getMyEmail();
        }
        zangiMessage.setMsgInfo(member);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);
        zangiMessage.setMessageType(MessageType.leave);
        long timeStamp = System.currentTimeMillis();
        zangiMessage.setTime(timeStamp);
        zangiMessage.setMsgId("msgId" + String.valueOf(timeStamp));
        encryptMessage(zangiMessage, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(zangiMessage, zangiMessage.getTo());
        forwardMessage(zangiMessage);
        Logger.log("GROUP_SENDING ", "sendLeaveGroup, msg ", zangiMessage.toString());
    }

    /**
     * Sends a change_avatar control message whose msgInfo is my username without domain suffix;
     * setConversationFlag calls it after the upload.
     */
    private void sendGroupAvatarChange(Conversation conversation, ZangiGroup zangiGroup) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(conversation.getZangiGroup().getFiledUid());
        zangiMessage.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getMyEmail())) {
            zangiMessage.setFrom(getMyUsername());
        } else {
            zangiMessage.setFrom(getMyEmail());
        }
        zangiMessage.setMsgInfo(PhoneUtils.stripDomainSuffix(getMyUsername()));
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);
        zangiMessage.setMessageType(MessageType.change_avatar);
        long timeStamp = System.currentTimeMillis();
        zangiMessage.setTime(timeStamp);
        zangiMessage.setMsgId("msgId" + String.valueOf(timeStamp));
        encryptMessage(zangiMessage, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(zangiMessage, zangiMessage.getTo());
        forwardMessage(zangiMessage);
        Logger.log("GROUP_SENDING ", "sendChangeGroupAvatar, msg ", zangiMessage.toString());
    }

    /**
     * Sends a changename control message whose msgInfo is the new name, which
     * handleChangeNameMessage applies on receipt.
     */
    private void sendGroupNameChangeMessage(Conversation conversation, ZangiGroup zangiGroup) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(conversation.getZangiGroup().getFiledUid());
        zangiMessage.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getMyEmail())) {
            zangiMessage.setFrom(getMyUsername());
        } else {
            zangiMessage.setFrom(getMyEmail());
        }
        zangiMessage.setMsgInfo(zangiGroup.getFiledName());
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);
        zangiMessage.setMessageType(MessageType.changename);
        long timeStamp = System.currentTimeMillis();
        zangiMessage.setTime(timeStamp);
        zangiMessage.setMsgId("msgId" + String.valueOf(timeStamp));
        encryptMessage(zangiMessage, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(zangiMessage, zangiMessage.getTo());
        forwardMessage(zangiMessage);
        Logger.log("GROUP_SENDING ", "sendChangeGroup, msg ", zangiMessage.toString());
    }

    /**
     * Adds a local incoming group event of the given type from the source message's sender, stored
     * as seen with DO_NOT_DECRYPT and shown through forwardMessage, then shows a notification for
     * it.
     */
    private void generateGroupEvent(ZangiMessage message, String gid, MessageType messageType) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(getMyUsername());
        zangiMessage.setChat(gid);
        zangiMessage.setFrom(message.getFrom());
        zangiMessage.setEmail(message.getEmail());
        zangiMessage.setMsgInfo(message.getMsgInfo());
        zangiMessage.setIncoming(true);
        zangiMessage.setGroup(true);
        zangiMessage.setStatus(MessageStatus.seen);
        zangiMessage.setConvId(message.getConvId());
        zangiMessage.setConversation(message.getConversation());
        long time = message.getTime();
        zangiMessage.setMessageType(messageType);
        zangiMessage.setTime(time);
        // The id is built from the source message's time, e.g. time 7000 gives msgId7000.
        zangiMessage.setMsgId("msgId" + zangiMessage.getTime());
        Conversation conversation = prepareAndStore(zangiMessage, CryptType.DO_NOT_DECRYPT);
        forwardMessage(zangiMessage);
        MsgNotification note = new MsgNotification();
        note.setGroup(true);
        if (conversation != null) {
            if (conversation.getZangiGroup() != null) {
                note.setDisplayName(conversation.getZangiGroup().getFiledName());
            }
            note.setJid(conversation.getConversationJid());
        } else {
            note.setDisplayName("");
            note.setJid("");
        }
        note.setDisplayEmail(zangiMessage.getEmail());
        note.setDisplayNumber(PhoneUtils.toPlusPrefixedNumber(zangiMessage.getFrom()));
        note.setMessage(zangiMessage.getMsg());
        // The group owner gets no notification for the event.
        if (conversation.getMemberType(UserProfileHelper.INSTANCE.getUsername()) != MemberRole.OWNER) {
            messageListener.onNotification(note, zangiMessage);
        }
    }

    /**
     * Adds a local incoming group message of the given type from frUsername; a null timestamp
     * means now. It is stored as seen with DO_NOT_DECRYPT and shown through forwardMessage.
     */
    private void generateGroupMessage(String gid, String frUsername, String email, MessageType operationType, Long timestamp) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(getMyUsername());
        message.setChat(gid);
        message.setFrom(frUsername);
        message.setEmail(email);
        message.setMsgInfo("");
        message.setIncoming(true);
        message.setGroup(true);
        message.setStatus(MessageStatus.seen);
        long time = timestamp != null ? timestamp.longValue() : System.currentTimeMillis();
        message.setMessageType(operationType);
        message.setTime(time);
        message.setMsgId("msgId" + message.getTime());
        prepareAndStore(message, CryptType.DO_NOT_DECRYPT);
        forwardMessage(message);
    }

    /**
     * Applies a group info event to a stored conversation and returns the lookup result, possibly
     * null. A new ZangiGroup is built from the event, the member configuration is refreshed, and
     * the group is either marked left or deleted or saved and announced.
     */
    private Conversation updateGroupInfo(SignalingGroupInfo info, Boolean notify) {
        Conversation conversation = conversationStore.getConversationByName(info.getRoomUid());
        if (conversation != null && conversation.getConversationJid() != null) {
            String oldGroupName = conversation.getConversationGroupName();
            // The new group keeps the stored sync-profile flag, the stored state set and the
            // stored group row id.
            ZangiGroup group = new ZangiGroup(info);
            group.setSyncProfile(conversation.getConversationSyncProfile());
            group.removeFromStateSet(ZangiGroup.GroupState.INFO_NEEDED);
            group.setStateInt(conversation.getZangiGroup().getStateSet());
            group.setFiledId(conversation.getGroupId());
            // A missing member configuration row is created first, then filled from the event's
            // admin and permission flags and updated.
            MemberConfiguration configuration = MemberConfigurationDao.INSTANCE.getByGroupId(conversation.getConversationJid());
            if (configuration == null) {
                configuration = new MemberConfiguration();
                MemberConfigurationDao.INSTANCE.insert(configuration, conversation.getConversationJid());
            }
            configuration.setAdminState(AdminState.Companion.valueOf(info.getAllAdmins()));
            configuration.setAddMember(MemberConfigeState.Companion.valueOf(info.getMemberAddMember()));
            configuration.setEditName(MemberConfigeState.Companion.valueOf(info.getMemberEditName()));
            configuration.setEditPhoto(MemberConfigeState.Companion.valueOf(info.getMemberEditAvatar()));
            configuration.setConversationId(conversation.getConversationJid());
            group.setConfiguration(configuration);
            MemberConfigurationDao.INSTANCE.update(configuration);
            Logger.info(TAG, "Group INFO RECEIVED needed gr_name=" + group.getFiledName());
            // When the event's group does not contain me, a named group is marked LEAVED and a
            // nameless one DELETED, and the stored group is saved.
            if (group.getMe() == null) {
                if (group.getFiledName() != null && !group.getFiledName().equals("")) {
                    conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                } else {
                    conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
                }
                conversationStore.updateGroup(conversation.getZangiGroup());
            } else {
                ConferenceManager.INSTANCE.checkRecentUpdate(group);
                // Only when the store accepts the update does the conversation take the new group;
                // with notify it posts GROUP_CHANGED, plus an avatar change when there is no
                // custom avatar and the name changed.
                if (conversationStore.updateGroup(group)) {
                    conversation.setZangiGroup(group);
                    if (notify) {
                        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation);
                        if (!conversation.isGroupAvatarExist()
                                && !conversation.getConversationGroupName().equals(oldGroupName)) {
                            broadcastGroupAvatarChanged(conversation);
                        }
                    }
                }
            }
        }
        return conversation;
    }

    /**
     * Main entry for an incoming message; returns whether a notification should be shown, and
     * false when the message is dropped. It drops duplicates, decrypts, links the reply, fills
     * type-specific fields, stores the message, applies group changes, and then builds thumbnails,
     * starts file downloads or just shows the message.
     */
    public boolean processIncoming(final ZangiMessage article) {
        synchronized (messageLock) {
            // A message without a type becomes a text message with a fixed "not supported" text
            // and empty msgInfo.
            if (article.getMsgType() == null) {
                article.setMsgInfo("");
                article.setMsgType(MessageType.text.toString());
                article.setMsg("This message not supported :(");
            }
            boolean isGroup = MessageConversationType.GROUP_CHAT.equals(article.getConversationType());
            // A duplicate is dropped; when the stored copy is a failed transfer and not a delete,
            // its file fields are filled from this copy first.
            ZangiMessage possibleDuplicate = getStorageService().getMessageByIdFiltered(article.getMsgId(), true);
            if (possibleDuplicate != null) {
                if (possibleDuplicate.isMessageTransferStatusFaild() && possibleDuplicate.getMessageType() != MessageType.delete) {
                    copyFileInfoFrom(possibleDuplicate, article);
                }
                return false;
            }
            // Suppression is only considered while the screen is on, the app is in the foreground,
            // inCall is false and no AvSession is active.
            boolean personal = SystemServiceManager.INSTANCE.isDeviceScreenOn() && !ZangiEngine.getInstance().isBackgroundMode() && !inCall && !AvSession.hasActiveSession();
            boolean suppress = false;
            if (personal) {
                suppress = isChatSuppressed(article);
            }
            // Example: the chat of sender A is active and the message comes from A, so it is
            // suppressed and isNotification becomes false; when the sender is not the open chat's
            // jid, isNotification stays true.
            boolean isNotification = !suppress;
            if (!isNotification) {
                isNotification = !article.getFrom().equals(getCurrentChatJid());
            }
            Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);
            article.setIncoming(true);
            // A message decryptIncoming refuses is dropped.
            if (!decryptIncoming(article)) {
                return false;
            }
            Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE = " + article.getMsgId());
            // A group message is dropped when it has no sender, when it is from me, or when it is
            // a leave for a group not stored here.
            if (isGroup) {
                String grUid = article.getChat();
                if (article.getFrom() == null) {
                    return false;
                }
                if (article.getFrom().contains(getMyUsername())) {
                    return false;
                }
                Conversation conversation = conversationStore.getConversationByName(grUid);
                if (article.getMessageType() == MessageType.leave && conversation == null) {
                    return false;
                }
            }

            article.setGroup(isGroup);

            // The replied-to message is copied and inserted, and the message points at the copy.
            if (article.getRepId() != null && !article.getRepId().isEmpty()) {
                ZangiMessage message = getStorageService().getLatestMessage(article.getRepId());
                if (message != null) {
                    ZangiMessage tmpRelated = copyMessage(message);
                    getStorageService().insertMessage(tmpRelated);
                    article.setReplyMessage(tmpRelated);
                    article.setRepId(tmpRelated.getMsgId());
                }
            }
            switch (article.getMessageType()) {
                case voice: {
                    // Voice msgInfo shorter than 2 bytes gives empty byte data; otherwise
                    // PhoneUtils converts the JSON to bytes.
                    if (article.getMsgInfo().getBytes().length < 2) {
                        byte[] empty = PhoneUtils.emptyBytes();
                        article.setByteData(empty);
                        break;
                    }
                    byte[] data = PhoneUtils.jsonToBytes(article.getMsgInfo());
                    article.setByteData(data);
                }
                break;
                case contact: {
                    if (article.getContactMessageInfo() != null && article.getContactMessageInfo().size() > 0) {
                        String number = "";
                        // The number is the first entry marked by getZangi, preferring its full
                        // number; without one, the first entry's full number or number is used.
                        for (int i = 0; i < article.getContactMessageInfo().size(); i++) {
                            if (article.getContactMessageInfo().get(i).getZangi()) {
                                number = article.getContactMessageInfo().get(i).getFullNumber();
                                if (number == null || number.equals("")) {
                                    number = article.getContactMessageInfo().get(i).getNumber();
                                }
                                break;
                            }
                        }
                        if (number == null || number.equals("")) {
                            number = article.getContactMessageInfo().get(0).getFullNumber();
                        }
                        if (number == null || number.equals("")) {
                            number = article.getContactMessageInfo().get(0).getNumber();
                        }
                        String msg = article.getMsg();
                        // When the message text already contains the number, it is not taken as
                        // the contact's name, and no profile is created or fetched.
                        if (number != null && msg.contains(number)) {
                            msg = null;
                        }
                        // The profile is only set when none is stored for the number and the text
                        // is non-empty.
                        if (ZangiEngine.getInstance().getTransportService().getProfile(number) == null && number != null && msg != null && !msg.equals("")) {
                            ZangiEngine.getInstance().getLocationService().setValue(number, msg);
                            ZangiEngine.getInstance().getLocationService().setStatus(number);
                        }
                    }
                    break;
                }
                // A file message without text shows its file name.
                case file: {
                    if ((article.getMsg() == null || article.getMsg().equals("")) && article.getZangiFileInfo() != null) {
                        article.setMsg(article.getZangiFileInfo().getFileName());
                    }
                    break;
                }
                default:
                    break;
            }

            attachLiveDuration(article);
            attachMessageInfo(article);

            // Stored with NEED_TO_DECRYPT; a null result is only logged and processing continues.
            final Conversation localZangiConversation = prepareAndStore(article, CryptType.NEED_TO_DECRYPT);
            if (localZangiConversation == null) {
                String msg = "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!";
                msg += Thread.currentThread().getStackTrace()[0].getLineNumber();
                Logger.error(TAG, msg);
            }

            // Group control messages are applied after the message is stored.
            handleGroupMessage(article);
            // Locations have their map image loaded on the executor before the UI is told.
            if (article.getMessageType() == MessageType.location) {
                Runnable r1 = new Runnable() {
                    @Override
                    public void run() {
                        getStorageService().loadLocationImage(article);
                        notifyMessageChanged(article);
                    }
                };
                MainApplication.Companion.getExecutor().execute(r1);
            } else if (article.isThumbnailMessage()) {
                // When the full message this thumbnail refers to is already stored, the thumbnail
                // is deleted and dropped; otherwise it is built from base64 msgInfo or from the
                // byte data.
                ZangiMessage isDuplicate = getStorageService().getLatestMessage(article.getRel());
                if (isDuplicate != null) {
                    getStorageService().deleteMessageById(article.getMsgId());
                    return false;
                } else if(!StringUtils.isEmpty(article.getMsgInfo())) {
                    article.createThumbnailFromBase64(article.getMsgInfo(), article);
                } else {
                    article.createThumbnailFromByteData(article.getByteData(), article);
                }
                notifyMessageChanged(article);
            } else if (article.isFileMessage()) {
                // zm carries the article's fields into the file handling; the article itself is
                // still used for the storage check and transfer status below.
                final ZangiMessage zm = new ZangiMessage();
                zm.setFrom(article.getFrom());
                zm.setTo(article.getTo());
                zm.setEmail(article.getEmail());
                zm.setId(article.getId());
                zm.setMsgId(article.getMsgId());
                zm.setRel(article.getRel());
                zm.setChat(article.getChat());
                zm.setIncoming(article.isIncoming());
                zm.setTime(article.getTime());
                zm.setMsg(article.getMsg());
                zm.setByteData(article.getByteData());
                zm.setMessageType(article.getMessageType());
                zm.setMsgInfo(article.getMsgInfo());
                zm.setFileSize(article.getFileSize());
                zm.setStatus(article.getStatus());
                zm.setTransferStatus(article.getTransferStatus());
                zm.setUnread(article.isUnread());
                zm.setExtra(article.getExtra());
                zm.setReplyMessage(article.getReplyMessage());
                zm.setIsExistKey(article.getIsExistKey());
                zm.setPartCount(article.getPartCount());

                zm.setGroup(article.isGroup());
                if (article.getExt() != null) {
                    zm.setExt(article.getExt());
                    zm.setFileRemotePath(article.getFileRemotePath());
                }

                zm.setLiveDuration(article.getLiveDuration());
                zm.setZangiMessageInfo(article.getZangiMessageInfo());

                Boolean dup = false;

                // A thumbnail stored earlier for the same rel is deleted, and the UI is told about
                // the id change instead of a new message.
                ZangiMessage isDuplicate = findThumbnailMessage(zm);
                if (isDuplicate != null) {
                    dup = true;
                    getStorageService().deleteMessageById(isDuplicate.getMsgId());
                }
                switch (zm.getMessageType()) {
                    case image:
                    case video: {
                        // Images and videos with msgInfo read width and height from it; e.g.
                        // {"width":"640","height":"480"} gives the orientation for 640 by 480.
                        // Without both keys, or when parsing throws IOException, a thumbnail is
                        // built from the base64 msgInfo instead.
                        if (!dup) {
                            if (!StringUtils.isEmpty(article.getMsgInfo())) {
                                boolean needCreate = true;
                                try {
                                    final TypeReference<HashMap<String, String>> typeRef
                                            = new TypeReference<HashMap<String, String>>() {
                                    };
                                    HashMap<String, String> map = jsonMapper.readValue(zm.getMsgInfo(), typeRef);

                                    if (map != null && map.get("width") != null && map.get("height") != null) {
                                        float width = Float.parseFloat(map.get("width"));
                                        float height = Float.parseFloat(map.get("height"));

                                        int ori = ImageFileUtils.getOrientationConstant((int)width, (int)height);
                                        if (ori != -1) {
                                            zm.setAspectRatio(ori);
                                            article.setAspectRatio(ori);
                                            getStorageService().updateMessage(article);
                                        }

                                        needCreate = false;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (needCreate) {
                                    zm.createThumbnailFromBase64(article.getMsgInfo(), article);
                                    zm.setAspectRatio(article.getAspectRatio());
                                }
                            } else {
                                zm.createThumbnailFromByteData(article.getByteData(), article);
                                zm.setAspectRatio(article.getAspectRatio());
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
                getStorageService().updateMessage(zm);
                if (!dup) {
                    notifyMessageChanged(zm);
                } else {
                    final ZangiMessage finalIsDuplicate = isDuplicate;
                    notifyMessageIdsUpdated(finalIsDuplicate, zm);
                }
                Logger.info(TAG, "!!!!!Network type" + ZangiEngine.getInstance().getNetworkService().getCount());
                // Over mobile data only voice files download; e.g. an image over mobile data is
                // marked transferFaildByLowDataUsage, while on other networks it downloads if
                // storage allows.
                if (!(NetworkUtils.isReachableViaWwan() && zm.getMessageType() != MessageType.voice)) {
                    // Without enough free storage the store is refreshed and the download marked
                    // failed.
                    if (!hasEnoughStorage(MainApplication.Companion.getContext(), article)) {
                        if (getMessageStore() != null) {
                            getMessageStore().onRefresh();
                        }
                        markDownloadFailed(article);
                        Logger.error(TAG, "faild -> 11");
                        Logger.error(TAG, "!!!!!Memory issue, NOT DOWNLOADING");
                    } else if (article.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                        retryMessage(zm);
                        // The article takes the transfer status retryMessage set on zm.
                        article.changeTransferStatus(zm.getTransferStatus());
                    }
                } else {
                    markLowDataFailure(zm);
                    Logger.error(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                }
            } else {
                notifyMessageChanged(article);
            }
            // The unread count rises for every stored message; the badge refresh is skipped for
            // silent ones.
            updateConversation(article);
            if (!article.isSilent()) {
                BadgeManager.INSTANCE.refreshBadge();
            }

            return isNotification;
        }
    }

    /**
     * Returns the stored message the rel points to when it is a thumbnail message, else null.
     */
    private ZangiMessage findThumbnailMessage(ZangiMessage zm) {
        if (zm == null) {
            return null;
        }
        ZangiMessage message = getStorageService().getLatestMessage(zm.getRel());
        if (message != null && message.isThumbnailMessage()) {
            return message;
        }

        return null;
    }

    /**
     * Video, image and voice messages get a new LiveDuration stamped now.
     */
    void attachLiveDuration(ZangiMessage message) {
        switch (message.getMessageType()) {
            case video:
            case image:
            case voice:
                message.setLiveDuration(getLiveDuration(message.getMsgId()));
                break;
            default:
                break;
        }
    }

    /**
     * Decrypts an incoming single-chat message when contact sync is enabled and storage permission
     * is held, and sets the file's extra path. Returns false to drop the message when decryption
     * fails without a reset and the message is not a failed file; group messages are never
     * decrypted here.
     */
    Boolean decryptIncoming(ZangiMessage message) {
        String from = PhoneUtils.stripDomainSuffix(message.getFrom());

        if (AppConstants.contactsSyncEnabled && CryptManager.INSTANCE.isStoragePermission()) {
            Map<MessageField, Object> encryptedMap = null;

            if (!message.isGroup()) {
                TreeMap<MessageField, Object> fields = new TreeMap<>();
                fields.put(MessageField.A_MSG_TEXT, message.getMsg());
                fields.put(MessageField.C_MSG_INFO, message.getMsgInfo());

                if (message.getByteData() != null) {
                    fields.put(MessageField.B_MSG_THUMB, message.getByteData());
                }
                if (message.isFileMessage()) {
                    fields.put(MessageField.D_FILE_MSG_REMOTE_PATH, message.getFileRemotePath());
                }
                // The TreeMap keeps the fields in MessageField order for decryption.
                encryptedMap = CryptManager.INSTANCE.decrypt(message.getMsgId(), from, fields, message.getIsExistKey(), message.isReset());
            }

            boolean ressetForced = false;
            // A single-chat message that returns no decrypted fields forces a reset.
            if (encryptedMap == null && !message.isGroup()) {
                CryptManager.INSTANCE.setReset(false, from);
                ressetForced = true;
            }
            boolean resset = CryptManager.INSTANCE.getResset(from);
            if (resset || ressetForced) {
                Logger.error(TAG, "MAN_IN_MIDDLE_TEST_"
                        + "  ___INCOMMING___  "
                        + "___DECRYPTIC_HETO___  "
                        + "__OUTGOING__BAD_  "
                        + "MSG_ID =  "
                        + "MESSAGE = " + message.getMsgId());
                BadMessageBean bean = new BadMessageBean();
                if (message.getChat() != null) {
                    bean.setTo(message.getChat());
                }
                if (message.getEmail() != null) {
                    bean.setEmail(message.getEmail());
                }
                if (message.getMsgId() != null) {
                    bean.setMsgId(message.getMsgId());
                }
                bean.setReset(resset);
                // A message with parts has its text and msgInfo cleared and is marked
                // transferFaildByEncryption, and the report carries that status.
                if (message.getPartCount() != 0) {
                    message.setMsg("");
                    message.setMsgInfo("");
                    message.changeTransferStatus(MessageTransferStatus.transferFaildByEncryption);
                    bean.setTransferStatus(MessageTransferStatus.transferFaildByEncryption);
                }
                // Every reset or failed decryption is reported back through a BadMessageBean.
                MessagingServiceEncryption.INSTANCE.sendCryptMessage(bean);

                // Without a reset from CryptManager and without the encryption-failed mark, the
                // message is dropped.
                if (!resset && message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                    return false;
                }
            }

            if (!message.isGroup() && message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                message.setMsg((String) encryptedMap.get(MessageField.A_MSG_TEXT));
                message.setMsgInfo((String) encryptedMap.get(MessageField.C_MSG_INFO));

                if (message.isFileMessage()) {
                    message.changeTransferStatus(MessageTransferStatus.transferDownloading);
                    String remPath = (String) encryptedMap.get(MessageField.D_FILE_MSG_REMOTE_PATH);
                    if (remPath != null) {
                        message.setFileRemotePath(remPath);
                    }
                }
                message.setByteData((byte[]) encryptedMap.get(MessageField.B_MSG_THUMB));
            }
        }

        // A GIF's extra is its remote path; any other file's extra is sender without domain suffix
        // plus "/" plus id, e.g. sender 111 and id msgId5 give "111/msgId5".
        String dir = PhoneUtils.stripDomainSuffix(message.getFrom());
        if (message.isFileMessage() && message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
            if (message.isGif()) {
                message.setExtra(message.getFileRemotePath());
            } else {
                message.setExtra(dir + "/" + message.getMsgId());
            }
        }
        return true;
    }

    /**
     * Fills a stored failed file message from a new copy of it. It only acts for incoming
     * non-group image, video, file and voice messages whose stored remote path is empty; the copy
     * is decrypted, and unless decryption failed its text, msgInfo, remote path and bytes move
     * into the stored message, which goes back to downloading unless it failed for low data use.
     */
    void copyFileInfoFrom(ZangiMessage article, ZangiMessage message) {
        if (!message.isIncoming()) {
            return;
        }
        if (article.getConversation() != null && article.getConversation().isGroup()) {
            return;
        }
        MessageType messageType = message.getMessageType();
        if (messageType != MessageType.image && messageType != MessageType.video && messageType != MessageType.file && messageType != MessageType.voice) {
            return;
        }

        if (!article.getFileRemotePath().equals("")) {
            return;
        }

        if (!decryptIncoming(message)) {
            return;
        }

        if (message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
            article.setMsgInfo(message.getMsgInfo());
            article.setMsg(message.getMsg());
            article.setFileRemotePath(message.getFileRemotePath());
            article.setByteData(message.getByteData());

            if (article.getTransferStatus() != MessageTransferStatus.transferFaildByLowDataUsage) {
                article.changeTransferStatus(MessageTransferStatus.transferDownloading);
            }
        }

        // The stored message is handed to SignalingMessageHandler.deleteMessage once the copy has
        // been decrypted, whatever its transfer status.
        SignalingMessageHandler.INSTANCE.deleteMessage(article);
    }

    /**
     * Marks the message as group or single chat from its conversation and attaches
     * syncProfileMaps; group messages also get the group.
     */
    private void applyConversationType(ZangiMessage message, Conversation conversation) {
        if (conversation == null) {
            return;
        }
        if (conversation.isGroup()) {
            message.setZGroup(conversation.getZangiGroup());
            message.setSincProfileMaps(syncProfileMaps);
            message.setConversationType(MessageConversationType.GROUP_CHAT);
        } else {
            message.setSincProfileMaps(syncProfileMaps);
            message.setConversationType(MessageConversationType.SINGLE_CHAT);
        }
    }

    /**
     * Stamps an incoming or locally generated message and adds it to its conversation through
     * storage, returning that conversation. A message without an id returns null; the recipient
     * becomes my username and the crypt flag is set.
     */
    Conversation prepareAndStore(ZangiMessage message, CryptType cryptType) {
        if (message.getMsgId() == null) {
            return null;
        }
        message.setTo(getMyUsername());
        message.setCryptInfo(cryptType);
        // Example: a time of 0 becomes now; a time of 1000 with a server delta of 50 becomes 1050;
        // a group_create message keeps its time.
        if (message.getTime() <= 0L) {
            message.setTime(System.currentTimeMillis());
        } else if (message.getMessageType() != MessageType.group_create) {
            message.setTime(message.getTime() + ZangiEngine.getServerTimeDelta());
        }
        return getStorageService().addMessageToConversation(message);
    }

    /**
     * Attaches a contact number to a single-chat message: the stored number is looked up by full
     * number, then by number; when neither is found the conversation's number is saved and used.
     */
    private void attachContactNumber(ZangiMessage message, Conversation conversation) {
        if (conversation.isGroup()) {
            return;
        }
        ContactNumber number = null;
        if (conversation.getContactNumber() != null && conversation.getContactNumber().getFullNumber() != null) {
            number = conversationStore.getContactNumber(conversation.getContactNumber().getFullNumber());
        }
        if (number == null && conversation.getContactNumber() != null
                && conversation.getContactNumber().getNumber() != null) {
            number = conversationStore.getContactNumber(conversation.getContactNumber().getNumber());
        }
        if (number == null) {
            conversationStore.saveContactNumber(conversation.getContactNumber());
            message.setNumber(conversation.getContactNumber());
        } else {
            message.setNumber(number);
        }
    }

    /**
     * Both handleEvent overloads pass GIF events straight to SignalingMessageHandler.
     */
    @Override
    public void handleEvent(GiphyResult message, String randNum, Boolean needEncrypt, Boolean originalIsGiphySearch, ZangiMessage gm) {
        // sendGif's fourth flag marks a chat with oneself (as createStickerMessage sets it), not where the GIF was picked
        SignalingMessageHandler.INSTANCE.sendGif(message, randNum, needEncrypt.booleanValue(), randNum.equals(getMyUsername()), gm);
    }

    @Override
    public void handleEvent(GiphyResult message) {
        SignalingMessageHandler.INSTANCE.onGiphyResult(message);
    }

    /**
     * Passes the GIF result to SignalingMessageHandler.removeGif.
     */
    @Override
    public void removeListener(GiphyResult nonce) {
        SignalingMessageHandler.INSTANCE.removeGif(nonce);
    }

    /**
     * Passes the message and its crypt type to SignalingMessageHandler.storeMessage; every create
     * and send method in this class calls it before sendMessagePacket.
     */
    @Override
    public void encryptMessage(final ZangiMessage zangiMessageTmp, final CryptType cryptType) {
        SignalingMessageHandler.INSTANCE.storeMessage(zangiMessageTmp, cryptType);
    }

    /**
     * Sends a message to a non-empty recipient: single-chat, non-file messages take the encryption
     * path when contact sync is enabled and storage permission is held, and everything else goes
     * straight to deliverMessage. An empty or null recipient sends nothing.
     */
    public int sendMessagePacket(ZangiMessage message, String to) {
        if (to != null && to.length() != 0) {
            Logger.info(TAG, "!!!!!Sending sendMessagePacket MSG ID " + message.getMsgId());
            if (AppConstants.contactsSyncEnabled && CryptManager.INSTANCE.isStoragePermission() && !message.isGroup()
                    && !message.isFileMessage()) {
                encryptThenSend(message);
            } else {
                deliverMessage(message);
            }
        }
        // Always returns -1, whether or not anything was sent.
        return -1;
    }

    @Override
    public int sendTextMessage(ZangiMessage message, String to) {
        return sendMessagePacket(message, to);
    }

    /**
     * Contact messages are built by SignalingMessageHandler.
     */
    @Override
    public ZangiMessage createContactMessage(String jid, ZangiMessage attachedZangiMessage, List<ContactMessageInfo> messageInfo, String groupChat, boolean isShare, ZangiMessage replyMessage) {
        return SignalingMessageHandler.INSTANCE.createContactMessage(jid, attachedZangiMessage, messageInfo, groupChat, isShare, replyMessage);
    }

    /**
     * Adds a local group_delete event from the owner number, shown with a notification through
     * generateGroupEvent.
     */
    private void sendGroupDeleteMessage(String grUid, String to, String email) {
        ZangiMessage message = new ZangiMessage();
        final long timestamp = System.currentTimeMillis();
        message.setMsgId("msgId" + timestamp);
        message.setTime(timestamp);
        message.setEmail(email);
        message.setMessageType(MessageType.group_delete);
        message.setIncoming(true);
        message.setUnread(true);
        message.setGroup(true);
        message.setSeen(true);
        message.setFrom(to);
        message.setChat(grUid);
        generateGroupEvent(message, grUid, MessageType.group_delete);
    }

    /**
     * Adds a local group_create event from the owner number, shown with a notification through
     * generateGroupEvent.
     */
    private void sendGroupCreateMessage(String grUid, String to, String email) {
        ZangiMessage message = new ZangiMessage();
        final long timestamp = System.currentTimeMillis();
        message.setMsgId("msgId" + timestamp);
        message.setTime(timestamp);
        message.setEmail(email);
        message.setMessageType(MessageType.group_create);
        message.setIncoming(true);
        message.setUnread(true);
        message.setGroup(true);
        message.setSeen(true);
        message.setFrom(to);
        message.setChat(grUid);
        generateGroupEvent(message, grUid, MessageType.group_create);
    }

    /**
     * Location message for the presenter's current conversation; null without a presenter or
     * conversation jid.
     */
    @Override
    public ZangiMessage createMessage(String msgInfo, boolean isGroup,  String text, ZangiMessage relatedMessage) {
        if (presenter == null) {
            return null;
        }
        Conversation conversation = presenter.getCurrentConversation();
        if (conversation == null || conversation.getConversationJid() == null) {
            return null;
        }

        return this.createLocationMessage(conversation.getConversationJid(), msgInfo, isGroup, text, relatedMessage);
    }

    @Override
    public ZangiMessage createMessage(String to, String msgInfo, boolean isGroup, String text, ZangiMessage relatedMessage) {
        return createLocationMessage(to, msgInfo, isGroup, text, relatedMessage);
    }

    /**
     * The chat, text and group flag go to createStickerMessage; this overload and sendMessageTo
     * both build stickers.
     */
    @Override
    public ZangiMessage createMessage(String chat, String text, boolean isGroup, ZangiMessage relatedMessage) {
        return createStickerMessage(chat, text, isGroup, relatedMessage);
    }

    @Override
    public ZangiMessage createMessage(String destination, String text, String email, boolean isGroup, Map<String, Integer> messageInfo, ZangiMessage relatedMessage, Boolean outgoingSMS) {
        return createTextMessage(destination, text, email, isGroup, messageInfo, relatedMessage, outgoingSMS);
    }

    /**
     * Builds, stores and sends a location message. A message to my own username is personal and
     * not sent. The map image is loaded on the executor before forwardMessage, so the UI sees the
     * message after the method has returned it.
     */
    @Override
    public ZangiMessage createLocationMessage(String to,  String msgInfo, boolean isGroup, String text,  ZangiMessage relatedMessage) {
        final ZangiMessage message = new ZangiMessage();
        message.setTo(to);
        message.setChat(to);
        String from = getMyUsername();
        message.setFrom(from);
        message.setPersonal(to.equals(getMyUsername()));
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMsg(text);
        message.setMsgInfo(msgInfo);
        message.setMessageType(MessageType.location);
        final long timestamp = System.currentTimeMillis();
        message.setTime(timestamp);
        message.setMsgId("msgId" + String.valueOf(timestamp));
        message.setAspectRatio(ZangiMessage.Companion.getHORIZONTAL());
        if (relatedMessage != null) {
            ZangiMessage tempRelated = copyMessage(relatedMessage);
            getStorageService().insertMessage(tempRelated);
            message.setRepId(tempRelated.getMsgId());
            message.setReplyMessage(tempRelated);
        }

        encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
        if (!message.isPersonal()) {
            sendMessagePacket(message, message.getTo());
        }

        Runnable r = new Runnable() {

            @Override
            public void run() {
                getStorageService().loadLocationImage(message);
                forwardMessage(message);
            }
        };
        MainApplication.Companion.getExecutor().execute(r);

        return message;
    }

    /**
     * Builds, stores and sends a text message. A message to my own username is personal and only
     * stored and shown; its transfer status is transferDone from the start.
     */
    @Override
    public ZangiMessage createTextMessage(String destination, String text, String email, boolean isGroup, Map<String, Integer> messageInfo, ZangiMessage relatedMessage, Boolean outgoingSMS) {
        final ZangiMessage message = new ZangiMessage();
        message.setOutgoingSMS(outgoingSMS);
        message.setTo(destination);
        message.setChat(destination);
        message.setEmail(email);
        String from = getMyUsername();
        message.setFrom(from);
        message.setPersonal(destination.equals(getMyUsername()));
        message.setMsg(text);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMessageType(MessageType.text);
        message.setTransferStatus(MessageTransferStatus.transferDone);
        final long timestamp = System.currentTimeMillis();
        message.setTime(timestamp);
        message.setMsgId("msgId" + String.valueOf(timestamp));

        if (messageInfo != null) {
            ZangiMessageInfo msgInfo = new ZangiMessageInfo();
            msgInfo.setMsgId(message.getMsgId());
            // Missing keys default to 1; e.g. {"hasLink":0} gives hasSmile 1 and hasLink 0, while
            // widths start at -1.
            if(messageInfo.containsKey("hasSmile")) {
                msgInfo.setHasSmile(messageInfo.get("hasSmile").intValue());
            } else {
                msgInfo.setHasSmile(1);
            }

            if(messageInfo.containsKey("hasLink")) {
                msgInfo.setHasLink(messageInfo.get("hasLink").intValue());
            } else {
                msgInfo.setHasLink(1);
            }
            msgInfo.setWidth(-1.0F);
            msgInfo.setlWidth(-1.0F);
            getStorageService().insertMessageInfo(msgInfo);
            message.setZangiMessageInfo(msgInfo);
        }
        if (relatedMessage != null) {
            ZangiMessage tempRelated = copyMessage(relatedMessage);
            getStorageService().insertMessage(tempRelated);
            // Replies use the copy's message id.
            message.setRepId(tempRelated.getMsgId());
            message.setReplyMessage(tempRelated);
        }

        encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
        if (!message.isPersonal()) {
            sendMessagePacket(message, message.getTo());
        }

        forwardMessage(message);
        return message;
    }

    /**
     * Builds, stores and sends a sticker; the sticker text goes into msgInfo, and a message to my
     * own username is personal and not sent.
     */
    @Override
    public ZangiMessage createStickerMessage(String chat, String text, boolean isGroup,  ZangiMessage relatedMessage) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(chat);
        message.setChat(chat);
        String from = getMyUsername();
        message.setFrom(from);
        boolean isPersonal = chat.equals(getMyUsername());
        message.setPersonal(isPersonal);
        message.setMsgInfo(text);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMessageType(MessageType.sticker);
        final long timestamp = System.currentTimeMillis();
        message.setTime(timestamp);
        message.setMsgId("msgId" + String.valueOf(timestamp));
        if (relatedMessage != null) {
            ZangiMessage tempRelated = copyMessage(relatedMessage);
            getStorageService().insertMessage(tempRelated);
            message.setRepId(tempRelated.getMsgId());
            message.setReplyMessage(tempRelated);
        }
        encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
        if (!message.isPersonal()) {
            sendMessagePacket(message, message.getTo());
        }

        forwardMessage(message);

        return message;
    }

    /**
     * Sticker for the presenter's current conversation; nothing happens without a presenter or
     * conversation jid.
     */
    @Override
    public void sendMessageTo(String text, boolean isGroup, ZangiMessage relatedMessage) {
        if (presenter == null) {
            return;
        }
        Conversation conversation = presenter.getCurrentConversation();
        if (conversation != null && conversation.getConversationJid() != null) {
            createStickerMessage(conversation.getConversationJid(), text, isGroup, relatedMessage);
        }
    }

    /**
     * Sends a file message. Without enough free storage only the store is refreshed. Otherwise
     * thumbnails, size, remote path and msgInfo are filled; a message to myself is stored and
     * shown only, while others are marked sending, stored or updated, shown, and uploaded through
     * FileTransferManager.
     */
    @Override
    public void sendFileMessage(ZangiMessage message, ZangiMessage relatedMessage) {
        if (!hasEnoughStorage(MainApplication.Companion.getContext(), message)) {
            if (getMessageStore() != null) {
                getMessageStore().onRefresh();
            }
        } else {
            message.setFrom(getMyUsername());
            String filePath = message.getFilePath();
            if (message.getMessageType() == MessageType.image) {
                String thumbName = message.getMsgId() + message.getFileName();
                message.createThumbnails();
            }
            if (message.getMessageType() == MessageType.video) {
                message.createThumbnails();
            }
            long length = new File(message.getTmpFilePath()).length();
            // The temporary file's length is used; a length of 0 falls back to the original file's
            // length.
            message.setFileSize(length == 0L ? new File(filePath).length() : length);
            message.setExtra(filePath);
            // The remote path is sender plus "/" plus id, the same form decryptIncoming uses as
            // the receiving side's extra path.
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            String imageInfo = ImageFileUtils.buildImageInfo(message);
            // With skipFileMsgInfo set, msgInfo is empty and receivers build thumbnails from the
            // byte data instead.
            if (AppConstants.skipFileMsgInfo) {
                message.setMsgInfo("");
            } else {
                message.setMsgInfo(imageInfo);
            }
            message.setMsg(message.getFileDescription());
            message.setPersonal(message.getTo().equals(message.getFrom()));
            if (relatedMessage != null) {
                ZangiMessage tempRelated = copyMessage(relatedMessage);
                getStorageService().insertMessage(tempRelated);
                message.setRepId(tempRelated.getMsgId());
                message.setReplyMessage(tempRelated);
            }
            if (message.isPersonal()) {
                message.setTime(System.currentTimeMillis());
                encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
                forwardMessage(message);
                return;
            }
            message.setTransferStatus(MessageTransferStatus.transferSending);
            switch (message.getMessageType()) {
                case image:
                case video:
                    message.setLiveDuration(getLiveDuration(message.getMsgId()));
                    break;
                default:
                    break;
            }
            // A message not yet stored is stamped now and stored; one already stored is updated.
            if (getStorageService().getMessageByIdFiltered(message.getMsgId(), true) == null) {
                message.setTime(System.currentTimeMillis());
                encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
            } else {
                getStorageService().updateMessage(message);
            }
            forwardMessage(message);
            FileTransferBean bean = new FileTransferBean();
            bean.configure(message);
            FileTransferManager.INSTANCE.uploadFile(bean);
        }
    }

    /**
     * Tells the presenter whether sending succeeded; ignored without a presenter or message.
     */
    @Override
    public void updateMessageState(boolean success, ZangiMessage zangiMessageTmp1) {
        if (presenter != null && zangiMessageTmp1 != null) {
            presenter.onMessageSentState(success, zangiMessageTmp1);
        }
    }

    /**
     * Passes the bitmap, radius, type 1, size and row bytes to ZangiWrapper.blurBitmap and returns
     * the same Bitmap object.
     */
    @Override
    public Bitmap resizeBitmap(final Bitmap bitmap, int p) {
        int type = 1;
        ZangiWrapper.blurBitmap(bitmap, p, type,
                bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
        Logger.info(TAG, "ejrgkhegij");

        return bitmap;
    }

    /**
     * Tells the presenter a chat jid was added.
     */
    @Override
    public void setActiveChat(String jid) {
        if (presenter != null) {
            presenter.onJidAdded(jid);
        }
    }

    /**
     * Transfer stages reported for a message; onCompressState forwards only COMPRESSING,
     * COMPRESSED and COMPRESS_FAILED.
     */
    public enum CompressState {
        COMPRESSING,
        COMPRESSED,
        UPLOADING,
        DOWNLOADING,
        UPLOADED,
        DOWNLOADED,
        COMPRESS_FAILED,
        DOWNLOAD_FAILED,
        UPLOAD_FAILED
    }

    /**
     * Listener given to ZangiWrapper; it keeps no reference to the service and hands each event to
     * SignalingMessageHandler.
     */
    static class MessageEventForwarder implements CallMessageListener {

        /**
         * The service argument is not stored.
         */
        private MessageEventForwarder(MessagingService service) {
        }

        @Override
        public void onMessage(MessageEvent event) {
            SignalingMessageHandler.INSTANCE.onSignalingEvent(event);
        }
    }
}
