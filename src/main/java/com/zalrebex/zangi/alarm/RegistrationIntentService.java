/*
 * Service whose onHandleIntent does nothing. It also holds saveNewDeviceToken, which records a
 * push token in the preference store together with the app version code, the SDK level and an
 * expiry time. It then registers that token with the backend through HttpRequestService, together
 * with the engine version, device model string and a stored device id.
 */
package com.zalrebex.zangi.alarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.api2.PreferenceStore;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    private static final String[] TOPICS = {"global"};
    /**
     * 518400000 ms is 6 × 24 × 3600 × 1000, that is six days.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 518400000L;


    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * Reads this package's versionCode; the NameNotFoundException case is rethrown unchecked, so
     * callers do not handle it.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void saveNewDeviceToken(String regId) {

        final PreferenceStore preferenceStore = NotificationHelper.getInstance().getPreferenceStore();

        int appVersion = getAppVersion(getApplicationContext());
        Logger.info(TAG, "GCM Saving regId= on app version " + appVersion);
        preferenceStore.setString(PreferenceKeys.REGISTRATION_ID_KEY, regId, true);
        preferenceStore.setInt(PreferenceKeys.APP_VERSION_KEY, appVersion, true);

        int sdkVersion = Build.VERSION.SDK_INT;
        preferenceStore.setInt(PreferenceKeys.SDK_VERSION_KEY, sdkVersion, true);

        // Example: a save made at time T stores an expiry of T plus six days.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        // Logs only whether a registration id is now stored, not the id itself.
        Logger.info(TAG, "GCM Saved regId=" + (preferenceStore.getString(PreferenceKeys.REGISTRATION_ID_KEY, null) != null));

        preferenceStore.setLong(PreferenceKeys.SERVER_EXPIRATION_TIME_KEY, expirationTime, true);

        // The preferences above are written before this request, so an IOException here is only
        // logged and leaves the local values saved.
        try {
            Logger.info(TAG, "AppHTTPServices.getInstance().registerPushNotification(regId)");
            // The device id is read from settings under a fixed key and is null if never stored.
            String udid = BaseCallScreenFragment.getSettings().getString("PHONE_UDID.com.beint.zangi.core.c.b", null);
            String engineVersion = ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal());
            HttpRequestService.getInstance().registerPushNotification(regId, engineVersion, DeviceManager.INSTANCE.getModelSDKString(), "2.3.4", udid);
        } catch (IOException e) {
            Logger.info(TAG, "Unable register GCM ID to App");
        }
    }
}
