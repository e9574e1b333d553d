/*
 * Handles the inline reply from a chat notification. It sends the typed text as a text message to
 * the notification's jid, marks that conversation seen and read, and clears the related
 * notifications and the badge. Only action 4 with both a MsgNotification parcel and reply results
 * does anything.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.RemoteInput;

import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;

public class ReplyMessageBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ReplyMessageBroadcastReceiver.class.getCanonicalName();
    public static final int ACTION_SHOW_SMS = 4;

    private void handleAction(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.get(AppConstants.zangiActionName) == null) {
            return;
        }

        Logger.info(TAG, "Action=" + bundle.getInt(AppConstants.zangiActionName));
        int action = bundle.getInt(AppConstants.zangiActionName);
        switch (action) {
            case ACTION_SHOW_SMS: {
                MsgNotification msgNot = bundle.getParcelable(AppConstants.unreadMsgAction);
                String jid = msgNot != null ? msgNot.getJid() : "";

                // The results are null when the intent carries no typed reply, and then nothing is
                // sent.
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                if (remoteInput != null && msgNot != null) {
                    // String.valueOf turns a missing text value into the string "null" instead of
                    // throwing.
                    String inputString = String.valueOf(remoteInput.getCharSequence("com.zalrebex.sociosnetwork.REPLY_MESSAGE_TEXT"));
                    // A jid starting with "gid" counts as a group, which sets the group flag
                    // passed to createTextMessage.
                    boolean isGroup = jid.startsWith("gid");
                    // Notifications are muted while the reply is sent and re-enabled a second later
                    NotificationHelper.getInstance().setNotificationsEnabled(false);
                    // msgNot is known to be non-null here, as checked above.
                    NotificationHelper.getInstance().getMessagingService().createTextMessage(jid, inputString, msgNot.getDisplayName(), isGroup, null, null, false);
                    // After sending, a seen signal goes out for the jid and the conversation is
                    // marked read in the local store.
                    SignalingMessageHandler.INSTANCE.sendSeenForUid(jid);
                    NotificationHelper.getInstance().getConversationStore().markConversationAsRead(jid);
                    new Handler().postDelayed(() -> NotificationHelper.getInstance().setNotificationsEnabled(true), 1000);
                    // Both the missed-call notification and this jid's chat notification are
                    // cancelled, and the badge count is then refreshed.
                    NotificationHelper.getInstance().cancelMissedCallNotification();
                    NotificationHelper.getInstance().cancelChatNotification(jid);
                    BadgeManager.INSTANCE.refreshBadge();
                }
            }
            break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
        handleAction(intent);
    }
}
