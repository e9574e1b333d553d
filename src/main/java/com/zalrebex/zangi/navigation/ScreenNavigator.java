/*
 * Turns requests for a screen class into activity launches, and keeps a short history of recently
 * opened screens. Each openScreen and startIntent call picks a host activity for the requested
 * class, copies the caller's extras and flags onto a fresh intent, starts it from the application
 * context and then records the class name through setCurrentScreenName. Gallery, image-edit and
 * profile-media launches are gated on PermissionHelper.checkPermissions and launch either at once
 * or from its callback. openHomeScreen chooses between the home screen and a registration step
 * from profile and session state, and openCallScreen brings up the call activity.
 */
package com.zalrebex.zangi.navigation;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TimingLogger;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.services.impl.EngineServiceBase;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.UserProfileHelper;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.voice.VoiceNavigator;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.MessageForwardFragment;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.GalleryType;
import com.zalrebex.zangi.socios.media.SCProfileMediaGaleryActivity;
import com.zalrebex.zangi.core.managers.DeviceManager;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenNavigator extends EngineServiceBase implements VoiceNavigator {
    private static final String TAG = "com.zalrebex.zangi.w.c.h";

    /**
     * Recent screen names, usually canonical class names; a slot stays null until it is first
     * written, and start() replaces the whole array.
     */
    private String[] history;

    /**
     * Slot of the most recently recorded name, or -1 while nothing has been recorded; after any
     * write it lies in 0..history.length-1.
     */
    private int historyIndex;

    /**
     * Returned as-is by getLaunchBundle, so every caller gets the same Bundle instance; neither
     * start() nor stop() replaces it.
     */
    Bundle extras;
    /**
     * Backs isRegistrationComplete and setRegistrationComplete; it starts false and start() does
     * not reset it.
     */
    boolean active;

    public ScreenNavigator() {
        super();
        historyIndex = -1;
        // Four slots make the ring size; setCurrentScreenName and getScreenName both rely on
        // history.length, so resizing only needs to happen here and in start().
        history = new String[]{null, null, null, null};
        extras = new Bundle();
        active = false;

    }

    @Override
    public Bundle getLaunchBundle() {
        return extras;
    }

    @Override
    public boolean isRegistrationComplete() {
        return active;
    }

    @Override
    public boolean start() {
        Logger.debug(TAG, "starting...");
        // Only the history is cleared here; the launch bundle and the registration flag keep their
        // values across a restart.
        historyIndex = -1;
        history = new String[]{null, null, null, null};
        return true;
    }

    @Override
    public boolean stop() {
        Logger.debug(TAG, "stopping...");
        // Nothing is released, so history and flags stay as they were until the next start().
        return true;
    }

    @Override
    public void showRegistrationScreen(RegistrationActivity.StackEnum enumStr) {

        Intent intent = new Intent(MainApplication.Companion.getMainContext(), RegistrationActivity.class);
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", enumStr);
        Activity activity = NotificationHelper.getInstance().getCurrentActivity();
        if (activity != null) {
            // The result comes back to that activity under
            // HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE.
            activity.startActivityForResult(intent, RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE);
        } else {
            // Without a current activity, the start goes through the application context, which
            // needs NEW_TASK. In that case no result will be delivered for its request code.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.Companion.getMainContext().startActivity(intent);
        }
    }

    @Override
    public void setCurrentScreenName(String txt) {
        // remembers the screen name in a small ring buffer of recent screens
        if (!getScreenName(0).equals(txt)) {
            // Worked case: from -1, four calls write slots 0, 1, 2, 3; the fifth makes the index
            // 4, writes slot 4 % 4 = 0 over the oldest name, and the next line brings the index
            // back to 0.
            history[++historyIndex % history.length] = txt;
            historyIndex = historyIndex % history.length;
        }
    }

    @Override
    public boolean openScreen(Class<?> clazz) {
        // These convenience overloads all target BaseFragmentActivity and pass no activity; the
        // four-argument overload later discards this intent's target and keeps only its extras and
        // flags.
        Intent intent = new Intent(MainApplication.Companion.getMainContext(), BaseFragmentActivity.class);
        return openScreen(clazz, intent, null, false);
    }

    @Override
    public boolean openScreen(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(MainApplication.Companion.getMainContext(), BaseFragmentActivity.class);
        // The bundle's entries become the extras that the four-argument overload copies onto the
        // launched intent.
        intent.putExtras(bundle);
        return openScreen(clazz, intent, null, false);
    }

    @Override
    public boolean openScreen(Class<?> clazz, String id) {
        Intent intent = new Intent(MainApplication.Companion.getMainContext(), BaseFragmentActivity.class);
        intent.putExtra("id", id);
        return openScreen(clazz, intent, null, false);
    }

    @Override
    public void openProfileMediaGallery(Activity activity, Bundle bundle) {
        // When checkPermissions returns true the gallery starts right away; otherwise the lambda
        // starts it later, and only if it reports every permission granted. Both branches build
        // the same intent.
        if (PermissionHelper.checkPermissions(NotificationHelper.getInstance().getMainActivity(), 1007, true, (deniedPermissions, allPermissionsGranted) -> {
            if (allPermissionsGranted) {
                Intent intent = new Intent(activity, SCProfileMediaGaleryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                activity.startActivity(intent);
            }
        })) {
            Intent intent = new Intent(activity, SCProfileMediaGaleryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Activity activity, int requestCode, Bundle bundle) {
        // Despite the generic name, this always opens SCProfileMediaGaleryActivity; the result
        // returns to the given activity under requestCode, on either the immediate path or the
        // callback path.
        if (PermissionHelper.checkPermissions(NotificationHelper.getInstance().getMainActivity(), 1007, true, (deniedPermissions, allPermissionsGranted) -> {
            if (allPermissionsGranted) {
                Intent intent = new Intent(activity, SCProfileMediaGaleryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                activity.startActivityForResult(intent, requestCode);
            }
        })) {
            Intent intent = new Intent(activity, SCProfileMediaGaleryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public String getScreenName(int i) {
        // For i > 0 it reads i entries back from the newest, without wrapping: with historyIndex
        // 2, i = 1 returns history[1]. While the index is 0 or -1 it returns "", even after the
        // ring has wrapped.
        if (i > 0) {
            if (historyIndex >= 1)
                return history[historyIndex - i];
            else
                return "";
        } else {
            if (historyIndex < 0)
                return "";
            // For i = 0 this is the newest name; the earlier check keeps an empty history from
            // reading index -1.
            return history[historyIndex - i];
        }
    }

    @Override
    public void startEditGalleryActivity(Activity activity, Fragment fragment, int requestCode, Bundle bundle) {
        if (PermissionHelper.checkPermissions(NotificationHelper.getInstance().getMainActivity(), 1007, true, (deniedPermissions, allPermissionsGranted) -> {
            if (allPermissionsGranted) {
                Intent intent = new Intent(activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                // Starting from the fragment delivers the result to the fragment's
                // onActivityResult; with no fragment it goes to the activity.
                if (fragment == null) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            }
        })) {
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (fragment == null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    public boolean startIntentForResult(Class<?> clazz, Activity activity, Intent intent, int requestCode) {
        // The class argument is not used; a null activity returns false, and no launch is
        // attempted.
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setRegistrationComplete(boolean complete) {
        this.active = complete;
    }

    @Override
    public void startEditGalleryActivity(Activity activity, Bundle bundle) {
        if (PermissionHelper.checkPermissions(NotificationHelper.getInstance().getMainActivity(), 1007, true, (deniedPermissions, allPermissionsGranted) -> {
            if (allPermissionsGranted) {
                Intent intent = new Intent(activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                activity.startActivity(intent);
            }
        })) {
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public void openGallery(Activity activity, GalleryType.GallerySelectType galleryEnum, int requestCode, Bundle bundle) {
        Intent intent = buildGalleryIntent(activity, galleryEnum, bundle);
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private Intent buildGalleryIntent(Activity activity, GalleryType.GallerySelectType galleryEnum, Bundle bundle) {
        // No callback is passed, so if permissions are missing this returns null and the callers
        // simply return, with no later launch once the permissions are granted.
        if (!PermissionHelper.checkPermissions(NotificationHelper.getInstance().getMainActivity(), 1007, true, null)) {
            return null;
        }

        Intent intent = new Intent(activity, ZangiFileGalleryActivity.class);
        // The selection type travels under DESTINATION_ENUM_KEY, and the optional bundle is merged
        // after it.
        intent.putExtra("DESTINATION_ENUM_KEY", galleryEnum);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    @Override
    public void openGallery(Fragment fragment, GalleryType.GallerySelectType galleryEnum, int requestCode, Bundle bundle) {
        // The fragment's host activity is used as the intent's context, but the fragment is the
        // one that starts it and so receives the result.
        Intent intent = buildGalleryIntent(fragment.getActivity(), galleryEnum, bundle);
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void openGallery(Activity activity, GalleryType.GallerySelectType galleryEnum, Bundle bundle) {
        // Both paths go through buildGalleryIntent, which runs the permission check again before
        // building the intent.
        if (PermissionHelper.checkPermissions(NotificationHelper.getInstance().getMainActivity(), 1007, true, (deniedPermissions, allPermissionsGranted) -> {
            if (allPermissionsGranted) {
                activity.startActivity(buildGalleryIntent(activity, galleryEnum, bundle));
            }
        })) {
            activity.startActivity(buildGalleryIntent(activity, galleryEnum, bundle));
        }
    }


    @Override
    public boolean openScreen(Class<?> clazz, Intent intent, Activity activity, Boolean isHomeAcitity) {
        // Timing splits cover intent building up to the launch and are dumped to the log at the
        // end of the call.
        TimingLogger timings = new TimingLogger("AAA", "pf -> showFragment");
        timings.addSplit("A");
        Logger.info(TAG, "!!!!! Showing " + clazz);
        Logger.info(TAG, "Current Screen!!!!!" + getScreenName(0));
        Intent detailIntent;
        Context context = MainApplication.Companion.getMainContext();
        // The requested class picks the host: HomeActivity launches itself with SINGLE_TOP and
        // CLEAR_TOP so an existing instance is reused and the activities above it are removed;
        // other classes are shown inside a host activity.
        if (clazz.equals(HomeActivity.class)) {
            detailIntent = new Intent(context, HomeActivity.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (BaseFragmentActivity.sInstance != null && HomeActivity.getInstance() != null) {
                Logger.info(TAG, "BaseActivity finished!!!!!");
            }
        } else if (clazz.equals(ConversationFragment.class)) {
            timings.addSplit("B");
            // Conversations are hosted in EmptyActivity with SINGLE_TOP, so a host already at the
            // top is reused and no second one is stacked.
            detailIntent = new Intent(context, EmptyActivity.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // While a call screen exists, PREVIOUS_IS_TOP is added, and if no HomeActivity
            // instance exists CLEAR_TOP is added as well.
            if (CallingFragmentActivity.getInstance() != null) {
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                if (HomeActivity.getInstance() == null) {
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }
        } else if (clazz.equals(MessageForwardFragment.class)) {
            detailIntent = new Intent(context, ForwardMessageActivity.class);
        } else {
            detailIntent = new Intent(context, BaseFragmentActivity.class);
        }

        // The caller's flags are merged only when it supplied extras; an intent with no extras
        // passes neither its flags nor its action value.
        if (intent.getExtras() != null) {
            detailIntent.putExtras(intent.getExtras());
            detailIntent.addFlags(intent.getFlags());
            // The action value is rewritten as an int; getInt returns 0 when the key is missing.
            detailIntent.putExtra(AppConstants.zangiActionName, intent.getExtras().getInt(AppConstants.zangiActionName));
        }
        Logger.info(TAG, "Show fragment!!!!!" + clazz.getCanonicalName());
        // The Class object is Serializable, so the launched host receives the requested class
        // itself under this key.
        detailIntent.putExtra("com.zalrebex.sociosnetwork.FragmentName", clazz);
        // The launch goes through the application context rather than an activity, which requires
        // NEW_TASK.
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        MainApplication.Companion.getMainContext().startActivity(detailIntent);
        // Records the screen after the launch request is sent, so getScreenName(0) during this
        // call still returns the previous screen.
        setCurrentScreenName(clazz.getCanonicalName());
        timings.dumpToLog();
        return true;
    }

    @Override
    public boolean openScreen(String className) {
        try {
            // Class.forName needs the fully qualified binary name; a failed lookup is logged and
            // reported as false, and no screen opens.
            Class<?> clazz = Class.forName(className);
            return openScreen(clazz, new Intent(MainApplication.Companion.getMainContext(), BaseFragmentActivity.class), null, false);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean startIntent(Class<?> clazz, Intent intent, Activity activity) {
        Intent detailIntent;
        Context context = MainApplication.Companion.getMainContext();
        if (clazz.equals(HomeActivity.class)) {
            detailIntent = new Intent(context, HomeActivity.class);
        } else if (clazz.equals(ConversationFragment.class)) {
            // Conversations are handed to ChatScreenManager, and no activity is started here, yet
            // the screen is still recorded in the history.
            ChatScreenManager.INSTANCE.openConversation(intent, null, null);
            setCurrentScreenName(clazz.getCanonicalName());
            return true;
        } else {
            detailIntent = new Intent(context, BaseFragmentActivity.class);
        }
        // As in openScreen, the caller's flags are merged only when it supplied extras, and
        // NEW_TASK is added because the application context starts the activity.
        if (intent.getExtras() != null) {
            detailIntent.putExtras(intent.getExtras());
            detailIntent.addFlags(intent.getFlags());
        }
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        detailIntent.putExtra("com.zalrebex.sociosnetwork.FragmentName", clazz);
        Logger.info(TAG, "Show fragment!!!!!" + clazz.getCanonicalName());

        MainApplication.Companion.getMainContext().startActivity(detailIntent);
        setCurrentScreenName(clazz.getCanonicalName());

        return true;
    }

    @Override
    public void runOnUiThread(Runnable r) {
        // With no main activity the runnable is only logged and never runs, so callers cannot rely
        // on it executing.
        if (NotificationHelper.getInstance().getMainActivity() != null) {
            NotificationHelper.getInstance().getMainActivity().runOnUiThread(r);
        } else {
            Logger.error(ScreenNavigator.class.getCanonicalName(), "No Main activity");
        }
    }

    @Override
    public void openHomeScreen() {
        Logger.info("devtag", "--------<          checkEmailIsSuccessAndShowHomeScreen");
        // A user with a display name but no full name goes home if the session continues;
        // otherwise they resume registration. Everyone else goes home or to the login screen,
        // depending on the same session check.
        if (UserProfileHelper.INSTANCE.hasDisplayName() && !UserProfileHelper.INSTANCE.hasFullName()) {
            if (SessionManager.INSTANCE.isContinue()) {
                openScreen(HomeActivity.class);
            } else {
                Activity activity = NotificationHelper.getInstance().getMainActivity();
                // The instanceof test allows the cast on the next line; the main activity is read
                // again there rather than reusing this local.
                if (activity instanceof RegistrationActivity) {
                    RegistrationActivity activity1 = (RegistrationActivity) NotificationHelper.getInstance().getMainActivity();
                    FragmentManager manager = activity1.getSupportFragmentManager();
                    // The top back-stack entry names the registration step currently shown; this
                    // call requires at least one entry on the back stack.
                    String tag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
                    Intent intent = new Intent(NotificationHelper.getInstance().getCurrentActivity(), RegistrationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // valueOf needs the tag to match a StackEnum constant exactly; an empty tag or
                    // the promo page step both fall back to SHOW_SC_PROMO_PAGE.
                    if (!TextUtils.isEmpty(tag) && RegistrationActivity.StackEnum.valueOf(tag) != RegistrationActivity.StackEnum.SHOW_SC_PROMO_PAGE) {
                        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.StackEnum.valueOf(tag));
                    } else {
                        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.StackEnum.SHOW_SC_PROMO_PAGE);
                    }
                    MainApplication.Companion.getMainContext().startActivity(intent);
                    // UPDATE_REFERENCE_SCREEN is posted right after the relaunch request, with no
                    // payload.
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_REFERENCE_SCREEN, null);
                } else {
                    // When some other activity is in front, registration starts at the add-profile
                    // step instead of resuming a back-stack step.
                    showRegistrationScreen(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN);
                }
            }
        } else {
            if (SessionManager.INSTANCE.isContinue()) {
                openScreen(HomeActivity.class);
            } else {
                showRegistrationScreen(RegistrationActivity.StackEnum.SHOW_SC_LOGIN_SCREEN);
            }
        }
    }

    @Override
    public boolean openCallScreen() {
        Intent detailIntent = new Intent(MainApplication.Companion.getMainContext(), CallingFragmentActivity.class);

        try {
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // CLEAR_TOP with NEW_TASK removes any activities stacked above an existing call screen
            // when it is brought forward.
            detailIntent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP));
            detailIntent.putExtras(new Bundle());
            Logger.info(TAG, "!!!!!showCallScreen ");
            // A call screen that is showing its busy state is finished before the new launch, so
            // the request does not land on it.
            if (CallingFragmentActivity.getInstance() != null && CallingFragmentActivity.getInstance().isBusyScreen()) {
                CallingFragmentActivity.getInstance().finish();
            }

            // The intent is stored in CallingFragmentActivity's static field before either launch
            // path runs.
            CallingFragmentActivity.intent = detailIntent;
            if (CallingFragmentActivity.getInstance() != null) {
                MainApplication.Companion.getMainContext().startActivity(detailIntent);
            } else {
                // With no call screen instance, the launch goes through a PendingIntent with flags
                // 0; send can throw CanceledException, which the catch below turns into false.
                PendingIntent pendingIntent = PendingIntent.getActivity(MainApplication.Companion.getMainContext(), 98765,
                        detailIntent, 0);
                pendingIntent.send();
                if (DeviceManager.INSTANCE.isXiaomi()) {
                    // if the call screen still hasn't opened after a while, flag the Xiaomi permission check
                    TimerTask task = new TimerTask() {

                        @Override
                        public void run() {
                            // After the delay, the check fires only if the call screen still has
                            // no instance while an AvSession is active.
                            if (CallingFragmentActivity.getInstance() == null && AvSession.findActiveSession() != null) {
                                Logger.info(TAG, "tag");

                                // Writes false under the XIA0MI_PERMISSION_CHECK key in the
                                // configuration service.
                                ScreenNavigator.this.getConfigurationService().putBoolean(
                                        "com.zalrebex.sociosnetwork.XIA0MI_PERMISSION_CHECK", false);
                            }
                        }
                    };
                    Timer timer = new Timer();
                    // Runs once, 5000 ms later, on a new Timer thread; nothing cancels it if the
                    // screen opens sooner.
                    timer.schedule(task, 5000);
                }

            }

        } catch (Exception e) {
            // Any failure while building or sending the intent is logged and reported as false,
            // and no retry is made.
            Logger.error(TAG, e.getMessage(), e);
            return false;
        }

        return true;
    }
}
