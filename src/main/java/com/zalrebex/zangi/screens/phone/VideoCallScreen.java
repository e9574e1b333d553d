/*
 * Runs the in-call video screen as a fragment. It binds the current call session (`AvSession`) to
 * a local camera preview and a remote GL renderer, lays both out for the display rotation, and
 * lets the user toggle camera, microphone and audio route. In portrait, a chat panel (`dragView`)
 * can slide up over the video; the video then shrinks to a half-width tile, and
 * `ChatScreenManager` opens or removes the conversation fragment. `SafeTimer` tasks drive the
 * toolbar call clock, the answering title, auto-hiding of controls and deferred chat-height
 * resets, and they post their view work to the UI thread. Attach/detach and create/destroy
 * register and remove listeners in pairs. Pause and resume save and restore, per call id, whether
 * local video was on.
 */
package com.zalrebex.zangi.screens.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.AppProxyVideoProducer;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.events.BluetoothStateListener;
import com.zalrebex.zangi.core.media.events.HeadsetPlugListener;
import com.zalrebex.zangi.core.media.events.RouteListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.SettingsManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.core.wrapper.StatisticsListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.extended.SoftKeyboardHandledLinearLayout;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallUtils;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.phone.callback.InCallListener;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.screens.phone.callback.VideoCallListener;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class VideoCallScreen extends BaseCallScreenFragment implements UiEventListener,
        VideoCallListener, StatisticsListener, BluetoothStateListener, HeadsetPlugListener, RouteListener {

    /**
     * Canonical class name, used as the log tag and also handed to `setPendingNumber` in the
     * constructor.
     */
    private static final String TAG = VideoCallScreen.class.getCanonicalName();

    /**
     * Remote stream target; `setupRemoteVideo` attaches it to the session only for incoming calls
     * that are not remotely held.
     */
    private NativeGL20RendererYUV remoteVideoView;
    /**
     * Local camera surface; it is detached from and re-added to `localVideoLayout` by
     * `startStopVideo`, and its size and matrix are set by `applyPreviewTransform` and
     * `applyRemoteTransform`.
     */
    private MyProxyVideoProducerPreview localVideoPreview;
    private ImageView toggleCameraImage;
    private View verticalDividerLine;
    private ImageView turnOnCameraButton;
    /**
     * Both menu items stay null until `onCreateOptionsMenu` runs, so every writer checks for null
     * and caches the wanted icon in `lastRouteIcon` or `lastCameraIcon`.
     */
    private MenuItem switchCameraMenuItem;
    private MenuItem speakerMenuItem;
    /**
     * Last resource passed to `setRouteIcon`, replayed when the menu is inflated after the route
     * was already chosen; it is 0 before any route is set.
     */
    int lastRouteIcon;
    int lastCameraIcon;

    /**
     * Session captured in `onCreateView`; when it is null there, the hosting activity is finished,
     * so most methods assume it is set.
     */
    private AvSession callManager;

    /**
     * Non-null only while the one-second call clock is scheduled; `startCallTimer` refuses to
     * start a second clock while it is set, and each cancel path resets it to null so a later
     * start can build a fresh timer.
     */
    private TimerTask answeringTimer = null;

    private LinearLayout endCallButton;
    private ImageView chooseCameraButton;
    private AbsoluteLayout remoteAbsLayout;
    private ImageView microphoneButton;
    private ImageView headsetOption;
    private ImageView bluetoothOption;
    private ImageView speakerOption;
    private RelativeLayout speakerOptions;
    private RelativeLayout bluetoothLayout;
    private RelativeLayout headsetLayout;
    private RelativeLayout speakerLayout;
    private Toolbar toolbar;
    private FrameLayout frameLayout;
    private FrameLayout remoteFrameLayout;
    private ImageView maximizeView;
    private String remoteNumber;

    private SoftKeyboardHandledLinearLayout rootLayout;
    private ImageView videoCallUnderline;
    /**
     * Set in `onCreateView` and cleared in `onDestroy`; weak, so a static holder does not keep a
     * destroyed fragment alive.
     */
    public static WeakReference<VideoCallScreen> activeInstance;
    /**
     * Static flag meaning the chat panel is up and the video is shown as tiles; several touch,
     * timer and event handlers branch on it, and it is reset to false on detach and destroy.
     */
    public static boolean isInFullScreen = false;
    public static boolean isVideoScreenVisible = false;
    private TextView timerTextView;
    private TextView low_data_tv;
    private LinearLayout layout_options;
    private LinearLayout layout_options_nested;
    private LinearLayout layoutLowDataInfo;
    /**
     * Keyed by AvSession.activeSessionId. handleLifecycle writes whether video was on when the
     * screen pauses, so the next resume for the same call can restart it. Entries are never
     * removed here, so one entry per call id stays for the process lifetime.
     */
    private static Map<String, Boolean> callStateMap = new HashMap<String, Boolean>();
    /**
     * Seeded from the headset manager in `onAttach` and then kept current by `onPlugged` and
     * `onUnplugged`; `toggleSpeakerOptions` uses it to enable or grey out the headset row.
     */
    private boolean isHeadsetConnected;
    private ImageView selectedImage;
    private TextView p2pCountTextView;
    private TextView videoP2pCountTextView;
    private TextView rxTextView;
    private TextView txTextView;
    private TextView avTextView;
    private TextView bcCountTextView;
    /**
     * Height of the open chat panel, computed once in `onCreateView` as screen height minus half
     * the screen width minus the navigation and status bars. For 1920x1080 with no navigation bar
     * and a 63 px status bar: 1920 - 540 - 0 - 63 = 1317.
     */
    private int maxChatHeight;
    private int screenWidth;
    private int screenHeight;
    /**
     * Auto-hide timer for on-screen controls, recreated each time controls are shown and nulled
     * when they hide.
     */
    private SafeTimer videoCallTimer;
    private SafeTimer videoOffTimer;
    /**
     * Delays the restore of the chat height by 200 ms after the soft keyboard hides.
     */
    private SafeTimer keyboardTimer;
    /**
     * Fires the answering title 1500 ms after the screen opens, unless an AUDIO event cancels it
     * first.
     */
    private SafeTimer audioWaitTimer;

    private FrameLayout poor_connection_layout;
    /**
     * Advanced only by the call clock tick; `handleLifecycle` compares it with `savedElapsedTime`
     * to detect a pause or resume that follows view creation within 4 seconds.
     */
    private long callElapsedTime;
    /**
     * Touch start point shared by the local-tile drag and by `handleChatSwipe`, which both write
     * `touchStartY`.
     */
    float touchStartX, touchStartY;
    /**
     * Accumulated tile offset from the last accepted move; `handleChatSwipe` also writes
     * `lastDragY` on ACTION_MOVE, so the next tile drag starts from that value.
     */
    float lastDragX, lastDragY;
    float dragX, dragY;
    float deltaX, deltaY;

    private RelativeLayout dragView;
    /**
     * Starts true, so the first elapsed-time tick of the call clock calls `enableAudioWhileCall`
     * once; the flag then stops repeated enabling or disabling on every tick.
     */
    private boolean isAudioDisabled = true;
    /**
     * Pending answering-title task; non-null means the screen is still waiting for audio.
     */
    private TimerTask audioWaitTask = null;
    private boolean isBluetoothConnected;

    /**
     * Decides low-data mode once, per fragment instance. The Wi-Fi setting counts only when the
     * network type matches TYPE_WIFI. The cellular setting counts for TYPE_MOBILE and
     * TYPE_ETHERNET. For example, the cellular setting on while the type equals TYPE_MOBILE gives
     * true, but the same setting on Wi-Fi gives false.
     */
    public VideoCallScreen() {

        setPendingNumber(TAG);
        setCurrentScreen(ScreenId.VIDEO_CALL);
        boolean isWifiBundWidth = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeWiWiResource, false);
        boolean isCellularBundWidth = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeCellularResource, false);
        int networkType = ZangiEngine.getInstance().getNetworkService().getCount();
        isLowDataMode = (isWifiBundWidth && networkType == ConnectivityManager.TYPE_WIFI) || (isCellularBundWidth && networkType == ConnectivityManager.TYPE_MOBILE) || (isCellularBundWidth && networkType == ConnectivityManager.TYPE_ETHERNET);
        Logger.warning(TAG, "usageIsBundWidth:   " + isLowDataMode);
    }

    /**
     * Final and set only in the constructor; when true, the low-data info strip is shown while the
     * chat is closed and hidden while it is open.
     */
    private final boolean isLowDataMode;

    /**
     * When `checkPermissions` returns true, the video toggles at once. Otherwise the callback
     * toggles it later, and only if the result reports the permission granted, so a denial leaves
     * the video state unchanged.
     */
    OnClickListener chooseCameraClickListener = view -> {
        if (PermissionHelper.checkPermissions(getActivity(), 1009, true, (deniedPermissions, permissionGranted) -> {
            if (permissionGranted) {
                toggleVideo();
            }
        })) {
            toggleVideo();
        }
    };

    /**
     * The three route listeners share a pattern. Each switches the audio route, updates the route
     * icon and mic mute, closes the options popup, and hides the row of the route just chosen
     * while showing the other two.
     */
    OnClickListener bluetoothClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            NotificationHelper.getInstance().getAudioRouteService().routeToBluetooth();
            setRouteIcon(R.drawable.bluetooth);
            callManager.setMicMuted(false);

            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
        }
    };

    OnClickListener headsetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            NotificationHelper.getInstance().getAudioRouteService().routeToEarpiece();

            setRouteIcon(R.drawable.headset);
            callManager.setMicMuted(false);

            bluetoothLayout.setVisibility(View.VISIBLE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.GONE);
            speakerLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Unlike the bluetooth and headset choices, the speaker route sets the mic muted flag to true.
     */
    OnClickListener speakerClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            NotificationHelper.getInstance().getAudioRouteService().routeToSpeaker();

            setRouteIcon(R.drawable.speaker);
            callManager.setMicMuted(true);

            bluetoothLayout.setVisibility(View.VISIBLE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);

        }
    };

    /**
     * Closes the route popup first so it does not stay open over the controls, then flips the
     * microphone state.
     */
    OnClickListener microphoneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (speakerOptions.getVisibility() == View.VISIBLE) {
                speakerOptions.setVisibility(View.INVISIBLE);
            }
            toggleMicrophone(microphoneButton);
        }
    };

    /**
     * Handles requests to show the chat during the call. It ignores them in landscape, because the
     * chat panel only exists in portrait. If the conversation from the intent is already open and
     * the panel is up, it marks the conversation read, cancels its notification and refreshes the
     * badge. If the conversation is open but the panel is down, it slides the panel up when "show"
     * is set. Otherwise it opens the conversation into `conversation_list_layout` and then slides
     * the panel up.
     */
    private BroadcastReceiver showChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context p_context, Intent p_intent) {

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            boolean isShow = p_intent.getBooleanExtra("show", false);
            if (display.getHeight() < display.getWidth()) {
                return;
            }
            Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "VIDEO_CALL" + isShow);
            if (ChatScreenManager.INSTANCE.isConversationOpen(p_intent.getStringExtra("com.zalrebex.sociosnetwork.c_jid"))) {
                if (isInFullScreen) {
                    ZangiEngine.getInstance().getConversationStore().markConversationAsRead(ChatScreenManager.INSTANCE.getCurrentConversationJid());
                    getAppInstance().cancelChatNotification(ChatScreenManager.INSTANCE.getCurrentConversationJid());
                    if (getActivity() != null) {
                        BadgeManager.INSTANCE.refreshBadge();
                    }
                } else {
                    if (isShow) {
                        slideChat(true);
                    }
                }
            } else {
                if (isShow) {
                    ChatScreenManager.INSTANCE.setInVideoCall(true);
                    ChatScreenManager.INSTANCE.openConversation(p_intent, getActivity(), R.id.conversation_list_layout);
                    if (!isInFullScreen && isShow) {
                        slideChat(true);
                    }
                }
            }
        }
    };

    /**
     * Disables the button during teardown so a second tap cannot start a second hang-up. The call
     * clock and the answering wait are cancelled before `hangUpCall`, so neither can write the
     * toolbar title afterwards.
     */
    OnClickListener endCallClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            endCallButton.setEnabled(false);
            if (answeringTimer != null) {
                callTimer.cancel();
                callTimer.purge();
                answeringTimer.cancel();
                answeringTimer = null;
            }
            if (audioWaitTask != null) {
                audioWaitTask.cancel();
                audioWaitTask = null;
                audioWaitTimer.cancel();
                audioWaitTimer.purge();
            }
            hangUpCall();
            endCallButton.setEnabled(true);
        }
    };

    private SafeTimer callTimer;
    /**
     * Snapshot of `callElapsedTime` taken at the end of `onCreateView`; it is the baseline for the
     * 4-second window in `handleLifecycle`.
     */
    private long savedElapsedTime = 0;

    /**
     * Same logic as `switchCamera`. With video on, the flag passed to `setCallAudioMute` depends
     * on the current camera: true when it is not the front camera, false when it is. With video
     * off, the tap instead starts the video and places the local tile at half the screen width.
     */
    OnClickListener switchCameraClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (callManager.isVideoOn()) {
                if (!callManager.isFrontCamera()) {
                    setCallAudioMute(true);

                } else {
                    setCallAudioMute(false);
                }
            } else {
                startStopVideo(true);
                setLocalVideoPosition(screenWidth / 2, (screenWidth / 2));
                turnOnCameraButton.setBackgroundResource(R.drawable.switch_camera);
                turnOnCameraButton.bringToFront();
            }
        }
    };

    private RelativeLayout slidingLayout;

    private RelativeLayout localVideoLayout;

    /**
     * The toolbar home button flips the chat panel between open and closed; the route popup is
     * closed first.
     */
    private void onHomePressed() {

        if (speakerOptions.getVisibility() == View.VISIBLE) {
            speakerOptions.setVisibility(View.INVISIBLE);
        }
        Logger.info(TAG, "sendMessageClickListener");
        slideChat(!isChatMaximized);
        isVideoScreenVisible = true;
    }

    /**
     * The maximize button on the tile closes the chat panel and returns to full video.
     */
    OnClickListener maximizeClickListener = v -> slideChat(false);

    /**
     * Everything registered here is undone in `onDetach`: three audio listeners and
     * `showChatReceiver`. The bluetooth and headset flags are seeded here so the route popup is
     * correct before any change event arrives.
     */
    @Override
    public void onAttach(Activity p_activity) {
        super.onAttach(p_activity);
        getAppInstance().getAudioRouteService().getBluetoothManager().addListener(this);
        getAppInstance().getAudioRouteService().getHeadsetManager().addListener(this);
        getAppInstance().getAudioRouteService().getRouteNotifier().addListener(this);
        isBluetoothConnected = getAppInstance().getAudioRouteService().getBluetoothManager().isAudioConnected();
        isHeadsetConnected = getAppInstance().getAudioRouteService().getHeadsetManager().isPlugged();
        getActivity().registerReceiver(showChatReceiver, new IntentFilter(AppConstants.showChatInVideoCallAction));
        Logger.info(TAG, "!!!!!onAttach");

    }

    /**
     * Starts the once-per-second toolbar clock, but only for an established call without a running
     * clock. Each tick picks the title: outgoing shows the hold text and, when a system call is
     * active, disables the audio controls; a remote hold shows its text; otherwise the elapsed
     * time is shown and the audio controls are re-enabled. Example: 125000 ms gives 2 minutes and
     * 125 - 120 = 5 seconds, so "02:05".
     */
    private void startCallTimer() {
        final Activity callActivity = getActivity();

        if (callManager != null && answeringTimer == null && callManager.isCallEstablished()) {
            callTimer = new SafeTimer("Timer In Call");
            answeringTimer = new TimerTask() {
                @Override
                public void run() {
                    if (callManager != null) {
                        // Final so it can be captured by the UI-thread lambda below; every branch
                        // assigns it before use.
                        final String text;
                        if (callManager.isOutgoing()) {
                            text = getString(R.string.call_on_hold);
                            callActivity.runOnUiThread(() -> {
                                if (getAppInstance().getAudioRouteService().isSystemCallActive() && !isAudioDisabled) {
                                    disableAudioWhileCall();
                                }
                            });
                        } else if (callManager.isRemoteHeld()) {
                            text = getString(R.string.is_on_anoter_call_hold);
                        } else {
                            if (timerTextView != null) {
                                callElapsedTime = SystemClock.elapsedRealtime() - callManager.getStartTime();

                                text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(callElapsedTime),
                                        TimeUnit.MILLISECONDS.toSeconds(callElapsedTime)
                                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callElapsedTime)));
                                callActivity.runOnUiThread(() -> {
                                    if (isAudioDisabled) {
                                        enableAudioWhileCall();
                                    }
                                });
                            } else {
                                text = "";
                            }
                        }

                        // The activity is captured when the clock starts, so ticks after detach
                        // still post to it.
                        if (callActivity != null) {
                            callActivity.runOnUiThread(() -> {
                                if (text != null) {
                                    toolbar.setTitle(text);
                                }
                            });
                        }
                    }
                }
            };
            callTimer.schedule(answeringTimer, 0, 1000);
        }
    }

    /**
     * Greys the camera and mic buttons to alpha 125 and disables them with the speaker menu item.
     * The flag keeps the tick from repeating this every second.
     */
    private void disableAudioWhileCall() {
        speakerMenuItem.setEnabled(false);
        chooseCameraButton.setEnabled(false);
        microphoneButton.setEnabled(false);
        chooseCameraButton.getBackground().setAlpha(125);
        microphoneButton.getBackground().setAlpha(125);
        isAudioDisabled = true;
        Logger.info(TAG, "disableAudioWhileCall from video call");
    }

    /**
     * Does nothing until the menu item and buttons exist; `speakerMenuItem` is set only in
     * `onCreateOptionsMenu`, so until then the flag stays true and the next tick retries.
     */
    private void enableAudioWhileCall() {
        if (speakerMenuItem != null && chooseCameraButton != null && microphoneButton != null) {
            speakerMenuItem.setEnabled(true);
            chooseCameraButton.setEnabled(true);
            microphoneButton.setEnabled(true);
            microphoneButton.getBackground().setAlpha(250);
            headsetOption.getBackground().setAlpha(250);
            bluetoothOption.getBackground().setAlpha(250);
            speakerOption.getBackground().setAlpha(250);
            Logger.info(TAG, "enableAudioWhileCall from video call !!!!!!!!!!!!!");
            isAudioDisabled = false;
        }
    }

    private void hideSpeakerOptions() {
        if (speakerOptions.getVisibility() == View.VISIBLE) {
            speakerOptions.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turning video off also hides the route popup and sets the off icon. If no remote video is
     * rendering, the call drops to an audio-only state: calls are disabled, the mic is unmuted
     * when the speakerphone is on, and the host activity, which must implement `InCallListener`,
     * is told via `processInCall(true)`. Turning video on re-attaches the drag listener and passes
     * true to `setCallAudioMute`.
     */
    private void toggleVideo() {
        if (callManager.isVideoOn()) {
            startStopVideo(false);
            hideSpeakerOptions();
            chooseCameraButton.setImageResource(R.drawable.video_unselect);

            if (!callManager.isRendering()) {
                CallUtils.setCallsEnabled(false);
                if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                    callManager.setMicMuted(false);
                }
                if (getActivity() != null) {
                    ((InCallListener) getActivity()).processInCall(true);
                }
            }
        } else {
            startStopVideo(true);
            localVideoLayout.setOnTouchListener(localVideoTouchListener);
            setCallAudioMute(true);
            chooseCameraButton.setImageResource(R.drawable.video_select);
        }
    }

    private void applyBottomCenterLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) AppUtils.dpToPx(32),
                (int) AppUtils.dpToPx(32));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, 0, 10);

    }

    private void applyTopLeftLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) AppUtils.dpToPx(32),
                (int) AppUtils.dpToPx(32));

        params.setMargins(20, 20, 0, 0);
    }

    /**
     * After each CAMERA_ROTATED notification, recomputes the layout and makes the preview recheck
     * its surface size. The `Unit` return satisfies the Kotlin callback type. `onDestroy` removes
     * the observer through `removeObserverFromAll`.
     */
    private void registerCameraRotationListener() {
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CAMERA_ROTATED, it -> {
            updateVideoLayout();
            localVideoPreview.onSurfaceTextureSizeChanged(null, 0, 0);
            return Unit.INSTANCE;
        });
    }

    /**
     * Usable window size from `Display.getSize`, which excludes system decoration such as the
     * navigation bar.
     */
    private int[] getDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int[] toReturn = new int[2];
        Point size = new Point();
        display.getSize(size);
        toReturn[0] = size.x;
        toReturn[1] = size.y;
        return toReturn;
    }

    /**
     * Physical display size. API 17 and up use `getRealMetrics`; API 14 to 16 call the hidden
     * raw-size getters by reflection; failures and older devices fall back to `getWidth` and
     * `getHeight`.
     */
    private int[] getRealDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int[] toReturn = new int[2];
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            toReturn[0] = realMetrics.widthPixels;
            toReturn[1] = realMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                Method executeRealHeightMethod = Display.class.getMethod("getRawHeight");
                toReturn[0] = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                toReturn[1] = (Integer) executeRealHeightMethod.invoke(display);
            } catch (Exception e) {
                toReturn[0] = display.getWidth();
                toReturn[1] = display.getHeight();
                Logger.error("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            toReturn[0] = display.getWidth();
            toReturn[1] = display.getHeight();
        }

        return toReturn;
    }


    /**
     * Lays out the local video for the current orientation and returns early when detached or when
     * video is off. The session's height and width are read into swapped names, and both
     * orientation branches compute the longer side over the shorter side, so the ratio is at least
     * 1. With remote video rendering, the local view becomes a quarter-width tile: for a 1080 px
     * screen and 640x480 video, width 270 and height 270 * 1.333 = 360, swapped to 360x270 in
     * landscape. Without remote video it fills the display.
     */
    @TargetApi(13)
    private void updateVideoLayout() {
        if (getActivity() == null) return;

        final AvSession callSession = this.callManager;
        if (callSession == null || !callSession.isVideoOn()) {
            return;
        }

        int[] rd = getRealDisplaySize();
        int[] displaySize = getDisplaySize();
        int displayRealWidth = rd[0];
        int displayRealHeight = rd[1];
        final int displayWidth = displaySize[0];
        final int displayHeight = displaySize[1];

        Logger.info("video CALL SCREEN", "DISPLAY SIZE    displayRealWidth ===== " + displayRealWidth + "displayRealHeight " +
                "======= " + displayRealHeight);

        boolean isPortrait = (displayRealWidth < displayRealHeight);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        final int origPreviewWidth = callSession.getVideoHeight();
        final int origPreviewHeight = callSession.getVideoWidth();

        Logger.info("video CALL SCREEN", "PREVIEW SIZE    previewWidth ===== " + origPreviewWidth + "previewHeight " +
                "======= " + origPreviewHeight);

        double aspect_ratio;
        if (isPortrait) {
            if (origPreviewHeight > origPreviewWidth) {
                aspect_ratio = (double) origPreviewHeight * 1.0 / origPreviewWidth;
            } else {
                aspect_ratio = (double) origPreviewWidth * 1.0 / origPreviewHeight;
            }

        } else {
            if (origPreviewHeight > origPreviewWidth) {
                aspect_ratio = (double) origPreviewHeight * 1.0 / origPreviewWidth;
            } else {
                aspect_ratio = (double) origPreviewWidth * 1.0 / origPreviewHeight;
            }
        }
        if (callSession.isRendering()) {
            int screenWidth = this.screenWidth / 4;
            int screenHeight = (int) ((screenWidth) * aspect_ratio);

            if (isPortrait ? screenWidth > screenHeight : screenWidth < screenHeight) {
                int tmp = screenHeight;
                screenHeight = screenWidth;
                screenWidth = tmp;
            }
            applyRemoteTransform(screenWidth, screenHeight, origPreviewHeight, origPreviewWidth);
            applyBottomCenterLayout();
        } else {
            int previewHeight, previewWidth;

            int screenWidth = displayWidth;
            int screenHeight = displayHeight;

            // In portrait the preview dimensions are swapped so the long side of the frame runs
            // along the tall side of the screen.
            if (isPortrait) {
                previewWidth = origPreviewHeight;
                previewHeight = origPreviewWidth;
            } else {
                previewWidth = origPreviewWidth;
                previewHeight = origPreviewHeight;
            }

            Logger.info("VIDEO_CALL_SCREEN", "displayWidth ===== " + displayWidth + "displayHeight ==== " + displayHeight + "previewWidth ==== " + previewWidth + "previewHeight ==== " + previewHeight);

            applyRemoteTransform(screenWidth, screenHeight, previewWidth, previewHeight);
            applyTopLeftLayout();
        }
    }

    /**
     * Shows the underline only when the display is taller than it is wide. Each rotation asks the
     * session for video stats and re-runs `updateVideoLayout`; the superclass is called last,
     * after the layout has been updated.
     */
    @Override
    @TargetApi(11)
    public void onConfigurationChanged(Configuration newConfig) {
        if (callManager != null) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            if (display.getHeight() > display.getWidth()) {
                videoCallUnderline.setVisibility(View.VISIBLE);
            } else {
                videoCallUnderline.setVisibility(View.GONE);
            }
            switch (rotation) {
                case Surface.ROTATION_270:
                    callManager.getVideoStat(true);
                    updateVideoLayout();
                    break;
                case Surface.ROTATION_90:
                    callManager.getVideoStat(true);
                    updateVideoLayout();
                    break;
                case Surface.ROTATION_180:
                    callManager.getVideoStat(true);
                    updateVideoLayout();
                    break;
                default:
                    callManager.getVideoStat(true);
                    updateVideoLayout();
                    break;
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * While remote video renders and the chat is closed, a drag moves the local tile. The offset
     * is the motion from the touch start added to the last accepted position, and it is applied as
     * margins only if the tile stays fully inside `slidingLayout`. Example: last position (100,
     * 200), touch down at x 50, move to x 80 gives dragX 130. Otherwise a tap-up toggles the
     * controls and the event goes to the chat swipe. True is returned so the move and up events
     * keep arriving.
     */
    OnTouchListener localVideoTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();

            if (callManager.isRendering() && !isInFullScreen) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX();
                        touchStartY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        deltaX = event.getX() - touchStartX;
                        deltaY = event.getY() - touchStartY;
                        dragX = lastDragX + deltaX;
                        dragY = lastDragY + deltaY;

                        if (dragX > 0 && dragY > 0 && dragX + v.getWidth() < slidingLayout.getWidth() && dragY + v.getHeight() < slidingLayout.getHeight()) {
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight());
                            layoutParams.setMargins((int) dragX, (int) dragY, 0, 0);
                            v.setLayoutParams(layoutParams);
                            lastDragX = dragX;
                            lastDragY = dragY;
                        }
                        break;

                }
            } else {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.info("VIDEO_CALL_SCREEN", "p_event.getAction()");
                    updateControlsVisibility(isInFullScreen);
                }
                handleChatSwipe(event);
            }

            return true;
        }
    };

    /**
     * Teardown order: hide the keyboard, cancel the clock and the keyboard timer, reset the
     * session media, lock portrait, then remove the listeners and the receiver that `onAttach`
     * added. `unregisterReceiver` throws if the receiver was not registered, so the two methods
     * must stay paired. The conversation fragment is removed only when it belongs to this
     * activity; a failed transaction is logged, and the reference is cleared either way.
     */
    @Override
    public void onDetach() {
        hideKeyboard(rootLayout);

        Logger.info(TAG, "!!!!!onDetach");
        CallingFragmentActivity.chatScreenButtonsState = false;
        if (callTimer != null) {
            callTimer.cancel();
        }

        if (keyboardTimer != null) {
            keyboardTimer.cancel();
            keyboardTimer = null;
        }
        isVideoScreenVisible = false;
        if (callManager != null) {
            callManager.resetCallMedia();
            if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                callManager.setMicMuted(false);
            }
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getAppInstance().getAudioRouteService().getBluetoothManager().removeListener(this);
        getAppInstance().getAudioRouteService().getHeadsetManager().removeListener(this);
        getAppInstance().getAudioRouteService().getRouteNotifier().removeListener(this);
        getActivity().unregisterReceiver(showChatReceiver);
        hideKeyboard(rootLayout);
        CallUtils.setCallsEnabled(false);
        isInFullScreen = false;
        NotificationHelper.getInstance().getProximitySensorManager().setEnabled(true);
        if (ChatScreenManager.INSTANCE.getConversationScreenRef() == null
                || ChatScreenManager.INSTANCE.getConversationScreenRef().get() == null
                || getActivity() != ChatScreenManager.INSTANCE.getConversationScreenRef().get().getActivity()) {
            super.onDetach();
            return;
        }
        try {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove((Fragment) ChatScreenManager.INSTANCE.getConversationScreenRef().get());
            ft.commit();
        } catch (Exception e) {
            Logger.error(TAG, "error -> " + e);
        }
        ChatScreenManager.INSTANCE.setConversationScreenRef((WeakReference) null);

        super.onDetach();
    }

    /**
     * Undoes `onCreate` and `registerCameraRotationListener`: removes the statistics listener and
     * every notification observer, and clears `activeInstance`.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callManager != null) {
            callManager.resetCallMedia();
            if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn())
                callManager.setMicMuted(false);
        }
        isInFullScreen = false;
        activeInstance = null;

        hideKeyboard(rootLayout);
        Logger.info(TAG, "!!!!!onDestroy");
        ZangiWrapper.removeStatisticListener(this);
        NotificationCenter.INSTANCE.removeObserverFromAll(this);
    }

    /**
     * Builds the screen. It keeps the screen on, installs the toolbar, captures the session,
     * computes `maxChatHeight`, binds the views and listeners, restores the local video state from
     * the activity arguments, and starts either the answering wait or the call clock. Without a
     * session, the activity is finished.
     */
    @Override
    public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreateView");

        activeInstance = new WeakReference<>(this);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootLayout = (SoftKeyboardHandledLinearLayout) p_inflater.inflate(R.layout.view_call_incall_video, p_container, false);
        Bundle b = new Bundle();
        b.putBoolean("ankap", true);

        // Setting ToolBar as ActionBar
        toolbar = (Toolbar) rootLayout.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHideOnContentScrollEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Keep-screen-on is set both on the window flag above and on the root view.
        if (!rootLayout.getKeepScreenOn()) {
            rootLayout.setKeepScreenOn(true);
        }
        callManager = AvSession.getCurrentSession();
        screenHeight = getSettings().getScreenHeight();
        screenWidth = getSettings().getScreenWidth();

        // Passes 1, the value of `Configuration.ORIENTATION_PORTRAIT`, so the portrait
        // navigation-bar dimension is used; the status bar height comes from `startTakePhoto`.
        maxChatHeight = screenHeight - screenWidth / 2 - getNavigationBarHeight(MainApplication.Companion.getMainContext(), 1) - startTakePhoto();

        rootLayout.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.KeyboardVisibilityListener() {
            int previousDelta = 0;

            // The resulting chat height subtracts the keyboard delta from the smaller of the
            // current panel height and `maxChatHeight`. Deltas strictly between 100 and 200 are
            // treated as zero, and deltas over 300 are reduced by `previousDelta`. Example: delta
            // 800 with panel and max both at 1317 gives 517; delta 150 leaves the height at 1317.
            @Override
            public void onKeyboardShown() {
                if (rootLayout.delta > 100 && rootLayout.delta < 200) {
                    rootLayout.delta = 0;
                }
                if (rootLayout.delta > 300) {
                    rootLayout.delta = rootLayout.delta - previousDelta;
                }

                setChatHeight(Math.min(dragView.getHeight(), maxChatHeight) - rootLayout.delta);
            }

            // A positive delta defers the restore to `maxChatHeight` by 200 ms through
            // `keyboardTimer`; a zero delta restores it at once. `setChatHeight` ignores both
            // while the chat panel is closed.
            @Override
            public void onKeyboardHidden() {
                previousDelta = 0;
                if (rootLayout.delta > 0) {
                    keyboardTimer = new SafeTimer("keyboard_timer");
                    keyboardTimer.schedule(createKeyboardTask(), 200);
                } else {
                    setChatHeight(maxChatHeight);
                }

            }
        });

        dragView = (RelativeLayout) rootLayout.findViewById(R.id.dragView);
        frameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
        remoteAbsLayout = ((AbsoluteLayout) rootLayout.findViewById(R.id.remote_abs_layout));
        slidingLayout = (RelativeLayout) rootLayout.findViewById(R.id.sliding_layout);
        localVideoLayout = (RelativeLayout) rootLayout.findViewById(R.id.local_video_relative_layout);
        poor_connection_layout = (FrameLayout) rootLayout.findViewById(R.id.poor_connection_layout);
        toggleCameraImage = (ImageView) rootLayout.findViewById(R.id.toggle_camera_image_view);
        verticalDividerLine = rootLayout.findViewById(R.id.video_vertical_divider_line);
        turnOnCameraButton = (ImageView) rootLayout.findViewById(R.id.turn_on_camera_in_swipe);
        maximizeView = (ImageView) rootLayout.findViewById(R.id.maximize_view);
        videoCallUnderline = (ImageView) rootLayout.findViewById(R.id.video_call_underline);

        // A freshly built view starts the tile drag from offset zero.
        lastDragX = 0;
        lastDragY = 0;
        layout_options = (LinearLayout) rootLayout.findViewById(R.id.layout_options);
        low_data_tv = (TextView) rootLayout.findViewById(R.id.low_data_tv);
        TextView low_data_bubble = (TextView) rootLayout.findViewById(R.id.low_data_bubble);

        // A tap on the low-data label shows or hides its explanation bubble.
        low_data_tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (low_data_bubble.getVisibility() == View.VISIBLE) {
                    low_data_bubble.setVisibility(View.GONE);
                } else {
                    low_data_bubble.setVisibility(View.VISIBLE);
                }
            }
        });

        layout_options_nested = (LinearLayout) rootLayout.findViewById(R.id.layout_options_nested);
        layoutLowDataInfo = (LinearLayout) rootLayout.findViewById(R.id.layout_low_data_info);
        // The low-data strip is shown from the start; `slideChat` hides it while the chat is open.
        if (isLowDataMode) {
            layoutLowDataInfo.setVisibility(View.VISIBLE);
        }
        frameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
        timerTextView = (TextView) rootLayout.findViewById(R.id.timer_text_view);
        chooseCameraButton = (ImageView) rootLayout.findViewById(R.id.choose_camera_button);
        speakerOptions = (RelativeLayout) rootLayout.findViewById(R.id.speaker_options);

        speakerOption = (ImageView) rootLayout.findViewById(R.id.speaker_opt);
        endCallButton = (LinearLayout) rootLayout.findViewById(R.id.end_call_button);
        microphoneButton = (ImageView) rootLayout.findViewById(R.id.microphone_button);
        localVideoPreview = (MyProxyVideoProducerPreview) rootLayout.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
        remoteVideoView = (NativeGL20RendererYUV) rootLayout.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);

        remoteFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.remote_frame_layout);
        bluetoothLayout = (RelativeLayout) rootLayout.findViewById(R.id.bluetooth_layout);
        headsetLayout = (RelativeLayout) rootLayout.findViewById(R.id.headset_layout);
        headsetOption = (ImageView) rootLayout.findViewById(R.id.headset_opt);
        bluetoothOption = (ImageView) rootLayout.findViewById(R.id.bluetooth_tm);
        speakerLayout = (RelativeLayout) rootLayout.findViewById(R.id.speaker_layout);
        selectedImage = (ImageView) rootLayout.findViewById(R.id.selected_img);
        RelativeLayout videoSettingsLayout = (RelativeLayout) rootLayout.findViewById(R.id.video_settings_layout);
        bcCountTextView = (TextView) rootLayout.findViewById(R.id.bc_count);
        p2pCountTextView = (TextView) rootLayout.findViewById(R.id.p2p_count);
        videoP2pCountTextView = (TextView) rootLayout.findViewById(R.id.video_p2p_count);
        // Both P2P counters show the last values stored in settings, or "_" if none, until the
        // statistics callbacks update them.
        p2pCountTextView.setVisibility(View.VISIBLE);
        videoP2pCountTextView.setVisibility(View.VISIBLE);
        videoP2pCountTextView.setText(SettingsManager.getInstance().getString("updateP2PStatistic_video", "_"));
        p2pCountTextView.setText(SettingsManager.getInstance().getString("updateP2PStatistic", "_"));
        rxTextView = (TextView) rootLayout.findViewById(R.id.rx_text_view);
        txTextView = (TextView) rootLayout.findViewById(R.id.tx_text_view);
        avTextView = (TextView) rootLayout.findViewById(R.id.av_text_view);

        chooseCameraButton.setOnClickListener(chooseCameraClickListener);
        endCallButton.setOnClickListener(endCallClickListener);
        microphoneButton.setOnClickListener(microphoneClickListener);
        bluetoothLayout.setOnClickListener(bluetoothClickListener);
        headsetLayout.setOnClickListener(headsetClickListener);
        speakerLayout.setOnClickListener(speakerClickListener);

        localVideoLayout.setOnTouchListener(localVideoTouchListener);

        videoSettingsLayout.setVisibility(View.VISIBLE);

        // The local-video flag lives in the activity arguments, and `startStopVideo` rewrites it,
        // so a recreated view resumes with the same camera state. The camera icon also depends on
        // whether the video permission is held.
        final boolean state = getActivityArgs2().getBoolean(AppConstants.turnOnLocalVideoAction, false);
        if (state) {
            startStopVideo(true);

            if (isVideoSettingEnabled()) {
                chooseCameraButton.setImageResource(R.drawable.video_select);

            } else {
                chooseCameraButton.setImageResource(R.drawable.video_unselect);

            }
        } else {

            chooseCameraButton.setImageResource(R.drawable.video_unselect);
        }
        // Returning false lets the renderer still see the touch after the controls are toggled.
        remoteVideoView.setOnTouchListener((v, p_event) -> {
            Logger.info("VIDEO_CALL_SCREEN", "mViewRemoteVideoPreview");
            updateControlsVisibility(isInFullScreen);
            return false;
        });

        rootLayout.setKeepScreenOn(true);
        isVideoScreenVisible = true;

        // The video frame forwards all touches to the swipe detector and consumes them, so
        // vertical swipes can open or close the chat.
        frameLayout.setOnTouchListener((v, p_event) -> {
            handleChatSwipe(p_event);
            return true;
        });

        turnOnCameraButton.setOnClickListener(switchCameraClickListener);
        maximizeView.setOnClickListener(maximizeClickListener);

        // Shows the last stored BC count, 6 if none, until `updateBCStatistic` reports a new one.
        bcCountTextView.setText(String.format("bc: %d", getSettings().getInt("BC_COUNT", 6)));
        setupRemoteVideo(true);

        // A one-shot hook: the first time the preview becomes available it positions the tile or
        // runs the full layout, then clears itself so later events do nothing.
        localVideoPreview.prevAvail = () -> {
            if (localVideoPreview != null) {
                if (isInFullScreen) {
                    setLocalVideoPosition(screenWidth / 2, screenWidth / 2);
                } else {
                    updateVideoLayout();
                }
                localVideoPreview.prevAvail = null;
            }
        };

        NotificationHelper.getInstance().getProximitySensorManager().setEnabled(true);
        setCameraIcon(R.drawable.switch_camera);
        // If video was not yet requested, the answering title appears after 1500 ms unless an
        // AUDIO event cancels the wait and starts the clock; otherwise the clock starts now.
        if (callManager != null) {
            if (!callManager.isVideoRequested()) {
                audioWaitTimer = new SafeTimer("Audio Waiting Timer");
                audioWaitTask = createAnsweringTask();
                audioWaitTimer.schedule(audioWaitTask, 1500);
            } else {
                startCallTimer();
            }
            if (callManager != null) {
                // The audio-producer check sets muted state and icon first, then the
                // `isAudioEnabled` check sets them again, so the second check decides the final
                // state. The inner null checks are inside the outer one and pass here.
                if (callManager.isAudioProducerRunning()) {
                    callManager.setAudioMuted(true);
                    microphoneButton.setImageResource(R.drawable.mic_select);
                }
            }
            if (callManager != null) {
                if (callManager.isAudioEnabled()) {
                    callManager.setAudioMuted(true);
                    microphoneButton.setImageResource(R.drawable.mic_select);
                } else {
                    callManager.setAudioMuted(false);
                    microphoneButton.setImageResource(R.drawable.mic_video);
                }
            } else {
                getActivity().finish();
            }
            ZangiContact contact = getContactManager().findContactByNumber(callManager.getRemoteNumber());
            startConversation(callManager.getRemoteNumber(), contact);
        } else {
            getActivity().finish();
        }
        registerCameraRotationListener();
        // Must run last, after any clock start, so the baseline matches the elapsed time at
        // creation.
        savedElapsedTime = callElapsedTime;

        return rootLayout;
    }

    /**
     * Normalises the remote number without its plus sign; a null result shows a toast and leaves
     * `remoteNumber` as it was, which stays null on first use, so `slideChat` later refuses to
     * open. When no stored conversation exists for the number, a single-chat `Conversation` object
     * is built, with the contact added when one is found.
     */
    private void startConversation(String p_number, ZangiContact p_zangiContact) {
        String number = PhoneUtils.toNumberWithoutPlus(p_number, PhoneUtils.getArmenianZipCode(), false);
        Logger.info(TAG, "!!!!!Start conversation with " + number);

        if (number == null) {
            showToastResAlt(R.string.invalid_number);
            return;
        }

        ZangiContact zangiContact = p_zangiContact;

        if (zangiContact == null) {
            zangiContact = getContactManager().getContactByNumber(number);
        }
        remoteNumber = number;
        if (ZangiEngine.getInstance().getConversationStore().getConversationByJid(remoteNumber) == null) {
            Conversation conversation = new Conversation();
            conversation.setGroup(false);
            if (zangiContact != null) {
                conversation.createSingleChatWithContact(zangiContact, number);
                conversation.addMember(zangiContact);
            } else {
                conversation.createSingleChat(number);
            }
        }
    }

    /**
     * Checks the same permission request code that `chooseCameraClickListener` asks for.
     */
    private boolean isVideoSettingEnabled() {
        return PermissionHelper.hasPermission(1009, false, null);
    }

    /**
     * Toggles the on-screen controls, depending on whether the chat panel is up. With video full
     * screen, the options bar, timer and toolbar switch together: showing them slides the bar up
     * 200 px over 100 ms and schedules an auto-hide after 12000 ms, and hiding cancels that timer.
     * With the chat up, any visible options bar is hidden first, then the maximize and
     * switch-camera buttons toggle with their own 12-second auto-hide.
     */
    private void updateControlsVisibility(boolean p_isInFullScreen) {
        if (!p_isInFullScreen) {
            maximizeView.setVisibility(View.GONE);
            turnOnCameraButton.setVisibility(View.GONE);

            if (layout_options_nested.isShown()) {
                timerTextView.setVisibility(View.GONE);
                hideSpeakerOptions();
                if (videoCallTimer != null) {
                    videoCallTimer.cancel();
                    videoCallTimer = null;
                }
                layout_options_nested.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);

                speakerOptions.setVisibility(View.GONE);
            } else {
                timerTextView.setVisibility(View.VISIBLE);
                layout_options_nested.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                Animation animate = new TranslateAnimation(0, 0, 200, 0);
                animate.setDuration(100);
                layout_options.startAnimation(animate);
                videoCallTimer = new SafeTimer("Video call Timer");
                videoCallTimer.schedule(createHideOptionsTask(), 12000);
            }
        } else {

            if (layout_options_nested.isShown()) {
                hideSpeakerOptions();
                timerTextView.setVisibility(View.GONE);
                if (videoCallTimer != null) {
                    videoCallTimer.cancel();
                    videoCallTimer = null;
                }
                layout_options_nested.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                speakerOptions.setVisibility(View.GONE);
            }

            if (maximizeView.isShown()) {
                if (videoCallTimer != null) {
                    videoCallTimer.cancel();
                    videoCallTimer = null;
                }
                timerTextView.setVisibility(View.GONE);
                maximizeView.setVisibility(View.GONE);
                turnOnCameraButton.setVisibility(View.GONE);
            } else {
                timerTextView.setVisibility(View.VISIBLE);
                maximizeView.setVisibility(View.VISIBLE);
                turnOnCameraButton.setVisibility(View.VISIBLE);
                videoCallTimer = new SafeTimer("Video call Timer");
                videoCallTimer.schedule(createHideButtonsTask(), 12000);
            }
        }
    }

    /**
     * Auto-hide for the tile buttons; it returns without work once the fragment is detached and
     * clears `videoCallTimer` so the next show creates a new one.
     */
    private TimerTask createHideButtonsTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Activity acivityContext = getActivity();
                if (acivityContext == null) return;
                acivityContext.runOnUiThread(() -> {
                    hideSpeakerOptions();
                    timerTextView.setVisibility(View.GONE);
                    turnOnCameraButton.setVisibility(View.GONE);
                    maximizeView.setVisibility(View.GONE);
                    if (videoCallTimer != null) {
                        videoCallTimer.cancel();
                        videoCallTimer = null;
                    }
                });
            }
        };
    }

    /**
     * Auto-hide for the bottom options; the bar is hidden and then animated 100 px downward over
     * 200 ms, and the timer reference is cleared.
     */
    private TimerTask createHideOptionsTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Activity acivityContext = getActivity();
                if (acivityContext == null) return;
                acivityContext.runOnUiThread(() -> {
                    hideSpeakerOptions();
                    timerTextView.setVisibility(View.GONE);
                    layout_options_nested.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    speakerOptions.setVisibility(View.GONE);

                    Animation animate = new TranslateAnimation(0, 0, 0, 100);
                    animate.setDuration(200);
                    layout_options_nested.startAnimation(animate);
                    if (videoCallTimer != null) {
                        videoCallTimer.cancel();
                        videoCallTimer = null;
                    }
                });
            }
        };
    }

    /**
     * Deferred restore after the keyboard hides; it puts the chat back to `maxChatHeight` and
     * drops the timer.
     */
    private TimerTask createKeyboardTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Activity acivityContext = getActivity();
                if (acivityContext == null) return;
                acivityContext.runOnUiThread(() -> {
                    setChatHeight(maxChatHeight + 0);
                    if (keyboardTimer != null) {
                        keyboardTimer.cancel();
                        keyboardTimer = null;
                    }
                });
            }
        };
    }

    /**
     * When video is already on as the view is created, the local preview is restarted so it
     * attaches to the new surface. For a non-front camera it also passes true to
     * `setCallAudioMute`. The selected icon is shown only while the permission is held.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.info(TAG, "!!!!!onViewCreated");
        Logger.info("video CALL SCREEN", "!!!!!onViewCreated");
        if (callManager != null && callManager.isVideoOn()) {
            startStopVideo(true);
            if (callManager.isFrontCamera()) {
                if (isVideoSettingEnabled()) {
                    chooseCameraButton.setImageResource(R.drawable.video_select);
                }
            } else {
                setCallAudioMute(true);
                if (isVideoSettingEnabled()) {
                    chooseCameraButton.setImageResource(R.drawable.video_select);
                }
            }
        }
    }

    /**
     * Flips the session's audio-enabled flag. Enabling also calls `setAudioMuted(true)` and shows
     * `mic_select`; disabling shows `mic_video`.
     */
    private void toggleMicrophone(ImageView p_CallMicrophone) {
        if (callManager.isAudioEnabled()) {
            callManager.setAudioEnabled(false);
            p_CallMicrophone.setImageResource(R.drawable.mic_video);
        } else {
            callManager.setAudioEnabled(true);
            callManager.setAudioMuted(true);

            p_CallMicrophone.setImageResource(R.drawable.mic_select);
        }
    }

    /**
     * Takes "true" or "false" as a string. Any non-null value hides the poor-connection banner.
     * "true" clears the remote background; "false" paints it black only while the chat is up. The
     * local video is then repositioned for the current mode.
     */
    @Override
    public void processVideoCall(String video) {
        if (video != null) {
            poor_connection_layout.setVisibility(View.GONE);
            if (video.equals("true")) {
                remoteVideoView.setBackgroundResource(0);
            }
            if (video.equals("false")) {
                if (isInFullScreen) remoteVideoView.setBackgroundColor(Color.BLACK);
            }
            if (isInFullScreen) {
                setLocalVideoPosition(screenWidth / 2, screenWidth / 2);
            } else {

                updateVideoLayout();
            }
        }
    }

    /**
     * "true" shows the poor-connection banner and "false" hides it; other values and null change
     * nothing.
     */
    @Override
    public void processVideoCallConnection(String connectivity) {
        if (connectivity != null) {
            if (connectivity.equals("true")) {
                poor_connection_layout.setVisibility(View.VISIBLE);
            }
            if (connectivity.equals("false")) {
                poor_connection_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only forwards the flag to the session's video capture setting.
     */
    private void setCallAudioMute(boolean unmute) {
        callManager.setVideoCapture(unmute);
    }

    /**
     * Starts or stops the local camera preview. A missing session finishes the activity. Video is
     * turned on in the session only if the remote side is not holding, but the layout's visibility
     * still follows the request. On start, if the layout holds exactly two children, as after an
     * earlier stop removed the preview, it is rebuilt in the order preview, toggle image, divider
     * so the preview is back inside. The flag in the activity arguments is written in both
     * directions.
     */
    private void startStopVideo(boolean p_started) {

        Logger.debug(TAG, "startStopVideo =" + p_started);
        if (callManager == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        Logger.debug(TAG, "isRemoteHeld =" + callManager.isRemoteHeld());

        callManager.setVideoOn(p_started && !callManager.isRemoteHeld());

        if (localVideoPreview != null) {
            if (p_started) {
                if (switchCameraMenuItem != null) {
                    switchCameraMenuItem.setVisible(true);
                }

                callManager.attachPreview(localVideoPreview);
                localVideoPreview.bringToFront();
                verticalDividerLine.bringToFront();
                if (localVideoLayout.getChildCount() == 2) {
                    localVideoLayout.removeAllViews();

                    localVideoLayout.addView(localVideoPreview);
                    localVideoLayout.addView(toggleCameraImage);
                    localVideoLayout.addView(verticalDividerLine);
                }
                updateVideoLayout();
                getActivityArgs2().putBoolean(AppConstants.turnOnLocalVideoAction, true);
            } else {

                CallUtils.setCallsEnabled(false);
                if (switchCameraMenuItem != null) {
                    switchCameraMenuItem.setVisible(false);
                }
                getActivityArgs2().putBoolean(AppConstants.turnOnLocalVideoAction, false);
                localVideoLayout.removeView(localVideoPreview);
            }
            localVideoLayout.setVisibility(p_started ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A touch-down records the start height. On release with the chat closed, an upward swipe of
     * more than 300 px that began more than 100 px above the bottom opens it. Example: screen 1920
     * px, start 1500, end 1100: 400 > 300 and 1500 < 1820, so it opens. With the chat open, a
     * downward swipe of more than 100 px closes it.
     */
    private void handleChatSwipe(MotionEvent event) {
        int currentY = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                touchStartY = currentY;
                Logger.info(TAG, "!!!!!m_lastTouchY =" + touchStartY);
                break;
            case MotionEvent.ACTION_UP:
                if (isChatMaximized == false) {
                    if (touchStartY - currentY > 300 && touchStartY < screenHeight - 100) {
                        slideChat(true);
                        return;
                    }
                }

                if (isChatMaximized == true && currentY - touchStartY > 100) {
                    slideChat(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                lastDragY = currentY;
                break;
        }
    }

    // Slides the chat panel in or out; only done in portrait
    private void slideChat(final boolean show) {
        // Opening the chat needs a conversation number, which `startConversation` sets.
        if (remoteNumber == null) {
            showToastResAlt(R.string.invalid_number);
            return;
        }
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display.getHeight() > display.getWidth()) {
            final int chatHeight;
            if (show) {
                chatHeight = maxChatHeight;
            } else {
                chatHeight = 0;
            }
            // Closing calls `animateChat(false)` before the slide, and calls it again when the
            // animation ends; the second call returns at once because `isChatMaximized` is already
            // false. Opening first sizes the panel to `maxChatHeight` so there is something to
            // slide in.
            if (!show) {
                if (isLowDataMode) {
                    layoutLowDataInfo.setVisibility(View.VISIBLE);
                }
                animateChat(show);
            } else {
                if (isLowDataMode) {
                    layoutLowDataInfo.setVisibility(View.GONE);
                }
                Logger.info(TAG, "!!!!!animate chatFragmentMaxSize=" + chatHeight);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, chatHeight);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                dragView.setLayoutParams(layoutParams);
            }
            // Opening translates from `maxChatHeight` down to 0, so the panel rises from below;
            // closing goes from 0 to `maxChatHeight`. The animation runs for 300 ms.
            int fromY = show ? maxChatHeight : 0;
            int toY = !show ? maxChatHeight : 0;
            Animation animation = new TranslateAnimation(0, 0, fromY, toY);
            animation.setDuration(300);
            dragView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    if (!show) {
                        verticalDividerLine.setVisibility(View.GONE);
                    }
                }

                // Sets the final panel height: `maxChatHeight` when open, 0 when closed. When
                // opening, it also opens the conversation in video-call mode, marks full screen
                // and refreshes the conversation data, then switches the video layout.
                @Override
                public void onAnimationEnd(Animation anim) {
                    RelativeLayout.LayoutParams endParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, chatHeight);
                    endParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    dragView.setLayoutParams(endParams);
                    if (show) {
                        ChatScreenManager.INSTANCE.setInVideoCall(true);
                        ChatScreenManager.INSTANCE.openConversation(remoteNumber, null, getActivity(), false, null, null, R.id.conversation_list_layout, true);
                        isInFullScreen = true;
                        if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null && ChatScreenManager.INSTANCE.getConversationScreenRef().get() != null) {
                            ChatScreenManager.INSTANCE.getConversationScreenRef().get().refreshConversationData();
                        }
                    }
                    animateChat(show);
                    if (show) {
                        verticalDividerLine.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }
            });
        }
    }

    /**
     * Guard for `animateChat`; equal to the requested state means the layout is already in place.
     */
    boolean isChatMaximized = false;

    /**
     * Opening the chat switches the video into tile mode. The frame becomes screenWidth by
     * screenWidth/2, the local video becomes a half-width tile, the orientation locks to portrait
     * and the proximity sensor is turned off. Missing streams get black backgrounds, and the
     * current conversation is marked read. Closing reverses this: it unlocks the orientation,
     * restores full-size layouts and re-runs `updateVideoLayout`. If the open conversation is not
     * the remote number, that conversation is reopened and `isInFullScreen` is set true again.
     */
    private void animateChat(boolean maximize) {
        if (isChatMaximized == maximize) return;
        if (maximize) {

            frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
            setLocalVideoPosition(screenWidth / 2, screenWidth / 2);

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoCallUnderline.setVisibility(View.GONE);
            isChatMaximized = true;
            isInFullScreen = true;
            NotificationHelper.getInstance().getProximitySensorManager().setEnabled(false);

            if (!callManager.isRendering()) {
                remoteVideoView.setBackgroundColor(Color.BLACK);
            }
            if (!callManager.isVideoOn()) {
                localVideoLayout.setVisibility(View.VISIBLE);
                localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 2, screenWidth / 2));
                localVideoLayout.setBackgroundColor(Color.BLACK);
            }

            Logger.info("VIDEO_CALL_SCREEN", "START ANIMATION");
            updateControlsVisibility(isInFullScreen);


            ZangiEngine.getInstance().getConversationStore().markConversationAsRead(ChatScreenManager.INSTANCE.getCurrentConversationJid());
            getAppInstance().cancelChatNotification(ChatScreenManager.INSTANCE.getCurrentConversationJid());
            if (getActivity() != null) {
                BadgeManager.INSTANCE.refreshBadge();
            }

        } else {
            if (!callManager.isRendering()) {
                remoteVideoView.setBackgroundResource(0);
            }

            if (!callManager.isVideoOn()) {
                localVideoLayout.setVisibility(View.GONE);
            }
            if (keyboardTimer != null) {
                keyboardTimer.cancel();
                keyboardTimer = null;
            }

            hideKeyboard(rootLayout);
            isInFullScreen = false;
            NotificationHelper.getInstance().getProximitySensorManager().setEnabled(true);
            Logger.info("VIDEO_CALL_SCREEN", "STOP ANIMATION)");
            updateControlsVisibility(isInFullScreen);
            videoCallUnderline.setVisibility(View.VISIBLE);

            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            updateVideoLayout();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            remoteAbsLayout.setLayoutParams(layoutParams);
            remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));


            if (!remoteNumber.equals(ChatScreenManager.INSTANCE.getCurrentConversationJid())) {
                ChatScreenManager.INSTANCE.openConversation(remoteNumber, null, getActivity(), false, null, null, R.id.conversation_list_layout, true);
                isInFullScreen = true;
                if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null && ChatScreenManager.INSTANCE.getConversationScreenRef().get() != null) {
                    ChatScreenManager.INSTANCE.getConversationScreenRef().get().refreshConversationData();
                }
            }

        }
        isChatMaximized = maximize;
    }

    /**
     * Ignored when the height is unchanged or the chat panel is not up, so keyboard events while
     * in full video do not move the panel.
     */
    private void setChatHeight(int height) {
        if (dragView.getHeight() == height || !isInFullScreen) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dragView.setLayoutParams(layoutParams);
    }

    /**
     * The statistics listener added here is removed in `onDestroy`.
     */
    @Override
    public void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);
        ZangiWrapper.addStatisticListener(this);
        setHasOptionsMenu(true);
    }

    /**
     * Only "false" acts: after 1000 ms it restarts remote rendering and refreshes the layout.
     * Other values are ignored.
     */
    public void onVideoOffEvent(String video) {
        if (video.equals("false")) {
            videoOffTimer = new SafeTimer("Video off tomer");
            videoOffTimer.schedule(createVideoOffTask(), 1000);
        }
    }

    /**
     * Restarts rendering on the UI thread, paints black in tile mode or relays out otherwise, and
     * then drops its own timer.
     */
    private TimerTask createVideoOffTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Activity acivityContext = getActivity();
                if (acivityContext != null) {
                    acivityContext.runOnUiThread(() -> {
                        if (callManager != null) {
                            callManager.startRendering();
                        }
                        if (isInFullScreen) {
                            remoteVideoView.setBackgroundColor(Color.BLACK);
                        } else {
                            updateVideoLayout();
                        }
                    });
                }
                if (videoOffTimer != null) {
                    videoOffTimer.cancel();
                    videoOffTimer = null;
                }

            }
        };
    }

    /**
     * Opening the route popup enables the headset and bluetooth rows only when each is connected,
     * with alpha 250 for enabled and 125 for disabled; a second call closes it.
     */
    private void toggleSpeakerOptions() {
        if (speakerOptions.isShown()) {
            speakerOptions.setVisibility(View.GONE);
        } else {
            if (isHeadsetConnected) {
                headsetOption.getBackground().setAlpha(250);
                headsetLayout.setEnabled(true);
            } else {
                headsetOption.getBackground().setAlpha(125);
                headsetLayout.setEnabled(false);
            }
            if (isBluetoothConnected) {
                bluetoothOption.getBackground().setAlpha(250);
                bluetoothLayout.setEnabled(true);
            } else {
                bluetoothOption.getBackground().setAlpha(125);
                bluetoothLayout.setEnabled(false);
            }

            speakerOptions.setVisibility(View.VISIBLE);
        }
    }


    /**
     * A plugged headset switches audio to the earpiece route, and the headset icon and rows
     * follow, as with the headset choice.
     */
    @Override
    public void onPlugged() {
        isHeadsetConnected = true;
        NotificationHelper.getInstance().getAudioRouteService().routeToEarpiece();

        setRouteIcon(R.drawable.headset);
        callManager.setMicMuted(false);

        bluetoothLayout.setVisibility(View.VISIBLE);
        speakerOptions.setVisibility(View.INVISIBLE);
        headsetLayout.setVisibility(View.GONE);
        speakerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the icon, rows and mic-mute flag match the route the audio service reports. An
     * earpiece route with no headset plugged is shown as speaker and switched to the speaker
     * route; this runs on every resume.
     */
    private void updateAudioRouteUi() {
        if (getAppInstance().getAudioRouteService().isBluetoothRoute()) {
            setRouteIcon(R.drawable.bluetooth);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            if (callManager != null) {
                callManager.setMicMuted(false);
            }
        } else if (getAppInstance().getAudioRouteService().isEarpieceRoute()) {
            if (isHeadsetConnected) {
                setRouteIcon(R.drawable.headset);
                bluetoothLayout.setVisibility(View.VISIBLE);
                speakerOptions.setVisibility(View.INVISIBLE);
                headsetLayout.setVisibility(View.GONE);
                speakerLayout.setVisibility(View.VISIBLE);
                if (callManager != null) {
                    callManager.setMicMuted(false);
                }
            } else {
                setRouteIcon(R.drawable.speaker);
                bluetoothLayout.setVisibility(View.VISIBLE);
                headsetLayout.setVisibility(View.VISIBLE);
                speakerLayout.setVisibility(View.GONE);
                if (callManager != null) {
                    callManager.setMicMuted(true);
                    getAppInstance().getAudioRouteService().routeToSpeaker();
                }
            }
        } else if (getAppInstance().getAudioRouteService().isSpeakerRoute()) {
            setRouteIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (callManager != null) {
                callManager.setMicMuted(true);
            }
        }
    }

    @Override
    public void onSpeakerRoute() {
    }

    /**
     * An unplug only acts when the earpiece route is active, falling back to the speaker route
     * with the mic muted flag set.
     */
    @Override
    public void onUnplugged() {
        isHeadsetConnected = false;

        if (getAppInstance().getAudioRouteService().isEarpieceRoute()) {
            setRouteIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (callManager != null) {
                callManager.setMicMuted(true);
                getAppInstance().getAudioRouteService().routeToSpeaker();
            }
        }
    }

    /**
     * Replays the icons cached before the menu existed, because `setRouteIcon` and `setCameraIcon`
     * may have run earlier.
     */
    @Override
    public void onCreateOptionsMenu(Menu p_menu, MenuInflater p_menuInflater) {
        p_menuInflater.inflate(R.menu.video_call_menu, p_menu);
        switchCameraMenuItem = p_menu.findItem(R.id.switch_camera_button);
        speakerMenuItem = p_menu.findItem(R.id.speaker_button);
        setRouteIcon(lastRouteIcon);
        setCameraIcon(lastCameraIcon);
        super.onCreateOptionsMenu(p_menu, p_menuInflater);
    }

    /**
     * The switch-camera item is visible only while local video is on.
     */
    @Override
    public void onPrepareOptionsMenu(Menu p_menu) {
        super.onPrepareOptionsMenu(p_menu);
        if (callManager != null && callManager.isVideoOn()) {
            switchCameraMenuItem.setVisible(true);
        } else {
            switchCameraMenuItem.setVisible(false);
        }
    }

    /**
     * Home flips the chat panel, switch-camera changes camera or starts video, and the speaker
     * item opens or closes the route popup.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onHomePressed();
                break;
            case R.id.switch_camera_button:
                switchCamera();
                break;
            case R.id.speaker_button:
                toggleSpeakerOptions();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * `handleLifecycle(1)` records and stops local video; the control auto-hide timer is also
     * cancelled so it cannot fire while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        handleLifecycle(1);

        if (videoCallTimer != null) {
            videoCallTimer.cancel();

        }
    }

    /**
     * Returns a non-zero height only when the real display is more than 90 px taller than the
     * usable area, reading the system dimension by name, portrait or landscape. Example: real 2160
     * and usable 2016 differ by 144, so the dimension is read; a missing resource gives 0.
     */
    private int getNavigationBarHeight(Context context, int orientation) {
        int height = 0;
        if (getRealDisplaySize()[1] - getDisplaySize()[1] > 90) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
                    "dimen", "android");
            if (resourceId > 0) {
                height = resources.getDimensionPixelSize(resourceId);
            }
        }
        return height;
    }

    /**
     * Shows the answering title only if video is still not requested when the 1500 ms delay ends.
     */
    private TimerTask createAnsweringTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (!callManager.isVideoRequested()) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> toolbar.setTitle(R.string.answering));
                }
            }
        };
    }

    /**
     * Returns the system status-bar height in pixels, or 0 when the platform has no such
     * dimension.
     */
    public int startTakePhoto() {
        Resources mainResources = MainApplication.Companion.getMainContext().getResources();
        int resourceId = mainResources.getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            result = mainResources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Binds the remote renderer only for incoming calls without a remote hold.
     */
    @TargetApi(13)
    private void setupRemoteVideo(boolean p_enable) {
        if (remoteVideoView != null && p_enable) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                wm.getDefaultDisplay().getSize(size);
            }

            if (callManager != null) {
                if (!callManager.isRemoteHeld() && !callManager.isOutgoing()) {
                    callManager.attachRenderer(MainApplication.Companion.getMainContext(), remoteVideoView);
                }
            }
        }
    }

    /**
     * On resume, `handleLifecycle(0)` restores any video saved on pause. A portrait lock left by
     * tile mode is released, the call-screen marker in the activity arguments is set to 3, and the
     * route UI is refreshed. Video stats are requested for rotations other than 180; without a
     * session the activity is finished.
     */
    @Override
    public void onResume() {
        super.onResume();
        handleLifecycle(0);
        Logger.info(TAG, "!!!!!onResume");
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        getActivityArgs2().putInt(AppConstants.callScreenAction, 3);

        updateAudioRouteUi();
        if (ImageLoader.getCache() != null) {
            ImageLoader.getCache().clearCache();
        }

        if (callManager != null) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            switch (rotation) {
                case Surface.ROTATION_270:
                    callManager.getVideoStat(true);
                    break;
                case Surface.ROTATION_90:
                    callManager.getVideoStat(true);
                    break;
                case Surface.ROTATION_180:
                    break;
                default:
                    callManager.getVideoStat(true);
                    break;
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * State 0 is resume and 1 is pause. Within 4000 ms of the baseline, either state only restores
     * saved video and returns, so a pause in that window does not record anything. Example:
     * baseline 60000, elapsed 62000, difference 2000, so early return; at 70000 the difference is
     * 10000, so the normal branch runs. The elapsed time only advances while the call clock ticks.
     */
    private void handleLifecycle(int state) {//# 0 for onresume 1 for onPause

        if (callElapsedTime - savedElapsedTime < 4000) {
            Boolean isVideoOnStored = callStateMap.get(AvSession.activeSessionId);
            if (isVideoOnStored != null && isVideoOnStored) {
                startStopVideo(true);
                chooseCameraButton.setImageResource(R.drawable.video_select);
            }
            return;
        }

        switch (state) {
            case 0:
                Boolean isVideoOnStored = callStateMap.get(AvSession.activeSessionId);
                if (isVideoOnStored != null && isVideoOnStored) {
                    startStopVideo(true);
                    if (isChatMaximized) {
                        setLocalVideoPosition(screenWidth / 2, screenWidth / 2);
                    }
                    localVideoLayout.setOnTouchListener(localVideoTouchListener);
                    setCallAudioMute(true);
                    chooseCameraButton.setImageResource(R.drawable.video_select);
                }
                break;
            case 1:
                // The video state is stored per active call id before stopping, so the next resume
                // for the same call can turn the camera back on.
                callStateMap.put(AvSession.activeSessionId, callManager != null && callManager.isVideoOn());
                if (callManager != null && callManager.isVideoOn()) {
                    startStopVideo(false);
                    if (!callManager.isRendering()) {
                        CallUtils.setCallsEnabled(false);
                        if (SystemServiceManager.INSTANCE.getAudioManager().isSpeakerphoneOn()) {
                            callManager.setMicMuted(false);
                        }
                        if (getActivity() != null) {
                            ((InCallListener) getActivity()).processInCall(true);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Caches the resource for the menu and picks the matching highlight image; resources other
     * than the three route icons leave the highlight unchanged.
     */
    private void setRouteIcon(int resourceId) {
        if (speakerMenuItem != null) {
            speakerMenuItem.setIcon(resourceId);
        }
        switch (resourceId) {
            case R.drawable.bluetooth:
                selectedImage.setBackgroundResource(R.drawable.bluetooth_video_choose);
                break;
            case R.drawable.headset:
                selectedImage.setBackgroundResource(R.drawable.headset_video_choose);
                break;
            case R.drawable.speaker:
                selectedImage.setBackgroundResource(R.drawable.speaker_video_choose);
                break;
        }
        lastRouteIcon = resourceId;
    }

    private void setCameraIcon(int resourceId) {
        if (switchCameraMenuItem != null) {
            switchCameraMenuItem.setIcon(resourceId);
        }
        lastCameraIcon = resourceId;
    }

    /**
     * Menu counterpart of `switchCameraClickListener`: it flips capture by camera when video is on
     * and starts video in the half-width tile when it is off.
     */
    private void switchCamera() {
        if (callManager.isVideoOn()) {
            if (!callManager.isFrontCamera()) {
                setCallAudioMute(true);

            } else {
                setCallAudioMute(false);
            }
        } else {
            startStopVideo(true);
            setLocalVideoPosition(screenWidth / 2, (screenWidth / 2));
            turnOnCameraButton.setBackgroundResource(R.drawable.switch_camera);
            turnOnCameraButton.bringToFront();
        }
    }

    /**
     * Places the local video as a square tile of screenWidth/2 and moves the remote video beside
     * it. The remote frame is shifted up by half of (screenHeight/2 - screenWidth/2). Example: for
     * 1920x1080, (960 - 540) / 2 = 210, so the offset is -210. The remote layout is screenWidth/2
     * by screenHeight/2 with a start margin of `width`, on the right instead in right-to-left
     * layouts. The camera icons are set from the video state.
     */
    public void setLocalVideoPosition(int width, int height) {
        int top = (screenHeight / 2 - screenWidth / 2);
        top = -top / 2;
        if (!callManager.isVideoOn()) {
            turnOnCameraButton.setBackgroundResource(R.drawable.video);
        } else {
            turnOnCameraButton.setBackgroundResource(R.drawable.switch_camera);
        }

        int origPreviewWidth = callManager.getVideoWidth();
        int origPreviewHeight = callManager.getVideoHeight();

        // The larger scale picks which side fills the tile. Example: 540x540 with 640x480 video
        // gives 0.84375 and 1.125, so the width becomes 640 * 1.125 = 720. Both outcomes below
        // call `applyPreviewTransform` with the same square tile.
        double scalex = (double) width * 1.0 / origPreviewWidth;
        double scaley = (double) height * 1.0 / origPreviewHeight;

        Logger.info(TAG, "previewWidth " + origPreviewWidth + "previewHeight " + origPreviewHeight);

        int scaledWidth;
        if (scalex > scaley) {
            Logger.info(TAG, "scalex > scaley " + scalex + " " + scaley);

            height = (int) (origPreviewHeight * scalex);
            scaledWidth = width;
        } else {
            Logger.info(TAG, "scalex < scaley or scalex == scaley  " + scalex + " " + scaley);

            scaledWidth = (int) (origPreviewWidth * scaley);
        }

        int screenVideoMax = screenWidth / 2;
        int screenVideoMin = screenWidth / 2;

        if (scaledWidth > height) {
            applyPreviewTransform(screenVideoMin, screenVideoMax, origPreviewWidth, origPreviewHeight);
        } else {
            applyPreviewTransform(screenVideoMin, screenVideoMax, origPreviewWidth, origPreviewHeight);
        }
        applyBottomCenterLayout();
        turnOnCameraButton.bringToFront();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);

        if (getContext() != null && getContext().getResources() != null) {
            if (LayoutDirectionManager.INSTANCE.isRtl()) {
                layoutParams.setMargins(0, 0, width, 0);
            } else {
                layoutParams.setMargins(width, 0, 0, 0);
            }
        }
        remoteAbsLayout.setLayoutParams(layoutParams);
        remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 2, screenHeight / 2, 0, top));

        if (callManager.isVideoOn()) {
            if (isVideoSettingEnabled()) {
                chooseCameraButton.setImageResource(R.drawable.video_select);
            } else {
                chooseCameraButton.setImageResource(R.drawable.video_unselect);

            }
        } else {
            chooseCameraButton.setImageResource(R.drawable.video_unselect);
        }
    }

    /**
     * Fits the preview into a box that keeps the video aspect ratio. Example: a 540 px tile with
     * 640x480 video gives ratio 1.333 and a scaled height of 720. Since 480 < 720 and 640 > 540,
     * only the height scales: scaleX = 720 / 480 = 1.5 and scaleY = 1. The view is 540 by 720 with
     * a top margin of -(720 - 540) / 2 = -90, which centres it vertically. The both-smaller case
     * is handled first, so the two single-axis checks below only run when at most one side is
     * smaller.
     */
    private void applyPreviewTransform(int screenWidth, int screenHeight, float origPreviewWidth, float origPreviewHeight) {
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        float origAspectRatio = origPreviewHeight > origPreviewWidth ? origPreviewHeight / origPreviewWidth : origPreviewWidth / origPreviewHeight;

        int scaledHeight = (int) (screenHeight * origAspectRatio);

        if (origPreviewWidth > screenWidth && origPreviewHeight > scaledHeight) {
            // Do nothing here, because scaleX and scaleY are initialized with 1.0f
        } else {
            if (origPreviewHeight < scaledHeight && origPreviewWidth < screenWidth) {
                scaleX = scaledHeight / origPreviewHeight;
                scaleY = screenWidth / origPreviewWidth;
            } else {

                if (origPreviewHeight < scaledHeight) {
                    scaleX = scaledHeight / origPreviewHeight;
                    scaleY = 1.0f;
                }

                if (origPreviewWidth < screenWidth) {
                    scaleX = 1.0f;
                    scaleY = screenWidth / origPreviewWidth;
                }
            }
        }

        int p_x = screenWidth / 2;
        int p_y = scaledHeight / 2;
        int paddingTop = -(scaledHeight - screenHeight) / 2;
        Matrix transform = new Matrix();
        transform.setScale(scaleX, scaleY, p_x, p_y);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(screenWidth, scaledHeight);
        rlp.setMargins(0, paddingTop, 0, 0);


        localVideoPreview.setLayoutParams(rlp);
        localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, scaledHeight));
        localVideoPreview.setTransform(transform);
        localVideoPreview.invalidate();
    }

    /**
     * Builds the preview matrix from the display rotation. For 90 and 270 it maps the screen rect
     * onto the centred preview rect, scales by the larger of the two side ratios, and rotates by
     * 90 * (rotation - 2). With ROTATION_90 = 1 that is -90 degrees, and with ROTATION_270 = 3 it
     * is +90. For 180 it rotates by 180 degrees; for 0 no rotation is added. The preview rect
     * takes the two dimensions in swapped order.
     */
    private void applyRemoteTransform(int screenWidth, int screenHeight, float origPreviewWidth, float origPreviewHeight) {
        int streamRotation = AppProxyVideoProducer.getDisplayRotation();
        Matrix transform = new Matrix();
        RectF screen = new RectF(0, 0, screenWidth, screenHeight);
        RectF preview = new RectF(0, 0, origPreviewHeight, origPreviewWidth);
        float p_x = screen.centerX();
        float p_y = screen.centerY();

        if (Surface.ROTATION_90 == streamRotation || Surface.ROTATION_270 == streamRotation) {
            preview.offset(p_x - preview.centerX(), p_y - preview.centerY());
            transform.setRectToRect(screen, preview, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) screenHeight / origPreviewHeight, (float) screenWidth / origPreviewWidth);
            transform.postScale(scale, scale, p_x, p_y);
            transform.postRotate(90 * (streamRotation - 2), p_x, p_y);
        } else if (Surface.ROTATION_180 == streamRotation) {
            transform.postRotate(180, p_x, p_y);
        }
        transform.postScale(1, 1, p_x, p_y);

        localVideoPreview.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
        localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
        localVideoPreview.setTransform(transform);
        localVideoPreview.invalidate();
    }


    /**
     * Reacts to call events. AUDIO starts the clock only if the answering wait was still pending.
     * NO_AUDIO and TERMINATED disable the end button and stop both timers, and pass true to
     * `setCallAudioMute` for a non-front camera. TERMINATED also sets the volume stream to ring
     * and shows the call-ended title. CLOSE_ANSWERING_INCOMING just stops both timers.
     * REMOTE_RESUME reopens the call screen when the app is in the background. VIDEO_ON passes its
     * data to `onVideoOffEvent`.
     */
    @Override
    public void processUIEvent(ZangiUIEventArgs eventArgs) {

        switch (eventArgs.getType()) {
            case AUDIO:
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                    startCallTimer();
                }
                break;
            case NO_AUDIO:
                Logger.info(TAG, "PING-PONG processUIEvent NO_AUDIO");
                if (endCallButton != null)
                    endCallButton.setEnabled(false);
                if (answeringTimer != null) {
                    callTimer.cancel();
                    callTimer.purge();
                    answeringTimer.cancel();
                    answeringTimer = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                if (callManager != null && !callManager.isFrontCamera()) {
                    setCallAudioMute(true);
                }
                break;
            case TERMINATED:
                Logger.error(TAG, "ScreenVideoCall TERMINATED called");
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setVolumeControlStream(AudioManager.STREAM_RING);
                }
                if (endCallButton != null)
                    endCallButton.setEnabled(false);
                if (answeringTimer != null) {
                    callTimer.cancel();
                    callTimer.purge();
                    answeringTimer.cancel();
                    answeringTimer = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                if (timerTextView != null) {
                    toolbar.setTitle(R.string.call_end);
                }
                if (callManager != null && !callManager.isFrontCamera()) {
                    setCallAudioMute(true);
                }
                break;
            case CLOSE_ANSWERING_INCOMING:
                Logger.info(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if (answeringTimer != null) {
                    callTimer.cancel();
                    callTimer.purge();
                    answeringTimer.cancel();
                    answeringTimer = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                break;
            case REMOTE_RESUME:
                if (SystemServiceManager.INSTANCE.isAppInBackground()) {
                    getNavigationManager().openCallScreen();
                }
                break;
            case VIDEO_ON:
                String videoOn = eventArgs.getData();
                Logger.info(TAG, "PING-PONG OnRtmpEvent onReceive VIDEO_ON videoOn = " + videoOn);
                onVideoOffEvent(videoOn);
                break;
            default:
                break;
        }
    }

    /**
     * The P2P values are shown divided by 1000 with integer division, so 2500 shows as 2. The raw
     * BC value is stored so `onCreateView` can show it next time.
     */
    @Override
    public void updateBCStatistic(int p_bcValue, int p_p2pValue, int p_p2pVideoValue) {
        Logger.info("statisticsBCHandler", "ScreenVideoCall");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> bcCountTextView.setText(String.format("bc: %d, %d, %d", p_bcValue, p_p2pValue / 1000, p_p2pVideoValue / 1000)));
        }
        getSettings().putInt("BC_COUNT", p_bcValue);
    }

    /**
     * Routes the text to the video or the audio P2P counter based on the flag.
     */
    @Override
    public void updateP2PStatistic(String data, boolean isVideoP2P) {
        Logger.info("updateP2PStatistic", "ScreenVideoCall_ " + data);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (isVideoP2P == true) {
                    videoP2pCountTextView.setText(data);
                } else {
                    p2pCountTextView.setText(data);
                }
            });
        }
    }


    /**
     * Formats the traffic counters as integers and the three averages to two decimals, with the
     * last two integers in brackets and braces.
     */
    @Override
    public void updateStatistic(int rx, int tx, double av1, double av2, double av3, int rnd, int lnd) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rxTextView.setText(String.format("rx: %d", rx));
                    txTextView.setText(String.format("tx: %d", tx));
                    avTextView.setText(String.format("av: %.2f, %.2f, %.2f [%d]{%d}", av1, av2, av3, rnd, lnd));
                }
            });
        }
    }

    /**
     * Losing bluetooth audio only changes the UI when bluetooth was the active route: it falls
     * back to the speaker route with the mic muted flag set.
     */
    @Override
    public void onAudioDisconnected() {
        isBluetoothConnected = false;
        if (getAppInstance().getAudioRouteService().isBluetoothRoute()) {
            setRouteIcon(R.drawable.speaker);
            bluetoothLayout.setVisibility(View.VISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.GONE);
            if (callManager != null) {
                callManager.setMicMuted(true);
                getAppInstance().getAudioRouteService().routeToSpeaker();
            }
        }
    }

    /**
     * Regaining bluetooth audio updates the icon and rows only if the service already reports the
     * bluetooth route.
     */
    @Override
    public void onAudioConnected() {
        isBluetoothConnected = true;
        if (getAppInstance().getAudioRouteService().isBluetoothRoute()) {
            setRouteIcon(R.drawable.bluetooth);
            bluetoothLayout.setVisibility(View.GONE);
            speakerOptions.setVisibility(View.INVISIBLE);
            headsetLayout.setVisibility(View.VISIBLE);
            speakerLayout.setVisibility(View.VISIBLE);
            callManager.setMicMuted(false);
        }
    }

    /**
     * These device and route callbacks do nothing; the screen reacts only to bluetooth audio
     * connect and disconnect, headset plug events and its own route refresh.
     */
    @Override
    public void onDeviceDisconnected() {

    }

    @Override
    public void onDeviceConnected() {
    }


    @Override
    public void onHeadsetRoute() {

    }

    @Override
    public void onBluetoothRoute() {

    }
}
