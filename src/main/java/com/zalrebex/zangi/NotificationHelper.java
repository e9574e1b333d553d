/*
 * Builds, posts and cancels the app's system notifications on top of the Engine singleton:
 * incoming and ongoing calls, missed calls, added contacts, and chat messages. Single messages and
 * batched offline messages are handled separately. Public show methods pass through
 * showNotification or showNotificationAndWake into buildNotification, which switches on a numeric
 * id. The result is posted under that id, or under the chat jid's hash code for messages, followed
 * by a short partial wake lock. Two in-memory maps keyed by chat jid and a persisted set of jids
 * in the "ACTIVE_NOTIFICATIONS" preferences track which chats have visible notifications, and they
 * decide when messages are folded into one shared summary. Channel ids are read back from the
 * "NOTIFICATION" preferences, so createNotificationChannels must run on API 26 and later before
 * anything is built.
 */
package com.zalrebex.zangi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.actions.NotificationAction;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.managers.ProximitySensorManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageConversationType;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.CallSettings;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.PresenceServiceImpl;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.PreferencesHelper;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.managers.BooleanPreferences;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.managers.IconCache;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.CallActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.utils.LetterTileProvider;
import com.zalrebex.zangi.utils.AppUtils;
import com.zalrebex.zangi.utils.MessageTextHelper;
import com.zalrebex.zangi.voice.VoiceMessageController;
import com.zalrebex.zangi.voice.VoiceNavigator;
import com.zalrebex.zangi.navigation.ScreenNavigator;
import com.zalrebex.zangi.navigation.VoiceMessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Extends Engine and calls its service accessors (transport, location, connection, settings,
 * socket) unqualified. It is reached only through getInstance, because the constructor is private.
 */
public class NotificationHelper extends Engine {

    /**
     * Set to false when a chat's preview is turned off, either per chat or globally. While it is
     * false, the one-to-one branches of buildNotification and buildMessageNotification add no
     * BigText, Inbox or Messaging style.
     */
    private boolean showMessageText = true;
    /** Off while a reply from a notification is being sent, so that reply posts no notification. */
    private volatile boolean messageNotificationsEnabled = true;
    /**
     * Log tag passed to every Logger.info call in this class.
     */
    private final static String TAG2 = "com.zalrebex.zangi.k";
    /**
     * For each group chat jid, lists the MsgNotifications already shown for it, so that a new
     * message rebuilds the MessagingStyle with the earlier ones too. Entries are removed in
     * removeNotificationState and pruned by related id in updateNotificationForChat.
     */
    private Map<String, List<MsgNotification>> groupNotifications = new HashMap<>();
    /**
     * For each chat jid, lists notifications that have been folded into one combined summary
     * rather than shown per chat. While this map is non-empty, new messages are added to the
     * summary, getGroupSuffix starts adding " @ group" to lines, and below API 23
     * showNotificationAndWake posts under id 122233.
     */
    private Map<String, List<MsgNotification>> pendingNotifications = new HashMap<>();
    /**
     * Caches a Person for each sender, keyed by the hash code of the message's from field, so that
     * avatars are looked up only once per sender. Entries are never evicted in this class, so the
     * name and icon are the ones resolved the first time. Senders whose from values share a hash
     * share one entry.
     */
    private LongSparseArray<Person> personCache = new LongSparseArray<>();
    /**
     * Name of the sender of a group conversation's latest message, taken from the contact name,
     * the profile nickname, or the email or "+from" in that order of availability.
     */
    private String lastSenderName = "";
    /**
     * Volatile so that the double-checked locking in getRecorder publishes a fully constructed
     * controller to other threads.
     */
    private volatile VoiceMessageController recorder;
    /**
     * Created on first use by getAudioHelper; getScreenService returns the same object.
     */
    private VoiceNavigator audioHelper;
    /**
     * A single instance, created with the helper and returned as is by getProximitySensorManager.
     */
    private final ProximitySensorManager proximitySensorManager = new ProximitySensorManager();

    /**
     * Parent of the app's files directory. It is passed to the native wrapper at construction and
     * to copyPemFiles in setAssetManager.
     */
    private final String dataDir;

    /**
     * Touching InstanceHolder.instance triggers construction the first time. setInstance then
     * stores the object in the shared instance field, so later calls skip the branch. The cast
     * assumes that field always holds this class.
     */
    public static NotificationHelper getInstance() {
    	if(instance == null) {
    		instance = InstanceHolder.instance;
    		setInstance(instance);
    	}
        return (NotificationHelper) instance;
    }

    static {
        // Runs once when the class is initialized, before the constructor, so the native
        // "zangicore" library is loaded before ZangiWrapper.init uses it. MainApplication's main
        // context must already be available at this point.
        Context ctx = MainApplication.Companion.getMainContext();
            com.getkeepsafe.relinker.ReLinker.loadLibrary(ctx, "zangicore");
    }

    /**
     * The JVM initializes this nested class only on first access and does it once, so the
     * singleton is created lazily and without explicit locking.
     */
    private static class InstanceHolder {
        private static final NotificationHelper instance = new NotificationHelper();
    }

    /**
     * Derives the data directory from the files directory's parent and initializes the native
     * wrapper with it and the current log path.
     */
    private NotificationHelper() {
        this.dataDir = MainApplication.Companion.getMainContext().getFilesDir().getParent();
        ZangiWrapper.init(dataDir, Logger.currentLogPath());
    }

    /**
     * Wires the socket service's message listener and the presence service's signaling manager to
     * their app-wide singletons. It calls getInstance first, so the helper is created if it does
     * not exist yet.
     */
    public static void initListeners() {
        getInstance().getSocketService().setMessageListener(ChatScreenManager.INSTANCE);
        getInstance().getPresenceService().setSignalingManager(SignalingEventManager.INSTANCE);
    }

    /**
     * Returns the system default notification sound only when the MESSAGE_SOUND_TYPE preference is
     * true and the platform has a default. Otherwise it returns the bundled resource URI. For
     * example, with the preference false, the bundled sound is used even when a system default
     * exists.
     */
    private Uri getMessageSoundUri() {
        Uri default_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!PreferencesHelper.getBoolean("com.zalrebex.sociosnetwork.MESSAGE_SOUND_TYPE", false) || default_sound == null) {
            return Uri.parse("android.resource://com.zalrebex.zangi/2131689489");
        }
        return default_sound;
    }

    /**
     * Returns null until something has been saved. Callers that change the set write it back
     * through saveActiveNotificationSet.
     */
    private Set<String> getActiveNotificationIds() {
        SharedPreferences spref = MainApplication.Companion.getMainContext().getSharedPreferences("ACTIVE_NOTIFICATIONS", Context.MODE_PRIVATE);
        return spref.getStringSet("ACTIVE_NOTIFICATIONS_SET", null);
    }

    /**
     * Resolves the name shown for the active call. It tries a contact by remote number, then a
     * contact by username, then the session's display name, then a profile display name by remote
     * number or by username, and finally the call id. It returns "" when there is no active
     * session.
     */
    private String getCallerName() {
        String name = "";
        CallSession session = AvSession.getActiveSession();
        if (session != null) {
            String remote_number = session.getRemoteNumber();
            String username = session.getUsername();
            ZangiContact contact = getConnectionService().getContactByNumber(remote_number);
            if (contact == null && (username != null && !username.isEmpty())) {
                contact = getConnectionService().getContactByNumber(username);
            }
            if (contact == null) {
                if (session.getDisplayName() != null && session.getDisplayName().length() != 0) {
                    name = session.getDisplayName();
                } else {
                    Profile profile = getInstance().getLocationService().getProfile(remote_number);
                    if (profile == null) {
                        profile = getInstance().getLocationService().getProfile(username);
                    }
                    if (profile != null && profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                        name = profile.getDisplayName();
                    } else {
                        name = session.getCallId();
                    }
                }
            }  else {
                name = contact.getName();
            }
        }
        return name;
    }


    /**
     * Builds the sender label for a message line or a Person. First and last names are joined with
     * no separator, so "Ann" and "Lee" give "AnnLee". With no names, it resolves a lookup key and
     * returns, in order: the contact name, the profile nickname or the email when an email is
     * present and push is enabled, the profile nickname, or the key itself.
     */
    private String getSenderName(ZangiMessage msg) {
        String name = "";
        if (msg.getFirstName() != null && !msg.getFirstName().isEmpty()) {
            name = msg.getFirstName();
        }
        if (msg.getLastName() != null && !msg.getLastName().isEmpty()) {
            name += msg.getLastName();
        }
        if (!name.isEmpty()) {
            return name;
        }
        String number;
        // The fixed sender number is mapped to the fixed app label rather than treated as a phone
        // number. buildMsgNotification uses the same mapping.
        if (msg.getFrom().equalsIgnoreCase("12434613672")) {
            number = "Talkio";
        } else if (msg.getMsgInfo() != null && msg.getMsgInfo().equals("NOTIFICATION")) {
            number = msg.getFirstName();
        } else {
            number = PhoneUtils.toPlusPrefixedNumber(msg.getFrom());
        }
        // Looks up by number and email first. The retry with a null number matches on email alone.
        ZangiContact contact = getConnectionService().getContactsCache().findContactByNumber(number, msg.getEmail());
        if (contact==null) {
            contact = getConnectionService().getContactsCache().findContactByNumber(null, msg.getEmail());
        }
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            number = contact.getName();
        } else {
            // When push is enabled and the message has an email, this path always returns, using
            // the nickname or else the raw email, and never falls back to the number.
            if (!TextUtils.isEmpty(msg.getEmail()) && AppConstants.pushEnabled) {
                ContactNumber cnb = msg.getNumber();
                if (cnb == null) {
                    cnb = ContactCache.INSTANCE.getContactNumbersMap().get(msg.getEmail());
                }
                number = getNumberNickName(cnb);
                if (number != null && !number.isEmpty()) {
                    return number;
                }
                return msg.getEmail();
            }

            ContactNumber cnb = msg.getNumber();
            if (cnb == null) {
                cnb = ContactCache.INSTANCE.getContactNumbersMap().get(number);
            }
            String nickName = getNumberNickName(cnb);
            if (nickName != null && !nickName.isEmpty()) {
                return nickName;
            }
        }
        return number;
    }

    /**
     * Produces the text of one MessagingStyle line. Media types become localized placeholders, GIF
     * images get their own label, and files whose extension type is AUDIO get the audio label. All
     * other types return the raw message body.
     */
    private String getMessageText(ZangiMessage msg) {
        String message = "";
        Context context = MainApplication.Companion.getMainContext();
        switch (msg.getMessageType()) {
            case image:
            case thumb_image:{
                if (msg.isGif()) {
                    message = context.getString(R.string.gif_message);
                    break;
                }else {
                    message = context.getString(R.string.image_message);
                    break;
                }
            }
            case sticker:
                message = context.getString(R.string.sticker_message);
                break;
            case voice:
                message = context.getString(R.string.voice_message);
                break;
            case video:
            case thumb_video:
                message = context.getString(R.string.video_message);
                break;
            case location:
                message = context.getString(R.string.location_message);
                break;
            case contact:
                message = context.getString(R.string.contact_message);
                break;
            // A file message without file info yields "", so its line shows no text.
            case file: {
                ZangiFileInfo info = msg.getZangiFileInfo();
                if (info == null) return "";
                FileExtensionType type = ImageFileUtils.getFileExtensionType(info.getFileType());
                message = context.getString(R.string.file_message);
                switch (type) {
                    case AUDIO:
                        message = context.getString(R.string.audio_message);
                        break;
                }
                break;
            }
            default:
                message = msg.getMsg();
                break;
        }
        return message;
    }

    /**
     * Adds " @ <group name>" to the sender label of group messages, but only while combined
     * summaries exist (pendingNotifications is non-empty), where lines from different chats are
     * mixed. It falls back to the conversation name and then to " @ Group".
     */
    private String getGroupSuffix(ZangiMessage msg) {
        if (!msg.isGroup()) {
            return "";
        }
        if (pendingNotifications.size() == 0) {
            return "";
        }
        ZangiGroup cGroup = msg.getZGroup();
        if (cGroup != null) {
            return " @ " + cGroup.getName();
        }
        Conversation conv = getTransportService().getConversation(msg.getChat());
        return conv != null ? " @ " + conv.getConversationGroupName() : " @ Group";
    }

    /**
     * Returns "" for a null number or a number without a profile; otherwise it returns the
     * profile's nickname, which may itself be null or empty.
     */
    private String getNumberNickName(ContactNumber cNumber) {
        if (cNumber == null) {
            return "";
        }
        Profile profile = cNumber.getProfile();
        if (profile != null) {
            return profile.getNickName();
        }
        return "";
    }

    /**
     * Converts a received message into the MsgNotification that the message case of
     * buildNotification and the intents carry. A one-to-one chat uses the sender as jid. A group
     * chat uses the conversation's jid and name, with empty strings when the conversation cannot
     * be found.
     */
    private MsgNotification buildMsgNotification(ZangiMessage msg) {
        String number;
        if (msg.getFrom().equalsIgnoreCase("12434613672")) {
           number = "Talkio";
        } else if (msg.getMsgInfo() != null && msg.getMsgInfo().equals("NOTIFICATION")) {
            number = msg.getFirstName();
        } else {
            number = PhoneUtils.toPlusPrefixedNumber(msg.getFrom());
        }
        MsgNotification msgNotification = new MsgNotification();
        msgNotification.setTimesTamp(msg.getTime());
        msgNotification.setRealMessage(msg);

        // A message counts as group when either its conversation type is GROUP_CHAT or isGroup is
        // true.
        if (msg.getConversationType() != MessageConversationType.GROUP_CHAT && !msg.isGroup()) {
            msgNotification.setGroup(false);
            msgNotification.setJid(msg.getFrom());
            if (StringUtils.parseLongOrDefault(number, -1) == -1) {
                msgNotification.setDisplayName(number);
            } else {
                msgNotification.setDisplayName(getSenderName(msg));
                msgNotification.setDisplayEmail(msg.getEmail());
            }
            msgNotification.setDisplayNumber(number);
        } else {
            Conversation conv = getTransportService().getConversation(msg.getChat());
            msgNotification.setGroup(true);
            if (conv != null) {
                msgNotification.setDisplayName(conv.getName());
                msgNotification.setJid(conv.getConversationJid());
                msgNotification.setDisplayNumber(conv.getDisplayNumber());
            } else {
                msgNotification.setDisplayName("");
                msgNotification.setJid("");
                msgNotification.setDisplayNumber("");
            }
        }


        // Display email and number are set from the message for both kinds of chat.
        msgNotification.setDisplayEmail(msg.getEmail());
        msgNotification.setDisplayNumber(number);
        msgNotification.setMessage(msg.getMsg());
        // Media messages get a localized "sent ..." body. Text and any other type keep the raw
        // message set just above.
        switch (msg.getMessageType()) {
            case thumb_image:
            case image:
                if (msg.isGif()) {
                    msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_gif_message));
                    break;
                } else
                    msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_image_message));
                break;
            case sticker:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_sticker));
                break;
            case voice:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_audio_message));
                break;
            case thumb_video:
            case video:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_video_message));
                break;
            case location:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_location_message));
                break;
            case contact:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.contact_message));
                break;
            case file:
                msgNotification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_file_message));
                break;
        }
        return msgNotification;
    }

    /**
     * Records the chat jid in the persisted set, starting a new set when none has been saved.
     * Adding a jid that is already present leaves the set unchanged.
     */
    private void addActiveNotificationId(String jid) {
        Set<String> notificationIds = getActiveNotificationIds();
        if (notificationIds != null) {
            notificationIds.add(jid);
            saveActiveNotificationSet(notificationIds);
        } else {
            Set<String> notificationIdslA = new HashSet<String>();
            notificationIdslA.add(jid);
            saveActiveNotificationSet(notificationIdslA);
        }
    }

    /**
     * Resolves the avatar for the active call's custom layout. It tries a profile image, a stored
     * contact photo file, loadContactPhoto, a letter tile, an initials bitmap of callerName, and
     * finally the default avatar resource. Each result is circular or scaled to 40dp. It returns
     * null when there is no session.
     */
    private Bitmap getCallerAvatar(String callerName) {
        Bitmap icon = null;
        CallSession session = AvSession.getActiveSession();
        if (session != null) {
            String remote_number = session.getRemoteNumber();
            String username = session.getUsername();

            // If a profile exists for the remote number but has no image, the username profile is
            // not tried; the contact lookup below is next.
            Profile profile = getInstance().getLocationService().getProfile(remote_number);
            if (profile != null) {
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    // Profile image files are keyed without the plus sign, so "+15550100" is
                    // looked up as "15550100".
                    String avatarNumber = remote_number.startsWith("+") ? remote_number.replace("+", "") : remote_number;
                    Bitmap bitImg = BitmapFactory.decodeFile(getLocationService().getValue(avatarNumber), new BitmapFactory.Options());
                    icon = toCircleBitmap(bitImg);
                }
            } else {
                if (username != null && !username.isEmpty()) {
                    profile = getInstance().getLocationService().getProfile(username);
                    if (profile != null && profile.getImg() != null && !profile.getImg().isEmpty()) {
                        Bitmap bitImg = BitmapFactory.decodeFile(getLocationService().getValue(username), new BitmapFactory.Options());
                        icon =toCircleBitmap(bitImg);
                    }
                }
            }
            if (icon == null) {
                ZangiContact contact = getConnectionService().getContactByNumber(remote_number);
                if (contact == null && username != null && !username.isEmpty()) {
                    contact = getConnectionService().getContactByNumber(username);
                }
                // The contact needs an external id because both the photo load and the letter tile
                // are keyed by it.
                if (contact != null &&contact.getExtId() != null) {
                    if (contact.getPpUriSuffix() != null) {
                        icon = BitmapFactory.decodeFile(getLocationService().getValue(contact.getPpUriSuffix()), new BitmapFactory.Options());
                    }
                    if (icon == null) {
                        icon = loadContactPhoto(MainApplication.Companion.getMainContext(), contact.getExtId());
                    }

                    if(icon != null){
                        icon =  toCircleBitmap(icon);
                    } else {
                        icon = Bitmap.createScaledBitmap(getContactAvatar(contact.getFirstName(), contact.getLastName(), contact.getExtId()), AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
                    }
                }
            }
            // Reached when there is no profile image and no matching contact with an id. Initials
            // come from the name already resolved by getCallerName.
            if (icon == null) {
                Bitmap tmp = AvatarImageView.Companion.createInitialsBitmap(MainApplication.Companion.getMainContext(), callerName);
                if (tmp != null)
                    icon = toCircleBitmap(tmp);
            }
            if (icon == null) {
                Bitmap tmp = IconCache.instance.loadBitmap(MainApplication.Companion.getMainContext(), R.drawable.ic_default_contact_avatar);
                if (tmp != null) {
                    icon = Bitmap.createScaledBitmap(tmp, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
                }
            }
        }
        return icon;
    }

    /**
     * Leaves call notifications in place while a call session is active.
     */
    public void cancelCallNotifications() {
        if (!AvSession.hasActiveSession()) {
            cancelCallNotificationIds();
        }
    }

    /**
     * Cancels the call and missed-call ids explicitly, then everything the app has posted, then
     * empties the persisted chat set.
     */
    public void cancelAllNotifications() {
        cancelCallNotificationIds();
        cancelMissedCallNotification();
        NotificationManager notificationmanager = SystemServiceManager.INSTANCE.getNotificationManager();
        if (notificationmanager != null) {
            notificationmanager.cancelAll();
        }
        // Also cancels id 19833893 and rewrites the emptied set, so the persisted state matches
        // the notification shade.
        clearActiveNotificationIds();
    }

    /**
     * Double-checked locking on the class monitor creates one VoiceMessageManager even when
     * threads race. The volatile field makes the second read inside the lock see a value that
     * another thread has just stored.
     */
    public VoiceMessageController getRecorder() {
        VoiceMessageController result = recorder;
        if (result == null) {
            synchronized (NotificationHelper.class) {
                result = recorder;
                if (result == null) {
                    recorder = result = new VoiceMessageManager(MainApplication.Companion.getMainContext());
                }
            }
        }
        return result;
    }

    /**
     * Reports STOP_RECORDING when no recorder exists yet, and does not create one.
     */
    public VoiceMessageManager.VoiceState getRecordingState() {
        if (recorder != null) {
            return recorder.getRecordState();
        }
        return VoiceMessageManager.VoiceState.STOP_RECORDING;
    }

    /**
     * Creates a ScreenNavigator on first call and returns the same object afterwards.
     */
    public VoiceNavigator getAudioHelper() {
        if (audioHelper == null) {
            audioHelper = new ScreenNavigator();
        }
        return audioHelper;
    }

    public VoiceNavigator getScreenService() {
        return getAudioHelper();
    }

    public ProximitySensorManager getProximitySensorManager() {
        return proximitySensorManager;
    }

    /**
     * Cancels both ids handled by the call case of buildNotification, whichever of them is
     * currently posted.
     */
    public void cancelCallNotificationIds() {
        SystemServiceManager.INSTANCE.getNotificationManager()
                .cancel(19833892);
        SystemServiceManager.INSTANCE.getNotificationManager()
                .cancel(19833898);
    }

    /**
     * The id that showAddContactNotification posts under.
     */
    public void cancelContactNotification() {
        SystemServiceManager.INSTANCE.getNotificationManager()
                .cancel(19833897);
    }

    /**
     * Empties the persisted set of chats with visible notifications. The only notification
     * cancelled is the one posted directly under 19833893, as showPostmanNotification does.
     * Per-chat notifications live under jid hash codes and stay visible.
     */
    public void clearActiveNotificationIds() {
        NotificationManager notificationmanager = SystemServiceManager.INSTANCE.getNotificationManager();
        Set<String> notificationIds = getActiveNotificationIds();
        if (notificationIds != null) {
            notificationIds.clear();
            saveActiveNotificationSet(notificationIds);
        }
        if (notificationmanager != null) {
            notificationmanager.cancel(19833893);
        }
    }

    /**
     * The id that showMissedCallNotification posts under.
     */
    public void cancelMissedCallNotification() {
        SystemServiceManager.INSTANCE.getNotificationManager()
                .cancel(19833899);
    }

    public void resetCallService() {
        PresenceServiceImpl.INSTANCE.reset();
    }

    /**
     * Synchronized so that the comparison with the current mode and the update in super happen
     * together. CallSettings' background flag is read by the call case of buildNotification to
     * choose the full-screen incoming-call layout.
     */
    @Override
    public synchronized void setBackgroundMode(boolean isBackground) {
        // CallSettings and the native wrapper are notified only on a real change, while super
        // always receives the value.
        if (this.backgroundMode != isBackground) {
            CallSettings.INSTANCE.setBackground(isBackground);
            ZangiWrapper.setAppState(isBackground);
        }
        super.setBackgroundMode(isBackground);
    }

    /**
     * Forgets combined-summary state only; notifications already posted are not cancelled.
     */
    public void clearPendingNotifications() {
        pendingNotifications.clear();
    }

    /**
     * Copies the PEM files from the given assets into the app data directory.
     */
    public void setAssetManager(AssetManager assetManager) {
        copyPemFiles(dataDir, assetManager);
    }

    /**
     * Builds with no payload object, so it suits only ids whose case needs none. Id 1 gives the
     * ticker notification; an id that no case matches returns the bare Notification created at the
     * top of buildNotification.
     */
    public Notification buildSimpleNotification(int notificationId, int notifyIcon, String tickerText) {
        return buildNotification(notificationId, notifyIcon, tickerText, null, "");
    }

    /**
     * Creates the app's notification channels (API 26 and later) and stores each channel's id under
     * the key that buildNotification and the foreground call service read from the "NOTIFICATION"
     * preferences.
     */
    public static void createNotificationChannels(Context context) {
        // Channels exist only from API 26. On older versions the preferences stay unset and
        // builders receive "" as the channel id, which NotificationCompat ignores there.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // The three arrays are parallel: index i gives the preference key, the localized channel
        // name and the importance. For example, index 3 creates
        // "in_call_app_notification_chanel_id" with low importance, so any edit must keep the
        // arrays the same length and order.
        String[] keys = {"SMS_NOTIFICATION_CHANEL_ID", "GROUP_NOTIFICATION_CHANEL_ID", "OFFLINE_SMS_NOTIFICATION_CHANEL_ID",
                "IN_CALL_APP_NOTIFICATION_CHANEL_ID", "IN_CALL_NOTIFICATION_FOR_GROUND",
                "IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND", "MISSED_CALL_CHANEL_ID"};
        int[] names = {R.string.messages, R.string.group_messages, R.string.offline_messages, R.string.in_call,
                R.string.call_from_message, R.string.string_call_incoming, R.string.missed_call_title};
        int[] importances = {NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_DEFAULT,
                NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_HIGH,
                NotificationManager.IMPORTANCE_DEFAULT};
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences.Editor editor = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keys.length; i++) {
            String id = keys[i].toLowerCase(Locale.ROOT);
            // Creating a channel that already exists updates its name but keeps the importance and
            // other settings the user has chosen, so calling this on every start is harmless.
            manager.createNotificationChannel(new NotificationChannel(id, context.getString(names[i]), importances[i]));
            editor.putString(keys[i], id);
        }
        // apply writes in the background; the values are visible in memory to readers straight
        // away.
        editor.apply();
    }

    /**
     * Switches on the id to build one kind of notification. object is a RecentEntry for 19833899,
     * a ZangiContact for 19833897 and a MsgNotification for 19833893; number is used only by the
     * contact case. Some cases return null or the bare fallback, so callers check for null before
     * posting.
     */
    private Notification buildNotification(int notificationId, int notifyIcon, String tickerText, Object object, String number) {
        int icon = notifyIcon;
        // This deprecated constructor gives the fallback result. It is returned unchanged for ids
        // no case matches and for a missed-call call without an entry.
        Notification notify = new Notification(icon, "", System.currentTimeMillis());
        Context ctx = MainApplication.Companion.getMainContext();
        Intent openIntent = new Intent(ctx, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Channel ids are read from preferences written by createNotificationChannels; a missing
        // key yields "".
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        String SMSChannelID = sharedPreferences.getString("SMS_NOTIFICATION_CHANEL_ID", "");
        String GroupChannelID = sharedPreferences.getString("GROUP_NOTIFICATION_CHANEL_ID", "");
        sharedPreferences.getString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", "");
        String IncallNotificationForgroud = sharedPreferences.getString("IN_CALL_NOTIFICATION_FOR_GROUND", "");
        String IncCallWhenAppIsBackgroundChannelId = sharedPreferences.getString("IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND", "");
        String MissedCallChannelId = sharedPreferences.getString("MISSED_CALL_CHANEL_ID", "");

        SMSChannelID = SMSChannelID == null ? "" : SMSChannelID;
        IncallNotificationForgroud = IncallNotificationForgroud == null ? "" : IncallNotificationForgroud;
        IncCallWhenAppIsBackgroundChannelId = IncCallWhenAppIsBackgroundChannelId == null ? "" : IncCallWhenAppIsBackgroundChannelId;
        GroupChannelID = GroupChannelID == null ? "" : GroupChannelID;
        MissedCallChannelId = MissedCallChannelId == null ? "" : MissedCallChannelId;

        NotificationCompat.Builder builder = null;
        PendingIntent contentIntent = null;
        // The message case (19833893) posts a group summary as a side effect. The contact case
        // updates caches. Build calls therefore have effects beyond the returned object.
        switch (notificationId) {
            // Call ids share one block; 19833892 is the only one that can take the full-screen
            // incoming-call layout.
            case 19833892:
            case 19833898: {
                Context mainContext = getContext();
                // Cleared so that, when no builder applies below, the method returns null and
                // nothing is posted.
                notify = null;
                Intent accountCallIntent = new Intent(mainContext, CallingFragmentActivity.class);
                // A trailing space is added, so the ticker "Ann" becomes "Ann ".
                String numberName = String.format("%s ", tickerText);
                accountCallIntent.putExtra("action", NotificationAction.ACTION_SHOW_AVSCREEN.ordinal());
                accountCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Stored in a static field on the activity so the activity can read the same
                // intent.
                CallingFragmentActivity.intent = accountCallIntent;

                // Using the notification id as request code keeps the two call ids' PendingIntents
                // separate.
                contentIntent = PendingIntent.getActivity(mainContext, notificationId, accountCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (Build.VERSION.SDK_INT < 26) {
                    IncallNotificationForgroud = "APP_IN_CALL_NOTIFICATION";
                    IncCallWhenAppIsBackgroundChannelId = "APP_IN_CALL_NOTIFICATION";
                }

                // From Android 10, a background app with id 19833892 gets the full-screen,
                // custom-view incoming-call notification. Every other call notification there is
                // the ongoing "service" one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (CallSettings.INSTANCE.isBackground() && 19833892 == notificationId) {
                        builder = buildIncomingCallBuilder(mainContext, IncCallWhenAppIsBackgroundChannelId, contentIntent, icon, numberName, notificationId);
                        notify = builder.build();
                        break;
                    } else {
                        builder = buildSocialsBuilder(mainContext, IncallNotificationForgroud, contentIntent, icon, numberName);
                        notify = builder.build();
                        break;
                    }
                } else {
                    // Before Android 10, an empty foreground channel id leaves notify null, so
                    // nothing is posted.
                    if (!TextUtils.isEmpty(IncallNotificationForgroud)) {
                        builder = buildSocialsBuilder(mainContext, IncallNotificationForgroud, contentIntent, icon, numberName);
                        notify = builder.build();
                    }
                    break;
                }
            }
            // Id 1 is a plain ticker notification used by showCallNotification. It is not
            // auto-cancelled and has no content intent.
            case 1: {
                builder = new NotificationCompat.Builder(ctx, SMSChannelID);
                builder.setTicker(tickerText);
                builder.setColor(ctx.getResources().getColor(R.color.sc_brown_color));
                builder.setAutoCancel(false);
                builder.setSmallIcon(icon);
                builder.setPriority(1);
                builder.setContentText((CharSequence) tickerText);
                // Defaults 6 is DEFAULT_VIBRATE (2) plus DEFAULT_LIGHTS (4); sound is handled
                // separately below.
                builder.setDefaults(6);
                // Blue lights, on for 100 ms and off for 3000 ms.
                builder.setLights(0xff0000ff, 100, 3000);
                // The sound is attached only when sound is on and silent mode is off. The same
                // rule is used by every case below.
                if (!getSettingsService().isSoundOff() && !getSettingsService().isSilentMode()) {
                    builder.setSound(getMessageSoundUri());
                }
                notify = builder.build();
                break;
            }
            // The RecentEntry's jid field carries the title: "Missed call", "Missed calls(N)" or
            // another title. A null entry returns the bare fallback notification.
            case 19833899: {
                Intent intent = new Intent(ctx, NavigationManagerActivity.class);
                RecentEntry recentEntry = (RecentEntry) object;
                if (recentEntry == null) {
                    break;
                }
                if (getProfileService().getBoolean(AppConstants.CHATNOTIFICATIONSOUND, true)) {
                    notify.defaults |= Notification.DEFAULT_SOUND;
                }
                String displayName;
                displayName = recentEntry.getJid();
                if (recentEntry.getJid() != null && recentEntry.getJid().isEmpty()) {
                    displayName = recentEntry.getEmail();
                } else if (recentEntry.getEmail() != null && recentEntry.getEmail().isEmpty()) {
                    displayName = recentEntry.getNumber();
                }
                if (displayName == null || displayName.equals("")) {
                    recentEntry.getNumber();
                }
                // Looks up a contact by number without a plus, then by the raw number in the
                // second (email) argument.
                ZangiContact contact  = getConnectionService().getContactsCache().findContactByNumber(recentEntry.getNumber().replace("+", ""), (String) null);
                if (contact == null) {
                    contact = getConnectionService().getContactsCache().findContactByNumber(null, recentEntry.getNumber());
                }

                String contentText;
                String tickerTextR;
                // For a single missed call, the content text falls back from contact name to
                // profile display name, then to email or "+jid" depending on whether the chat
                // exists, and finally to the number.
                if (recentEntry.getJid().equals("Missed call")) {
                    if (contact != null) {
                        contentText = contact.getName();
                    } else {
                        contentText = "";
                    }
                    if (contentText == null || contentText.equals("")) {
                        Profile profile = getLocationService().getProfile(recentEntry.getNumber());
                        if (profile != null) {
                            contentText = profile.getDisplayName();
                        } else if (recentEntry.getJid() != null) {
                            // With no conversation and no stored message for the jid, the email is
                            // shown. Otherwise "+jid" is shown when there is no email.
                            if (getTransportService().findConversation(recentEntry.getJid()) == null && getTransportService().getMessages(recentEntry.getJid(), 1, 0).size() <= 0) {
                                contentText = recentEntry.getEmail();
                            } else if (TextUtils.isEmpty(recentEntry.getEmail())) {
                                contentText = "+" + recentEntry.getJid();
                            } else {
                                contentText = recentEntry.getEmail();
                            }
                        } else {
                            if (recentEntry.getEmail() != null && !recentEntry.getEmail().equals("")) {
                                contentText = recentEntry.getEmail();
                            }
                        }

                        if (contentText == null || contentText.equals("")) {
                            contentText = recentEntry.getNumber();
                        }
                    }
                    tickerTextR = ctx.getString(R.string.missed_call_title);
                } else {
                    // Several missed calls have the title "Missed calls(N)", and the count is taken
                    // from between the parentheses. Any other title without a count, such as
                    // "Missed Conference call", is shown as it is.
                    if (recentEntry.getJid().startsWith("Missed calls(")) {
                        if (contact != null) {
                            contentText = contact.getName();
                        } else {
                            contentText = "";
                        }
                        if (contentText == null || contentText.equals("")) {
                            Profile profile = getLocationService().getProfile(recentEntry.getNumber());
                            if (profile != null) {
                                contentText = profile.getDisplayName();
                            } else if (recentEntry.getJid() != null) {
                                if (getTransportService().findConversation(recentEntry.getJid()) == null && getTransportService().getMessages(recentEntry.getJid(), 1, 0).size() <= 0) {
                                    contentText = recentEntry.getEmail();
                                } else {
                                    contentText = "+" + recentEntry.getJid();
                                }
                            } else {
                                if (recentEntry.getEmail() != null && !recentEntry.getEmail().equals("")) {
                                    contentText = recentEntry.getEmail();
                                }
                            }

                            if (contentText == null || contentText.equals("")) {
                                contentText = recentEntry.getNumber();
                            }
                        }

                        if (contentText != null) {
                            // The count is the text between the parentheses, so "Missed calls(3)"
                            // gives "3" followed by a space and the localized title.
                            tickerTextR = recentEntry.getJid().substring(recentEntry.getJid().indexOf("(") + 1, recentEntry.getJid().indexOf(")")) + " " + ctx.getString(R.string.missed_calls_title);
                        } else {

                            tickerTextR = recentEntry.getJid().substring(recentEntry.getJid().indexOf("(") + 1, recentEntry.getJid().indexOf(")")) + " " + ctx.getString(R.string.missed_calls_title);
                        }
                    } else {
                        // A title without "(" such as "Missed Conference call" is shown as it is.
                        // Content text is left "" so the plain layout below is used.
                        tickerTextR = recentEntry.getJid().indexOf("(") < 0 ? recentEntry.getJid() : recentEntry.getJid().substring(recentEntry.getJid().indexOf("(") + 1, recentEntry.getJid().indexOf(")")) + " " + ctx.getString(R.string.missed_calls_title);
                        contentText = "";
                    }
                }

                // Action code 7 and the display number tell NavigationManagerActivity which screen
                // to open when the notification is tapped.
                intent.putExtra(AppConstants.zangiActionName, 7);
                intent.putExtra(AppConstants.missedCallDisplayNumberAction, recentEntry.getNumber());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contentIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (contentText != null && contentText.length() > 0) {
                    MsgNotification msgNotification = new MsgNotification();
                    if (recentEntry.getEmail().length() == 0) {
                        msgNotification.setDisplayName(recentEntry.getNumber());
                    } else {
                        msgNotification.setDisplayName(recentEntry.getEmail());
                    }
                    msgNotification.setDisplayNumber(recentEntry.getNumber());
                    // The jid for the actions is the entry's jid, or the number without a leading
                    // plus when the jid is empty. For example, "+15550100" gives "15550100".
                    String jid;
                    if (contact != null) {
                        jid = recentEntry.getJid();
                        if (jid.isEmpty()) {
                            if (recentEntry.getNumber().startsWith("+")) {
                                jid = recentEntry.getNumber().substring(1, recentEntry.getNumber().length());
                            } else {
                                jid = recentEntry.getNumber();
                            }
                        }
                        msgNotification.setDisplayName(contact.getName());
                        msgNotification.setDisplayNumber("+" + recentEntry.getNumber().replace("+", ""));
                        msgNotification.setDisplayEmail(recentEntry.getEmail());
                    } else if (recentEntry.getJid() != null) {
                        // With no conversation and no messages, the jid comes from the number, or
                        // from the email when one is present, stripped of a leading plus.
                        if (getTransportService().findConversation(recentEntry.getJid()) == null && getTransportService().getMessages(recentEntry.getJid(), 1, 0).size() <= 0) {
                            if (recentEntry.getEmail().length() == 0) {
                                if (recentEntry.getNumber().substring(0, 1).equals("+")) {
                                    jid = recentEntry.getNumber().substring(1, recentEntry.getNumber().length());
                                } else {
                                    jid = recentEntry.getNumber();
                                }
                            } else {
                                if (recentEntry.getEmail().substring(0, 1).equals("+")) {
                                    jid = recentEntry.getEmail().substring(1, recentEntry.getEmail().length());
                                } else {
                                    jid = recentEntry.getNumber();
                                }
                            }
                        } else {
                            jid = recentEntry.getJid();
                            if (jid.isEmpty()) {
                                if (recentEntry.getNumber().startsWith("+")) {
                                    jid = recentEntry.getNumber().substring(1, recentEntry.getNumber().length());
                                } else {
                                    jid = recentEntry.getNumber();
                                }
                            }
                            msgNotification.setDisplayNumber("+" + recentEntry.getJid());
                            if (TextUtils.isEmpty(recentEntry.getEmail())) {
                                msgNotification.setDisplayName("+" + recentEntry.getJid());
                            } else {
                                msgNotification.setDisplayName(recentEntry.getEmail());
                            }
                        }
                    } else {
                        // With no contact and no jid, the jid is taken from the number in both
                        // branches.
                        if (recentEntry.getEmail().length() == 0) {
                            if (recentEntry.getNumber().substring(0, 1).equals("+")) {
                                jid = recentEntry.getNumber().substring(1, recentEntry.getNumber().length());
                            } else {
                                jid = recentEntry.getNumber();
                            }
                        } else {
                            if (recentEntry.getEmail().substring(0, 1).equals("+")) {
                                jid = recentEntry.getNumber().substring(1, recentEntry.getNumber().length());
                            } else {
                                jid = recentEntry.getNumber();
                            }
                        }
                    }
                    msgNotification.setJid(jid);
                    Intent msgIntent = new Intent(ctx, NavigationManagerActivity.class);
                    Intent callIntent = new Intent(ctx, CallActivity.class);

                    // The jid's hash code is the message action's request code, the same value
                    // chat notifications post under, so each chat keeps its own PendingIntent.
                    int notId = jid.hashCode();
                    msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.putExtra(AppConstants.callingAction, msgNotification.getJid());
                    callIntent.putExtra(AppConstants.callingActionDisplayName, msgNotification.getDisplayName());
                    callIntent.putExtra(AppConstants.callingActionDisplayEmail, recentEntry.getEmail());
                    msgIntent.putExtra(AppConstants.callingActionDisplayName, msgNotification.getDisplayName());
                    msgIntent.putExtra(AppConstants.callingActionDisplayEmail, recentEntry.getEmail());
                    msgIntent.putExtra(AppConstants.zangiActionName, 4);
                    msgIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);
                    msgIntent.putExtra(AppConstants.hideCallAction, true);
                    callIntent.putExtra(AppConstants.hideMsgMissedAction, true);

                    // The call action uses the missed-call id as request code, so all missed-call
                    // notifications share one call PendingIntent, updated by FLAG_UPDATE_CURRENT.
                    PendingIntent msgPendIntent = PendingIntent.getActivity(ctx, notId, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent callPendIntent = PendingIntent.getActivity(ctx, notificationId, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Rich layout on the missed-call channel, auto-cancelled on tap.
                    builder = new NotificationCompat.Builder(ctx, MissedCallChannelId);
                    builder.setDefaults(6);
                    builder.setTicker(tickerTextR);
                    builder.setSmallIcon(icon);
                    builder.setAutoCancel(true);
                    builder.setColor(ctx.getResources().getColor(R.color.sc_brown_color));
                    builder.setContentTitle((CharSequence) tickerTextR);
                    builder.setContentIntent(contentIntent);
                    builder.setContentText((CharSequence) contentText);
                    builder.setLights(0xff0000ff, 100, 3000);
                    // Conference entries (isVisible carries that flag) get no call or message actions.
                    if (!recentEntry.isVisible()) {
                        builder.addAction(R.drawable.notifications_call_button, ctx.getString(R.string.titel_call), callPendIntent);
                    }
                    if (!recentEntry.isVisible()) {
                        builder.addAction(R.drawable.notifications_message_button, ctx.getString(R.string.text_message), msgPendIntent);
                    }
                } else {
                    // Plain layout: title only, no actions, empty content text.
                    builder = new NotificationCompat.Builder(ctx, MissedCallChannelId);
                    builder.setDefaults(6);
                    builder.setTicker(tickerTextR);
                    builder.setSmallIcon(icon);
                    builder.setAutoCancel(true);
                    builder.setContentTitle((CharSequence) tickerTextR);
                    builder.setColor(ctx.getResources().getColor(R.color.sc_brown_color));
                    builder.setContentIntent(contentIntent);
                    builder.setContentText((CharSequence) "");
                    builder.setLights(0xff0000ff, 100, 3000);
                }
                // Sound rule as in the other cases; the builder result replaces the fallback
                // notification.
                if (!getSettingsService().isSoundOff() && !getSettingsService().isSilentMode()) {
                    builder.setSound(getMessageSoundUri());
                }
                notify = builder.build();
                break;
            }
            // Returns null when the join-push setting is off, and then showNotification posts
            // nothing.
            case 19833897: {
                if (!getTransportService().getBooleanSetting(AppConstants.joinPushKey, AppConstants.emojiEnabled)) {
                    return null;
                }
                Intent intent = new Intent(ctx, NavigationManagerActivity.class);
                // The added contact is read from object; its external id is passed so the tapped
                // notification can select it.
                ZangiContact contact = (ZangiContact) object;

                intent.putExtra(AppConstants.zangiActionName, 3);
                if (contact != null) {
                    intent.putExtra("com.zalrebex.sociosnetwork.selectedcontactextid", contact.getExtId());
                }

                // Action code 3 opens the contact screen in NavigationManagerActivity.
                contentIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder = new NotificationCompat.Builder(ctx, SMSChannelID);
                builder.setTicker(tickerText);
                builder.setColor(ctx.getResources().getColor(R.color.sc_brown_color));
                builder.setContentTitle((CharSequence) "Talkio");
                builder.setAutoCancel(true);
                builder.setSmallIcon(icon);
                builder.setContentIntent(contentIntent);
                builder.setContentText((CharSequence) tickerText);
                builder.setDefaults(6);
                builder.setLights(0xff0000ff, 100, 3000);
                if (!getSettingsService().isSoundOff() && !getSettingsService().isSilentMode()) {
                    builder.setSound(getMessageSoundUri());
                }

                // Building this notification also updates the contact cache, the last added
                // contact id and the socket service's id mapping. It should be built only when it
                // will be posted.
                ContactCache.INSTANCE.updateContact(contact);
                ContactsManager.INSTANCE.setLastAddedContactId(contact.getExtId());
                ContactsManager.INSTANCE.setContactsChanged(false);
                getSocketService().replaceId(number, contact.getName());
                notify = builder.build();
                break;
            }
            // Opens MainActivity with the contact-share action. It plays the default sound through
            // the fallback flag, but the builder result then replaces the notification.
            case 19833895: {
                openIntent.putExtra("action", NotificationAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal());
                notify.defaults |= Notification.DEFAULT_SOUND;
                contentIntent = PendingIntent.getActivity(ctx, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder = new NotificationCompat.Builder(ctx, SMSChannelID);
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(icon);
                builder.setColor(ctx.getResources().getColor(R.color.sc_brown_color));
                builder.setAutoCancel(true);
                builder.setContentTitle((CharSequence) "Talkio");
                builder.setTicker(tickerText);
                notify = builder.build();
                break;
            }
            // The chat message case. It reads the preview preference, gathers unread messages,
            // resolves the title and avatar, and builds one of these layouts: fixed sender, group,
            // one-to-one, or combined summary. On API 24 and later it also posts the group
            // summary. The caller posts the result under the jid's hash code.
            case 19833893: {
                MsgNotification msgNotification = (MsgNotification) object;
                // Stores the notification in SystemServiceManager and records the jid in the
                // persisted set. updateNotificationForChat and the below-23 grouping rely on that
                // set.
                SystemServiceManager.INSTANCE.setSMsgNotification(msgNotification);
                addActiveNotificationId(msgNotification.getJid());
                Intent msgIntent = new Intent(ctx, NavigationManagerActivity.class);
                Intent callIntent = new Intent(ctx, CallActivity.class);
                Intent repIntent = new Intent(ctx, ReplyMessageBroadcastReceiver.class);
                Logger.info(TAG2, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + ctx);
                // The same value that showNotificationAndWake uses as the posted id. Two jids with
                // equal hash codes share a slot.
                int notId = msgNotification.getJid().hashCode();

                msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra(AppConstants.callingAction, msgNotification.getDisplayNumber());
                callIntent.putExtra(AppConstants.callingActionDisplayName, msgNotification.getDisplayName());
                callIntent.putExtra(AppConstants.callingActionDisplayEmail, msgNotification.getDisplayEmail());
                callIntent.putExtra(AppConstants.hideMsgAction, true);
                msgIntent.putExtra(AppConstants.zangiActionName, 4);
                msgIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);

                repIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                repIntent.putExtra(AppConstants.hideMsgAction, true);
                repIntent.putExtra(AppConstants.zangiActionName, 4);
                repIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);

                Boolean isShowPreview = null;
                String display = null;
                BooleanPreferences booleanPreferences = new BooleanPreferences();
                // A per-chat preference "NOTIFICATION"+jid overrides the global SHOW_PREVIEW
                // setting; null means the chat has no override.
                isShowPreview = booleanPreferences.getBooleanOrNull("NOTIFICATION" + msgNotification.getJid());
                Logger.info(TAG2, "NT -> start display");
                if (isShowPreview != null) {
                    Logger.info(TAG2, "NT -> display 1");
                    if (!isShowPreview) {
                        Logger.info(TAG2, "NT -> display 2");
                        display = ctx.getString(R.string.send_you_message_text);
                        showMessageText = false;
                    } else {
                        Logger.info(TAG2, "NT -> display 3");
                        display = msgNotification.getMessage();
                        // Replaces the literal token "#[freeminutes]*", so "Claim #[freeminutes]*
                        // now" becomes "Claim get free minutes now".
                        display = display.replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                    }
                } else {
                    if (!booleanPreferences.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW")) {
                        Logger.info(TAG2, "NT -> display 4");
                        display = ctx.getString(R.string.send_you_message_text);
                        showMessageText = false;
                    } else {
                        Logger.info(TAG2, "NT -> display 5");
                        display = msgNotification.getMessage();
                        display = display.replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                    }
                }
                if (display != null) {
                    Logger.info(TAG2, "NT -> display = " + display);
                } else {
                    Logger.info(TAG2, "NT -> display = null");
                }
                int countNumber = 0;
                List<String> recentMessageTexts = null;
                List<ZangiMessage> recentMessages = null;
                // Unread count, texts and messages all come from the transport service; without it
                // the count stays 0 and the lists stay null.
                if (getTransportService() != null) {
                    countNumber = getTransportService().getUnreadMessagesCount(msgNotification.getJid());
                    recentMessageTexts = getTransportService().getUnreadMessagesText(msgNotification.getJid());
                    recentMessages = getTransportService().getUnreadMessages(msgNotification.getJid());
                    // The order is reversed before use. addRecentMessages keeps the last seven
                    // items of the resulting order.
                    Collections.reverse(recentMessages);
                }

                // On API 23 and later the content intent is immutable, as recent Android versions
                // require an explicit mutability flag.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    contentIntent = PendingIntent.getActivity(ctx, notId, msgIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    contentIntent = PendingIntent.getActivity(ctx, notId, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                PendingIntent.getActivity(ctx, notId, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                String replyLabel = ctx.getString(R.string.reply);
                // A typed inline reply arrives in the results bundle under this key.
                RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("com.zalrebex.sociosnetwork.REPLY_MESSAGE_TEXT");
                remoteInputBuilder.setLabel(replyLabel);
                RemoteInput remoteInput = remoteInputBuilder.build();

                PendingIntent replyPendingIntent = null;
                // Inline reply via broadcast is used only above API 23, where the system offers
                // direct reply. On 23 and below, the reply action opens the chat instead.
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    replyPendingIntent = PendingIntent.getBroadcast(ctx, notId, repIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    replyPendingIntent = PendingIntent.getActivity(ctx, notId, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Title fallback: display name first, then the email (only when push is enabled)
                // or the number.
                String tickerTextR = "";
                if (!StringUtils.isEmpty(msgNotification.getDisplayName())) {
                    tickerTextR = msgNotification.getDisplayName();
                } else {
                    if (!StringUtils.isEmpty(msgNotification.getDisplayEmail())) {
                        if (AppConstants.pushEnabled) {
                            tickerTextR = msgNotification.getDisplayEmail();
                        } else {
                            tickerTextR = msgNotification.getDisplayNumber();
                        }
                    } else {
                        tickerTextR = msgNotification.getDisplayNumber();
                    }
                }
                Bitmap __icon = null;

                // The fixed sender gets the app icon, scaled to 40dp, as its large icon.
                if (msgNotification.getDisplayNumber().equalsIgnoreCase("12434613672")) {
                    Bitmap bitImg = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.zangi_icon);
                    __icon = Bitmap.createScaledBitmap(bitImg, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
                }

                if (__icon == null) {
                    // Looks up the sender's profile by plain number. If the number cannot be
                    // normalized (null), the jid is tried instead.
                    String plainNumber = PhoneUtils.toNumberWithoutPlus(msgNotification.getDisplayNumber(), PhoneUtils.getArmenianZipCode(), true);
                    if (plainNumber != null) {
                        Profile profile = getInstance().getLocationService().getProfile(plainNumber);
                        if (profile != null) {
                            if (tickerTextR != null && !tickerTextR.isEmpty()) {
                                // In one-to-one chats, a title that merely repeats the raw number
                                // or email is replaced by the profile's display name. For example,
                                // the title "+15550100" equal to displayNumber becomes the profile
                                // name.
                                if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty() && !tickerTextR.equals(profile.getDisplayName()) && !msgNotification.isGroup()
                                        && (msgNotification.getDisplayNumber().equals(msgNotification.getDisplayName()) || TextUtils.equals(msgNotification.getDisplayEmail(), msgNotification.getDisplayName()))) {
                                    tickerTextR = ProfileService.getProfileDisplayName(profile, tickerTextR);
                                }
                            } else {
                                tickerTextR = ProfileService.getProfileDisplayName(profile, tickerTextR);
                            }

                            if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                                Bitmap bitImg = BitmapFactory.decodeFile(getLocationService().getValue(plainNumber), new BitmapFactory.Options());
                                __icon = toCircleBitmap(bitImg);
                            }
                        }
                    } else {
                        String jid = msgNotification.getJid();
                        if (jid != null) {
                            Profile profile = getInstance().getLocationService().getProfile(jid);
                            if (profile != null) {
                                if (tickerTextR == null || tickerTextR.isEmpty()) {
                                    tickerTextR = ProfileService.getProfileDisplayName(profile, tickerTextR);
                                }

                                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                                    Bitmap bitImg = BitmapFactory.decodeFile(getLocationService().getValue(jid), new BitmapFactory.Options());
                                    __icon = toCircleBitmap(bitImg);
                                }
                            }
                        }
                    }

                    // Profile avatars are rescaled to 40dp after circling.
                    if (__icon != null) {
                        __icon = Bitmap.createScaledBitmap(__icon, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
                    }
                }
                // The contact is found by display number without a plus and by email, then through
                // ContactsManager by normalized number.
                ZangiContact zContact = null;
                if (connectionService != null) {
                    zContact  = getInstance().getConnectionService().getContactsCache().findContactByNumber(msgNotification.getDisplayNumber().replace("+", ""), msgNotification.getDisplayEmail());
                }
                if (zContact == null) {
                    zContact = ContactsManager.INSTANCE.findContactByNumber(PhoneUtils.toNumberWithoutPlus(msgNotification.getDisplayNumber(), PhoneUtils.getArmenianZipCode(), true));
                }

                // Same contact avatar chain as getCallerAvatar: stored photo file,
                // loadContactPhoto, then a letter tile keyed by external id.
                if (__icon == null && zContact != null && zContact.getExtId() != null) {
                    if (zContact.getPpUriSuffix() != null) {
                        __icon = BitmapFactory.decodeFile(getLocationService().getValue(zContact.getPpUriSuffix()), new BitmapFactory.Options());
                    }
                    if (__icon == null) {
                        __icon = loadContactPhoto(ctx, zContact.getExtId());
                    }

                    if(__icon != null){
                        __icon =  toCircleBitmap(__icon);
                    } else {
                        final Bitmap bmp1 = getContactAvatar(zContact.getFirstName(), zContact.getLastName(), zContact.getExtId());
                        __icon = Bitmap.createScaledBitmap(bmp1, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
                    }
                }

                if (msgNotification.getDisplayEmail() == null) {
                    msgNotification.setDisplayEmail("");
                }
                // Initials are drawn only when the title is a real name, not the raw number or
                // email.
                if (__icon == null && !msgNotification.getDisplayNumber().equals(tickerTextR) && !msgNotification.getDisplayEmail().equals(tickerTextR)) {
                    __icon = AvatarImageView.Companion.createInitialsBitmap(MainApplication.Companion.getMainContext(), tickerTextR);
                    if (__icon != null)
                        __icon = toCircleBitmap(__icon);
                }
                if (__icon == null) {
                    Bitmap tmp = IconCache.instance.loadBitmap(ctx, R.drawable.ic_default_contact_avatar);
                    if (tmp != null) {
                        __icon = Bitmap.createScaledBitmap(tmp, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
                    }
                }

                String text = "";
                boolean isChecked = true;
                if (msgNotification.isGroup()) {
                    String tmpStr = MessageTextHelper.getMessageText(ctx, msgNotification.getRealMessage());
                    if (tmpStr != null) {
                        Logger.info(TAG2, "NT -> display second 1");
                        isChecked = false;
                        text = tmpStr;
                    } else {
                        text = display;
                    }
                } else {
                    text = display;
                }

                if (text != null) {
                    Logger.info(TAG2, "NT -> display second = " + text);
                } else {
                    Logger.info(TAG2, "NT -> display second = null");
                }

             // A reply action with a remote input. Semantic action 1 is SEMANTIC_ACTION_REPLY; it
             // shows no activity and allows system-generated smart replies.
             NotificationCompat.Action.Builder actionBuilder =
                        new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send,
                                replyLabel, replyPendingIntent);
                actionBuilder.addRemoteInput(remoteInput);
                actionBuilder.setSemanticAction(1);
                actionBuilder.setShowsUserInterface(false);
                actionBuilder.setAllowGeneratedReplies(true);
                NotificationCompat.Action actionReply = actionBuilder.build();

                // The fixed sender gets no reply action. It gets an inbox of unread texts instead.
                if (msgNotification.getDisplayNumber().equalsIgnoreCase("12434613672")) {
                    builder = new NotificationCompat.Builder(ctx, SMSChannelID);

                    builder.setSmallIcon(icon);
                    builder.setDefaults(6);
                    builder.setColor(ctx.getResources().getColor(R.color.sc_brown_color));
                    builder.setTicker("Talkio: " + text);
                    builder.setAutoCancel(true);
                    builder.setContentIntent(contentIntent);
                    builder.setContentTitle((CharSequence) "Talkio");
                    builder.setContentText((CharSequence) text);
                    builder.setPriority(1);
                    builder.setLights(0xff0000ff, 100, 3000);
                    builder.setNumber(countNumber);
                    builder.setLargeIcon(__icon);

                    if (recentMessageTexts != null) {
                        addLines(recentMessageTexts, builder);
                    }
                } else if (msgNotification.isGroup()) {
                    // getZangiMessages on this conversation supplies the latest message used for
                    // lastSenderName below.
                    Conversation conversation = getTransportService().getConversation(msgNotification.getJid());

                    // Appends this notification to the group's tracked list so the style below
                    // shows the earlier messages too.
                    List<MsgNotification> listS = groupNotifications.get(msgNotification.getJid());
                    if (listS != null) {
                        listS.add(msgNotification);
                    } else {
                        listS = new ArrayList<MsgNotification>();
                        listS.add(msgNotification);
                        groupNotifications.put(msgNotification.getJid(), listS);
                    }
                    // Below API 23, the group's pending entries are merged into its tracked list
                    // as well.
                    if (android.os.Build.VERSION.SDK_INT < 23) {
                        List<MsgNotification> listTmp = pendingNotifications.get(msgNotification.getJid());
                        if (listTmp != null) {
                            listS.addAll(listTmp);
                        }
                    }

                    ZangiMessage zangiMessage = conversation.getZangiMessages();
                    String from = zangiMessage.getEmail() + "";
                    if (TextUtils.isEmpty(zangiMessage.getEmail())) {
                        from = "+" + zangiMessage.getFrom();
                    }
                    // lastSenderName prefers the synced contact name, then the profile nickname,
                    // then the email or "+from".
                    ZangiContact contactS = ContactSyncService.getInstance().getContactByNumber(zangiMessage.getFrom());
                    if (contactS == null) {
                        Profile profil = getLocationService().getProfile(zangiMessage.getFrom());
                        if (profil == null) {
                            lastSenderName = from;
                        } else {
                            lastSenderName = profil.getNickName();
                        }
                    } else {
                        lastSenderName = contactS.getName();
                    }

                    // Removes every occurrence of the sender's name from the helper text and
                    // writes the result back into the message. For example, "Ann hello" with
                    // sender "Ann" becomes " hello".
                    if (!isChecked && !text.isEmpty() && msgNotification.getRealMessage() != null) {
                        String senderName = getSenderName(msgNotification.getRealMessage());
                        text = text.replace(senderName, "");
                        msgNotification.getRealMessage().setMsg(text);
                    }

                    // With no combined summary in use, the group gets its own MessagingStyle
                    // notification, titled with the unread count, such as "Team (3)".
                    if (pendingNotifications.size() == 0) {
                        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                        if (countNumber > 1) {
                            style.setConversationTitle(tickerTextR + " (" + countNumber + ")");

                        } else {
                            style.setConversationTitle(tickerTextR);
                        }
                        // Marked as a group conversation only below API 28; from 28 on, the style
                        // is flagged as not a group conversation.
                        if (android.os.Build.VERSION.SDK_INT < 28) {
                            style.setGroupConversation(true);
                        } else {
                            style.setGroupConversation(false);
                        }
                        addMessagesToStyle(style, listS);

                        builder = new NotificationCompat.Builder(ctx, GroupChannelID);
                        builder.setSmallIcon(icon);
                        builder.setDefaults(6);
                        builder.setTicker(tickerTextR + ": " + text);
                        builder.setAutoCancel(true);
                        builder.setColor(ctx.getResources().getColor(R.color.sc_brown_color));
                        builder.setContentIntent(contentIntent);
                        builder.setContentTitle((CharSequence) tickerTextR);
                        builder.setLights(0xff0000ff, 100, 3000);
                        builder.addAction(actionReply);
                        builder.setNumber(countNumber);
                        builder.setPriority(1);
                        builder.setGroup("SMS_NOTIFICATION_GROUP_KEY");
                        builder.setStyle(style);
                        // Alerts only the first time it is posted under this id; later updates are
                        // silent.
                        builder.setOnlyAlertOnce(true);
                    } else {
                        // While combined summaries exist, this message joins pendingNotifications
                        // and every pending message is shown in one summary titled with the app
                        // name.
                        List<MsgNotification> listSNew = new ArrayList<MsgNotification>();
                        Set<Map.Entry<String, List<MsgNotification>>> entrySet = pendingNotifications.entrySet();
                        for (Map.Entry<String, List<MsgNotification>> entry : entrySet) {
                            List<MsgNotification> value = entry.getValue();
                            if (value != null) {
                                listSNew.addAll(value);
                            }
                        }
                        List<MsgNotification> listTmp = pendingNotifications.get(msgNotification.getJid());
                        if (listTmp != null) {
                            listTmp.add(msgNotification);
                        } else {
                            listTmp = new ArrayList<MsgNotification>();
                            listTmp.add(msgNotification);
                            pendingNotifications.put(msgNotification.getJid(), listTmp);
                        }
                        listSNew.add(msgNotification);

                        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                        style.setConversationTitle(MainApplication.Companion.getMainContext().getString(R.string.app_name));
                        style.setGroupConversation(true);

                        addMessagesToStyle(style, listSNew);

                        builder = buildSummaryBuilder(SMSChannelID, style, null);
                    }
                    // Chats whose jid contains the fixed sender number get no actions at all.
                    if (msgNotification.getJid().contains("12434613672")) {
                        builder.mActions.clear();
                    }
                } else {
                    String tickerText1 = tickerTextR;
                    // The title gains the unread count, such as "Ann (3 new messages)", with the
                    // words taken from the string resource.
                    if (countNumber > 1) {
                        tickerText1 += " (" + countNumber + " " + ctx.getString(R.string.new_message) + ")";
                    }

                    // From API 23 each chat gets its own notification in the shared group. Below
                    // 23, the first chat gets a self-contained summary notification; later ones go
                    // into the combined summary.
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        builder = new NotificationCompat.Builder(ctx, SMSChannelID);
                        builder.setSmallIcon(icon);
                        builder.setDefaults(6);
                        builder.setTicker(tickerTextR + ": " + text);
                        builder.setAutoCancel(true);
                        builder.setColor(ctx.getResources().getColor(R.color.sc_brown_color));
                        builder.setContentIntent(contentIntent);
                        builder.setContentTitle((CharSequence) tickerText1);
                        builder.setContentText((CharSequence) text);
                        builder.setLights(0xff0000ff, 100, 3000);
                        builder.setNumber(countNumber);
                        builder.addAction(actionReply);
                        builder.setPriority(1);
                        builder.setGroup("SMS_NOTIFICATION_GROUP_KEY");
                        builder.setLargeIcon(__icon);
                    } else {
                        if (pendingNotifications.size() == 0) {
                            builder = new NotificationCompat.Builder(ctx, SMSChannelID);
                            builder.setSmallIcon(icon);
                            builder.setDefaults(6);
                            builder.setTicker(tickerTextR + ": " + text);
                            builder.setAutoCancel(true);
                            builder.setColor(ctx.getResources().getColor(R.color.sc_brown_color));
                            builder.setContentIntent(contentIntent);
                            builder.setContentTitle((CharSequence) tickerTextR);
                            builder.setContentText((CharSequence) text);
                            builder.setLights(0xff0000ff, 100, 3000);
                            builder.setNumber(countNumber);
                            builder.addAction(actionReply);
                            // Below API 23 this notification is its own group summary, since no
                            // separate summary is posted there.
                            builder.setGroupSummary(true);
                            builder.setPriority(1);
                            builder.setLargeIcon(__icon);
                            if (showMessageText) {
                                if (recentMessageTexts != null && recentMessageTexts.size() > 1) {
                                    addLines(recentMessageTexts, builder);
                                } else {
                                    final NotificationCompat.BigTextStyle _bigTextStyle = new NotificationCompat.BigTextStyle();
                                    _bigTextStyle.bigText(text);
                                    builder.setStyle(_bigTextStyle);
                                }
                            }
                        } else {
                            List<MsgNotification> listSNew = new ArrayList<MsgNotification>();


                            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                            style.setConversationTitle(MainApplication.Companion.getMainContext().getString(R.string.app_name));
                            style.setGroupConversation(true);

                            Set<Map.Entry<String, List<MsgNotification>>> entrySet = pendingNotifications.entrySet();
                            for (Map.Entry<String, List<MsgNotification>> entry : entrySet) {
                                List<MsgNotification> value = entry.getValue();
                                if (value != null) {
                                    listSNew.addAll(value);
                                }
                            }
                            List<MsgNotification> listTmp = pendingNotifications.get(msgNotification.getJid());
                            if (listTmp != null) {
                                listTmp.add(msgNotification);
                            } else {
                                listTmp = new ArrayList<MsgNotification>();
                                listTmp.add(msgNotification);
                                pendingNotifications.put(msgNotification.getJid(), listTmp);
                            }
                            listSNew.add(msgNotification);

                            addMessagesToStyle(style, listSNew);

                            builder = buildSummaryBuilder(SMSChannelID, style, null);
                        }
                    }

                    // Above API 23 the expanded style is chosen here: MessagingStyle with Person
                    // senders on 28+, otherwise inbox lines for several unread texts or big text
                    // for one.
                    if (android.os.Build.VERSION.SDK_INT > 23) {
                        if (msgNotification.getJid().contains("12434613672")) {
                            builder.mActions.clear();
                        }
                        if (showMessageText) {
                            if (android.os.Build.VERSION.SDK_INT >= 28) {
                                NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                                if (recentMessages != null) {
                                    addRecentMessages(style, recentMessages);
                                }
                                builder.setStyle(style);
                            } else {
                                if (recentMessageTexts != null && recentMessageTexts.size() > 1) {
                                    addLines(recentMessageTexts, builder);
                                } else {
                                    final NotificationCompat.BigTextStyle _bigTextStyle = new NotificationCompat.BigTextStyle();
                                    _bigTextStyle.bigText(text);
                                    builder.setStyle(_bigTextStyle);
                                }
                            }
                        }
                    }
                }

                // The sound is chosen by chat kind through getNotificationSound.
                if (!getSettingsService().isSoundOff() && !getSettingsService().isSilentMode()) {
                    builder.setSound(getNotificationSound(msgNotification));
                }
                // Defaults without vibration (lights only) when vibration is off for this kind of chat.
                if (msgNotification.isGroup()) {
                    // When vibration is off, only DEFAULT_LIGHTS (4) remain.
                    if (!PreferencesHelper.getBoolean("com.zalrebex.sociosnetwork.GROUP_VIBRATE", true)) {
                        builder.setDefaults(4);
                    }
                } else {
                    if (!PreferencesHelper.getBoolean("com.zalrebex.sociosnetwork.MESSAGE_VIBRATE", true)) {
                        builder.setDefaults(4);
                    }
                }

                notify = builder.build();
                // When sound is turned off for the chat kind, the built notification's sound is
                // replaced by an empty URI after build, overriding the sound set above.
                if (msgNotification.isGroup()) {
                    if (!PreferencesHelper.getBoolean("com.zalrebex.sociosnetwork.GROUP_SOUND", true)) {
                        notify.sound = Uri.parse("");
                    }
                } else {
                    if (!PreferencesHelper.getBoolean("com.zalrebex.sociosnetwork.MESSAGE_SOUND", true)) {
                        notify.sound = Uri.parse("");
                    }
                }

                try {
                    // Quick chat lowers the priority to default so there is no heads-up; this
                    // field matters only before API 26, where channels decide instead.
                    if (PreferencesHelper.getBoolean(AppConstants.quickChatEnableKey, false)) {
                        notify.priority = Notification.PRIORITY_DEFAULT;
                    } else {
                        notify.priority = Notification.PRIORITY_HIGH;
                    }

                } catch (Exception e) {
                    String erro = "error message = " + e.getMessage();
                }
                if (android.os.Build.VERSION.SDK_INT > 23) {
                    // group summary shown alongside the per-chat notifications
                    Intent intentR = null;
                    // Tapping the summary opens HomeActivity on tab 0 when it exists, otherwise
                    // MainActivity.
                    if (HomeActivity.getInstance() != null) {
                        intentR = new Intent(ctx, HomeActivity.class);
                        intentR.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intentR.putExtra("com.zalrebex.sociosnetwork.TAB_POSITION_WITH_NOTIFICATION", 0);
                    } else {
                        intentR = new Intent(ctx, MainActivity.class);
                    }
                    // Request code notId ties this PendingIntent to the current chat, so each
                    // summary post refreshes that chat's intent.
                    PendingIntent contentIntentR = PendingIntent.getActivity(ctx, notId, intentR, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder = new NotificationCompat.Builder(ctx, SMSChannelID);
                    builder.setContentTitle((CharSequence) "");
                    builder.setContentText((CharSequence) "");
                    builder.setColor(getContext().getResources().getColor(R.color.sc_brown_color));
                    // The group's summary has no title or text; it only bundles and launches.
                    builder.setSmallIcon(R.drawable.join_icon_notification);
                    builder.setContentIntent(contentIntentR);
                    builder.setGroup("SMS_NOTIFICATION_GROUP_KEY");
                    builder.setAutoCancel(true);
                    builder.setGroupSummary(true);
                    builder.setLargeIcon(__icon);
                    // GROUP_ALERT_CHILDREN (2): the summary stays silent and the child
                    // notification alerts.
                    builder.setGroupAlertBehavior(2);
                    Notification summaryNotification = builder.build();
                    NotificationManager notifManager = SystemServiceManager.INSTANCE.getNotificationManager();
                    // Posted under 111111 before the caller posts the child.
                    // cancelChatNotification and showNotificationAndWake cancel this same id.
                    notifManager.notify(111111, summaryNotification);
                    SystemServiceManager.INSTANCE.acquirePartialWakeLock(100);
                }
                break;
            }
        }
        return notify;
    }

    /**
     * Ignores a null or empty jid. Above API 23 it delegates to cancelChatNotification, which may
     * also remove the summary. Below that it cancels the chat's id directly and clears its state.
     */
    public void dismissChatNotification(String jid) {
        if (jid == null || "".equals(jid)) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT > 23) {
            cancelChatNotification(jid);
        } else {
            NotificationManager notificationmanager = SystemServiceManager.INSTANCE.getNotificationManager();
            if (notificationmanager != null) {
                notificationmanager.cancel(jid.hashCode());
            }
            removeNotificationState(jid);
        }
    }

    /**
     * Gathers each notification's real message and offline messages into one sorted set, then
     * renders the last seven.
     */
    private void addMessagesToStyle(NotificationCompat.MessagingStyle style, List<MsgNotification> msgNotificationList) {
        // A TreeSet orders by ZangiMessage's natural ordering and drops messages that compare
        // equal. A null real message would throw.
        Set<ZangiMessage> messageSet = new TreeSet<>();

        for (MsgNotification msgNotification : msgNotificationList) {
            messageSet.add(msgNotification.getRealMessage());
            if (msgNotification.getOfflineMessageList() != null) {
                messageSet.addAll(msgNotification.getOfflineMessageList());
            }
        }
        // Copied to a list because addRecentMessages indexes by position.
        List<ZangiMessage> list = new ArrayList<ZangiMessage>(messageSet);
        addRecentMessages(style, list);
    }

    /**
     * Overwrites the whole "ACTIVE_NOTIFICATIONS" file with the given set.
     */
    private void saveActiveNotificationSet(Set<String> notificationIds) {
        SharedPreferences spref = MainApplication.Companion.getMainContext().getSharedPreferences("ACTIVE_NOTIFICATIONS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spref.edit();
        // clear runs before put within one edit, so the set is replaced rather than merged.
        editor.clear();
        editor.putStringSet("ACTIVE_NOTIFICATIONS_SET", notificationIds).apply();
    }

    /**
     * Like showNotificationAndWake, but without the badge refresh and the open-chat check. Used
     * for the add-contact notification.
     */
    private void showNotification(int notificationId, int notifyIcon, String tickerText, Object object, String number) {
        Notification notify = buildNotification(notificationId, notifyIcon, tickerText, object, number);
        if (notify == null) {
            return;
        }
        // Message notifications are posted under the chat jid's hash code, so each chat replaces
        // its own.
        if (notificationId == 19833893) {
            notificationId = ((MsgNotification) object).getJid().hashCode();
        }
        SystemServiceManager.INSTANCE.getNotificationManager().notify(notificationId, notify);
        // A short partial wake lock is taken after posting, as in every other show path.
        SystemServiceManager.INSTANCE.acquirePartialWakeLock(100);
    }

    /**
     * Forgets a chat in both maps and in the persisted set; it cancels nothing itself.
     */
    public void removeNotificationState(String jid) {
        groupNotifications.remove(jid);
        pendingNotifications.remove(jid);

        Set<String> notificationIds = getActiveNotificationIds();
        if (notificationIds != null) {
            notificationIds.remove(jid);
            saveActiveNotificationSet(notificationIds);
        }
    }


    /**
     * Clears the chat's state, then cancels its notification and, when it was the last child, the
     * group summary. Below API 23 only the state is cleared, since getActiveNotifications needs
     * API 23.
     */
    public void cancelChatNotification(String jid) {
        if (jid == null || "".equals(jid)) {
            return;
        }

        removeNotificationState(jid);
        if (android.os.Build.VERSION.SDK_INT < 23) {
            return;
        }

        NotificationManager notificationmanager = SystemServiceManager.INSTANCE.getNotificationManager();
        // getActiveNotifications returns the app's posted notifications, the summary (111111)
        // included.
        if (notificationmanager != null && notificationmanager.getActiveNotifications() != null) {
            notificationmanager.cancel(jid.hashCode());
            try {
                StatusBarNotification[] _current = notificationmanager.getActiveNotifications();
                int activeCount = 0;
                // Counts grouped notifications other than this chat's. The summary itself carries
                // the group key and is counted.
                for (int i = 0; i < _current.length; i++) {
                    final StatusBarNotification current = _current[i];
                    if (current.getNotification().getGroup() != null) {
                        if (current.getNotification().getGroup().equals("SMS_NOTIFICATION_GROUP_KEY")) {
                            if (current.getId() != jid.hashCode()) {
                                activeCount++;
                            }
                        }
                    }
                }
                // A count of 1 means only the summary is left. For example, with the summary and
                // chats A and B shown, cancelling A counts 2 and keeps the summary; then
                // cancelling B counts 1 and removes it.
                if (activeCount == 1) {
                    notificationmanager.cancel(111111);
                }
            } catch (Exception e) {
                Logger.info(TAG2, e.getMessage());
            }
        }
    }

    /**
     * Always uses id 19833898, so it never takes the full-screen incoming branch, which needs
     * 19833892.
     */
    public Notification buildCallNotification(int notifyIcon, String tickerText) {
        return buildNotification(19833898, notifyIcon, tickerText, null, "");
    }

    /**
     * Returns at once while notifications are switched off through setNotificationsEnabled. object
     * must be a MsgNotification.
     */
    public void showMessageNotification(int notifyIcon, Object object) {
        if (!messageNotificationsEnabled) {
            return;
        }
        // Cancels only a notification posted with tag "0" and id 0; untagged notifications are
        // unaffected.
        SystemServiceManager.INSTANCE.getNotificationManager().cancel("0", 0);
        showNotificationAndWake(19833893, notifyIcon, null, object);
    }

    /**
     * The flag is volatile, so a change is seen at once by showMessageNotification on other
     * threads.
     */
    public void setNotificationsEnabled(boolean enabled) {
        messageNotificationsEnabled = enabled;
    }

    /**
     * Puts each string on its own InboxStyle line, replacing any style set earlier.
     */
    private void addLines(List<String> lines, NotificationCompat.Builder nBuilder) {
        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (int i = 0; i < lines.size(); i++) {
            inboxStyle.addLine(lines.get(i));
        }
        nBuilder.setStyle(inboxStyle);
    }

    /**
     * Base for combined summaries: tapping sends action code 8 to NavigationManagerActivity. No
     * title is set, because the given MessagingStyle supplies it.
     */
    private NotificationCompat.Builder buildSummaryBuilder(String chanelID, NotificationCompat.MessagingStyle style, String subtext) {
        Intent msgIntent = new Intent(MainApplication.Companion.getMainContext(), NavigationManagerActivity.class);
        msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        msgIntent.putExtra(AppConstants.zangiActionName, 8);
        // Request code 122233 matches the id that showNotificationAndWake uses for combined
        // summaries below API 23.
        PendingIntent contentIntent = PendingIntent.getActivity(MainApplication.Companion.getMainContext(), 122233, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(MainApplication.Companion.getMainContext(), chanelID);
        summaryNotification.setSmallIcon(R.drawable.message_icon_notifi);
        summaryNotification.setDefaults(6);
        summaryNotification.setAutoCancel(true);
        summaryNotification.setColor(MainApplication.Companion.getMainContext().getResources().getColor(R.color.sc_brown_color));
        summaryNotification.setContentIntent(contentIntent);
        summaryNotification.setLights(0xff0000ff, 100, 3000);
        summaryNotification.setPriority(1);
        summaryNotification.setStyle(style);

        // A subtext is shown only when it is non-empty.
        if (subtext != null && !subtext.isEmpty()) {
            summaryNotification.setSubText((CharSequence) subtext);
        }
        return summaryNotification;
    }

    /**
     * An ongoing call notification in category "service". It is not auto-cancelled and cannot be
     * swiped away, so it stays until cancelCallNotificationIds removes it.
     */
    private NotificationCompat.Builder buildSocialsBuilder(Context context, String channelId, PendingIntent contentIntent, int notifyIcon, String tickerText) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(notifyIcon);

        builder.setAutoCancel(false);
        builder.setColor(context.getResources().getColor(R.color.sc_brown_color));
        builder.setContentTitle((CharSequence) "Talkio");
        builder.setTicker(tickerText);
        builder.setContentText((CharSequence) tickerText);
        builder.setOngoing(true);
        builder.setCategory("service");
        return builder;
    }

    /**
     * Answer and decline buttons live in a custom view. The content intent doubles as the
     * full-screen intent, so the call screen can open over the lock screen.
     */
    private NotificationCompat.Builder buildIncomingCallBuilder(Context context, String channelId, PendingIntent contentIntent, int notifyIcon, String tickerText, int notId) {
        PendingIntent pendingAnswerIntent = buildCallActionIntent(context, tickerText, notifyIcon, "action_answer");
        PendingIntent pendingDeclineIntent = buildCallActionIntent(context, tickerText, notifyIcon, "action_decline");
        RemoteViews inCallRemoteViews = buildCallRemoteViews(context, pendingAnswerIntent, pendingDeclineIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(notifyIcon);
        builder.setAutoCancel(false);
        builder.setColor(context.getResources().getColor(R.color.sc_brown_color));
        builder.setCategory("call");
        // A full-screen intent with high priority makes the platform show the call UI immediately.
        builder.setFullScreenIntent(contentIntent, true);
        builder.setCustomContentView(inCallRemoteViews);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setPriority(1);

        return builder;
    }

    /**
     * Creates a broadcast to CallActionReceiver whose extra, named after the action, is true.
     */
    private PendingIntent buildCallActionIntent(Context context, String tickerText, int drawable, String action) {
        Intent broadcastIntent  = new Intent(context, CallActionReceiver.class);
        broadcastIntent.putExtra(action, true);
        broadcastIntent.putExtra("ticker_text", tickerText);
        broadcastIntent.putExtra("drawable_id", drawable);
        // Intent equality ignores extras, so answer and decline need different request codes (0
        // and 1). With the same code the two buttons would share one PendingIntent.
        return PendingIntent.getBroadcast(context, action.equals("action_decline") ? 1 : 0, broadcastIntent , PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fills the in_call layout with the caller's name and avatar and wires the two buttons.
     */
    private RemoteViews buildCallRemoteViews(Context context, PendingIntent answerIntent, PendingIntent declineIntent) {
        RemoteViews inCallRemoteViews = new RemoteViews(context.getPackageName(), R.layout.in_call);
        String name = getCallerName();
        Bitmap icon = getCallerAvatar(name);
        // Video calls replace the default heading with the video-call text.
        if (AvSession.getActiveSession() != null && AvSession.getActiveSession().isVideoAllowed()) {
            inCallRemoteViews.setTextViewText(R.id.app_incoming_call, context.getString(R.string.string_video_call_incoming));
        }

        inCallRemoteViews.setTextViewText(R.id.tv_name, name);
        inCallRemoteViews.setImageViewBitmap(R.id.photo, icon);
        inCallRemoteViews.setOnClickPendingIntent(R.id.answer_btn, answerIntent);
        inCallRemoteViews.setOnClickPendingIntent(R.id.decline_btn, declineIntent);

        return inCallRemoteViews;
    }

    /**
     * Builds the Person for a message sender. The name falls back from contact name to profile
     * nickname to displayName; the icon follows the profile image, contact photo, letter tile and
     * initials chain.
     */
    private Person.Builder buildPersonForMessage(String displayName, ZangiMessage message) {
        // A null result means the from value is not a usable number, so the chat id is used as the
        // profile key instead.
        String number = PhoneUtils.toNumberWithoutPlus(message.getFrom(), PhoneUtils.getArmenianZipCode(), true);
        String nickName = "";
        Bitmap bitImg = null;
        if (number == null) {
            String chat = message.getChat();
            if (chat != null) {
               Profile profile = getInstance().getLocationService().getProfile(chat);
                if (profile == null) {
                    nickName = "";
                    bitImg = null;
                } else {
                    nickName = profile.getNickName();
                    if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                        Bitmap bitImage = BitmapFactory.decodeFile(getLocationService().getValue(chat), new BitmapFactory.Options());
                        bitImg = toCircleBitmap(bitImage);
                    }
                }
            }
        } else {
            Profile profile = getInstance().getLocationService().getProfile(number);
            if (profile == null) {
                nickName = "";
                bitImg = null;
            } else {
                nickName = profile.getNickName();
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    Bitmap bitImage = BitmapFactory.decodeFile(getLocationService().getValue(number), new BitmapFactory.Options());
                    bitImg = toCircleBitmap(bitImage);
                }
            }
        }
        if (bitImg != null) {
            bitImg = Bitmap.createScaledBitmap(bitImg, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
        }

        ZangiContact zContact = null;
        if (connectionService != null) {
            // from is passed both without a plus as the number and unchanged as the email
            // argument.
            zContact = getInstance().getConnectionService().getContactsCache().findContactByNumber(message.getFrom().replace("+", ""), message.getFrom());
        }

        // Only a contact found in the connection cache overrides the nickname; a ContactsManager
        // match is used for the avatar only.
        if (zContact == null) {
            zContact = ContactsManager.INSTANCE.findContactByNumber(PhoneUtils.toNumberWithoutPlus(message.getFrom(), PhoneUtils.getArmenianZipCode(), true));
        } else {
            nickName = zContact.getName();
        }

        if (bitImg == null && zContact != null && zContact.getExtId() != null) {
            if (zContact.getPpUriSuffix() != null) {
                bitImg = BitmapFactory.decodeFile(getLocationService().getValue(zContact.getPpUriSuffix()), new BitmapFactory.Options());
            }
            if (bitImg == null) {
                bitImg = loadContactPhoto(MainApplication.Companion.getMainContext(), zContact.getExtId());
            }

            if(bitImg != null){
                bitImg =  toCircleBitmap(bitImg);
            } else {
                Bitmap bmp1 = getContactAvatar(zContact.getFirstName(), zContact.getLastName(), zContact.getExtId());
                bitImg = Bitmap.createScaledBitmap(bmp1, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
            }
        }
        // Initials are drawn only when displayName differs from the raw from and the email.
        if (bitImg == null && !message.getFrom().equals(displayName) && !(message.getEmail() != null && message.getEmail().equals(displayName))) {
            bitImg = AvatarImageView.Companion.createInitialsBitmap(MainApplication.Companion.getMainContext(),displayName);
            if (bitImg != null)
                bitImg = toCircleBitmap(bitImg);
        }

        // An empty or null nickname falls back to the given displayName.
        String newName = nickName;
        if (newName == null || newName.isEmpty()) {
            newName = displayName;
        }

        Person.Builder pb = new Person.Builder();
        pb.setName(newName);
        if (bitImg != null) {
            pb.setIcon(IconCompat.createWithBitmap(bitImg));
        }
        return pb;
    }

    private void addRecentMessages(NotificationCompat.MessagingStyle style, List<ZangiMessage> recentMessages) {
        // only the last 7 messages are shown
        int startIndex = 0;
        // With ten messages, startIndex is 3 and indexes 3 to 9 are shown.
        if (recentMessages.size() > 7) {
            startIndex = recentMessages.size() - 7;
        }

        // API 28 and later attach a cached Person with an icon to each line; 23 to 27 use a plain
        // sender name; older versions add the group suffix.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            for (int i = startIndex; i < recentMessages.size(); i++) {
                ZangiMessage message = recentMessages.get(i);
                String senderName = getSenderName(message);

                // The key is the hash code of from, widened to long for LongSparseArray.
                Person person = personCache.get(message.getFrom().hashCode());
                if (person == null) {
                    Person.Builder pb = buildPersonForMessage(senderName, message);
                    person = pb.build();
                    personCache.put(message.getFrom().hashCode(), person);
                }

                style.addMessage(new NotificationCompat.MessagingStyle.Message(getMessageText(message), message.getTime(), person));
            }
        } else if (android.os.Build.VERSION.SDK_INT >= 23) {
            for (int i = startIndex; i < recentMessages.size(); i++) {
                final ZangiMessage message = recentMessages.get(i);
                String msgSender = getSenderName(message);
                style.addMessage(new NotificationCompat.MessagingStyle.Message(getMessageText(message), message.getTime(), msgSender));
            }
        } else {
            for (int i = startIndex; i < recentMessages.size(); i++) {
                final ZangiMessage message = recentMessages.get(i);
                String msgSender = getSenderName(message);
                // The suffix is non-empty only for group messages while combined summaries exist.
                String groupSuffix = getGroupSuffix(message);
                style.addMessage(new NotificationCompat.MessagingStyle.Message(getMessageText(message), message.getTime(), msgSender + groupSuffix));
            }
        }
    }


    /**
     * Posts batches of messages, one map entry per chat. The parameter shadows the field of the
     * same name, so the field is reached only as this.groupNotifications. At least one entry is
     * expected, since the summary uses the last entry's kind.
     */
    public void showGroupedNotifications(HashMap<MsgNotification, List<ZangiMessage>> groupNotifications) {
        SharedPreferences sharedPreferences = MainApplication.Companion.getMainContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        String SMSChannelID = sharedPreferences.getString("SMS_NOTIFICATION_CHANEL_ID", "");

        // Above API 23: one notification per chat under its jid hash, then a sound-bearing group
        // summary under 111111.
        if (android.os.Build.VERSION.SDK_INT > 23) {
            MsgNotification lastElement = null;
            Set<Map.Entry<MsgNotification, List<ZangiMessage>>> entrySet = groupNotifications.entrySet();
            NotificationManagerCompat notifManager = NotificationManagerCompat.from(MainApplication.Companion.getMainContext());

            int index = 0;
            for (Map.Entry<MsgNotification, List<ZangiMessage>> entry : entrySet) {
                lastElement = entry.getKey();
                // Only the last entry in the map's iteration order is flagged isLast. Earlier
                // group entries record themselves in the tracked group list.
                Notification notification = buildMessageNotification(lastElement, entry.getValue(), index == entrySet.size() - 1);
                notifManager.notify(lastElement.getJid().hashCode(), notification);
                index++;
            }

            Notification notification = buildSummaryNotification(lastElement, SMSChannelID);
            notifManager.notify(111111, notification);
        } else {
            // Below API 23 there is no system bundling, so several chats are merged into one
            // combined summary.
            NotificationManagerCompat notifManager = NotificationManagerCompat.from(MainApplication.Companion.getMainContext());
            MsgNotification lastElement = null;
            Set<ZangiMessage> messageSet = new TreeSet<>();

            Set<Map.Entry<MsgNotification, List<ZangiMessage>>> entrySet = groupNotifications.entrySet();
            Set<String> activeSet = getActiveNotificationIds();

            // A per-chat notification is used only when this batch holds one chat and nothing is
            // pending, tracked or persisted. A set that was never saved (null) takes the combined
            // path.
            if (groupNotifications.size() == 1 && pendingNotifications.size() == 0 && this.groupNotifications.size() == 0 && activeSet != null && activeSet.size() == 0) {
                for (Map.Entry<MsgNotification, List<ZangiMessage>> entry : entrySet) {
                    lastElement = entry.getKey();
                    Notification notification = buildMessageNotification(lastElement, entry.getValue(), false);
                    notifManager.notify(lastElement.getJid().hashCode(), notification);
                }
            } else {
                for (Map.Entry<MsgNotification, List<ZangiMessage>> entry : entrySet) {
                    lastElement = entry.getKey();

                    List<ZangiMessage> list = entry.getValue();
                    messageSet.addAll(list);
                    // Each batch's messages are attached to its notification and the notification
                    // is queued in pendingNotifications, so later single messages join the
                    // summary.
                    lastElement.setOfflineMessageList(list);
                    List<MsgNotification> listS = pendingNotifications.get(lastElement.getJid());
                    if (listS != null) {
                        listS.add(lastElement);
                    } else {
                        listS = new ArrayList<MsgNotification>();
                        listS.add(lastElement);
                        pendingNotifications.put(lastElement.getJid(), listS);
                    }
                }

                // Chats that already have their own notification are cancelled and their unread
                // messages moved into the summary.
                if (activeSet != null && activeSet.size() != 0) {
                    for (String tmp : activeSet) {
                        notifManager.cancel(tmp.hashCode());
                        List<ZangiMessage> recentMessages = getTransportService().getUnreadMessages(tmp);
                        messageSet.addAll(recentMessages);
                    }
                }

                // Adds everything already tracked in both maps; the TreeSet drops duplicates.
                collectPendingMessages(messageSet);

                // Posted under 122233, the same id used for summaries in showNotificationAndWake.
                List<ZangiMessage> list = new ArrayList<ZangiMessage>(messageSet);
                NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                style.setConversationTitle(MainApplication.Companion.getMainContext().getString(R.string.app_name));
                style.setGroupConversation(true);
                addRecentMessages(style, list);

                NotificationCompat.Builder summaryBuilder = buildSummaryBuilder(SMSChannelID, style, null);
                notifManager.notify(122233, summaryBuilder.build());
            }
        }
    }

    /**
     * Refreshes a chat's notification after a message whose getRel() names an earlier message id.
     * It acts only when the chat is in the persisted active set.
     */
    public void updateNotificationForChat(ZangiMessage msg) {
        Set<String> lastEntred = getActiveNotificationIds();
        if (msg.getChat() == null || lastEntred == null || !lastEntred.contains(msg.getChat())) {
            return;
        }
        // Tracked group entries whose real message id equals the related id are removed first.
        List<MsgNotification> listS = groupNotifications.get(msg.getChat());

        if (msg.isGroup() && listS != null) {
            List<MsgNotification> removeNotifications = new ArrayList<MsgNotification>();
            for (MsgNotification notification : listS) {
                if (notification.getRealMessage() != null) {
                    if (notification.getRealMessage().getMsgId().equals(msg.getRel())) {
                        removeNotifications.add(notification);
                    }
                }
            }
            for (int i = 0; i < removeNotifications.size(); i++) {
                listS.remove(removeNotifications.get(i));
            }
        }

        // If group entries remain, the notification is rebuilt from the first entry.
        if (listS != null && listS.size() > 0) {
            MsgNotification notification = buildMsgNotification(listS.get(0).getRealMessage());
            // An empty list with isLast true keeps buildMessageNotification from reading the last
            // element of an empty list.
            Notification notif = buildMessageNotification(notification, new ArrayList<ZangiMessage>(), true);
            SystemServiceManager.INSTANCE.getNotificationManager()
                    .notify(msg.getChat().hashCode(), notif);
        } else {
            // Otherwise the unread messages are reloaded without the related message and without
            // delete-type messages. For example, unread m1, m2, m3 with rel m2 leaves m1 and m3
            // and rebuilds with m1 as the head.
            List<ZangiMessage> historyMessages = getTransportService().getUnreadMessages(msg.getChat());
            ArrayList<ZangiMessage> newOfflineMessageList = new ArrayList<ZangiMessage>();
            boolean found = false;
            for (ZangiMessage element : historyMessages) {
                if (element.getMsgId().equals(msg.getRel())) {
                    found = true;
                } else {
                    if(element.getMessageType()!= MessageType.delete)
                        newOfflineMessageList.add(element);
                }
            }
            // If the related message is not among the unread ones but others remain, the
            // notification is left as it is.
            if (found && newOfflineMessageList.size() > 0) {
                MsgNotification notification = buildMsgNotification(newOfflineMessageList.get(0));
                Notification notif = buildMessageNotification(notification, newOfflineMessageList, true);
                SystemServiceManager.INSTANCE.getNotificationManager().notify(msg.getChat().hashCode(), notif);
            } else {
                // Nothing left to show dismisses the chat's notification.
                if (newOfflineMessageList.size() == 0) {
                    dismissChatNotification(msg.getChat());
                }
            }
        }
    }

    /**
     * Adds every real message and offline message tracked in both maps to the given set, which
     * then merges and orders them.
     */
    private void collectPendingMessages(Set<ZangiMessage> messageSet) {
        Set<Map.Entry<String, List<MsgNotification>>> entrySet = groupNotifications.entrySet();
        Set<Map.Entry<String, List<MsgNotification>>> entrySetSS = pendingNotifications.entrySet();

        for (Map.Entry<String, List<MsgNotification>> entry : entrySet) {
            List<MsgNotification> entryList = entry.getValue();
            for (MsgNotification mssNotification : entryList) {
                if (mssNotification.getOfflineMessageList() != null) {
                    messageSet.addAll(mssNotification.getOfflineMessageList());
                }
                if (mssNotification.getRealMessage() != null) {
                    messageSet.add(mssNotification.getRealMessage());
                }
            }
        }

        for (Map.Entry<String, List<MsgNotification>> entry : entrySetSS) {
            List<MsgNotification> entryList = entry.getValue();
            for (MsgNotification mssNotification : entryList) {
                if (mssNotification.getOfflineMessageList() != null) {
                    messageSet.addAll(mssNotification.getOfflineMessageList());
                }
                if (mssNotification.getRealMessage() != null) {
                    messageSet.add(mssNotification.getRealMessage());
                }
            }
        }
    }

    /**
     * Group summary for batched posts: it alerts once for the whole group, and the sound follows
     * lastElement's chat kind.
     */
    private Notification buildSummaryNotification(MsgNotification lastElement, String SMSChannelID) {
        NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(MainApplication.Companion.getMainContext(), SMSChannelID);
        summaryNotification.setContentTitle((CharSequence) "");
        summaryNotification.setContentText((CharSequence) "");
        summaryNotification.setColor(getContext().getResources().getColor(R.color.sc_brown_color));
        summaryNotification.setSmallIcon(R.drawable.join_icon_notification);
        summaryNotification.setGroup("SMS_NOTIFICATION_GROUP_KEY");
        summaryNotification.setAutoCancel(true);
        summaryNotification.setGroupSummary(true);
        summaryNotification.setDefaults(6);
        summaryNotification.setPriority(1);
        // GROUP_ALERT_SUMMARY (1): only this summary alerts; its children stay silent.
        summaryNotification.setGroupAlertBehavior(1);
        // The second setDefaults replaces the first, leaving only DEFAULT_VIBRATE (2).
        summaryNotification.setDefaults(2);

        if (!getSettingsService().isSoundOff() && !getSettingsService().isSilentMode()) {
            Uri notufactionSound = getNotificationSound(lastElement);
            summaryNotification.setSound(notufactionSound);
        }

        Notification summOpened = summaryNotification.build();
        // High priority is set on the built object; it takes effect only before API 26.
        summOpened.priority = Notification.PRIORITY_HIGH;
        return summOpened;
    }

    /**
     * Builds one chat's notification for a batch of offline messages on the offline channel. The
     * sequence mirrors the message case of buildNotification but posts nothing itself. For groups,
     * isLast decides whether the batch is recorded in groupNotifications.
     */
    private Notification buildMessageNotification(MsgNotification msgNotification, List<ZangiMessage> offlineMessageList, boolean isLast) {
        int notId = msgNotification.getJid().hashCode();
        Notification notif = null;

        NotificationCompat.Builder nBuilder = null;
        PendingIntent contentIntent = null;

        Context context = MainApplication.Companion.getMainContext();

        SharedPreferences sharedPreferences = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);

        // The offline channel is used for every branch in this method.
        String channelID = sharedPreferences.getString("OFFLINE_SMS_NOTIFICATION_CHANEL_ID", "");
        sharedPreferences.getString("GROUP_NOTIFICATION_CHANEL_ID", "");

        Intent msgIntent = new Intent(context, NavigationManagerActivity.class);
        Intent callIntent = new Intent(context, CallActivity.class);
        Intent repIntent = new Intent(context, ReplyMessageBroadcastReceiver.class);
        Logger.info(TAG2, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + context);
        msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.putExtra(AppConstants.callingAction, msgNotification.getDisplayNumber());
        callIntent.putExtra(AppConstants.callingActionDisplayName, msgNotification.getDisplayName());
        callIntent.putExtra(AppConstants.callingActionDisplayEmail, msgNotification.getDisplayEmail());
        callIntent.putExtra(AppConstants.hideMsgAction, true);
        msgIntent.putExtra(AppConstants.zangiActionName, 4);
        msgIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);

        repIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        repIntent.putExtra(AppConstants.hideMsgAction, true);
        repIntent.putExtra(AppConstants.zangiActionName, 4);
        repIntent.putExtra(AppConstants.unreadMsgAction, msgNotification);

        Boolean isShowPreview = null;
        String newDescr = null;
        BooleanPreferences booleanPreferences = new BooleanPreferences();
        isShowPreview = booleanPreferences.getBooleanOrNull("NOTIFICATION" + msgNotification.getJid());

        if (isShowPreview != null) {
            if (!isShowPreview) {
                newDescr = context.getString(R.string.send_you_message_text);
                showMessageText = false;
            } else {
                newDescr = msgNotification.getMessage();
                newDescr = newDescr.replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
            }
        } else {
            if (!booleanPreferences.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW")) {
                Logger.info(TAG2, "NT -> display 4");
                newDescr = context.getString(R.string.send_you_message_text);
                showMessageText = false;
            } else {
                Logger.info(TAG2, "NT -> display 5");
                newDescr = msgNotification.getMessage();
                newDescr = newDescr.replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
            }
        }

        // Starts from the batch size and is replaced by the stored unread count whenever the
        // transport service exists.
        int countNumber = offlineMessageList.size();

        if (getTransportService() != null) {
            countNumber = getTransportService().getUnreadMessagesCount(msgNotification.getJid());
        }

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            contentIntent = PendingIntent.getActivity(context, notId, msgIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, notId, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        PendingIntent.getActivity(context, notId, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String replyLabel = context.getString(R.string.reply);
        RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("com.zalrebex.sociosnetwork.REPLY_MESSAGE_TEXT");
        remoteInputBuilder.setLabel(replyLabel);
        RemoteInput remoteInput = remoteInputBuilder.build();

        PendingIntent replyPendingIntent = null;
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            replyPendingIntent = PendingIntent.getBroadcast(context, notId, repIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            replyPendingIntent = PendingIntent.getActivity(context, notId, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String tickerTextR = "";
        if (!StringUtils.isEmpty(msgNotification.getDisplayName())) {
            tickerTextR = msgNotification.getDisplayName();
        } else {
            if (!StringUtils.isEmpty(msgNotification.getDisplayEmail())) {
                    // Unlike buildNotification, the email is used whenever present, whether or not
                    // push is enabled.
                    tickerTextR = msgNotification.getDisplayEmail();
            } else {
                tickerTextR = msgNotification.getDisplayNumber();
            }
        }
        Bitmap __icon = null;

        if (msgNotification.getDisplayNumber().equalsIgnoreCase("12434613672")) {
            Bitmap bitImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon);
            __icon = Bitmap.createScaledBitmap(bitImg, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
        }

        if (__icon == null) {
            String number = PhoneUtils.toNumberWithoutPlus(msgNotification.getDisplayNumber(), PhoneUtils.getArmenianZipCode(), true);
            if (number != null) {
                Profile profile = getInstance().getLocationService().getProfile(number);
                if (profile != null) {
                    if (tickerTextR != null && !tickerTextR.isEmpty()) {
                        if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()
                                && !tickerTextR.equals(profile.getDisplayName())
                                && !msgNotification.isGroup()
                                && (msgNotification.getDisplayNumber().equals(msgNotification.getDisplayName()) || TextUtils.equals(msgNotification.getDisplayEmail(), msgNotification.getDisplayName()))) {
                            tickerTextR = ProfileService.getProfileDisplayName(profile, tickerTextR);
                        }
                    } else {
                        tickerTextR = ProfileService.getProfileDisplayName(profile, tickerTextR);
                    }

                    if (profile.getImg() != null && !profile.getImg().isEmpty()) {

                        Bitmap bitImg = BitmapFactory.decodeFile(getLocationService().getValue(number), new BitmapFactory.Options());
                        __icon = toCircleBitmap(bitImg);
                    }
                }
            } else {
                String jid = msgNotification.getJid();
                if (jid != null) {
                    Profile profile = getInstance().getLocationService().getProfile(jid);
                    if (profile != null) {
                        if (tickerTextR == null || tickerTextR.isEmpty()) {
                            tickerTextR = ProfileService.getProfileDisplayName(profile, tickerTextR);
                        }

                        if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                            Bitmap bitImg = BitmapFactory.decodeFile(getLocationService().getValue(jid), new BitmapFactory.Options());
                            __icon = toCircleBitmap(bitImg);
                        }
                    }
                }
            }
            if (__icon != null) {
                __icon = Bitmap.createScaledBitmap(__icon, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
            }
        }

        ZangiContact zContact = null;

        if (connectionService != null) {
            zContact  = getInstance().getConnectionService().getContactsCache().findContactByNumber(msgNotification.getDisplayNumber().replace("+", ""), msgNotification.getDisplayEmail());
        }
        if (zContact == null) {
            zContact = ContactsManager.INSTANCE.findContactByNumber(PhoneUtils.toNumberWithoutPlus(msgNotification.getDisplayNumber(), PhoneUtils.getArmenianZipCode(), true));
        }

        if (__icon == null && zContact != null && zContact.getExtId() != null) {
            if (zContact.getPpUriSuffix() != null) {
                __icon = BitmapFactory.decodeFile(getLocationService().getValue(zContact.getPpUriSuffix()), new BitmapFactory.Options());
            }
            if (__icon == null) {
                __icon = loadContactPhoto(context, zContact.getExtId());
            }

            if (__icon != null) {
                __icon = toCircleBitmap(__icon);
            } else {
                Bitmap bmp1 = getContactAvatar(zContact.getFirstName(), zContact.getLastName(), zContact.getExtId());
                __icon = Bitmap.createScaledBitmap(bmp1, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
            }
        }
        if (msgNotification.getDisplayEmail() == null) {
            msgNotification.setDisplayEmail("");
        }
        if (__icon == null && !msgNotification.getDisplayNumber().equals(tickerTextR) && !msgNotification.getDisplayEmail().equals(tickerTextR)) {
            __icon = AvatarImageView.Companion.createInitialsBitmap(MainApplication.Companion.getMainContext(), tickerTextR);
            if (__icon != null)
                __icon = toCircleBitmap(__icon);
        }
        if (__icon == null) {
            Bitmap tmp = IconCache.instance.loadBitmap(context, R.drawable.ic_default_contact_avatar);
            if (tmp != null) {
                __icon = Bitmap.createScaledBitmap(tmp, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
            }
        }

        // Group chats prefer MessageTextHelper's text, as in buildNotification, but no sender name
        // is stripped here.
        String newDescr1 = "";
        if (msgNotification.isGroup()) {
            String tmpStr = MessageTextHelper.getMessageText(context, msgNotification.getRealMessage());
            if (tmpStr != null) {
                Logger.info(TAG2, "NT -> display second 1");
                newDescr1 = tmpStr;
            } else {
                newDescr1 = newDescr;
            }
        } else {
            newDescr1 = newDescr;
        }

        NotificationCompat.Action.Builder actionBuilder =
                new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send,
                        replyLabel, replyPendingIntent);
        actionBuilder.addRemoteInput(remoteInput);
        actionBuilder.setSemanticAction(1);
        actionBuilder.setShowsUserInterface(false);
        actionBuilder.setAllowGeneratedReplies(true);
        NotificationCompat.Action actionReply = actionBuilder.build();

        // The fixed sender gets an inbox with one line per offline message body.
        if (msgNotification.getDisplayNumber().equalsIgnoreCase("12434613672")) {
            nBuilder = new NotificationCompat.Builder(context, channelID);

            nBuilder.setSmallIcon(R.drawable.message_icon_notifi);
            nBuilder.setDefaults(6);
            nBuilder.setColor(context.getResources().getColor(R.color.sc_brown_color));
            nBuilder.setTicker("Talkio: " + newDescr1);
            nBuilder.setAutoCancel(true);
            nBuilder.setContentIntent(contentIntent);
            nBuilder.setContentTitle((CharSequence) "Talkio");
            nBuilder.setContentText((CharSequence) newDescr1);
            nBuilder.setPriority(1);
            nBuilder.setLights(0xff0000ff, 100, 3000);
            nBuilder.setNumber(countNumber);
            nBuilder.setLargeIcon(__icon);

            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            if (offlineMessageList != null) {
                for (int i = 0; i < offlineMessageList.size(); i++) {
                    inboxStyle.addLine(offlineMessageList.get(i).getMsg());
                }
                nBuilder.setStyle(inboxStyle);
            }
        } else if (msgNotification.isGroup()) {
            getTransportService().getConversation(msgNotification.getJid());

            List<MsgNotification> listS = groupNotifications.get(msgNotification.getJid());

            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
            // The title always carries the count, even 0 or 1, for example "Team (1)".
            style.setConversationTitle(tickerTextR + " (" + countNumber + ")");
            if (android.os.Build.VERSION.SDK_INT < 28) {
                style.setGroupConversation(true);
            } else {
                style.setGroupConversation(false);
            }
            // Earlier tracked messages come first, then the batch; each call keeps at most seven
            // lines.
            if (listS != null && listS.size() > 0) {
                addMessagesToStyle(style, listS);
            }

            addRecentMessages(style, offlineMessageList);
            // When not last, the batch is stored on the notification and its body becomes the last
            // message. This needs a non-empty list.
            if (!isLast) {
                msgNotification.setOfflineMessageList(offlineMessageList);
                msgNotification.setMessage(offlineMessageList.get(offlineMessageList.size() - 1).getMsg());
                if (listS != null) {
                    listS.add(msgNotification);
                } else {
                    listS = new ArrayList<MsgNotification>();
                    listS.add(msgNotification);
                    groupNotifications.put(msgNotification.getJid(), listS);
                }
            }

            nBuilder = new NotificationCompat.Builder(context, channelID);
            nBuilder.setSmallIcon(R.drawable.message_icon_notifi);
            nBuilder.setAutoCancel(true);
            nBuilder.setColor(context.getResources().getColor(R.color.sc_brown_color));
            nBuilder.setContentIntent(contentIntent);
            nBuilder.setContentTitle((CharSequence) tickerTextR);
            nBuilder.addAction(actionReply);
            nBuilder.setNumber(countNumber);
            nBuilder.setGroup("SMS_NOTIFICATION_GROUP_KEY");
            nBuilder.setStyle(style);
            if (msgNotification.getJid().contains("12434613672")) {
                nBuilder.mActions.clear();
            }
        } else {
            String tickerText1 = tickerTextR;
            if (countNumber > 1) {
                tickerText1 += " (" + countNumber + " " + context.getString(R.string.new_message) + ")";
            }
            // The content title is tickerText1, which includes the unread count when there are
            // more than one.
            nBuilder = buildMessageBuilder(R.drawable.message_icon_notifi, newDescr1, tickerTextR, channelID, msgNotification, actionReply, __icon, contentIntent, countNumber, tickerText1);
            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            if (msgNotification.getJid().contains("12434613672")) {
                nBuilder.mActions.clear();
            }
            // Sorted by natural ordering before rendering. Several messages get MessagingStyle on
            // 28+ or the last seven inbox lines otherwise; a single message gets big text.
            if (showMessageText) {
                Collections.sort(offlineMessageList);
                if (offlineMessageList != null && offlineMessageList.size() > 1) {
                    if (android.os.Build.VERSION.SDK_INT >= 28) {
                        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Me");
                        addRecentMessages(style, offlineMessageList);
                        nBuilder.setStyle(style);
                    } else {
                        int startIndex = 0;
                        if (offlineMessageList.size() > 7) {
                            startIndex = offlineMessageList.size() - 7;
                        }
                        for (int i = startIndex; i < offlineMessageList.size(); i++) {
                            inboxStyle.addLine(offlineMessageList.get(i).getMsg());
                        }
                        nBuilder.setStyle(inboxStyle);
                    }
                } else {
                    final NotificationCompat.BigTextStyle _bigTextStyle = new NotificationCompat.BigTextStyle();
                    _bigTextStyle.bigText(newDescr1);
                    nBuilder.setStyle(_bigTextStyle);
                }
            }
        }

        notif = nBuilder.build();
        return notif;
    }

    /**
     * Shared one-to-one builder in the app's notification group. Its last parameter becomes the
     * content title. It sets no sound or defaults, so the channel's settings apply.
     */
    private NotificationCompat.Builder buildMessageBuilder(int smallIcon, String messageText, String notTitle, String channelId, MsgNotification msgNotification, NotificationCompat.Action action,
                                             Bitmap largeIcon, PendingIntent contentIntent, int number, String groupAlarm) {
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(MainApplication.Companion.getMainContext(), channelId);
        nBuilder.setSmallIcon(smallIcon);
        nBuilder.setAutoCancel(true);
        nBuilder.setColor(MainApplication.Companion.getMainContext().getResources().getColor(R.color.sc_brown_color));
        nBuilder.setContentIntent(contentIntent);
        nBuilder.setContentTitle((CharSequence) groupAlarm);
        nBuilder.setContentText((CharSequence) messageText);
        nBuilder.setNumber(number);
        nBuilder.addAction(action);
        nBuilder.setGroup("SMS_NOTIFICATION_GROUP_KEY");

        nBuilder.setLargeIcon(largeIcon);

        return nBuilder;
    }

    /**
     * Same rule as getMessageSoundUri, but a group chat reads GROUP_SOUND_TYPE and a one-to-one
     * chat reads MESSAGE_SOUND_TYPE. A missing system default always falls back to the bundled
     * sound.
     */
    private Uri getNotificationSound(MsgNotification msgNotification) {
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        boolean isDefaultMessageSound = PreferencesHelper.getBoolean("com.zalrebex.sociosnetwork.MESSAGE_SOUND_TYPE", false);
        boolean isDefaultGroupSound = PreferencesHelper.getBoolean("com.zalrebex.sociosnetwork.GROUP_SOUND_TYPE", false);
        if (msgNotification.isGroup()) {
            if (!isDefaultGroupSound || notificationSound == null) {
                notificationSound = Uri.parse("android.resource://com.zalrebex.zangi/2131689489");
            }
        } else {
            if (!isDefaultMessageSound || notificationSound == null) {
                notificationSound = Uri.parse("android.resource://com.zalrebex.zangi/2131689489");
            }
        }
        return notificationSound;
    }

    /**
     * Returns null for null input. Otherwise it scales to a 40dp square and keeps only the pixels
     * inside the inscribed circle.
     */
    private Bitmap toCircleBitmap(Bitmap bitImg) {
        if(bitImg == null) return null;

        // Non-square input is stretched to the square. If scaleDpToPx(40) gives 120, the circle
        // has its centre at (60, 60) and a radius of 60.
        Bitmap tmp = Bitmap.createScaledBitmap(bitImg, AppUtils.scaleDpToPx(40), AppUtils.scaleDpToPx(40), true);
        Bitmap output = Bitmap.createBitmap(tmp.getWidth(), tmp
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, tmp.getWidth(), tmp.getHeight());

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so the corners outside the circle stay
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(tmp.getWidth() / 2, tmp.getHeight() / 2, tmp.getWidth() / 2, paint);
        // SRC_IN draws the bitmap only where the circle is already opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(tmp, rect, rect, paint);
        return output;
    }

    /**
     * Builds, maps a message id to the chat's jid hash, refreshes the badge, and posts with a wake
     * lock unless the chat is already open on screen.
     */
    private void showNotificationAndWake(int notificationId, int notifyIcon, String tickerText, Object object) {
        Notification notify = buildNotification(notificationId, notifyIcon, tickerText, object, "");
        if (notify == null) {
            return;
        }
        boolean shown = true;
        // Message notifications for a chat that is on screen are built but not posted.
        if (notificationId == 19833893) {
            MsgNotification msgNotification = (MsgNotification) object;
            notificationId = ((MsgNotification) object).getJid().hashCode();
            // no popup while the chat itself is open
            if (ChatScreenManager.INSTANCE.isChatOpen(msgNotification.getJid())) {
                shown = false;
                // The summary that buildNotification just posted is cancelled too, so no empty
                // group remains.
                if (android.os.Build.VERSION.SDK_INT > 23) {
                    SystemServiceManager.INSTANCE.getNotificationManager().cancel(111111);
                }
            }
        }

        // Devices that DeviceManager flags get the badge updated with the notification object;
        // others get a plain refresh. Either way the badge refreshes even when nothing is posted.
        if (DeviceManager.INSTANCE.isXiaomi()) {
            BadgeManager.INSTANCE.refreshBadgeWithNotification(notify);
        } else {
            BadgeManager.INSTANCE.refreshBadge();
        }
        // Below API 23, while combined summaries exist, the result is posted under the summary id
        // 122233 so it replaces the summary.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            if (pendingNotifications.size() > 0) {
                notificationId = 122233;
            }
        }

        if (shown) {
            SystemServiceManager.INSTANCE.getNotificationManager().notify(notificationId, notify);
            SystemServiceManager.INSTANCE.acquirePartialWakeLock(100);
        }
    }

    /**
     * A one-off notification with the given title and text. Tapping opens
     * NavigationManagerActivity.
     */
    public void showPostmanNotification(String title, String text) {
        Intent intent = new Intent(getContext(), NavigationManagerActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 19833893, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // This channel id is not among those created in createNotificationChannels.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(), "APP_NOTIFICATION_POSTMAN");
        mBuilder.setTicker(title);
        mBuilder.setColor(getContext().getResources().getColor(R.color.sc_brown_color));
        mBuilder.setContentTitle((CharSequence) title);
        mBuilder.setSmallIcon(R.drawable.join_icon_notification);
        mBuilder.setContentText((CharSequence) text);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setDefaults(6);
        mBuilder.setLights(0xff0000ff, 100, 3000);
        Notification notif = mBuilder.build();
        // Posted under 19833893, the id that clearActiveNotificationIds cancels.
        SystemServiceManager.INSTANCE.getNotificationManager().notify(19833893, notif);
        SystemServiceManager.INSTANCE.acquirePartialWakeLock(100);
    }

    /**
     * Draws a letter tile from the names, with colour keyed by contact id, and makes it circular.
     */
    public Bitmap getContactAvatar(String firstName, String lastName, long contactId) {
        LetterTileProvider tileProvider = new LetterTileProvider(getContext(), true);
        Bitmap bitmap = tileProvider.createInitialsTile(firstName, lastName, contactId);
        bitmap = AppUtils.toCircleBitmap(bitmap);

        return bitmap;
    }

    /**
     * Builds through the call case (id 19833892), not the missed-call case. From Android 10, with
     * the app in the background, this yields the full-screen incoming-call layout.
     */
    public Notification buildMissedCallNotification(int notifyIcon, String tickerText) {
        return buildNotification(19833892, notifyIcon, tickerText, null, "");
    }

    /**
     * Posts the plain ticker notification of case 1 with the call icon.
     */
    public void showCallNotification(String tickerText) {
        showNotificationAndWake(1, R.drawable.call_notification_icon, tickerText, null);
    }


    /**
     * Posts through showNotification, so there is no badge refresh. Nothing is posted when the
     * join-push setting is off.
     */
    public void showAddContactNotification(int notifyIcon, String tickerText, ZangiContact ec, String number) {
        showNotification(19833897, notifyIcon, tickerText, ec, number);
    }

    /**
     * object must be a RecentEntry whose jid carries the title.
     */
    public void showMissedCallNotification(int notifyIcon, Object object) {
        // Cancels only a notification posted with tag "1" and id 0.
        SystemServiceManager.INSTANCE.getNotificationManager().cancel("1", 0);
        showNotificationAndWake(19833899, notifyIcon, null, object);
    }

	/**
	 * Always returns null, so every photo fallback goes on to the letter tile.
	 */
	public Bitmap loadContactPhoto(Context context, long contactId) {
		return null;
	}

}
