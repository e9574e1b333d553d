/*
 * Declares the app's screen navigation operations as a Startable. These cover opening the home,
 * registration, call and gallery screens, launching activities by class, name or intent with or
 * without a result, and tracking screen names. Most open and start methods return a boolean.
 */
package com.zalrebex.zangi.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.core.api2.Startable;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.sms.gallery.GalleryType;

public interface VoiceNavigator extends Startable {
    /**
     * Shows home when signed in, else the registration screen the sign-up stopped at.
     */
    void openHomeScreen();
    void startActivityForResult(Activity activity, int requestCode, Bundle bundle);
    void openProfileMediaGallery(Activity activity, Bundle bundle);
    void startEditGalleryActivity(Activity activity, Fragment fragment, int requestCode, Bundle bundle);
    /**
     * The openGallery overloads differ in the caller, an Activity or a Fragment, and in whether a
     * request code is passed.
     */
    void openGallery(Activity activity, GalleryType.GallerySelectType selectType, int requestCode, Bundle bundle);
    void openGallery(Activity activity, GalleryType.GallerySelectType selectType, Bundle bundle);
    void openGallery(Fragment fragment, GalleryType.GallerySelectType selectType, int requestCode, Bundle bundle);
    void showRegistrationScreen(RegistrationActivity.StackEnum stackEnum);
    /**
     * Runs the given task on the main activity's UI thread.
     */
    void runOnUiThread(Runnable runnable);
    /**
     * The openScreen overloads take the target class alone, with a Bundle, with an id string, or
     * with an Intent, caller activity and flag; another takes a class name as a string.
     */
    boolean openScreen(Class<?> activityClass);
    boolean startIntentForResult(Class<?> activityClass, Activity activity, Intent intent, int requestCode);
    boolean startIntent(Class<?> activityClass, Intent intent, Activity activity);
    boolean openScreen(Class<?> activityClass, Intent intent, Activity activity, Boolean flag);
    boolean openScreen(Class<?> activityClass, Bundle bundle);
    boolean openScreen(Class<?> activityClass, String id);
    Bundle getLaunchBundle();
    /**
     * The screen shown i screens ago (0 is the current one), or "" when none is recorded.
     */
    String getScreenName(int i);
    /**
     * Overload of the editor launch above without the Fragment and request code.
     */
    void startEditGalleryActivity(Activity activity, Bundle bundle);
    void setRegistrationComplete(boolean complete);
    boolean openCallScreen();
    boolean openScreen(String className);
    boolean isRegistrationComplete();
    void setCurrentScreenName(String name);
}
