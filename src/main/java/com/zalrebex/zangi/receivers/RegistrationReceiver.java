/*
 * Reacts to registration broadcasts that carry RegistrationEventArgs. On REGISTRATION_OK it marks
 * registration complete, starts sync and then starts push registration. Every other status is only
 * logged.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.RegistrationStatus;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.utils.PushRegistrationHelper;

public class RegistrationReceiver extends BroadcastReceiver {
    private static final String TAG = RegistrationReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, "!!!!! onReceive");
        // A broadcast without event args is logged as an error and dropped before any status
        // handling.
        RegistrationEventArgs args = intent.getParcelableExtra(EventArgs.EVENT_ARGS_KEY);
        if (args == null) {
            Logger.error(TAG, "Invalid event args");
            return;
        }

        RegistrationStatus status = args.getStatus();
        switch (status) {
            case REGISTRATION_OK:
                NotificationHelper.getInstance().getAudioHelper().setRegistrationComplete(true);
                NotificationHelper.getInstance().getSyncManager().onSyncStarted();
                PushRegistrationHelper.startPushRegistration(MainApplication.Companion.getContext());
                break;
            case REGISTRATION_INPROGRESS:
                break;
            case UNREGISTRATION_INPROGRESS:
                break;
            default:
                break;
        }
        Logger.log(TAG, "!!!!! args =" + status.toString());
    }

}
