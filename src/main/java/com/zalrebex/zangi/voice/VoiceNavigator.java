package com.zalrebex.zangi.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.core.api2.Startable;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.sms.gallery.GalleryType;

/**
 * Navigation and app-level services needed by the voice features, startable like other core
 * services.
 */
public interface VoiceNavigator extends Startable {
    void onBackPressed();
    void startActivityForResult(Activity activity, int requestCode, Bundle bundle);
    void startActivity2(Activity activity, Bundle bundle);
    void showFragment(Activity activity, Fragment fragment, int requestCode, Bundle bundle);
    void showGalleryForResult(Activity activity, GalleryType.GallerySelectType selectType, int requestCode, Bundle bundle);
    void openGallery(Activity activity, GalleryType.GallerySelectType selectType, Bundle bundle);
    void openGalleryFromFragment(Fragment fragment, GalleryType.GallerySelectType selectType, int requestCode, Bundle bundle);
    void setRegistrationListener(RegistrationActivity.StackEnum stackEnum);
    /**
     * Runs the given task once the navigator reports it is ready.
     */
    void runWhenReady(Runnable runnable);
    /**
     * Boolean start methods report whether the activity was actually started.
     */
    boolean canStartActivity(Class<?> activityClass);
    boolean startIntentForResult(Class<?> activityClass, Activity activity, Intent intent, int requestCode);
    boolean startIntent(Class<?> activityClass, Intent intent, Activity activity);
    /**
     * The flag is a boxed Boolean and may be null.
     */
    boolean startIntentOptional(Class<?> activityClass, Intent intent, Activity activity, Boolean flag);
    boolean startActivityWithBundle(Class<?> activityClass, Bundle bundle);
    boolean startActivityWithString(Class<?> activityClass, String value);
    /**
     * Bundle the current screen was launched with.
     */
    Bundle getLaunchBundle();
    String getStringResource(int resId);
    void restartActivity(Activity activity, Bundle bundle);
    void setMuted(boolean muted);
    boolean isAppActive();
    boolean checkPermission(String permission);
    boolean isRegistrationComplete();
    void showMessage(String message);
}
