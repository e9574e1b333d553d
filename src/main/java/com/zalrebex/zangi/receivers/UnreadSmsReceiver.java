package com.zalrebex.zangi.receivers;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferencesHelper;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;
import com.zalrebex.zangi.screens.sms.QuickChatActivity;

import java.util.List;

public class UnreadSmsReceiver extends BroadcastReceiver {

    private static final String TAG = UnreadSmsReceiver.class.getCanonicalName();
    private static long lastQuickChat = -1;

    public boolean isConversationActivityInTop() {
        Logger.info(TAG, "!!!!!currentActivity" +  NotificationHelper.getInstance().getCurrentActivity());
        return (ChatScreenManager.INSTANCE.getConversationScreen() != null);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        MsgNotification msgNotification = intent.getParcelableExtra(AppConstants.unreadMsgAction);
        // The new message belongs to the chat already shown during a call or conversation while
        // the app is in the foreground, so no notification or quick chat follows; only the chat's
        // pending notification state is dropped.
        if (CallingFragmentActivity.getInstance() != null && (VideoCallScreen.isInFullScreen || isConversationActivityInTop()) && ChatScreenManager.INSTANCE.isChatOpen(msgNotification.getJid()) && !NotificationHelper.getInstance().isBackgroundMode()) {
            NotificationHelper.getInstance().removeNotificationState(msgNotification.getJid());
            return;
        }


        // The same extra is read again as a Parcelable; the notification is shown only when it is
        // present.
        Parcelable object = intent.getParcelableExtra(AppConstants.unreadMsgAction);
        if (object != null) {
            int iconId;
            // Audio messages are recognized by their localized placeholder text and get the voice
            // icon.
            if (msgNotification != null && msgNotification.getMessage().equals(context.getString(R.string.send_audio_message))) {
                iconId = R.drawable.voice_icn_notification;
            } else {
                iconId = R.drawable.message_icon_notifi;
            }
            NotificationHelper.getInstance().showMessageNotification(iconId, object);
        }

        // Quick chat is opt-in; with the preference unset, only the notification is shown.
        final boolean quickChatEnabled = PreferencesHelper.getBoolean(AppConstants.quickChatEnableKey, false);
        if (!quickChatEnabled) {
            return;
        }

        // No quick chat pops up while the phone is ringing or a call is off-hook.
        if ((tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) || (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)) {
            return;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo == null || taskInfo.isEmpty()) {
            return;
        }
        final ComponentName componentName = taskInfo.get(0).baseActivity;
        // "Off" means the keyguard is up, "On" means the screen is unlocked.
        String whereIsThatWord = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode() ? "Off" : "On";
        // true when our app is in front and the screen is unlocked
        final boolean gotofront = (componentName != null && (componentName.getPackageName().equals(context.getPackageName())) && (whereIsThatWord.equals("On")));
        String currentJid = NotificationHelper.getInstance().getPreferences().getString(AppConstants.currentJidFromQuickChatKey, "");
        Logger.info("QUICK_CHAT_ACTIVITY", currentJid);
        boolean isQuickChatOpened = QuickChatActivity.isQuickChatOpened;

        ZangiMessage message = ZangiEngine.getInstance().getTransportService().getMessageById(intent.getStringExtra("com.zalrebex.sociosnetwork.QUICK_SMS_VALUE_SERIALIZABLE"));

        // A stored conversation id left behind when no quick chat is open is cleared, so a later
        // message is not filtered against it.
        if (!isQuickChatOpened && currentJid.length() > 1) {
            NotificationHelper.getInstance().getPreferences().setString(AppConstants.currentJidFromQuickChatKey, "", true);
            currentJid = "";
        }
        // Quick chat shows when the app is not in front or a quick chat is already open.
        boolean showQuickChat = !gotofront || isQuickChatOpened;
        if (message == null) {
            return;
        }

        // an open quick chat only takes messages of its own conversation
        if (isQuickChatOpened && currentJid.length() > 1) {
            if (currentJid.equals(message.getChat())) {
                showQuickChat = true;
            } else {
                showQuickChat = false;
            }
        }

        // An active call screen that is not the busy screen suppresses quick chat.
        if (CallingFragmentActivity.getInstance() != null && !CallingFragmentActivity.getInstance().isBusyScreen()) {
            showQuickChat = false;
        }

        // Launches closer than 50 ms to the last one are skipped to avoid duplicate quick chat
        // windows.
        long quickReminder = System.currentTimeMillis() - lastQuickChat;
        if (quickReminder > 50 && showQuickChat) {
            Intent intentQuickChat = new Intent(MainApplication.Companion.getContext(), QuickChatActivity.class);
            intentQuickChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentQuickChat.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentQuickChat.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intentQuickChat.putExtra("com.zalrebex.sociosnetwork.QUICK_SMS_VALUE", intent.getStringExtra("com.zalrebex.sociosnetwork.QUICK_SMS_VALUE_SERIALIZABLE"));
            try {
                // If the pending intent was cancelled, the activity is started directly instead.
                PendingIntent pi = PendingIntent.getActivity(MainApplication.Companion.getContext(), 98760, intentQuickChat, 0);
                pi.send();
            } catch (PendingIntent.CanceledException e) {
                MainApplication.Companion.getContext().startActivity(intentQuickChat);
            }
            lastQuickChat = System.currentTimeMillis();
        }
    }
}
