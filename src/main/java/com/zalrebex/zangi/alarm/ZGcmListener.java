package com.zalrebex.zangi.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.ContactsHelper;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.utils.PushRegistrationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages and wakes the app so that signaling can reconnect and handle the pending
 * event.
 */
public class ZGcmListener extends FirebaseMessagingService {
    static final String TAG = ZGcmListener.class.getCanonicalName();
    Context ctx;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.info(TAG, "BT - > onMessageReceived start");
        super.onMessageReceived(message);

        String from = message.getFrom();
        Map<String, String> data = message.getData();
        // Managers are attached before anything else, because the process may have been started
        // only by this push.
        NotificationHelper.getInstance().getSocketService().setMessageListener(ChatScreenManager.INSTANCE);
        NotificationHelper.getInstance().getSignallingService().setSignalingManager(SignalingEventManager.INSTANCE);
        NotificationHelper.getInstance().getTransportService().setListener(ChatScreenManager.INSTANCE);
        PushRegistrationHelper.startPushRegistration(MainApplication.Companion.getMainContext());
        // Handling moves to the main thread; the sender id is passed along as msg.
        mainHandler.post(() -> onReceive(getApplicationContext(), data, from));
        Logger.info(TAG, "BT - > onMessageReceived Finish");
    }

    // Full wake lock on Xiaomi, Huawei and Asus devices, partial wake lock elsewhere.
    private void acquireLockForDevice() {
        // Xiaomi, Huawei and Asus devices get a full wake lock and all others a partial lock, both
        // held for 5000 ms.
        boolean fullLock = DeviceManager.INSTANCE.isXiaomi() || DeviceManager.INSTANCE.isHuawei() || DeviceManager.INSTANCE.isAsus();
        if (fullLock) {
            SystemServiceManager.INSTANCE.acquireFullWakeLock(5000);
            Logger.info(TAG, "BT -> FULL WAKE LOCK REQUESTED");
        } else {
            SystemServiceManager.INSTANCE.acquirePowerLock(5000);
            Logger.info(TAG, "BT -> PARTIAL WAKE LOCK REQUESTED");
        }


        Logger.info(TAG, String.format("BT -> Engine started = %b,  Signaling registered =%b", NotificationHelper.getInstance().isEngineStarted(), NotificationHelper.getInstance().getSignallingService().isConnected()));
    }

    public void onReceive(Context ctx, Map<String, String> intent, String msg) {
        Logger.info(TAG, "BT - > FCM/firebase DATA onReceive  intent = " + intent);
        this.ctx = ctx;

        // Without a stored registration id the user is treated as logged out and the push is
        // ignored.
        if (NotificationHelper.getInstance().getPreferenceStore().getString(PreferenceKeys.REGISTRATION_ID_KEY, null) == null) {

            Logger.error(TAG, "BT -> !!!!!Device ID is NULL logged out");
            return;
        }

        if (msg == null) {
            Logger.error(TAG, "BT -> !!!!!Invalid Device Token old");
            return;
        }

        // Push types are only acted on while the session is active, but the ping-pong below is
        // sent in every case that gets this far.
        if (SessionManager.INSTANCE.isContinue()) {
            Logger.info(TAG, "BT -> !!!!!GCM message status= " + intent.get("status_zangi"));
            if ("Call".equalsIgnoreCase(intent.get("status_zangi"))) {
                acquireLockForDevice();
            } else if ("Postman".equalsIgnoreCase(intent.get("status_zangi"))) {
                acquireLockForDevice();
                NotificationHelper.getInstance().showPostmanNotification(intent.get("contact_name"), intent.get("message_zangi"));
            } else if ("Message".equalsIgnoreCase(intent.get("status_zangi"))) {
                acquireLockForDevice();
            } else if ("NewUser".equalsIgnoreCase(intent.get("status_zangi"))) {
                acquireLockForDevice();
                String joinTo = intent.get("from_zangi");
                Logger.info(TAG, "!!!!!Joined number=" + joinTo);
                ZangiContact joinedContact = NotificationHelper.getInstance().getContactsService().findContactByNumber(joinTo);
                if (joinedContact == null) {
                    if (joinTo != null) {
                        // Retries the lookup with the country prefix replaced by a leading 0. For
                        // a number such as prefix plus 77123456, the retry uses 077123456.
                        joinTo = "0" + joinTo.replace(PhoneUtils.getArmenianZipCode(), "");
                    }
                    joinedContact = NotificationHelper.getInstance().getContactsService().findContactByNumber(joinTo);
                }

                // Every stored number matching the joined number is marked internal, and the
                // contact is saved once per match.
                if (joinedContact != null && joinTo != null) {
                    for (ContactNumber joinedNumber : joinedContact.getNumbers()) {
                        if (joinTo.equals(joinedNumber.getE164Number()) || joinTo.equals(joinedNumber.getNumber())) {
                            joinedNumber.setInternal(true);
                            NotificationHelper.getInstance().getTransportService().saveOrUpdateContact(joinedContact, true);
                        }
                    }
                }

                if (joinedContact != null) {
                    ContactsHelper.applyProfile(joinedContact, ContactsHelper.getNameFlags(joinedContact), joinedContact.getPpUriSuffix());

                    String message = joinedContact.getName() + " " + ctx.getString(R.string.just_joined_to);
                    NotificationHelper.getInstance().showAddContactNotification(R.drawable.join_icon_notification, message, joinedContact, joinTo);
                }

            } else if ("Missed".equalsIgnoreCase(intent.get("status_zangi"))) {
                acquireLockForDevice();
            } else {
                Logger.info(TAG, "BT -> Unnormal push WAAAARRRRRRRRRNNNNIIIIIIINNNNNNGGGGGGGGGGGGGGGGGG");
            }
        }

        Logger.info(TAG, "BT -> PING-PONG onReceive END  intent = " + intent);
        ZangiWrapper.isPingSent();

        // If signaling is still not registered 4000 ms after the ping, a test notification is
        // shown.
        mainHandler.postDelayed(() -> {
            if (!NotificationHelper.getInstance().getSignallingService().isConnected()) {
                Logger.info(TAG, "BT -> PUSH TEST " + intent);
                NotificationHelper.getInstance().showPostmanNotification("Test", "PushTest");
            }
        }, 4000);
    }
}
