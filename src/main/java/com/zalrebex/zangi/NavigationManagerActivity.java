/*
 * Turns a tapped notification's action number into navigation. The four routes are the home screen
 * on a chosen tab, a chat, the contact-sharing tab, or a chat shown inside a visible video call.
 * When no home, calling or chat screen exists, onCreate posts a task that either handles
 * ACTION_SHOW_SMS itself or forwards the extras to NavigationManagerSplashActivity in a cleared
 * task. Otherwise it dispatches at once. Tab choices are written both to the audio helper's shared
 * launch bundle and to the intent extras.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.zangi.actions.NavigationTarget;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;

public class NavigationManagerActivity extends Activity {

    private static final String TAG = NavigationManagerActivity.class.getCanonicalName();
    /**
     * Action codes compared with the integer under AppConstants.zangiActionName. handleAction acts
     * only on 3, 4, 7 and 8; 0, 1 and 2 match no case and do nothing.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;
    public static final int ACTION_SHOW_HOME_PAGE = 8;

    /**
     * Finishes each of the four chat-related screens that ChatScreenManager still holds. The
     * holder and what it returns are both null-checked, so a screen that is absent or already
     * released is skipped.
     */
    private void clearActivitiesForNewConversation() {
        if (ChatScreenManager.INSTANCE.getContactInfoActivity() != null && ChatScreenManager.INSTANCE.getContactInfoActivity().get() != null) {
            ChatScreenManager.INSTANCE.getContactInfoActivity().get().finish();
        }
        if (ChatScreenManager.INSTANCE.getMapLocationPicker() != null && ChatScreenManager.INSTANCE.getMapLocationPicker().get() != null) {
            ChatScreenManager.INSTANCE.getMapLocationPicker().get().finish();
        }
        if (ChatScreenManager.INSTANCE.getFileGalleryActivity() != null && ChatScreenManager.INSTANCE.getFileGalleryActivity().get() != null) {
            ChatScreenManager.INSTANCE.getFileGalleryActivity().get().finish();
        }
        if (ChatScreenManager.INSTANCE.getGroupMembersActivity() != null && ChatScreenManager.INSTANCE.getGroupMembersActivity().get() != null) {
            ChatScreenManager.INSTANCE.getGroupMembersActivity().get().finish();
        }
    }

    /**
     * Returns at once when there are no extras or no action key. Otherwise getInt would give 0,
     * which matches no case anyway. onCreate passes getIntent(), so the getIntent() reads below
     * see the same extras as the parameter.
     */
    private void handleAction(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.get(AppConstants.zangiActionName) == null) {
            return;
        }

        Logger.info(TAG, "Action=" + bundle.getInt(AppConstants.zangiActionName));
        int action = bundle.getInt(AppConstants.zangiActionName);
        switch (action) {
            case ACTION_SHOW_HOME_PAGE:
                // Pending notifications are cleared before HomeActivity opens. Unlike the other
                // routes, no tab position is written here.
                NotificationHelper.getInstance().clearPendingNotifications();
                NotificationHelper.getInstance().getAudioHelper().openScreen(HomeActivity.class);
                break;
            case ACTION_SHOW_MISSED_CALL: {
                // With no calling screen, the flag is stored as false, while the splash activity
                // stores true under the same key. Then tab 2 opens and the badge broadcast is
                // sent. During a call only tab 2 is opened.
                if (CallingFragmentActivity.getInstance() == null) {
                    NotificationHelper.getInstance().getConfigService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false);
                    showHomeScreen(2);
                    MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.zalrebex.sociosnetwork.ScreenRecent.badge"));
                } else {
                    showHomeScreen(2);
                    Logger.info(TAG, "has calling activity");
                }
            }
            break;
            case ACTION_SHOW_SMS: {
                MsgNotification msgNot = bundle.getParcelable(AppConstants.unreadMsgAction);
                // jid falls back to an empty string when the notification parcel is missing, so
                // the video-call broadcast never carries null.
                String jid = msgNot != null ? msgNot.getJid() : "";
                if ((msgNot != null) && (msgNot.isGroup())) {
                    NotificationHelper.getInstance().removeNotificationState(jid);
                }

                // The hideCallAction flag on the launching intent also cancels the missed-call
                // notification.
                if (getIntent().getBooleanExtra(AppConstants.hideCallAction, false)) {
                    NotificationHelper.getInstance().cancelMissedCallNotification();
                }

                // While a calling screen exists and the video screen is visible, no activity
                // opens. A broadcast with the jid and show=true asks the call screen to show the
                // chat.
                if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible) {
                    Logger.info(TAG, "!!!!!Start for video");
                    sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.zalrebex.sociosnetwork.c_jid", jid).putExtra("show", true));
                } else {
                    // Closing system dialogs collapses the notification shade before the chat
                    // opens.
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    MainApplication.Companion.getMainContext().sendBroadcast(closeDialog);

                    ChatScreenManager.INSTANCE.setOpenedFromNotification(true);
                    // The launching extras are changed in place with SHOW_CHAT and tab 1. That
                    // same bundle feeds both the HomeActivity intent, through putExtras, and
                    // openConversation.
                    Bundle notificationBundle = getIntent().getExtras();
                    notificationBundle.putSerializable("com.zalrebex.sociosnetwork.NAVIGATION_TYPE", NavigationTarget.SHOW_CHAT);

                    Logger.info(TAG, "!!!!!Start direct");
                    NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 1);
                    Intent i = new Intent(AppConstants.currentTabAction);
                    notificationBundle.putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 1);
                    i.putExtras(notificationBundle);
                    // An existing HomeActivity receives the tab intent. Without one,
                    // ChatScreenManager opens the conversation straight from the bundle.
                    if (HomeActivity.getInstance() != null) {
                        NotificationHelper.getInstance().getAudioHelper().openScreen(HomeActivity.class, i, null, false);
                    } else {
                        ChatScreenManager.INSTANCE.openConversation(notificationBundle, null, null);
                    }
                }
            }
            break;
            case ACTION_SHOW_CONTSHARE_SCREEN: {
                // Only without a calling screen: the extras get SHOW_CONTACT and tab 3,
                // HomeActivity opens on that tab, and the contact notification is then cancelled.
                // During a call the tap is only logged.
                if (CallingFragmentActivity.getInstance() == null) {
                    Bundle notificationBundle = getIntent().getExtras();
                    notificationBundle.putSerializable("com.zalrebex.sociosnetwork.NAVIGATION_TYPE", NavigationTarget.SHOW_CONTACT);
                    notificationBundle.putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 3);
                    NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 3);
                    Intent i = new Intent(AppConstants.currentTabAction);
                    i.putExtras(notificationBundle);
                    NotificationHelper.getInstance().getAudioHelper().openScreen(HomeActivity.class, i, null, false);
                    NotificationHelper.getInstance().cancelContactNotification();
                } else {
                    Logger.info(TAG, "has calling activity");
                }
            }
            break;
        }
    }

    /**
     * Writes position to the launch bundle and to the intent, and copies the action number and
     * missed-call display number from the launching extras. For example, the missed-call route
     * passes 2, so the intent carries CURRENT_TAB_POSITION=2 and action 7. The launching intent
     * must have extras.
     */
    private void showHomeScreen(int position) {
        NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", position);
        Intent i = new Intent(AppConstants.currentTabAction);
        i.putExtra("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", position);
        i.putExtra(AppConstants.zangiActionName, getIntent().getExtras().getInt(AppConstants.zangiActionName));
        i.putExtra(AppConstants.missedCallDisplayNumberAction, getIntent().getExtras().getString(AppConstants.missedCallDisplayNumberAction));
        NotificationHelper.getInstance().getAudioHelper().openScreen(HomeActivity.class, i, null, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);

        // No app screen is alive yet: route through the splash activity, except for chat messages
        if (HomeActivity.getInstance() == null &&
                CallingFragmentActivity.getInstance() == null &&
                ChatScreenManager.INSTANCE.getActivityRef() == null) {

            // The routing is posted to the main thread's queue, so it runs after onCreate has
            // returned.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // NEW_TASK together with CLEAR_TASK removes the current task's activities and
                    // starts the splash activity in a fresh one, carrying all original extras.
                    Bundle extras = getIntent().getExtras();
                    Intent intent = new Intent(MainApplication.Companion.getMainContext(), NavigationManagerSplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (extras != null) {
                        intent.putExtras(extras);
                        // A missing action key reads as 0 here, so such a launch takes the splash
                        // path.
                        if(extras.getInt(AppConstants.zangiActionName) == ACTION_SHOW_SMS) {
                            handleAction(getIntent());
                        } else {
                            startActivity(intent);
                        }
                    } else {
                        startActivity(intent);
                    }
                }
            });
        } else {
            handleAction(getIntent());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "!!!!!onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "!!!!!onNewIntent");
    }

    // This activity only dispatches the action, so it closes itself right after resuming
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // On API 21 and later, finishAfterTransition lets a running exit transition play before
        // finishing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "!!!!!onResume");
    }
}
