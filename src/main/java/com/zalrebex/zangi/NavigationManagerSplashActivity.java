/*
 * Handles three actions in the case NavigationManagerActivity forwards here: missed call, chat and
 * contact sharing, read from the same extras keys. How a chat opens depends on which screens are
 * alive: a resumed chat screen, a visible video call, an existing HomeActivity, or none of these.
 * The missed-call route and the chat route with no HomeActivity start HomeActivity through the
 * audio helper's startIntent; the contact route uses openScreen. Tab choices go into both the
 * shared launch bundle and the intent extras.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.actions.NavigationTarget;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;
import com.zalrebex.zangi.screens.sms.ConversationFragment;

/**
 * Fallback router used when no app screen was alive. It shows the main layout and dispatches the
 * action of each intent it gets once, on the resume that follows.
 */
public class NavigationManagerSplashActivity extends Activity {

    private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();
    /**
     * Same codes and values as in NavigationManagerActivity. Codes without a case here, such as 8,
     * are ignored.
     */
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;
    private static final long delayTime = 1000;

    /**
     * Once onResume has removed the action key, this returns early, so a later resume navigates
     * nowhere.
     */
    private void handleAction(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.get(AppConstants.zangiActionName) == null) {
            return;
        }

        Logger.info(TAG, "Action=" + bundle.getInt(AppConstants.zangiActionName));
        int action = bundle.getInt(AppConstants.zangiActionName);
        switch (action) {
            case ACTION_SHOW_MISSED_CALL: {
                if (CallingFragmentActivity.getInstance() == null) {
                    // Stores true under the flag that NavigationManagerActivity sets to false,
                    // then opens tab 2 and sends the badge broadcast. During a call nothing opens.
                    NotificationHelper.getInstance().getConfigService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", true);
                    showHomeScreen(2);
                    MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.zalrebex.sociosnetwork.ScreenRecent.badge"));
                } else {
                    Logger.info(TAG, "has calling activity");
                }
            }
            break;
            case ACTION_SHOW_SMS: {
                MsgNotification msgNot = bundle.getParcelable(AppConstants.unreadMsgAction);
                // The empty fallback matters only for the video-call broadcast, the one place jid
                // is used here.
                String jid = msgNot != null ? msgNot.getJid() : "";

                if (getIntent().getBooleanExtra(AppConstants.hideCallAction, false)) {
                    NotificationHelper.getInstance().cancelMissedCallNotification();
                }
                // A chat screen that is still referenced, alive and not paused opens the
                // conversation directly from the intent.
                if (ChatScreenManager.INSTANCE.getActivityRef() != null && ChatScreenManager.INSTANCE.getActivityRef().get() != null && !ChatScreenManager.INSTANCE.getPaused()) {
                    ChatScreenManager.INSTANCE.openConversation(intent, null, null);
                    Logger.info(TAG, "!!!!!Start from calling chat");
                } else if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible) {
                    Logger.info(TAG, "!!!!!Start for video");
                    sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.zalrebex.sociosnetwork.c_jid", jid).putExtra("show", true));
                } else {
                    // With HomeActivity alive, the conversation screen opens with the raw extras
                    // only when ChatScreenManager holds no reference at all. A reference whose
                    // screen is gone or paused falls through the first check and leads to no
                    // navigation here.
                    if (HomeActivity.getInstance() != null) {

                        Bundle notificationBundle = getIntent().getExtras();

                        if (ChatScreenManager.INSTANCE.getActivityRef() == null) {
                            NotificationHelper.getInstance().getAudioHelper().openScreen(ConversationFragment.class, notificationBundle);
                            Logger.info(TAG, "!!!!!Start home 1");
                        }
                        Logger.info(TAG, "!!!!!Start home");
                    } else {
                        // With no HomeActivity, the extras are changed in place with SHOW_CHAT and
                        // tab 1, which is also written to the launch bundle.
                        Bundle notificationBundle = getIntent().getExtras();
                        notificationBundle.putSerializable("com.zalrebex.sociosnetwork.NAVIGATION_TYPE", NavigationTarget.SHOW_CHAT);

                        Logger.info(TAG, "!!!!!Start direct");
                        NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 1);
                        Intent i = new Intent(AppConstants.currentTabAction);
                        notificationBundle.putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 1);
                        i.putExtras(notificationBundle);
                        // This uses the three-argument startIntent, unlike the openScreen
                        // four-argument calls that pass false.
                        NotificationHelper.getInstance().getAudioHelper().startIntent(HomeActivity.class, i, null);
                    }
                }
            }
            break;
            case ACTION_SHOW_CONTSHARE_SCREEN: {
                // Same as the contact route in NavigationManagerActivity: SHOW_CONTACT and tab 3,
                // HomeActivity opened, then the contact notification cancelled, unless a call is
                // running.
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
     * Same tab and extras forwarding as NavigationManagerActivity.showHomeScreen, but launched
     * through startIntent. The current intent must have extras.
     */
    private void showHomeScreen(final int position) {
        NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", position);
        final Intent i = new Intent(AppConstants.currentTabAction);
        i.putExtra("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", position);
        i.putExtra(AppConstants.zangiActionName, getIntent().getExtras().getInt(AppConstants.zangiActionName));
        i.putExtra(AppConstants.missedCallDisplayNumberAction, getIntent().getExtras().getString(AppConstants.missedCallDisplayNumberAction));
        NotificationHelper.getInstance().getAudioHelper().startIntent(HomeActivity.class, i, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);
        // Only the layout is set here. Dispatch waits for onResume, so intents delivered later
        // through onNewIntent are handled the same way.
        setContentView(R.layout.main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "!!!!!onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the following onResume read this new intent, not the one that first
        // launched the activity.
        setIntent(intent);
        Logger.info(TAG, "!!!!!onNewIntent");
    }

    /**
     * handleAction runs on every resume; the action is then taken off the intent, so coming back
     * to this screen does not repeat the navigation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "!!!!!onResume");
        handleAction(getIntent());
        // Only the action key is removed. The other extras stay on the intent.
        getIntent().removeExtra(AppConstants.zangiActionName);
    }
}
