/*
 * Runs as a started service that cannot be bound, and moves itself to the foreground with a call
 * notification built by the engine. A start intent with the start action copies the notification
 * id, icon and text extras into fields, and only two specific ids lead to a notification. A stop
 * action ends the service. So does a CALL_FORGROUND_NOTIFICATION event from the NotificationCenter
 * observer registered in onCreate; either one removes the notification and stops the service.
 */
package com.zalrebex.zangi.services.call_service_forground;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;

import kotlin.Unit;

public class ForegroundService extends Service {
    private static final String LOG_TAG = "ForegroundService";

    /**
     * These fields outlive a single start, so a start intent without the id extra reuses the
     * values from the previous start.
     */
    int notificationId = 0;
    int drawableId = 0;
    String notoficationText = null;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CALL_FORGROUND_NOTIFICATION, o -> {
            stopForeground(true);
            stopSelf();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the observer added in onCreate, so NotificationCenter no longer refers to
        // this destroyed service.
        NotificationCenter.INSTANCE.removeObserverFromAll(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals("STARTFOREGROUND_ACTION")) {
            if (intent.hasExtra("STOPFOREGROUND_NOTIFICATION_ID")) {
                notificationId = intent.getIntExtra("STOPFOREGROUND_NOTIFICATION_ID", 0);
                drawableId = intent.getIntExtra("STOPFOREGROUND_DRAWABLE_ID", 0);
                notoficationText = intent.getStringExtra("STOPFOREGROUND_NOTIFICATION_TEXT");
            }
            // Any other id, including the default 0 when no extra was ever sent, skips foreground
            // promotion entirely.
            if (notificationId == 19833898 || notificationId == 19833892) {
                Notification notification = Engine.getInstance().buildSimpleNotification(notificationId, drawableId, notoficationText);
                boolean b = notification != null;
                // From Android O on, a foreground notification needs a channel
                if (Build.VERSION.SDK_INT >= 26 && b) {
                    b = !TextUtils.isEmpty(notification.getChannelId());
                }
                try {
                    if (notification != null && b) {
                        // Uses a fixed foreground id of 101, not notificationId.
                        startForeground(101, notification);
                        Logger.info("NOTIFICATION_FOREGROUND", " is ok");
                    } else {
                        SharedPreferences preferences = getBaseContext().getSharedPreferences("NOTIFICATION", 0);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Records under the NOTIFICATION preferences that no usable call channel
                        // exists, whenever the notification was null or had no channel id.
                        editor.putBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", false);
                        editor.apply();
                        Logger.error("NOTIFICATION_FOREGROUND", "is null");
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals("STOPFOREGROUND_ACTION")) {
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }
}
