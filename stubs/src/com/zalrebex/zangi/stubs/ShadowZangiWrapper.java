// Stand-in for the native engine libzangicore behind core/wrapper/ZangiWrapper's native methods,
// which can't be had here. A Robolectric shadow (registered in src/test/resources/
// robolectric.properties) of the native methods the app calls: it keeps the engine's state
// (started, connected, the user, the calls) and answers through ZangiWrapper's handler methods on
// its own thread, as the engine would: a sent message is acknowledged by the server, a started
// call rings and is answered when the callee has an account (busy when the callee is in another
// call), a request to the server gets the server's answer. Media, video and blur are not rebuilt: they accept data and return silence or
// the input. The user's end-to-end key set is made with the JDK's EC keys. Server addresses come
// from the setting "zangi.server" (a system property); when it is absent the server stand-in
// (ServerStandIn) is started on 127.0.0.1 and the setting names it. A test may have another
// account's text or file message delivered (deliver, deliverFile), and a member of a group call
// join or leave it (conferenceMember).
package com.zalrebex.zangi.stubs;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.core.ChatEventAction;
import com.zalrebex.zangi.core.EventType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.endtoend.UserSecurityKeys;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.wrapper.ProxyVideoConsumerCallback;
import com.zalrebex.zangi.core.wrapper.TransferFilePathsInfo;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = ZangiWrapper.class, isInAndroidSdk = false)
public class ShadowZangiWrapper {
    /** The setting that names the server: a base URL such as http://127.0.0.1:8080. */
    public static final String SERVER_SETTING = "zangi.server";
    /** How long a callee with an account takes to answer, in milliseconds. */
    static final long ANSWER_DELAY_MS = 3000;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ScheduledExecutorService ENGINE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "EngineStandIn");
        t.setDaemon(true);
        return t;
    });

    private static volatile boolean initialized;
    private static volatile boolean started;
    private static volatile boolean connected;
    private static volatile String user;
    private static volatile String secret;
    /** How many times the app has started the engine (it stops and starts it again to reconnect). */
    private static volatile int starts;
    /** Calls in progress: session id to remote number. */
    private static final Map<String, String> calls = new ConcurrentHashMap<>();
    /** Other accounts in a call of their own (with someone else): a call to them is answered busy. */
    private static final java.util.Set<String> inOtherCalls = ConcurrentHashMap.newKeySet();
    /** How many frames of the microphone's audio the app has handed to the engine to send. */
    private static final AtomicLong audioFramesSent = new AtomicLong();
    /** The DTMF digits sent in each call: session id to digits, in the order sent. */
    private static final Map<String, String> dtmf = new ConcurrentHashMap<>();
    /** Group calls started: call id to the invitation the app sent. */
    private static final Map<String, JsonNode> conferences = new ConcurrentHashMap<>();
    /** Members' mute states in each group call: call id to member to "1" (muted) or "0". */
    private static final Map<String, Map<String, String>> confMutes = new ConcurrentHashMap<>();
    /** The groups the server keeps: room uid to its info as the server sends it (title, members, admins, owners). */
    private static final Map<String, Map<String, Object>> rooms = new ConcurrentHashMap<>();
    /** The messages the server received: msgId to the chat (number or room uid) it was sent to. */
    private static final Map<String, String> received = new ConcurrentHashMap<>();

    // ---- state, for the app's runs ----

    /** A kept room's info (title, members, admins, owners), or null when the server keeps no such room. */
    public static Map<String, Object> keptRoom(String uid) {
        Map<String, Object> room = rooms.get(uid);
        return room == null ? null : new HashMap<>(room);
    }

    /** The chat (number or room uid) the server received this message for, or null. */
    public static String receivedFor(String msgId) {
        return received.get(msgId);
    }

    public static boolean isStarted() {
        return started;
    }

    public static String user() {
        return user;
    }

    public static int starts() {
        return starts;
    }

    /** The server's base URL: the setting, or the server stand-in started on 127.0.0.1. */
    public static synchronized String serverUrl() {
        String url = System.getProperty(SERVER_SETTING);
        if (url == null || url.isEmpty()) {
            url = ServerStandIn.start().baseUrl();
            System.setProperty(SERVER_SETTING, url);
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    // ---- start, stop and connection ----

    @Implementation
    protected static void init(String dataPath, String root) {
        serverUrl();
        // the GIF search service the giphy SDK calls, for the app's GiphyRepository
        GiphyStandIn.serverUrl();
        initialized = true;
    }

    /**
     * The app (CallSettings through AppWrapper.startEngine) passes the RTMP host, port, device id,
     * SIP server, user name and password first; the engine signs the user in at the server and
     * reports connected and registered, or a registration failure.
     */
    @Implementation
    protected static int start(String rtmpHost, int port, String deviceId, String sipServer, String username, String password,
                               String turnUser, String engineVersion, String model, String device, String prefix,
                               String protimeSip, int hdFlag, int ver1, AudioProcessSettings audioSettings, int audioFlag,
                               int p2pCall, int verboseLvl) {
        if (!initialized) return -1;
        user = username;
        secret = password;
        started = true;
        starts++;
        post(0, ShadowZangiWrapper::connect);
        return 0;
    }

    private static void connect() {
        if (!started) return;
        boolean known = serverIsLocal() ? ServerStandIn.canSignIn(user, secret) : user != null && !user.isEmpty();
        connected = known;
        rtmp(EventType.event_connected, null, null);
        rtmp(known ? EventType.reg_event_type_registration_success : EventType.reg_event_type_registration_failure, user, null);
    }

    /** Whether the setting names the server stand-in of this run, whose state can be read. */
    private static boolean serverIsLocal() {
        return serverUrl().equals(ServerStandIn.runningUrl());
    }

    @Implementation
    protected static int stop() {
        started = false;
        connected = false;
        calls.clear();
        post(0, () -> rtmp(EventType.event_disconnected, null, null));
        return 0;
    }

    @Implementation
    protected static int reconnect(int port) {
        if (!started) return 0;
        post(0, ShadowZangiWrapper::connect);
        return 1;
    }

    @Implementation
    protected static int unRegister(boolean remember) {
        started = false;
        connected = false;
        post(0, () -> rtmp(EventType.reg_event_type_unregistration_success, user, null));
        return 0;
    }

    @Implementation
    protected static int isConnected() {
        return connected ? 1 : 0;
    }

    /** The server pings a connected engine all the time, so its last packet is always recent. */
    @Implementation
    protected static long getLastPacketTime() {
        return connected ? System.currentTimeMillis() : 0;
    }

    @Implementation
    protected static int sendPing() {
        return connected ? 1 : 0;
    }

    @Implementation
    protected static void onNetChange(int value) {
    }

    /**
     * Server addresses point at the server stand-in; PREFIX is the network prefix it gives every
     * account; the SSL pin is that of the file storage, the one HTTPS part of the server stand-in.
     */
    @Implementation
    protected static String getUrlByType(int parseUrlFlag) {
        String base = serverUrl();
        ApiMethod method = ApiMethod.values()[parseUrlFlag];
        switch (method) {
            case SERVER:
            case PROTIME_SIP:
            case HOST_NAME:
                return URI.create(base).getHost();
            case PREFIX:
                return ServerStandIn.PREFIX;
            case ENGINE_VERSION:
                return "1.0-standin";
            case BASE_PACKAGE:
                return RuntimeEnvironment.getApplication().getPackageName();
            case S_S:
                return ServerStandIn.start().fileCertificatePin();
            case BASE_LINK:
                return base + "/";
            // reached through RequestService, which speaks HTTPS only
            case SC_ADD_PROFILE_MEDIA:
            case SC_REMOVE_PROFILE_MEDIA:
                return ServerStandIn.start().secureUrl() + "/api/" + method.name();
            case SITE_BASE_URL:
            case SITE_URL:
            case WEB_TOPUP:
                return base + "/web/" + method.name();
            default:
                return base + "/api/" + method.name();
        }
    }

    // ---- requests to the server ----

    /**
     * The engine carries a request to the server for the signed-in user and hands the answer to
     * serviceHandler under the request id. The app passes (request id, URL, JSON of the form
     * fields); the URL and the JSON are told apart by their form, so either order works.
     */
    @Implementation
    protected static int httpRequest(String first, String second, String third) {
        String url = null;
        String body = null;
        String id = null;
        for (String s : new String[]{first, second, third}) {
            if (url == null && s != null && s.startsWith("http")) url = s;
            else if (body == null && s != null && s.trim().startsWith("{")) body = s;
            else id = s;
        }
        if (!connected || url == null) return -1;
        final String requestUrl = url;
        final String fields = body == null ? "{}" : body;
        final String requestId = id;
        post(0, () -> ZangiWrapper.serviceHandler(requestId, postForm(requestUrl, fields)));
        return 0;
    }

    private static String postForm(String url, String fieldsJson) {
        try {
            StringBuilder form = new StringBuilder();
            Iterator<Map.Entry<String, JsonNode>> it = JSON.readTree(fieldsJson).fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue().asText(), "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (user != null) c.setRequestProperty("x-access-number", user);
            if (secret != null) c.setRequestProperty("x-access-token", secret);
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "{\"status\":\"FAILED\",\"message\":" + quote(String.valueOf(e)) + ",\"body\":null}";
        }
    }

    // ---- end-to-end keys ----

    /**
     * The user's key set: an identity, a signed and a session key pair (EC P-256), the signed
     * public key signed with the identity key, and random ids.
     */
    @Implementation
    protected static int CreateKeys(UserSecurityKeys keys) {
        try {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            java.security.KeyPair identity = generator.generateKeyPair();
            java.security.KeyPair signed = generator.generateKeyPair();
            java.security.KeyPair session = generator.generateKeyPair();
            java.security.Signature signature = java.security.Signature.getInstance("SHA256withECDSA");
            signature.initSign(identity.getPrivate());
            signature.update(signed.getPublic().getEncoded());
            java.security.SecureRandom random = new java.security.SecureRandom();
            keys.identityKeyPublic = identity.getPublic().getEncoded();
            keys.identityKeyPrivate = identity.getPrivate().getEncoded();
            keys.signedKeyPublic = signed.getPublic().getEncoded();
            keys.signedKeyPrivate = signed.getPrivate().getEncoded();
            keys.signedPreKeySignature = signature.sign();
            keys.sessionKeyPublic = session.getPublic().getEncoded();
            keys.sessionKeyPrivate = session.getPrivate().getEncoded();
            keys.signedPreKeyId = random.nextInt(0xFFFFFF) + 1;
            keys.sessionPreKeyId = random.nextInt(0xFFFFFF) + 1;
            keys.registrationId = random.nextInt(0x3FFF) + 1;
            return 0;
        } catch (java.security.GeneralSecurityException e) {
            return -1;
        }
    }

    // ---- messages ----

    /** The server acknowledges each message it receives with its msgId. */
    @Implementation
    protected static int sendMessage(byte[] header, byte[] data) {
        return acknowledge(header == null ? null : new String(header, StandardCharsets.UTF_8));
    }

    @Implementation
    protected static int sendMessageBatch(HashMap<String, String> data) {
        Object msgId = data == null ? null : ((Map<?, ?>) data).get("msgId");
        if (!connected || msgId == null) return -1;
        Map<String, Object> status = new HashMap<>();
        status.put("msgId", String.valueOf(msgId));
        status.put("from", user);
        post(0, () -> chat(EventType.chat_event_type_txt_msg_server_recieved, ChatEventAction.unknown, toJson(status)));
        return 0;
    }

    private static int acknowledge(String json) {
        JsonNode node = parse(json);
        if (!connected || node == null || !node.hasNonNull("msgId")) return -1;
        Map<String, Object> status = new HashMap<>();
        status.put("msgId", node.get("msgId").asText());
        status.put("from", user);
        status.put("to", node.path("to").asText(null));
        received.put(node.get("msgId").asText(), node.path("to").asText(""));
        post(0, () -> chat(EventType.chat_event_type_txt_msg_server_recieved, ChatEventAction.unknown, toJson(status)));
        return 0;
    }

    @Implementation
    protected static int sendMessageSeen(String messageId) {
        return answer(messageId, EventType.chat_event_type_inst_result_message, ChatEventAction.seen);
    }

    @Implementation
    protected static int sendDeliveryMessage(String messageId) {
        return answer(messageId, EventType.chat_event_result_dlv_notify, ChatEventAction.unknown);
    }

    @Implementation
    protected static int messageProcessEnd(String messageId) {
        return connected ? 0 : -1;
    }

    @Implementation
    protected static int messageSeenAck(String messageId) {
        return connected ? 0 : -1;
    }

    @Implementation
    protected static int sendTyping(String messageId, boolean typing) {
        return connected ? 0 : -1;
    }

    @Implementation
    protected static int sendUserStatus(String status) {
        return connected ? 0 : -1;
    }

    @Implementation
    protected static int sendStatusNumberList(String jsonNumbber) {
        return connected ? 0 : -1;
    }

    @Implementation
    protected static int sendPartMessage(String parsedNumber) {
        return connected ? 0 : -1;
    }

    /**
     * Another account's text message, as the server hands it to the signed-in user: the engine
     * reports it as an incoming text message. Returns the message's id, or null when not connected.
     */
    public static String deliver(String from, String text) {
        if (!connected) return null;
        Map<String, Object> message = new HashMap<>();
        message.put("from", from);
        message.put("msg", text);
        message.put("msgType", "TXT");
        return relay(message);
    }

    /**
     * Another account's file message (msgType IMAGE, VIDEO, VOICE or FILE with its msgInfo), as the
     * server hands it on once the sender's app has put the file where it puts its own: under
     * bucket/from/msgId of the file storage. Returns the message's id, or null when not connected.
     */
    public static String deliverFile(String from, String msgType, String msgInfo, String bucket, byte[] file) {
        if (!connected) return null;
        Map<String, Object> message = new HashMap<>();
        message.put("msgId", java.util.UUID.randomUUID().toString());
        ServerStandIn.start().storeFile(bucket, from + "/" + message.get("msgId"), file);
        message.put("from", from);
        message.put("msg", "");
        message.put("msgType", msgType);
        message.put("msgInfo", msgInfo);
        message.put("fileSize", String.valueOf(file.length));
        return relay(message);
    }

    /**
     * Another account typing to the signed-in user, as the server relays it: the engine reports a
     * composing instant message from that account. Returns false when not connected.
     */
    public static boolean typing(String from) {
        if (!connected) return false;
        Map<String, Object> typing = new HashMap<>();
        typing.put("from", from);
        post(0, () -> chat(EventType.chat_event_type_inst_message, ChatEventAction.composing, toJson(typing)));
        return true;
    }

    /** Hands a message to the signed-in user as an incoming one, under a new id unless it has one; returns the id. */
    private static String relay(Map<String, Object> message) {
        String msgId = (String) message.computeIfAbsent("msgId", k -> java.util.UUID.randomUUID().toString());
        message.put("to", user);
        message.put("time", String.valueOf(System.currentTimeMillis()));
        post(0, () -> chat(EventType.chat_event_type_txt_message, ChatEventAction.unknown, toJson(message)));
        return msgId;
    }

    /**
     * Another member's change to a kept room, as the server relays it to the signed-in user:
     * JOIN_ROOM adds the member to the room, KICK_ROOM removes it. Returns the message's id, or
     * null when not connected or the room is unknown.
     */
    public static String changeRoom(String from, String roomUid, String msgType, String member) {
        Map<String, Object> room = rooms.get(roomUid);
        if (!connected || room == null) return null;
        if ("JOIN_ROOM".equals(msgType)) {
            ((List<String>) room.get("members")).add(member);
        } else if ("KICK_ROOM".equals(msgType)) {
            for (String role : new String[] {"members", "admins", "owners"}) {
                ((List<?>) room.get(role)).remove(member);
            }
        }
        Map<String, Object> message = new HashMap<>();
        message.put("from", from + "/" + roomUid);
        message.put("msgType", msgType);
        message.put("msgInfo", member);
        message.put("type", "groupchat");
        return relay(message);
    }

    /** The server answers a request with the same payload under the given event and action. */
    private static int answer(String json, EventType type, ChatEventAction action) {
        if (!connected || json == null) return -1;
        post(0, () -> chat(type, action, json));
        return 0;
    }

    // ---- groups and group calls: the server confirms each with its result event ----

    /**
     * The server keeps the new room, its creator as owner, confirms the request and then tells the
     * room's members, the creator among them, that it exists.
     */
    @Implementation
    protected static int sendCreateGroup(String eventId) {
        JsonNode node = parse(eventId);
        if (!connected || node == null || !node.hasNonNull("roomUid")) return -1;
        String uid = node.get("roomUid").asText();
        Map<String, Object> room = new HashMap<>();
        room.put("roomUid", uid);
        room.put("title", node.path("title").asText(""));
        room.put("members", texts(node.path("members")));
        room.put("admins", texts(node.path("admins")));
        room.put("owners", new ArrayList<>(Arrays.asList(user)));
        rooms.put(uid, room);
        answer(eventId, EventType.chat_event_type_inst_result_message, ChatEventAction.group_create);
        return answer(room(uid, user), EventType.chat_event_type_inst_message, ChatEventAction.group_create);
    }

    /** A kept room's info as the server sends it, from the member whose request changed it. */
    private static String room(String uid, String from) {
        Map<String, Object> info = new HashMap<>(rooms.get(uid));
        info.put("from", from);
        return toJson(info);
    }

    private static List<String> texts(JsonNode array) {
        List<String> list = new ArrayList<>();
        for (JsonNode item : array) {
            list.add(item.asText());
        }
        return list;
    }

    @Implementation
    protected static int sendChangeGroupName(String messageId) {
        return answer(messageId, EventType.chat_event_type_inst_result_message, ChatEventAction.group_changename);
    }

    @Implementation
    protected static int sendChatGroupINFO(String receiverToken) {
        return answer(receiverToken, EventType.chat_event_type_inst_result_message, ChatEventAction.group_info);
    }

    @Implementation
    protected static int sendInviteMembersToJoinGroup(String massageId) {
        return answer(massageId, EventType.chat_event_type_inst_result_message, ChatEventAction.group_invite);
    }

    @Implementation
    protected static int sendLeaveFromGroup(String groupId) {
        return answer(groupId, EventType.chat_event_type_inst_result_message, ChatEventAction.group_leave);
    }

    @Implementation
    protected static void sendDeleteSupperGroup(String sessionId) {
        answer(sessionId, EventType.chat_event_type_inst_result_message, ChatEventAction.group_delete_room);
    }

    /**
     * A member leaves a kept room ("owner" names the member, "email" the member who becomes owner,
     * when one is given): the server tells the room's members, the leaving one among them, with
     * the request's id.
     */
    @Implementation
    protected static void sendChangeRoleAndLeave(String uid) {
        JsonNode node = parse(uid);
        Map<String, Object> room = node == null ? null : rooms.get(node.path("room_name").asText());
        if (!connected || room == null) return;
        String leaving = node.path("owner").asText();
        String newOwner = node.path("email").asText("");
        for (String role : new String[] {"members", "admins", "owners"}) {
            List<?> numbers = (List<?>) room.get(role);
            numbers.remove(leaving);
            numbers.remove(newOwner);
        }
        if (!newOwner.isEmpty()) {
            ((List<String>) room.get("owners")).add(newOwner);
        }
        Map<String, Object> info = new HashMap<>(room);
        info.put("from", leaving);
        info.put("requestId", node.path("requestId").asText());
        answer(toJson(info), EventType.chat_event_type_inst_message, ChatEventAction.group_change_role_leave);
    }

    /**
     * A role change in a kept room ("role" 1 owner, 2 admin, 3 member): the named "members" take
     * the role, or without them the room's all-admin setting follows it; the server confirms the
     * request and tells the room's members, with the request's id.
     */
    @Implementation
    protected static void changeRoles(String uid) {
        JsonNode node = parse(uid);
        Map<String, Object> room = node == null ? null : rooms.get(node.path("room_name").asText());
        if (!connected || room == null) return;
        int role = node.path("role").asInt();
        ChatEventAction action = node.has("members") ? ChatEventAction.group_change_role : ChatEventAction.group_change_role_all;
        if (node.has("members")) {
            String[] roles = {"owners", "admins", "members"};
            for (String number : texts(node.path("members"))) {
                for (String r : roles) {
                    ((List<?>) room.get(r)).remove(number);
                }
                if (role >= 1 && role <= 3) ((List<String>) room.get(roles[role - 1])).add(number);
            }
        } else {
            room.put("allAdmins", role == 2 ? 1 : 0);
        }
        Map<String, Object> info = new HashMap<>(room);
        info.put("from", user);
        info.put("requestId", node.path("requestId").asText());
        // the answers leave once the app's thread is done sending, as a network's round trip takes longer
        new Handler(Looper.getMainLooper()).post(() -> {
            answer(uid, EventType.chat_event_type_inst_result_message, action);
            answer(toJson(info), EventType.chat_event_type_inst_message, action);
        });
    }

    /**
     * A group call the user starts: the engine keeps its invitation (room, call id, initiator,
     * members) and connects the user to it, reporting the call accepted.
     */
    @Implementation
    protected static int sendCreateConference(String invitation, boolean currentBetweenGroup) {
        JsonNode node = parse(invitation);
        if (!connected || node == null || !node.hasNonNull("callId")) return -1;
        String callId = node.get("callId").asText();
        String room = node.path("roomName").asText("");
        conferences.put(callId, node);
        calls.put(callId, room);
        post(100, () -> {
            if (calls.containsKey(callId)) rtmp(EventType.call_event_type_accepted, room, callId);
        });
        return 0;
    }

    /** A member's mute: the engine keeps the member's state ("1" muted) in the call. */
    @Implementation
    protected static void sendMuteConference(String uid) {
        JsonNode node = parse(uid);
        if (node != null && node.hasNonNull("callId") && node.hasNonNull("number")) {
            confMutes.computeIfAbsent(node.get("callId").asText(), k -> new ConcurrentHashMap<>())
                    .put(node.get("number").asText(), node.path("status").asText());
        }
        answer(uid, EventType.call_event_result_conf_mute, ChatEventAction.unknown);
    }

    /** Mute or unmute all: the engine sets the state of each member the call invited. */
    @Implementation
    protected static void sendMuteAllConference(String uid) {
        JsonNode node = parse(uid);
        JsonNode conference = node == null ? null : conferences.get(node.path("callId").asText());
        if (conference != null) {
            Map<String, String> mutes = confMutes.computeIfAbsent(node.get("callId").asText(), k -> new ConcurrentHashMap<>());
            for (JsonNode member : conference.path("membersIds")) {
                if (!member.asText().equals(conference.path("initiator").asText())) {
                    mutes.put(member.asText(), node.path("status").asText());
                }
            }
        }
        answer(uid, EventType.call_event_result_conf_mute_all, ChatEventAction.unknown);
    }

    /** The mute state ("1" muted, "0" not) the engine has for the member in the group call, or null. */
    public static String conferenceMute(String callId, String member) {
        Map<String, String> mutes = confMutes.get(callId);
        return mutes == null ? null : mutes.get(member);
    }

    /**
     * A member invited to a group call joins it (or leaves it): the member's app tells the group
     * with a group call message, which the server hands on. Returns false if no call invited them.
     */
    public static boolean conferenceMember(String member, boolean joins) {
        for (Map.Entry<String, JsonNode> e : conferences.entrySet()) {
            for (JsonNode invited : e.getValue().path("membersIds")) {
                if (!invited.asText().equals(member)) continue;
                Map<String, Object> info = new HashMap<>();
                info.put("roomName", e.getValue().path("roomName").asText());
                info.put("callId", e.getKey());
                Map<String, Object> message = new HashMap<>();
                message.put("msgId", java.util.UUID.randomUUID().toString());
                message.put("from", member);
                message.put("to", user);
                message.put("msgType", joins ? "ROOM_CALL_JOIN" : "ROOM_CALL_LEAVE");
                message.put("msgInfo", toJson(info));
                message.put("time", String.valueOf(System.currentTimeMillis()));
                post(0, () -> chat(EventType.chat_event_type_txt_message, ChatEventAction.unknown, toJson(message)));
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static void sendChangeInitiatorConference(String uid) {
        answer(uid, EventType.call_event_result_conf_change_initiator, ChatEventAction.unknown);
    }

    @Implementation
    protected static void sendCancelMember(String uid) {
        answer(uid, EventType.call_event_result_conf_cancel, ChatEventAction.unknown);
    }

    @Implementation
    protected static void sendConfCallExistenceInGroup(String uid) {
        answer(uid, EventType.call_event_conf_call_existing_ack, ChatEventAction.unknown);
    }

    // ---- calls ----

    /** ZangiWrapper.call_ passes the remote number first and the call's session id sixth. */
    @Implementation
    protected static int call(String remoteNumber, String realName, String phone, String imei, int ver1, String sessionId,
                              String wallpaperPath, int hdFlag, String groupId, String groupName, String groupImage, String groupInfo) {
        return dial(remoteNumber, sessionId);
    }

    /** ZangiWrapper.callVoip_ passes the remote number first and the call's session id fifth. */
    @Implementation
    protected static int callVoip(String remoteNumber, String realName, String phone, int ver1, String sessionId,
                                  String wallpaperPath, int hdFlag) {
        // a call out to a number off the app is paid: without credit at the server it is refused
        if (connected && sessionId != null && serverIsLocal() && !ServerStandIn.isRegistered(remoteNumber)
                && ServerStandIn.credit(user) <= 0) {
            post(ANSWER_DELAY_MS, () -> rtmp(EventType.call_event_type_notenoughcredit, remoteNumber, sessionId));
            return 0;
        }
        return dial(remoteNumber, sessionId);
    }

    /**
     * The call rings; a callee with an account at the server answers after ANSWER_DELAY_MS; a
     * callee in another call is busy and any other callee is not found, each told after the same
     * time (the server's answer, time for the call screen to open).
     */
    private static int dial(String remote, String sessionId) {
        if (!connected || sessionId == null) return -1;
        calls.put(sessionId, remote == null ? "" : remote);
        boolean reachable = serverIsLocal() ? ServerStandIn.isRegistered(remote) : true;
        if (!reachable || inOtherCalls.contains(ServerStandIn.strip(remote))) {
            EventType answer = reachable ? EventType.call_event_type_busy_here : EventType.call_event_type_not_found;
            post(ANSWER_DELAY_MS, () -> {
                if (calls.remove(sessionId) != null) rtmp(answer, remote, sessionId);
            });
            return 0;
        }
        post(100, () -> {
            if (calls.containsKey(sessionId)) rtmp(EventType.call_event_type_ringing, remote, sessionId);
        });
        post(ANSWER_DELAY_MS, () -> {
            if (calls.containsKey(sessionId)) rtmp(EventType.call_event_type_accepted, remote, sessionId);
        });
        return 0;
    }

    /**
     * Another account calls this user: the engine reports the incoming call, as the server would
     * hand it on, and keeps it until it is accepted, declined or hung up. Returns the call's id.
     */
    public static String ring(String fromNumber, String displayName, boolean video) {
        String callId = java.util.UUID.randomUUID().toString();
        calls.put(callId, fromNumber);
        post(0, () -> ZangiWrapper.eventHandler(new RtmpEvent(null, fromNumber, displayName, callId, null, null, null,
                null, video ? "video" : "audio", 0, EventType.call_event_type_incoming.getCode(), 0L,
                System.currentTimeMillis())));
        return callId;
    }

    @Implementation
    protected static int hangupCall(String houseId) {
        return calls.remove(houseId) != null ? 0 : -1;
    }

    @Implementation
    protected static int declineCall(String houseId) {
        return calls.remove(houseId) != null ? 0 : -1;
    }

    @Implementation
    protected static int closeCall(String sessionId) {
        return calls.remove(sessionId) != null ? 0 : -1;
    }

    @Implementation
    protected static int holdCall(String sessionId, boolean status) {
        String remote = calls.get(sessionId);
        if (remote == null) return -1;
        post(0, () -> rtmp(status ? EventType.call_event_type_local_hold_ok : EventType.call_event_type_local_resume_ok, remote, sessionId));
        return 0;
    }

    @Implementation
    protected static int trying(String sessionId, String userName, String realName, String peerId, int p2pCall) {
        return connected ? 0 : -1;
    }

    @Implementation
    protected static int acceptCall(String sessionId, String userName, String realName, String peerId, int p2pCall) {
        return connected ? 0 : -1;
    }

    @Implementation
    protected static int prepareCall(String sessionId, String extraHeaders) {
        return connected ? 0 : -1;
    }

    @Implementation
    protected static int sendDtmf(String sessionId, String digits) {
        if (!calls.containsKey(sessionId)) return -1;
        dtmf.merge(sessionId, digits, String::concat);
        return 0;
    }

    /** Another account starts (true) or ends a call of its own with someone else. */
    public static void inOtherCall(String number, boolean talking) {
        if (talking) inOtherCalls.add(ServerStandIn.strip(number)); else inOtherCalls.remove(ServerStandIn.strip(number));
    }

    /** How many frames of microphone audio the engine has been given to send, in all calls. */
    public static long audioFramesSent() {
        return audioFramesSent.get();
    }

    /** The DTMF digits the engine has sent in the call, or "" if none. */
    public static String dtmfSent(String sessionId) {
        return dtmf.getOrDefault(sessionId, "");
    }

    /** The other side ends the call: the engine reports it closed. Returns false if there is no such call. */
    public static boolean remoteHangUp(String sessionId) {
        String remote = calls.remove(sessionId);
        if (remote == null) return false;
        post(0, () -> rtmp(EventType.call_event_type_closed, remote, sessionId));
        return true;
    }

    // ---- audio and video: not rebuilt; they take data and give silence ----

    @Implementation
    protected static int initAudioProcess(int samplerate, int channels) {
        // The device's microphone, which Robolectric's AudioRecord lacks: silence, a read at a time
        // at the pace it is recorded (16-bit mono at this rate).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                pace(sizeInBytes * 1000L / (samplerate * 2L * channels));
                return sizeInBytes;
            }
        });
        return 0;
    }

    /** Waits as long as the audio handed over lasts, as the device's audio does. */
    private static void pace(long ms) {
        try {
            Thread.sleep(Math.max(1, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static int destroyAudioProcess() {
        return 0;
    }

    @Implementation
    protected static int getAudioRate() {
        return 16000;
    }

    @Implementation
    protected static int getAudio(byte[] pcm, int size) {
        int n = Math.max(0, Math.min(size, pcm == null ? 0 : pcm.length));
        if (n > 0) Arrays.fill(pcm, 0, n, (byte) 0);
        // the received audio comes at the pace it is played (16-bit mono at 16 kHz)
        pace(n * 1000L / (16000 * 2));
        return n;
    }

    @Implementation
    protected static void sendAudio(byte[] pcm, int size) {
        audioFramesSent.incrementAndGet();
    }

    @Implementation
    protected static int getAudioBlockCountry() {
        return 0;
    }

    @Implementation
    protected static int videoOn(boolean value) {
        return 0;
    }

    @Implementation
    protected static int startVideo() {
        return 0;
    }

    @Implementation
    protected static int stopVideo() {
        return 0;
    }

    @Implementation
    protected static void initVideoSession(int height, int widht) {
    }

    @Implementation
    protected static int getVideoResoultion() {
        return 0;
    }

    @Implementation
    protected static int setVideoHandler(ProxyVideoConsumerCallback callback) {
        return 0;
    }

    @Implementation
    protected static int sendVideo(byte[] data, int length, int encodType, int frameHeader, int rotate) {
        return 0;
    }

    /** The blur is not rebuilt: the bitmap stays as it is. */
    @Implementation
    protected static Object blurBitmap(Object bitmap, int scaleFactor, int blurFactor, int blurStrengh, int h, int w) {
        return bitmap;
    }

    /**
     * The server signs a URL of its file storage for each path, allowing the request's method
     * (FileTransferPathsMethod's order: get, put, delete); the engine reports them under the
     * request's id.
     */
    @Implementation
    protected static int getTransferFilePaths(Object fileInfo) {
        TransferFilePathsInfo info = (TransferFilePathsInfo) fileInfo;
        if (!connected || info.getId() == null) return -1;
        String method = new String[]{"get", "put", "delete"}[info.getMethod()];
        java.util.List<String> urls = new java.util.ArrayList<>();
        for (int i = 0; i < info.getUrlCount(); i++) {
            urls.add(ServerStandIn.start().signedFileUrl(info.getBucket(), method, info.getUrls()[i]));
        }
        Map<String, Object> paths = new HashMap<>();
        paths.put("id", info.getId());
        paths.put("urls", urls);
        post(0, () -> chat(EventType.chat_event_transfer_file_paths, ChatEventAction.unknown, toJson(paths)));
        return 0;
    }

    // ---- reporting back through ZangiWrapper's handlers ----

    private static void post(long delayMs, Runnable r) {
        ENGINE.schedule(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                // An exception in the app's handler must not stop the engine's thread.
                t.printStackTrace();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static void rtmp(EventType type, String callNumber, String callId) {
        ZangiWrapper.eventHandler(new RtmpEvent(null, callNumber, null, callId, null, null, null, null, null, 0,
                type.getCode(), 0L, System.currentTimeMillis()));
    }

    private static void chat(EventType type, ChatEventAction action, String json) {
        ZangiWrapper.chatHandler(new MessageEvent(json.getBytes(StandardCharsets.UTF_8), type.getCode(), action.getCode()));
    }

    private static JsonNode parse(String json) {
        try {
            return json == null ? null : JSON.readTree(json);
        } catch (Exception e) {
            return null;
        }
    }

    private static String toJson(Object o) {
        try {
            return JSON.writeValueAsString(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return toJson(s);
    }
}
