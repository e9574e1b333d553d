/*
 * Runs the in-call screen for an active call: it binds the call controls, finds the shared static
 * callSession, shows the caller's name and avatar, and keeps a status line in the CallTimer view
 * current. After the view is built, setupSession either schedules a one-shot 1.5 s "answering"
 * task or, for a session where video was requested, starts a one-second ticker at once. An AUDIO
 * event cancels the pending wait and starts that ticker, while hang-up, TERMWAIT/TERMINATED,
 * NO_AUDIO and CLOSE_ANSWERING_INCOMING stop both timers and write a final message. Route, headset
 * and Bluetooth listeners are registered in onAttach and removed in onDetach, and their callbacks
 * relabel the speaker button. The statistics listener is added in onCreate and removed in
 * onDestroy, and timer tasks post their view changes through runOnUiThread.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.events.BluetoothStateListener;
import com.zalrebex.zangi.core.media.events.RouteListener;
import com.zalrebex.zangi.core.media.events.HeadsetPlugListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.SettingsManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.ItemPredicate;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.core.wrapper.StatisticsListener;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ProximitySensorScreen;
import com.zalrebex.zangi.screens.phone.callback.VideoCallListener;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.utils.UIUtils;
import com.zalrebex.zangi.managers.LayoutDirectionManager;

import java.text.SimpleDateFormat;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class InCallFragment extends ProximitySensorScreen implements UiEventListener, StatisticsListener, BluetoothStateListener, HeadsetPlugListener, RouteListener {
    private static final String TAG = InCallFragment.class.getCanonicalName();
    private TextView displayName;
    private TextView displayNumber;
    private ImageView messageButton;
    private ImageView avatarView;
    private ImageView speakerButton;
    private ImageView muteButton;
    private ImageView holdButton;
    private ImageView backgroundImage;
    private ImageView videoCameraButton;
    private TextView speakerText;
    private TextView videoCameraText;
    private CallTimer callTimer;
    private ImageView hangupButton;

    /**
     * Starts as the Bluetooth manager's isAudioConnected() in onAttach, and is then set by
     * onAudioConnected (true) and onAudioDisconnected (false); onCreateView reads it only inside
     * its earpiece-route branch.
     */
    private boolean speakerDefault;
    /**
     * Starts as the headset manager's isPlugged() in onAttach and then follows
     * onPlugged/onUnplugged; when it is true, onCreateView's last check sets the headset icon over
     * any route icon chosen before it.
     */
    private boolean headsetConnected;
    /**
     * Fixed once in the constructor; it picks the layout in onCreateView, and videoCameraButton
     * and videoCameraText are bound only when it is true, so every use of those two views here
     * sits behind this flag.
     */
    private boolean videoEnabled;

    private String remoteNumber;
    private ZangiContact contact;

    private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
    private long callDuration;

    /**
     * Opacity given to disabled controls; enableControls and the ticker set it back to 1.
     */
    private float dimAlpha = 0.25f;
    private final SafeTimer blankPacketTimer;

    /**
     * Records whether disableControls or enableControls ran last, so the once-per-second ticker
     * calls them only when the state has to flip and not on every tick.
     */
    private boolean controlsDisabled = false;

    /**
     * Pending one-shot task from createAnsweringTask. It stays non-null after it fires and is
     * cleared only by the cancel blocks, so a late AUDIO event still sees it and starts the
     * ticker.
     */
    private TimerTask audioWaitTask = null;
    private SafeTimer audioWaitTimer;
    private SafeTimer inCallTimer;
    private TextView bcStatText;
    private TextView p2pText;
    private TextView videoP2pText;
    /**
     * Non-null while a ticker is scheduled; startInCallTimer will not schedule a second one, and
     * each cancel block sets it back to null so a later start can create a new timer.
     */
    private TimerTask inCallTask = null;
    private View backgroundLayerView;
    private RelativeLayout optionsLayout;
    /**
     * Set by the message button so that onDetach knows to call
     * HomeActivity.returnToCallSetVisibility once, then reset.
     */
    private boolean returningToCall;
    /**
     * Static, so every instance and the timer threads read the same session; setupSession replaces
     * it, and each reader null-checks it before use.
     */
    public static AvSession callSession;

    public InCallFragment() {
        super();

        setPendingNumber(TAG);
        setCurrentScreen(BaseCallScreenFragment.ScreenId.IN_CALL);

        // videoEnabled is read from AppConstants.enterToSend only here, so a later change to that
        // constant does not reach a fragment that already exists.
        this.videoEnabled = AppConstants.enterToSend;

        this.blankPacketTimer = new SafeTimer("Timer Blank Packet");
    }


    /**
     * Marks the activity arguments with the local-video flag and the call screen action, then
     * hands control to the host activity, which must implement VideoCallListener or the cast
     * throws ClassCastException.
     */
    private void startRecordVideo() {
        getActivityArgs2().putBoolean(AppConstants.turnOnLocalVideoAction, true);
        getActivityArgs2().putInt(AppConstants.callScreenAction, 3);
        Logger.info(TAG, "ScreenInCall videoCall Button clicked");
        ((VideoCallListener) getActivity()).processVideoCall("true");
    }


    /**
     * Called from onDestroy so that the blank-packet timer does not outlive the fragment.
     */
    private void cancelBlankPacketTimer() {

        this.blankPacketTimer.cancel();
    }


    /**
     * Greys out and disables speaker, mute and hold, and the camera button when it exists. The
     * hang-up, keypad and message buttons are left alone, so the call can still be ended.
     */
    private void disableControls() {

        if (this.videoEnabled) {
            this.videoCameraButton.setEnabled(false);
            this.videoCameraButton.setAlpha(this.dimAlpha);
            this.videoCameraText.setAlpha(this.dimAlpha);
        }
        this.speakerButton.setEnabled(false);
        this.muteButton.setEnabled(false);
        this.holdButton.setEnabled(false);
        this.speakerButton.setAlpha(this.dimAlpha);
        this.muteButton.setAlpha(this.dimAlpha);
        this.holdButton.setAlpha(this.dimAlpha);

        this.controlsDisabled = true;
    }

    private void enableControls() {

        if (this.videoEnabled) {
            this.videoCameraButton.setEnabled(true);
            this.videoCameraButton.setAlpha(1f);
            this.videoCameraText.setAlpha(1f);
        }
        this.speakerButton.setEnabled(true);
        this.muteButton.setEnabled(true);
        this.holdButton.setEnabled(true);
        this.speakerButton.setAlpha(1f);
        this.muteButton.setAlpha(1f);
        this.holdButton.setAlpha(1f);

        this.controlsDisabled = false;
    }

    /**
     * Builds the one-shot task that setupSession schedules 1.5 s after setup. If no AUDIO event
     * has cancelled it by then, it replaces the status line with the "answering" text.
     */
    private TimerTask createAnsweringTask() {

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                // A null or video-requested session leaves the status text unchanged; video calls
                // get the ticker straight away from setupSession.
                if (callSession == null || callSession.isVideoRequested() == true) {
                    return;
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Checked again on the UI thread, since the fragment may lose its context
                        // or view between the timer firing and the posted Runnable running.
                        if (InCallFragment.this.callTimer != null && getContext() != null) {
                            InCallFragment.this.callTimer.setCallText(getContext().getString(R.string.answering));
                        }
                    });
                }
            }
        };
        return timerTask;
    }

    /**
     * Starts the one-second status ticker. It needs callSession to be non-null, and AUDIO and
     * setupSession are the only callers.
     */
    private void startInCallTimer() {

        // Refuses to start while a ticker already exists or the call is not yet established, and
        // shows "connecting" instead; a later AUDIO or CONNECTED event is what retries.
        if (inCallTask != null || !callSession.isCallEstablished()) {

            if (getContext() != null) {
                callTimer.setCallText(getContext().getString(R.string.connecting));
            }
            return;
        }

        // A new SafeTimer is made on each start because the cancel blocks cancel the old one.
        inCallTimer = new SafeTimer("Timer In Call");
        inCallTask = new TimerTask() {
            @Override
            public void run() {

                // The tick runs on the timer thread; without an activity, an attached fragment and
                // a session there is nothing to update and getString would fail, so it returns
                // quietly.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                if (!isAdded()) {
                    return;
                }

                if (callSession == null) {
                    return;
                }

                String ss = "";
                // When isOutgoing() is true the status shows a hold message: the "another call"
                // hold text when the remote side is also held, otherwise the plain on-hold text.
                if (callSession.isOutgoing()) {

                    if (callSession.isRemoteHeld()) {
                        ss = getString(R.string.is_on_anoter_call_hold);
                    } else {
                        ss = getString(R.string.call_on_hold);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // While a system phone call is active, all call controls are disabled.
                            // Otherwise only the camera button stays dimmed and the rest are
                            // enabled again.
                            if (getAppInstance().getAudioService().isSystemCallActive()) {

                                if (InCallFragment.this.controlsDisabled == false) {
                                    disableControls();
                                }
                            } else {

                                if (videoEnabled) {
                                    videoCameraButton.setEnabled(false);
                                    videoCameraButton.setAlpha(dimAlpha);
                                    videoCameraText.setAlpha(dimAlpha);
                                }
                                if (controlsDisabled == true) {
                                    enableControls();
                                }
                            }
                        }
                    });
                } else {

                    // With isOutgoing() false and the remote side held, only the camera button is
                    // dimmed and the text says the other party is on another call.
                    if (InCallFragment.callSession.isRemoteHeld()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (videoEnabled) {
                                    videoCameraButton.setEnabled(false);
                                    videoCameraButton.setAlpha(dimAlpha);
                                    videoCameraText.setAlpha(dimAlpha);
                                }
                            }
                        });
                        ss = getString(R.string.is_on_anoter_call_hold);
                    } else if (callTimer != null) {

                        // The normal running state: the ticker re-enables the controls, sets hold
                        // to off and computes the elapsed time for display.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (videoEnabled) {
                                    videoCameraButton.setEnabled(true);
                                    videoCameraButton.setAlpha(1f);
                                    videoCameraText.setAlpha(1f);
                                }
                                if (controlsDisabled == true) {
                                    enableControls();
                                }

                                setHoldState(false);
                            }
                        });

                        // Elapsed time is measured from the session's start time on the
                        // elapsedRealtime clock, so wall-clock changes do not affect it.
                        InCallFragment.this.callDuration = SystemClock.elapsedRealtime() - InCallFragment.callSession.getStartTime();
                        // For example, 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown
                        // as "02:05". Minutes do not wrap at an hour, so 3725000 ms shows "62:05".
                        ss = String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(callDuration),
                                TimeUnit.MILLISECONDS.toSeconds(callDuration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callDuration)));
                    }
                }
                final String textToDisplay = ss;

                // One final post writes the chosen text. It checks isAdded again because the
                // fragment may detach before the Runnable runs.
                activity.runOnUiThread(() -> {

                    if (!isAdded()) {
                        return;
                    }

                    if (callTimer != null)  {
                        callTimer.setCallText(textToDisplay);
                    }


                });
            }

        };
        // First tick runs at once, then every 1000 ms until one of the cancel blocks or onDestroy
        // cancels the timer.
        inCallTimer.schedule(inCallTask, 0, 1000);
    }

    /**
     * Uses isOutgoing() as the hold flag: when it is true the call is resumed and the button shows
     * not-held; otherwise holdCall runs and the button shows held. onResume and LOCAL_RESUME_OK
     * read the same flag.
     */
    private void toggleHold() {

        if (callSession == null) {
            return;
        }

        CallSession callState = callSession;

        if (callState.isOutgoing()) {
            callSession.resumeCall();
            setHoldState(false);
        } else {
            callSession.holdCall();
            setHoldState(true);
        }


    }

    /**
     * If checkPermission returns false, the grant callback starts the video once the user answers;
     * if it returns true, the video starts at once. A denied request does nothing.
     */
    private View.OnClickListener videoCallListener = view -> {

        if (!PermissionHelper.checkPermission(getActivity(), 1009, true, (list, granted) -> {
            if (granted) startRecordVideo();
        })) {
            return;
        }

        startRecordVideo();

    };

    /**
     * Shared with the keypad bottom sheet, so hanging up from either place runs the same cleanup.
     */
    private View.OnClickListener hangupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled at once so repeated taps cannot call hangUpCall again; onResume enables it
            // again.
            hangupButton.setEnabled(false);

            // Timers are cancelled before the "call end" text is written, so a tick already queued
            // cannot write the duration over it.
            if (inCallTask != null) {

                inCallTimer.cancel();
                inCallTimer.purge();
                inCallTask.cancel();
                inCallTask = null;
            }

            if (audioWaitTask != null) {
                audioWaitTask.cancel();
                audioWaitTask = null;
                audioWaitTimer.cancel();
                audioWaitTimer.purge();
            }

            if (callTimer != null && getContext() != null) {
                callTimer.setCallText(getContext().getString(R.string.call_end));
            }
            hangUpCall();
        }
    };

    /**
     * The icon changes only while audio is on the earpiece route; on the speaker or Bluetooth
     * route the button keeps its current label.
     */
    @Override
    public void onPlugged() {
        headsetConnected = true;
        if (getAppInstance().getAudioService().isEarpieceRoute()) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
        }
    }

    /**
     * Goes back to the plain speaker icon, again only while the earpiece route is active.
     */
    @Override
    public void onUnplugged() {
        headsetConnected = false;
        if (getAppInstance().getAudioService().isEarpieceRoute()) {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    /**
     * Reloads the avatar, name and number from the currently active session, or does nothing when
     * there is none.
     */
    public void startTakePhoto() {
        AvSession call = AvSession.getActiveSession();
        if (call == null) {
            return;
        }

        String remoteNumber = call.getRemoteNumber();
        ZangiContact contact = BaseCallScreenFragment.getContactManager().getContactByNumber(remoteNumber);
        String deviceRegistrationCountry = PhoneUtils.getDefaultDisplayName();
        String displayNumber = PhoneUtils.toNumberWithoutPlus(call.getRemoteNumber(), deviceRegistrationCountry, true);
        // With a known contact the formatted number is kept. Otherwise caller info supplies the
        // alias when it is non-empty, or else the caller number; with no caller info the formatted
        // number stays.
        displayNumber = (contact != null) ? displayNumber : ((call.hasCallerInfo()) ? (call.getCallerAlias().length() != 0 ? call.getCallerAlias() : call.getCallerNumber()) : displayNumber);
        loadContactAvatar(contact, avatarView, backgroundImage, backgroundLayerView, displayName, displayNumber, 0, false, call.getUsername());

    }

    /**
     * Both branches label the button as speaker; only the icon shows whether the speaker is on.
     */
    @Override
    public void onAudioDisconnected() {
        speakerDefault = false;
        if (getAppInstance().getAudioService().isSpeakerOn()) {
            speakerButton.setImageResource(R.drawable.speaker_select);
            speakerText.setText(getString(R.string.calling_label_speaker));
        } else {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    /**
     * Listener registration here is matched by removal in onDetach; the two flags are taken as
     * snapshots so onCreateView can choose the first speaker icon.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getAppInstance().getAudioService().getBluetoothManager().addListener(this);
        getAppInstance().getAudioService().getHeadsetManager().addListener(this);
        getAppInstance().getAudioService().getRouteNotifier().addListener(this);
        speakerDefault = getAppInstance().getAudioService().getBluetoothManager().isAudioConnected();
        headsetConnected = getAppInstance().getAudioService().getHeadsetManager().isPlugged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZangiWrapper.addStatisticListener(this);
    }

    View rootView;

    /**
     * Builds the view. setupSession at the end needs rootView, displayName, displayNumber,
     * avatarView and backgroundImage to be bound first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            // API 21 and above get transparent bars drawn by the app, API 19–20 get translucent
            // bar flags, and both lay the content out full screen behind the bars.
            if (Build.VERSION.SDK_INT >= 21) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
                getActivity().getWindow().setNavigationBarColor(Color.TRANSPARENT);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT >= 19) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }

        Logger.info(TAG, "!!!!!onCreateView");
        // The video layout alone contains the camera button and its label, which is why only this
        // branch binds them.
        if (this.videoEnabled) {
            rootView = inflater.inflate(R.layout.screen_in_call, container, false);

            this.videoCameraButton = rootView.findViewById(R.id.video_phone_camera);
            videoCameraText = rootView.findViewById(R.id.video_phone_text);

            this.videoCameraButton.setOnClickListener(videoCallListener);
            this.videoCameraButton.setAlpha(1f);
            this.videoCameraText.setAlpha(1f);

        } else {
            rootView = inflater.inflate(R.layout.screen_in_call_when_video_disable, container, false);
        }

        View lowBandwidthInfo =rootView.findViewById(R.id.low_bandwidth_info);
        boolean lowBandwidthModeWiWi = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeWiWiResource, false);
        boolean lowBandwidthModeCellular = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeCellularResource, false);
        int networkType = ZangiEngine.getInstance().getNetworkService().getCount();

        // Because && binds before ||, a count of 9 shows the notice whatever the cellular setting
        // is. A count of 1 needs the Wi-Fi setting, and 0 needs the cellular setting.
        if (lowBandwidthModeWiWi && networkType == 1) {
            lowBandwidthInfo.setVisibility(View.VISIBLE);
        } else if (lowBandwidthModeCellular && networkType == 0 || networkType == 9) {
            lowBandwidthInfo.setVisibility(View.VISIBLE);
        } else {
            lowBandwidthInfo.setVisibility(View.GONE);
        }

        Logger.info(TAG, "stopRingBackTone from in call screen");

        this.optionsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_options);
        backgroundImage = rootView.findViewById(R.id.calling_screen_bg);

        // Keeps the display awake for as long as the options layout is shown.
        this.optionsLayout.setKeepScreenOn(true);

        hangupButton = (ImageView) rootView.findViewById(R.id.view_call_trying_imageButton_hang);
        displayName = (TextView) rootView.findViewById(R.id.incall_display_name);
        displayNumber = (TextView) rootView.findViewById(R.id.incall_display_number);
        messageButton = (ImageView) rootView.findViewById(R.id.video_phone_message);
        bcStatText = (TextView) rootView.findViewById(R.id.in_call_screen_bc);
        p2pText = (TextView) rootView.findViewById(R.id.in_call_screen_p2p);
        videoP2pText = (TextView) rootView.findViewById(R.id.video_in_call_screen_p2p);

        if (LayoutDirectionManager.INSTANCE.isRtl()) {
            displayName.setGravity(Gravity.END);
            displayNumber.setGravity(Gravity.END);
        } else {
            displayName.setGravity(Gravity.START);
            displayNumber.setGravity(Gravity.START);
        }

        // The statistics texts start from the last values saved in SettingsManager, or "_" when
        // nothing has been saved, until updateP2PStatistic sends fresh ones.
        bcStatText.setVisibility(View.VISIBLE);
        p2pText.setVisibility(View.VISIBLE);
        videoP2pText.setVisibility(View.VISIBLE);
        videoP2pText.setText(SettingsManager.getInstance().getString("updateP2PStatistic_video", "_"));
        p2pText.setText(SettingsManager.getInstance().getString("updateP2PStatistic", "_"));

        UIUtils.setRtlTextDirection(displayName);
        avatarView = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);

        getResources().getDrawable(R.drawable.ic_default_contact_avatar);

        ImageView keypadButton = (ImageView) rootView.findViewById(R.id.video_phone_keypad);

        muteButton = (ImageView) rootView.findViewById(R.id.video_phone_mute);
        holdButton = (ImageView) rootView.findViewById(R.id.video_phone_hold);

        speakerButton = (ImageView) rootView.findViewById(R.id.video_phone_speaker);
        speakerText = (TextView) rootView.findViewById(R.id.video_phone_speaker_text);

        keypadButton.setAlpha(1f);
        holdButton.setAlpha(1f);
        speakerButton.setAlpha(1f);
        muteButton.setAlpha(1f);
        messageButton.setAlpha(1f);

        if (callSession != null && callSession.isAudioEnabled()) {
            callSession.setAudioMuted(true);
            muteButton.setImageResource(R.drawable.mic_select);
        }

        // Shows the held icon at once when isOutgoing() is true, before onResume sets the full
        // hold state.
        CallSession callState = callSession;
        if (callState != null && callState.isOutgoing()) {
            holdButton.setImageResource(R.drawable.hold_select);
        }

        // The checks run in order and each can overwrite the one before: Bluetooth, then earpiece,
        // then speaker-on, and last a plugged headset. With a headset plugged and the speaker on,
        // the headset icon is what shows.
        if (getAppInstance().getAudioService().isBluetoothRoute()) {
            speakerButton.setImageResource(R.drawable.bluetooth_select);
            speakerText.setText(getString(R.string.calling_label_bluetooth));
        }

        if (getAppInstance().getAudioService().isEarpieceRoute()) {
            if (headsetConnected) {
                speakerButton.setImageResource(R.drawable.headset_select);
                speakerText.setText(getString(R.string.calling_label_headset));
            } else if (speakerDefault) {
                speakerButton.setImageResource(R.drawable.speaker);
                speakerText.setText(getString(R.string.calling_label_speaker));
            } else {
                speakerButton.setImageResource(R.drawable.speaker);
                speakerText.setText(getString(R.string.calling_label_speaker));
            }
        }

        if (getAppInstance().getAudioService().isSpeakerOn()) {
            speakerButton.setImageResource(R.drawable.speaker_select);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }

        if (headsetConnected) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
        }

        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        hangupButton.setOnClickListener(hangupListener);

        // The sheet gets the same hang-up listener. It is shown only while the activity exists and
        // is not finishing, to avoid a fragment transaction on a dying activity.
        keypadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeypadBottomSheet keypadBottomSheet = new KeypadBottomSheet();
                keypadBottomSheet.setHangUpListener(hangupListener);

                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                keypadBottomSheet.show(getActivity().getSupportFragmentManager(), " Keypad BottomSheet ");
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute(muteButton);
            }
        });

        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHold();
            }
        });

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cycles the audio route. Earpiece goes to speaker, Bluetooth goes to earpiece,
                // and speaker goes to Bluetooth when switchToBluetooth() succeeds, or to earpiece
                // when it does not.
                AvSession avSession = AvSession.getActiveSession();
                if (getAppInstance().getAudioService().isEarpieceRoute()) {

                    if (getContext() != null) {
                        // On large or xlarge screens, a tap while the label already reads speaker
                        // is ignored and the route stays on the earpiece.
                        if (isTabletLayout(getContext()) && speakerText.getText().equals(getString(R.string.calling_label_speaker))) {
                            return;
                        }
                    }

                    if (avSession != null) {
                        avSession.setSpeakerOn(true);
                    }
                    getAppInstance().getAudioService().routeToSpeaker();
                    speakerButton.setImageResource(R.drawable.speaker_select);
                    speakerText.setText(getString(R.string.calling_label_speaker));
                    // Called with true after moving to the speaker; the earpiece branch below
                    // calls it with false only when no headset is plugged.
                    applyProximityScreenState(true);

                } else if (getAppInstance().getAudioService().isBluetoothRoute()) {
                    if (avSession != null) {
                        avSession.setSpeakerOn(false);
                    }
                    getAppInstance().getAudioService().routeToEarpiece();
                    if (headsetConnected) {
                        speakerButton.setImageResource(R.drawable.headset_select);
                        speakerText.setText(getString(R.string.calling_label_headset));
                    } else {
                        speakerButton.setImageResource(R.drawable.speaker);
                        speakerText.setText(getString(R.string.calling_label_speaker));
                    }
                } else if (getAppInstance().getAudioService().isSpeakerOn()) {
                    if (getAppInstance().getAudioService().switchToBluetooth()) {
                        if (avSession != null) {
                            avSession.setSpeakerOn(false);
                        }
                        speakerButton.setImageResource(R.drawable.bluetooth_select);
                        speakerText.setText(getString(R.string.calling_label_bluetooth));
                    } else {
                        getAppInstance().getAudioService().routeToEarpiece();
                        if (headsetConnected) {
                            speakerButton.setImageResource(R.drawable.headset_select);
                            speakerText.setText(getString(R.string.calling_label_headset));
                        } else {
                            speakerButton.setImageResource(R.drawable.speaker);
                            speakerText.setText(getString(R.string.calling_label_speaker));
                            applyProximityScreenState(false);
                        }
                    }
                }
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the flag before leaving so that onDetach later calls HomeActivity's
                // return-to-call visibility update.
                returningToCall = true;

                ChatScreenManager.INSTANCE.closeAllScreens();

                NotificationHelper.getInstance().getAudioHelper().openScreen(HomeActivity.class);
            }
        });

        // A null call id makes setupSession take the first session that is not terminated;
        // CONNECTED later calls it again with a specific id.
        setupSession(null, rootView);

        // Shows the min value that updateBCStatistic last saved, or 6 when none has been saved.
        int bcCount = BaseCallScreenFragment.getSettings().getInt("BC_COUNT", 6);
        bcStatText.setText(String.format("bc: %d", bcCount));
        return rootView;
    }

    /**
     * Stops the ticker and the blank-packet timer and drops the statistics listener added in
     * onCreate. A pending audio-wait task is not cancelled here.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "ScreenInCall onDestroy()");
        super.onDestroy();

        if (inCallTimer != null) {
            inCallTimer.cancel();
            Logger.info(TAG, "ScreenInCall mTimerInCall.cancel()");
        }

        ZangiWrapper.removeStatisticListener(this);

        cancelBlankPacketTimer();
    }

    /**
     * Clears returningToCall before calling HomeActivity, so the visibility update runs once for
     * each message-button tap, then removes the three listeners added in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (returningToCall) {
            returningToCall = false;
            if (HomeActivity.getInstance() != null) {
                HomeActivity.getInstance().returnToCallSetVisibility();
            }
        }
        getAppInstance().getAudioService().getBluetoothManager().removeListener(this);
        getAppInstance().getAudioService().getHeadsetManager().removeListener(this);
        getAppInstance().getAudioService().getRouteNotifier().removeListener(this);
        Logger.info(TAG, "!!!!!Detach");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Syncs the hold button and mute enablement from isOutgoing() each time the screen comes back,
     * and enables the hang-up button again after an earlier tap.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG, "!!!!!onResume" + callSession);
        if (callSession != null) {
            setHoldState(callSession.isOutgoing());
        }

        // Hardware volume keys then adjust the voice-call stream instead of media while this
        // screen is showing.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        hangupButton.setEnabled(true);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onBluetoothRoute() {
        speakerButton.setImageResource(R.drawable.bluetooth_select);
        speakerText.setText(getString(R.string.calling_label_bluetooth));
    }

    @Override
    public void onHeadsetRoute() {
    }

    @Override
    public void onSpeakerRoute() {
    }

    @Override
    public void onDeviceConnected() {
    }

    @Override
    public void onDeviceDisconnected() {
    }

    @Override
    public void updateStatistic(int encodePlesLost, int decodePlesLost, double encodeBandwith, double decodeBandwith,
                                double inTraffic, int sfu, int delay) {

    }

    /**
     * Called off the main thread. max and avg are shown after integer division by 1000, for
     * example min 3, max 2500, avg 1999 gives "bc: 3, 2, 1".
     */
    @Override
    public void updateBCStatistic(final int min, final int max, final int avg) {

        Logger.info("statisticsBCHandler", "ScreenInCall");

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                if (bcStatText != null) {
                    final int avgDelay = avg / 1000;
                    final int jitter = max / 1000;
                    bcStatText.setText(String.format("bc: %d, %d, %d", min, jitter, avgDelay));
                }

            });
        }


        // min is saved even when there is no activity, so the next onCreateView shows it as its
        // first BC text.
        BaseCallScreenFragment.getSettings().setInt("BC_COUNT", min);
    }

    /**
     * Video statistics go to the video label and all others to the audio P2P label; the update is
     * dropped when the fragment has no activity.
     */
    @Override
    public void updateP2PStatistic(final String stats, final boolean isVideo) {

        Logger.info("updateP2PStatistic", "ScreenInCall __" + stats + " _ isVideo " + isVideo);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (isVideo) {
                    videoP2pText.setText(stats);
                } else {
                    p2pText.setText(stats);
                }
            });
        }
    }

    @Override
    public void onAudioConnected() {
        speakerDefault = true;

    }

    /**
     * A held call disables the mute button and an unheld call enables it; the hold icon changes to
     * match.
     */
    private void setHoldState(boolean isHeld) {
        if (isHeld) {
            holdButton.setImageResource(R.drawable.hold_select);
            muteButton.setEnabled(false);
        } else {
            holdButton.setImageResource(R.drawable.hold);
            muteButton.setEnabled(true);
        }
    }

    /**
     * True only for the LARGE and XLARGE screen size classes. NORMAL and SMALL phones return
     * false, so the speaker-tap guard does not apply to them.
     */
    @Override
    public boolean isTabletLayout(Context context) {
        boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLargeTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return isLargeTablet || isTablet;
    }

    /**
     * Resolves callSession, binds callTimer, fills in the caller's identity and starts either the
     * answering wait or the ticker. CONNECTED calls it again, which makes a new audio-wait timer
     * each time.
     */
    private void setupSession(final String callId, View rootView) {

        if (callId == null) {
            callSession = AvSession.findSessionBy(new ItemPredicate<AvSession>() {

                @Override
                public boolean apply(AvSession item) {
                    return item != null && item.isNotTerminated();
                }
            });
        } else {
            callSession = AvSession.findSession(callId);
        }

        Logger.info(TAG, "!!!!!handleSipEventInCall avSession =" + callSession);
        // callTimer is bound before the null-session return, so the hang-up and event handlers can
        // still write status text when no session was found.
        callTimer = (CallTimer) rootView.findViewById(R.id.view_call_trying_textView_info);


        CallSession callState = callSession;

        if (callState == null) {
            return;
        }

        remoteNumber = callState.getRemoteNumber();
        String remoteUserName = callSession.getUsername();

        // Looks up the contact by remote number first, and by username only when the username is
        // non-empty, push is enabled and the number lookup found nothing.
        contact = BaseCallScreenFragment.getContactManager().getContactByNumber(remoteNumber);

        if (!TextUtils.isEmpty(remoteUserName) && AppConstants.pushEnabled && contact == null) {
            contact = BaseCallScreenFragment.getContactManager().getContactByUsername(remoteUserName);
        }

        // Without a contact, the caller alias is shown when it is non-empty and marks that name
        // and number are both shown. Otherwise the caller number is shown, and with no caller info
        // at all the number view is hidden.
        String displayText = callSession.getRemoteNumber();
        boolean nameAndNumberDisplayed = false;
        if (contact == null) {
            if (callSession.hasCallerInfo()) {
                if (callSession.getCallerAlias() != null && callSession.getCallerAlias().length() != 0) {
                    nameAndNumberDisplayed = true;
                    displayText = callSession.getCallerAlias();
                } else {
                    displayText = callSession.getCallerNumber();
                }
            } else {
                displayNumber.setVisibility(View.GONE);
            }
        }


        backgroundLayerView = rootView.findViewById(R.id.bg_layer_view);
        boolean isContactExit = loadContactAvatar(contact, avatarView, backgroundImage, backgroundLayerView, displayName, displayText, 0, false, remoteUserName);

        // Runs after layout, so fitTextSize works from the measured text size; isAdded guards
        // against the fragment having detached first.
        displayName.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    fitTextSize(displayName, displayName.getTextSize());
                }
            }
        });


        // Both branches set visibility, so this decision overrides the earlier hide. The number is
        // hidden only when loadContactAvatar returns true and no alias was used.
        if (isContactExit && !nameAndNumberDisplayed) {
            displayNumber.setVisibility(View.GONE);
        } else {
            displayNumber.setVisibility(View.VISIBLE);
        }

        // Audio-only sessions wait 1.5 s for an AUDIO event before showing "answering"; sessions
        // where video was requested go straight to startInCallTimer.
        if (!callSession.isVideoRequested()) {
            audioWaitTimer = new SafeTimer("Audio Waiting Timer");
            audioWaitTask = createAnsweringTask();
            audioWaitTimer.schedule(audioWaitTask, 1500);

        } else {
            startInCallTimer();
        }
    }

    /**
     * Flips the session's audio-enabled flag and sets the icon to match: mic when it is turned
     * off, mic_select when it is turned on.
     */
    private void toggleMute(ImageView mut) {
        if (callSession == null) {
            return;
        }
        if (callSession.isAudioEnabled()) {
            callSession.setAudioEnabled(false);
            mut.setImageResource(R.drawable.mic);
        } else {
            callSession.setAudioEnabled(true);
            mut.setImageResource(R.drawable.mic_select);
        }
    }

    /**
     * Handles call events from the engine; each case below either reconfigures the session or
     * stops the timers and writes a final status.
     */
    @Override
    public void processUIEvent(ZangiUIEventArgs uiArgs) {

        switch (uiArgs.getEventType()) {
            case CONNECTED:
                // A connected call id replaces the session found by the earlier null-id lookup and
                // restarts the wait-or-ticker choice.
                this.setupSession(uiArgs.getCallId(), this.rootView);
                break;
            case REMOTE_RESUME:

                // Reopens the call screen only when the app is in the background; in the
                // foreground nothing is done.
                if (SystemServiceManager.INSTANCE.isAppInBackground() == true) {
                    BaseCallScreenFragment.getNavigationManager().openCallScreen();
                }
                break;
            case TERMWAIT:
            case TERMINATED:
                // Stops both timers before writing "call end", so no later tick can overwrite it.
                // The camera button, if present, is disabled.
                if (videoEnabled) {
                    videoCameraButton.setEnabled(false);

                }
                Logger.info(TAG, "!!!!!ScreenInCall Terminated callid=" + uiArgs.getCallId());
                if (inCallTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    inCallTask.cancel();
                    inCallTask = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                if (callTimer != null && getContext() != null) {
                    callTimer.setCallText(getContext().getString(R.string.call_end));
                }

                break;
            // With no session left the screen closes. Otherwise, when isOutgoing() is true, hold
            // shows as held while mute and speaker are enabled, and a rendering session is handed
            // to the activity's video handling.
            case LOCAL_RESUME_OK:
                if (callSession == null) {
                    closeScreen();
                    break;
                }

                if (callSession.isOutgoing()) {
                    holdButton.setImageResource(R.drawable.hold_select);
                    muteButton.setEnabled(true);
                    speakerButton.setEnabled(true);
                }

                boolean isRendering = callSession.isRendering();
                if (isRendering) {
                    if (getActivity() != null) {
                        ((VideoCallListener) getActivity()).processVideoCall("true");
                    }
                }

                break;
            // Same cleanup as termination, but the final text is the "call failed" string, written
            // only when a context is available.
            case NO_AUDIO:
                Logger.info(TAG, "PING-PONG processUIEvent NO_AUDIO");
                if (inCallTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    inCallTask.cancel();
                    inCallTask = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                if (getContext() != null) {
                    callTimer.setCallText(getContext().getString(R.string.call_failed));
                }
                break;
            // Same cleanup, then the "call failed" text, written only when callTimer is bound.
            case CLOSE_ANSWERING_INCOMING:
                Logger.info(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if (inCallTask != null) {
                    inCallTimer.cancel();
                    inCallTimer.purge();
                    inCallTask.cancel();
                    inCallTask = null;
                }
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                }
                if (this.callTimer != null) {
                    callTimer.setCallText(getString(R.string.call_failed));
                }
                break;
            // Starts the ticker only while an audio-wait task is pending, so a repeated AUDIO
            // event does nothing once the first has cleared it.
            case AUDIO: {
                if (audioWaitTask != null) {
                    audioWaitTask.cancel();
                    audioWaitTask = null;
                    audioWaitTimer.cancel();
                    audioWaitTimer.purge();
                    startInCallTimer();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Forwards connection changes to the status view, once setupSession has bound it.
     */
    public void onConnectionStatusChanged(boolean status, Boolean isVideoSession) {
        if (callTimer != null) {
            callTimer.connectionStatusChanged(status, isVideoSession);
        }
    }
}
