/*
 * Runs as a service on top of ZangiNativeService and owns four broadcast receivers. onCreate
 * registers the missed-push receiver, and the first onStartCommand lazily registers the
 * registration, invite and network receivers; onDestroy unregisters all four. Each start also
 * forwards any invite event extras, broadcasts ACTION_STATE_EVENT with a started flag, starts push
 * registration and returns START_STICKY. Removing the app's task schedules a one-shot alarm that
 * starts the service again.
 */
package com.zalrebex.zangi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.receivers.InviteReceiver;
import com.zalrebex.zangi.receivers.MissedPushNotificationReceiver;
import com.zalrebex.zangi.receivers.NetworkReceiver;
import com.zalrebex.zangi.receivers.RegistrationReceiver;
import com.zalrebex.zangi.utils.PushRegistrationHelper;

public class NativeService extends ZangiNativeService {

    private static final String TAG = NativeService.class.getCanonicalName();

    /**
     * Prefixed with the class's canonical name; the broadcast carries
     * "com.zalrebex.sociosnetwork.started" set to true.
     */
    public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";

    /* Receivers */
    private RegistrationReceiver mRegistrationReceiver;
    private InviteReceiver mInviteReceiver;
    private NetworkReceiver mNetworkReceiver;
    private MissedPushNotificationReceiver mMissedPushNotify;

    /**
     * Swallows any exception from unregistering, such as the error for a receiver that was never
     * registered, so teardown always continues with the remaining receivers.
     */
    private void safeUnregisterReceiver(BroadcastReceiver broadcastReceiver) {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    private void unregisterReceivers() {
        safeUnregisterReceiver(mRegistrationReceiver);
        // Each field is set to null after unregistering so that a later onStartCommand would
        // create and register a fresh receiver.
        mRegistrationReceiver = null;

        safeUnregisterReceiver(mInviteReceiver);
        mInviteReceiver = null;

        safeUnregisterReceiver(mNetworkReceiver);
        mNetworkReceiver = null;

        safeUnregisterReceiver(mMissedPushNotify);
        mMissedPushNotify = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate()");
        mMissedPushNotify = new MissedPushNotificationReceiver();
        this.registerReceiver(mMissedPushNotify, new IntentFilter(AppConstants.missedPushNotifyAction));
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy()");

        unregisterReceivers();

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.debug(TAG, "onStart()");
        // The null checks mean repeated start commands register each receiver at most once until
        // onDestroy clears them.
        if (mRegistrationReceiver == null) {
            Logger.debug(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new RegistrationReceiver();
            IntentFilter regFilter = new IntentFilter("com.zalrebex.sociosnetwork.ACTION_REGISTRATION_CHANGED");
            registerReceiver(mRegistrationReceiver, regFilter);
        }

        if (mInviteReceiver == null) {
            Logger.debug(TAG, "!!!!!Register Invite receiver");
            mInviteReceiver = new InviteReceiver(this);
            IntentFilter regFilter = new IntentFilter("com.zalrebex.sociosnetwork.ACTION_INVITE_EVENT");
            registerReceiver(mInviteReceiver, regFilter);
        }

        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
            IntentFilter intentFilter = new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGED);
            registerReceiver(mNetworkReceiver, intentFilter);
        }

        // The intent can be null when the system restarts a sticky service. mInviteReceiver is
        // non-null at this point because the block above creates it.
        if (intent != null) {
            if (intent.getParcelableExtra(EventArgs.EXTRA_ARGS) != null) {
                mInviteReceiver.handleInviteEvent(intent, getApplicationContext());
            }
        }

        Intent i = new Intent(ACTION_STATE_EVENT);
        i.putExtra("com.zalrebex.sociosnetwork.started", true);
        sendBroadcast(i);
        PushRegistrationHelper.startPushRegistration(MainApplication.Companion.getMainContext());
        return START_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.info(TAG, "SVC-Taskremoved");
        Intent svc = new Intent(getApplicationContext(), NativeService.class);
        // Request code 1001 with FLAG_ONE_SHOT yields a PendingIntent that can be sent only once.
        // The ELAPSED_REALTIME trigger of 1000 ms is measured on the clock that counts from boot,
        // and this alarm type does not wake the device.
        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), 1001, svc, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME,
                1000L,
                pendingIntent); }
}
