/*
 * When Firebase refreshes the instance token, restarts push registration with the application's
 * main context, the same call ZGcmListener makes for every message.
 */
package com.zalrebex.zangi.alarm;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.utils.PushRegistrationHelper;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ZInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "ZInstanceIDListenerService";


    @Override
    public void onTokenRefresh() {
        PushRegistrationHelper.startPushRegistration(MainApplication.Companion.getMainContext());
    }
}
