/*
 * Connects Java to a native engine that handles calls, chat, encryption, file transfer and media.
 * Static Java handlers take incoming events and forward them to a few statically held callbacks
 * and to a copy-on-write list of statistics listeners. The call-control wrappers whose names end
 * in an underscore queue the matching native call on the single InviteHandlerThread and emit an
 * RtmpEvent to the RTMP callback right away, so listeners hear of a call before the native call
 * has run. The RTMP and request callbacks are used without null checks, so they must be set before
 * any events arrive.
 */
package com.zalrebex.zangi.core.wrapper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.EventType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.endtoend.SendKeys;
import com.zalrebex.zangi.core.endtoend.UserSecurityKeys;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.services.impl.SettingsManager;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZangiWrapper {

    /**
     * Receives every RtmpEvent from eventHandler, the call wrappers and hangupCallAsync. None of
     * these check it for null, so an unset callback makes them throw NullPointerException.
     */
    private static RtmpCallback rtmpCallBack = null;
    /**
     * Chat callback; it is the only single callback that is checked before use, so chat events are
     * dropped while it is null.
     */
    private static CallMessageListener msgCallBack = null;
    /**
     * Request callback; serviceHandler dereferences it unchecked.
     */
    private static CallEventListener requestCallBack = null;
    /**
     * Copy-on-write list; statistics handlers iterate a snapshot, so adding or removing listeners
     * while they run is safe.
     */
    private static List<StatisticsListener> statisticListener = new CopyOnWriteArrayList<StatisticsListener>();

    /**
     * Each of the three setters replaces the previous callback rather than adding another one, and
     * passing null clears it.
     */
    public static void setRtmpCallBack(RtmpCallback callBack) {
        rtmpCallBack = callBack;
    }

    public static void setRequestCallBack(CallEventListener callBack) {
        requestCallBack = callBack;
    }

    public static void setMsgCallBack(CallMessageListener callBack) {
        msgCallBack = callBack;
    }

    /**
     * Duplicates are kept, so a listener added twice gets each update twice and needs two
     * removals, since List.remove drops only the first match.
     */
    public static void addStatisticListener(StatisticsListener statisticsListener) {
        statisticListener.add(statisticsListener);
    }

    public static void removeStatisticListener(StatisticsListener statisticsListener) {
        statisticListener.remove(statisticsListener);
        // Once the last listener is gone, both stored P2P titles written by the audio and video
        // P2P handlers are reset to empty strings.
        if (statisticListener.size() == 0) {
            SettingsManager.getInstance().setString("updateP2PStatistic_video", "");
            SettingsManager.getInstance().setString("updateP2PStatistic", "");
        }
    }

    /**
     * Passes the type and payload to requestCallBack and then logs them concatenated; it throws
     * NullPointerException when no request callback is set.
     */
    public static void serviceHandler(final String  t, final String data) {
        requestCallBack.onCallEvent(t, data);
        Logger.debug("serviceHandler", t + data);
    }

    public static void serviceHandler(final byte []  t, final byte [] data) {
        // A null in either array drops the event after an error log, instead of failing in the
        // String constructor.
        if (t == null || data == null) {
            Logger.error("ZangiWrapper", "Got null in serviceHandler(byte[], byte[])");
            return;
        }
        // The type is decoded with the platform default charset, while the payload is forced to
        // UTF-8.
        String tStr = new String(t);
        String dataStr = new String(data, Charset.forName("UTF-8"));
        serviceHandler(tStr, dataStr);
    }

    /**
     * Forwards to rtmpCallBack with no null check.
     */
    public static void eventHandler(RtmpEvent event) {
        rtmpCallBack.onEvent(event);
    }

    public static void chatHandler(MessageEvent event) {
        if (msgCallBack != null) {
            msgCallBack.onMessage(event);
        }
    }

    public static void statisticsHandler(final int rx, final int tx, final double av, final double jitter, final double loss, final int rtt, final int bitrate) {
        if (statisticListener == null) return;
        // Both early returns also skip the debug log, so statistics are logged only while at least
        // one listener is registered.
        if (statisticListener.size() == 0) return;
        // Each listener gets the same seven values in order; iteration runs over a snapshot of the
        // list.
        for (StatisticsListener item : statisticListener) {
            item.updateStatistic(rx, tx, av, jitter, loss, rtt, bitrate);
        }
        Logger.debug("statisticsHandler", String.format("statisticsHandler rx=%d, tx=%d, av=%f", rx, tx, av));
    }

    /**
     * Converts the map into a TransferFilePathsInfo and hands it to the native overload. "urls" is
     * copied only when it is a List, and non-String entries leave null slots. For example, ["a",
     * 5, "b"] gives {"a", null, "b"} with urlCount 3, while a missing or non-list value gives no
     * array and a count of 0.
     */
    public static void getTransferFilePaths(HashMap<String ,Object> data) {
        TransferFilePathsInfo info = new TransferFilePathsInfo();
        Object obj = data.get("urls");
        int objCount = 0;
        if (obj instanceof List) {
            List<?> objList = (List) obj;
            objCount = objList.size();
            info.setUrls(new String[objCount]);
            for (int i = 0; i < objCount; i++) {
                Object objItem = objList.get(i);
                if (objItem instanceof String) {
                    info.getUrls()[i] = (String) objItem;
                }
            }
        }
        // These casts throw ClassCastException for values of another type. A missing "method"
        // makes the int unboxing throw NullPointerException.
        String id = (String) data.get("id");
        String bucket = (String) data.get("bucket");
        int method = (int) data.get("method");
        info.setId(id);
        info.setBucket(bucket);
        info.setMethod(method);
        info.setUrlCount(objCount);
        // info is not a HashMap, so this call resolves to the native getTransferFilePaths(Object)
        // and does not recurse.
        getTransferFilePaths(info);
    }

    /**
     * Unlike statisticsHandler, this handler logs whether or not listeners exist.
     */
    public static void statisticsBCHandler(final int boundleCount, final int bcState, final int bcValue) {
        if (statisticListener != null) {
            if (statisticListener.size() != 0) {
                for (StatisticsListener item : statisticListener) {
                    item.updateBCStatistic(boundleCount, bcState, bcValue);
                }
            }
        }
        Logger.debug("statisticsBCHandler", String.format("statisticsBCHandler boundleCount=%d", boundleCount));
    }

    /**
     * The work runs on the main thread 2000 ms later, and listeners are checked only then, so
     * listeners added during the delay still receive it. With no listeners, the setting is not
     * written either.
     */
    public static void statisticsAudioP2PHandler(final int type) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (statisticListener != null) {
                    if (statisticListener.size() != 0) {
                        // The mapping is type 0 to "a_P2P", 1 to "Net->a_Proxy", 2 to "a_TCP", and
                        // any other value to "a_Proxy". For type 1 the ternary first yields
                        // "a_Proxy", which is then overwritten.
                        String title = (type == 0) ? "a_P2P" : "a_Proxy";
                        if (type == 1) {
                            title = "Net->a_Proxy";
                        } else if (type == 2) {
                            title = "a_TCP";
                        }
                        // The title is saved before notifying listeners, so the stored value
                        // matches what they receive; removeStatisticListener clears it.
                        SettingsManager.getInstance().setString("updateP2PStatistic", title);
                        for (StatisticsListener item : statisticListener) {
                            item.updateP2PStatistic(title, false);
                        }
                    }
                }
            }
        }, 2000);
    }

    /**
     * Video counterpart of the audio handler, with the same 2000 ms main-thread delay. It has no
     * TCP case: type 0 gives "v_P2P", 1 gives "Net->v_Proxy", and any other value gives "v_Proxy".
     * Listeners are told it is video through the true flag.
     */
    public static void statisticsVideoP2PHandler(final int type) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (statisticListener != null) {
                    if (statisticListener.size() != 0) {
                        String title = (type == 0) ? "v_P2P" : "v_Proxy";
                        if (type == 1) {
                            title = "Net->v_Proxy";
                        }
                        SettingsManager.getInstance().setString("updateP2PStatistic_video", title);
                        for (StatisticsListener item : statisticListener) {
                            item.updateP2PStatistic(title, true);
                        }
                    }
                }
            }
        }, 2000);
    }

    /**
     * Only logs the accept time; nothing is forwarded.
     */
    public static void statisticsAcceptTimeHandler(int acceptTime) {
        Logger.debug("statisticsAcceptTimeHandler", String.format("statisticsAcceptTimeHandler acceptTime=%d", acceptTime));
    }

    /**
     * Queues a native close and returns 0 at once; unlike closeCall_, it emits no RtmpEvent.
     */
    public static int closeCallWoUi(String  callId) {
        InviteHandlerThread.getInstance().closeCallAsync(callId);
        return 0;
    }

    public static boolean isPingSent() {
        // Treats only a positive native ping result as sent; 0 and negative values give false.
        int ret = sendPing();
        return ret > 0;
    }

    /**
     * Synchronous passthrough to the native prepareCall on the caller's thread.
     */
    public static int prepareCall_(String callee, String extraHeaders) {
        return prepareCall(callee, extraHeaders);
    }

    /**
     * Makes no native call; it only emits an outgoing-call event for calleeId and returns 1.
     */
    public static int callFake(String  username, String  displayName, String  callerId, int isBreeze, String  calleeId, int status, int mediaType) {
        RtmpEvent event = new RtmpEvent(null, null, calleeId, null, null, EventType.call_event_type_outgoing_call);
        rtmpCallBack.onEvent(event);
        return 1;
    }

    public static int call_(String username, String displayName, String callerId, String conferenceId, int isBreeze, String calleeId, String uid, int status, String groupId, String groupName, String groupImage, String currentGroupAttributesString) {
        // Arguments are matched by position: isBreeze fills callAsync's status slot and ends up as
        // the native call's fifth argument, while status becomes its eighth.
        InviteHandlerThread.getInstance().callAsync(username, displayName, callerId, conferenceId, isBreeze, calleeId, uid, status, groupId, groupName, groupImage, currentGroupAttributesString);
        // conferenceId_ is null only when groupName, groupImage and currentGroupAttributesString
        // are all null; otherwise username is used. For example, groupName "Team" with the others
        // null gives username.
        String conferenceId_ = (groupName == null && groupImage == null && currentGroupAttributesString == null) ? null : username;
        RtmpEvent event = new RtmpEvent(null, null, calleeId, null, null, EventType.call_event_type_outgoing_call, conferenceId_);
        rtmpCallBack.onEvent(event);
        // Always returns 1, because the native call has only been queued and its result is just
        // logged later.
        return 1;
    }

    /**
     * One-to-one VoIP variant with no group fields; it queues callVoip, emits an outgoing event
     * immediately and returns 1.
     */
    public static int callVoip_(String username, String displayName, String callerId, int isBreeze, String calleeId, String uid, int status) {
        InviteHandlerThread.getInstance().callVoipAsync(username, displayName, callerId, isBreeze, calleeId, uid, status);
        RtmpEvent event = new RtmpEvent(null, null, calleeId, null, null, EventType.call_event_type_outgoing_call);
        rtmpCallBack.onEvent(event);
        return 1;
    }

    public static int trying_(String callerId, String username, String displayName, String calleeId) {
        // Runs synchronously on the caller's thread with p2pCall fixed at 2.
        return trying(callerId, username, displayName, calleeId, 2);
    }

    /**
     * When local is true, the native accept is skipped and 0 is returned. Otherwise the native
     * result is returned. The accepted event keyed by callerId is emitted in both cases.
     */
    public static int acceptCall_(String username, String displayName, String callerId, String uid, boolean local) {
        int result = 0;
        if (!local)
            result = acceptCall(callerId, username, displayName, uid, 2);
        RtmpEvent event = new RtmpEvent(null, null, callerId, null, null, EventType.call_event_type_accepted);
        rtmpCallBack.onEvent(event);
        return result;
    }

    /**
     * The closed event is emitted right away, before the queued native closeCall runs, and 0 is
     * always returned.
     */
    public static int closeCall_(String callId) {
        InviteHandlerThread.getInstance().closeCallAsync(callId);
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, EventType.call_event_type_closed);
        rtmpCallBack.onEvent(event);
        return 0;
    }

    /**
     * Emits no event itself; the closed event comes later from hangupCallAsync, on the invite
     * thread, after the native hangup returns.
     */
    public static int hangupCall_(String callId, CallSession.CallState callState) {
        int result = 0;
        Logger.info("ZangiWrapper", "ZangiWrapper hangupCall_");
        InviteHandlerThread.getInstance().hangupCallAsync(callId);
        return result;
    }

    /**
     * When local is true, only the canceled event is emitted and no native decline is queued; 1 is
     * returned either way.
     */
    public static int declineCall_(String callId, boolean local) {
        int result = 1;
        if (!local) {
            InviteHandlerThread.getInstance().declineCallAsync(callId);
        }
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, EventType.call_event_type_canceled);
        rtmpCallBack.onEvent(event);
        return result;
    }

    /**
     * No native call; it only reports the call as closed.
     */
    public static int hangupFakeCall(String callId, CallSession.CallState callState) {
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, EventType.call_event_type_closed);
        rtmpCallBack.onEvent(event);
        return 1;
    }

    public static int hangupCallResult(String callId, CallSession.CallState callState) {
        int result = 1;
        // A null callState is not equal to NONE, so it also queues a hangup. When one is queued,
        // listeners get this status_close_call_result event now and a call_event_type_closed event
        // later from the invite thread.
        if (!CallSession.CallState.NONE.equals(callState)) {
            InviteHandlerThread.getInstance().hangupCallAsync(callId);
        }
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, EventType.status_close_call_result);
        rtmpCallBack.onEvent(event);
        return result;
    }

    /**
     * Same flow as hangupCallResult, but the immediate event is status_close_answering.
     */
    public static int hangupAnsweringCall(String callId, CallSession.CallState callState) {
        int result = 1;
        if (!CallSession.CallState.NONE.equals(callState)) {
            InviteHandlerThread.getInstance().hangupCallAsync(callId);
        }
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, EventType.status_close_answering);
        rtmpCallBack.onEvent(event);
        return result;
    }

    public static int failCall(CallSession.CallState callState, boolean isNotListeningFreeline, String callId) {
        int result = 1;
        // An incoming call is declined only when isNotListeningFreeline is false. INCOMING with
        // that flag true falls to the hangup branch, and NONE queues nothing. The failed event is
        // emitted in every case.
        if (CallSession.CallState.INCOMING.equals(callState) && !isNotListeningFreeline) {
            InviteHandlerThread.getInstance().declineCallAsync(callId);
        } else if (!CallSession.CallState.NONE.equals(callState)) {
            InviteHandlerThread.getInstance().hangupCallAsync(callId);
        }
        RtmpEvent event = new RtmpEvent(null, null, callId, null, null, EventType.call_event_type_faild);
        rtmpCallBack.onEvent(event);
        return result;
    }

    /**
     * Synchronous passthrough to the native holdCall.
     */
    public static int holdCall_(String callId, boolean holdState) {
        return holdCall(callId, holdState);
    }

    public static String getIpAddress() {
        // Returns the network service's status text, logged and with null turned into an empty
        // string.
        String ip = ZangiEngine.getInstance().getNetworkService().getStatusText();
        Logger.info("ZangiWrapper", "getIpAddress = " + ip);
        return ip == null ? "" : ip;
    }

    /**
     * One background looper thread, created on the first getInstance call. Every queued
     * call-control action runs on it one at a time, in the order posted, so a decline queued
     * before a hangup also runs first.
     */
    public static class InviteHandlerThread extends HandlerThread {
        Handler handler;

        static InviteHandlerThread instance;

        public static InviteHandlerThread getInstance() {
            if (instance == null) {
                instance = new InviteHandlerThread();
            }
            return instance;
        }

        InviteHandlerThread() {
            super("InviteHandlerThread");
            // start() must come before getLooper(); getLooper returns null for a thread that is
            // not alive and otherwise waits until the looper exists.
            start();
            handler = new Handler(this.getLooper());
        }

        /**
         * The synchronized methods only guard posting. The native work runs later on this thread,
         * and its result is only logged.
         */
        synchronized void declineCallAsync(final String callId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("InviteHandlerThread", "declineCall res = " + declineCall(callId));
                }
            });
        }

        synchronized void hangupCallAsync(final String callId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("InviteHandlerThread", "hangupCall res = " + hangupCall(callId));
                    // The closed event is emitted after the native hangup, on this thread rather
                    // than the caller's.
                    RtmpEvent event = new RtmpEvent(null, null, callId, null, null, EventType.call_event_type_closed);
                    rtmpCallBack.onEvent(event);
                }
            });
        }

        synchronized void callAsync(final String username, final String displayName, final String callerId, final String conferenceId, final int status, final String calleeId, final String uid, final int flags, final String groupId, final String groupName, final String groupImage, final String currentGroupAttributesString) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("InviteHandlerThread", "call_ res = " + call(username, displayName, callerId, conferenceId, status, calleeId, uid, flags, groupId, groupName, groupImage, currentGroupAttributesString));
                }
            });
        }

        synchronized void callVoipAsync(final String username, final String displayName, final String callerId, final int status, final String calleeId, final String uid, final int flags) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("InviteHandlerThread", "call_ res = " + callVoip(username, displayName, callerId, status, calleeId, uid, flags));
                }
            });
        }

        /**
         * Runs the whole of acceptCall_ on this thread, including its accepted event.
         */
        synchronized void acceptCallAsync(final String username, final String displayName, final String callerId, final String uid, final boolean local) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("InviteHandlerThread", "acceptCall_ res = " + acceptCall_(username, displayName, callerId, uid, local));
                }
            });
        }

        /**
         * Only logs the native result; closeCall_ emits its closed event separately.
         */
        synchronized void closeCallAsync(final String callId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("InviteHandlerThread", "closeCall res = " + closeCall(callId));
                }
            });
        }
    }

    /**
     * Native entry points with their bodies in the loaded library. The Java wrappers above pass
     * their int results through or log them.
     */
    public static native void init(String dataPath,String root);
    public static native int  start(String peerId, int port, String host,String backupHost, String stunServer, String turnServer, String turnUser,String turnPassword, String imei,String device,String audioInfo,String autorisatioPort, int hdFlag, int ver1, AudioProcessSettings audioSettings, int audioFlag, int p2pCall, int verboseLvl);
    public static native int stop();
    public static native int startVideo();
    public static native int stopVideo();
    /**
     * declineCall, hangupCall and closeCall are public, so besides the queued runs on
     * InviteHandlerThread they can be called directly on any thread.
     */
    public static native int declineCall(String houseId);
    /**
     * call and callVoip are private, so Java code reaches them only through callAsync and
     * callVoipAsync.
     */
    private static native int call(String userName, String realName,String phone, String imei,int ver1,String peerId, String wallpaperPath, int hdFlag,String groupId, String groupName, String groupImage, String groupInfo);
    private static native int callVoip(String userName, String realName,String phone, int ver1,String peerId, String wallpaperPath, int hdFlag);
    public static native byte[] getIdentityKeyPublic();
    public static native byte[] getIdentityKeyPrivate();
    public static native byte[] getIdentityKeyPairData();
    public static native byte[] getSessionKeyPublic();
    public static native byte[] getSessionKeyPrivate();
    public static native byte[] getSessionKeyPairData();
    public static native byte[] getSignedKeyPublic();
    public static native byte[] getSignedKeyPrivate();
    public static native byte[] getSignedKeyPairData();
    public static native byte[] getSignedPreKeySignature();
    public static native int getSignedPreKeyId();
    public static native int getRegistrationId();
    public static native int getSessionPreKeyId();
    /**
     * Both trying and acceptCall are given a p2pCall of 2 by the underscore wrappers.
     */
    public static native int trying(String sessionId,String userName,String realName,String peerId, int p2pCall);
    public static native int hangupCall(String houseId);
    public static native int sendUserStatus(String status);
    public static native int acceptCall(String sessionId,String userName,String realName,String peerId, int p2pCall);
    public static native int prepareCall(String sessionId,String extraHeaders);
    public static native int closeCall(String sessionId);
    public static native int sendDtmf(String sessionId, String dtmf);
    public static native int holdCall(String sessionId, boolean status);
    /**
     * isPingSent reads a result greater than 0 as a sent ping.
     */
    public static native int sendPing();
    public static native int isConnected();
    public static native int initAudioProcess(int samplerate, int channels);
    public static native int destroyAudioProcess();
    public static native int setSpeakerphoneOn(boolean value);
    public static native int setAppState(boolean state);
    public static native int reTrying();
    public static native int videoOn(boolean value);

    public static native int getAudioRate();
    public static native int sendVideo(byte[] data, int length, int encodType, int frameHeader, int rotate);
    public static native void initVideoSession(int height, int widht);
    public static native int getVideoResoultion();
    /**
     * Registers the ProxyVideoConsumerCallback instance that native video code calls.
     */
    public static native int setVideoHandler(ProxyVideoConsumerCallback callback);

    public static native void setAudioBlockCountry(int block);
    public static native int getAudioBlockCountry();

    public static native String getUrlByType(int parseUrlFlag);
    public static native int getVideoBitrate();

    public static native int canChangeResolution();
    public static native int changeVideoResolution(int mode, int direction);

    public static native long getLastCallTrafficBytes();

    public static native long getLastPacketTime();
    public static native int InitManager(String path, int deviceId, String userId);
    public static native byte[] CreatSession(String userId, UserSecurityKeys userKeys, SendKeys keys);
    public static native SecurityKey receivingSession(String userId, byte[] identityKey, byte[] sessionKey, byte[] userSecuritySubKey, UserSecurityKeys userSecurityKeys);
    public static native Object encryptMassage(String clearText, int device, String userId, byte[] identityKey, int type);
    public static native long getEncriptionKey(boolean forSender);
    public static native Object decryptMassage(byte[] cipherText,int cipherTextType, String userId, byte[] identityKey,int device, UserSecurityKeys userKeys );
    public static native Object encryptMassageWithByteArray(byte[] clearText, int device, String userId, byte[] identityKey, int type);
    public static native int unRegister(boolean remember);
    public static native int sendChatGroupINFO(String receiverToken);
    public static native int sendOutSms(byte[] data);
    public static native int sendMessage(byte[] header, byte[] data);
    public static native int sendMessageBatch(HashMap<String, String> data);
    public static native int sendMessageSeen(String messageId);
    public static native int sendStatusNumberList(String jsonNumbber);
    public static native int checkMessageStatus(String messageId);
    public static native int sendCreateGroup(String eventId);
    public static native int sendChangeGroupAvatar(String messageId);
    public static native int sendChangeGroupName(String messageId);
    public static native int sendLeaveFromGroup(String groupId);
    public static native int sendInviteMembersToJoinGroup(String massageId);
    public static native int sendKickMemberFromGroup(String massageId);
    public static native int sendJoinGroup(String massageId);
    public static native int sendTyping(String messageId, boolean typing);
    public static native int sendPartMessage(String parsedNumber);
    public static native int requestUsersStatus(String numbers);
    public static native int requestEncryptionStatus(String parsedNumber);

    public static native int sendMessageJoinSecret(String messageId);
    public static native int sendMessageLeaveSecret(String messageId);
    public static native int reconnect(int port);
    public static native int sendDeliveryMessage(String messageId);
    public static native int messageProcessEnd(String messageId);
    public static native int messageSeenAck(String messageId);

    public static native int sendCreateConference(String invitation, boolean currentBetweenGroup);

    public static native void sendAddConfMember(String uid);

    public static native void sendCancelMember(String uid);

    public static native void sendConfCallExistenceInGroup(String uid);

    public static native void sendMuteConference(String uid);

    public static native void sendMuteAllConference(String uid);

    public static native void sendChangeInitiatorConference(String uid);

    public static native void sendChangeRoleAndLeave(String uid);

    public static native void changeRoles(String uid);

    public static native void sendDeleteSupperGroup(String sessionId);

    public static native int getAudio(byte[] pcm, int size);

    public static native int fileTransferSendFile(String fileTransferId, String userId, String filePath,int callTransferFileFlags);

    public static native int fileTransferAccept(String fileTransferId, String userId, String filePath);

    public static native int fileTransferReject(String fileTransferId, String userId);

    public static native int fileTransferCancel(String fileTransferId, String userId);

    public static native void onNetChange(int value);

    /**
     * The map overload of getTransferFilePaths builds the TransferFilePathsInfo passed here.
     */
    public static native int getTransferFilePaths(Object fileInfo);

    public static native int httpRequest(String jsonData, String requestId, String method);

    public static native void sendAudio(byte[] pcm, int size);

    public static native void SetKeys(UserSecurityKeys userSecurikeys);

    public static native int CreateKeys(UserSecurityKeys userSecurikeys);

    public static native void sendRequest(String type, String data, String uuid, int callId);

    public static native void updateAudioSettings(AudioProcessSettings settings);

    public static native Object blurBitmap(Object bitmap, int scaleFactor, int blurFactor, int blurStrengh, int h, int w);

    public static native int convertForMediaConverter(ByteBuffer src, ByteBuffer dst, int angle, int flipH, int flipV, int w, int h);

    public static native boolean isTestingMode();

    public static native boolean isWriteLogToFile();
}
