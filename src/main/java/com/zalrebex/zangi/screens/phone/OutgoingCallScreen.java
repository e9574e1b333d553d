/*
 * Runs the screen shown while an outgoing call is being placed. It shows the contact's name and
 * avatar and a status line (calling, ringing, ended or failed), and offers hang-up and an
 * audio-route button. onAttach registers the fragment with the Bluetooth, headset and route
 * notifiers and reads their current state into bluetoothOn and headsetOn; onCreateView then uses
 * those flags for the first route icon, and the callbacks keep the icon current until onDetach
 * unregisters them. Each onResume reads the current AvSession to fill in the contact and status,
 * and closes the screen when there is no session. processUIEvent receives the call events, updates
 * the status text, disables the controls and runs the no-credit dialogs.
 */
package com.zalrebex.zangi.screens.phone;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.events.BluetoothStateListener;
import com.zalrebex.zangi.core.media.events.HeadsetPlugListener;
import com.zalrebex.zangi.core.media.events.RouteListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.CallNameHolder;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.screens.ProximitySensorScreen;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.UIUtils;
import com.zalrebex.zangi.calls.CallUtils;

public class OutgoingCallScreen extends ProximitySensorScreen implements UiEventListener, BluetoothStateListener, HeadsetPlugListener, RouteListener {

    protected static final String TAG = OutgoingCallScreen.class.getCanonicalName();

    private ImageView backgroundImage;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView numberText;
    private TextView speakerLabel;
    private ImageView hangUpButton;
    private ImageView speakerImage;
    private CallTimer callTimer;
    /**
     * Holds the dialog most recently built by showErrorDialog or showAddCreditDialog; each new
     * dialog replaces the reference, and onDestroy dismisses whichever one is held.
     */
    AlertDialog dialog;

    /**
     * Both flags are read from the sound managers in onAttach and then kept current by the
     * listener callbacks; they decide which icon and label the route button shows.
     */
    private boolean bluetoothOn;
    private boolean headsetOn;
    /**
     * Becomes true when onCreate finds the session already ringing or a RINGING event arrives; it
     * selects the ringing wording instead of the calling wording.
     */
    private boolean ringing = false;
    /**
     * Holds the result of loadContactAvatar; when it is true the separate number line is hidden.
     */
    private boolean contactFound;
    private boolean videoEnabled;

    /**
     * Stays null until a UI event carries a session; handleNoCredit treats null as the case with
     * no call info.
     */
    private ZangiAVSessionUI avSession;

    /**
     * Filled in startRecordVideo and later used by the RINGING and NOCREDIT cases for the
     * short-number check.
     */
    private String remoteNumber;

    public OutgoingCallScreen() {
        setPendingNumber(TAG);
        setCurrentScreen(BaseCallScreenFragment.ScreenId.OUTGOING_CALL);
        // Read once at construction; onCreateView uses it to choose between the two layouts.
        videoEnabled = AppConstants.enterToSend;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent proximitySensorOffIntent = new Intent("com.zalrebex.sociosnetwork.PROXIMITY_SENSOR_UNREGISTER");

        // Copies the session's ring state so that a recreated fragment shows ringing if the call
        // had already reached that state.
        CallSession session = AvSession.getCurrentSession();
        if (session != null) {
            if (session.getRingState() != null && session.getRingState().equals(CallSession.RingState.RINGING)) {
                ringing = true;
            }
        }
        Logger.info(TAG, "OnCreate session=!!!!!" + session);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View callView;
        // Only the video layout has the camera button, and it is dimmed to 0.25 alpha like the
        // other inactive controls.
        if (videoEnabled) {
            callView = inflater.inflate(R.layout.screen_outgoing_call, container, false);
            ((ImageView) callView.findViewById(R.id.video_phone_camera)).setAlpha(0.25f);
        } else {
            callView = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container, false);
        }
        View lowBand = callView.findViewById(R.id.low_bandwidth_info);

        boolean lowBandWiFi = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeWiWiResource, false);
        boolean lowBandCellular = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeCellularResource, false);
        int networkType = ZangiEngine.getInstance().getNetworkService().getCount();

        // The banner shows when the Wi-Fi setting is on and the count is 1, when the cellular
        // setting is on and the count is 0, or whenever the count is 9; in every other case it is
        // hidden. For example, with both settings off and a count of 1, it is hidden.
        if (lowBandWiFi && networkType == 1) {
            lowBand.setVisibility(View.VISIBLE);
        } else if ((lowBandCellular && networkType == 0) || networkType == 9) {
            lowBand.setVisibility(View.VISIBLE);
        } else {
            lowBand.setVisibility(View.GONE);
        }

        // These views are cached in fields because the listener callbacks and startRecordVideo
        // update them later.
        hangUpButton = (ImageView) callView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        nameText = (TextView) callView.findViewById(R.id.dial_display_name);
        numberText = (TextView) callView.findViewById(R.id.dial_display_number);
        speakerImage = (ImageView) callView.findViewById(R.id.video_phone_speaker);
        speakerLabel = (TextView) callView.findViewById(R.id.video_phone_speaker_text);
        avatarImage = (ImageView) callView.findViewById(R.id.view_call_trying_imageView_avatar);
        callTimer = (CallTimer) callView.findViewById(R.id.view_call_trying_textView_info);
        backgroundImage = (ImageView) callView.findViewById(R.id.calling_screen_bg);
        UIUtils.setRtlTextDirection(nameText);

        ((ImageView) callView.findViewById(R.id.video_phone_call_message)).setAlpha(0.25f);
        ((ImageView) callView.findViewById(R.id.video_phone_mute)).setAlpha(0.25f);
        ((ImageView) callView.findViewById(R.id.video_phone_keypad)).setAlpha(0.25f);
        ((ImageView) callView.findViewById(R.id.video_phone_hold)).setAlpha(0.25f);
        // Headset is checked after Bluetooth, so when both flags are true the headset icon and
        // label win.
        if (bluetoothOn) {
            speakerImage.setImageResource(R.drawable.bluetooth_select);
            speakerLabel.setText(getString(R.string.calling_label_bluetooth));
        }
        if (headsetOn) {
            speakerImage.setImageResource(R.drawable.headset_select);
            speakerLabel.setText(getString(R.string.calling_label_headset));
        }
        // Disabling the button at once blocks repeated taps; it is re-enabled only if hangUpCall
        // returns false, which lets the user try again.
        hangUpButton.setOnClickListener(v -> {
            hangUpButton.setEnabled(false);
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.call_end));
            }
            if (!hangUpCall()) {
                hangUpButton.setEnabled(true);
            }
        });
        speakerImage.setOnClickListener(v -> {
            // On tablet layouts, a tap is ignored while the label already reads speaker.
            if ((getContext() != null && isTabletLayout(getContext())) && speakerLabel.getText().equals(getString(R.string.calling_label_speaker))) {
                return;
            }
            AvSession session = AvSession.getCurrentSession();
            // A tap cycles the route: earpiece goes to speaker with the mic muted; speaker goes
            // back to earpiece with the mic unmuted; otherwise, when Bluetooth is routable, it
            // toggles between Bluetooth and earpiece.
            if (getAppInstance().getSoundManager().isEarpieceRoute()) {
                if (session != null) {
                    session.setMicMuted(true);
                }
                getAppInstance().getSoundManager().routeToSpeaker();
                speakerImage.setImageResource(R.drawable.speaker_select);
                speakerLabel.setText(getString(R.string.calling_label_speaker));
            } else if (getAppInstance().getSoundManager().isSpeakerRoute()) {
                if (session != null) {
                    session.setMicMuted(false);
                }
                getAppInstance().getSoundManager().routeToEarpiece();
                // After returning to the earpiece, the icon shows the headset if one is plugged
                // in, otherwise the plain speaker.
                if (headsetOn) {
                    speakerImage.setImageResource(R.drawable.headset_select);
                    speakerLabel.setText(getString(R.string.calling_label_headset));
                } else {
                    speakerImage.setImageResource(R.drawable.speaker);
                    speakerLabel.setText(getString(R.string.calling_label_speaker));
                }
            } else if (getAppInstance().getSoundManager().canRouteToBluetooth()) {
                // When Bluetooth audio is already connected, the route falls back to the
                // earpiece and the icon follows the headset flag.
                if (!bluetoothOn) {
                    // Routing to Bluetooth unmutes the mic, as leaving the speaker does.
                    if (session != null) {
                        session.setMicMuted(false);
                    }
                    getAppInstance().getSoundManager().routeToBluetooth();
                    speakerImage.setImageResource(R.drawable.bluetooth_select);
                    speakerLabel.setText(getString(R.string.calling_label_bluetooth));
                } else {
                    getAppInstance().getSoundManager().routeToEarpiece();
                    if (headsetOn) {
                        speakerImage.setImageResource(R.drawable.headset_select);
                        speakerLabel.setText(getString(R.string.calling_label_headset));
                    } else {
                        speakerImage.setImageResource(R.drawable.speaker);
                        speakerLabel.setText(getString(R.string.calling_label_speaker));
                    }
                }
            }
        });

        // This runs only when the session asks for speaker by default and the audio is still on
        // the earpiece; the icon and label switch right away, ahead of the actual routing.
        if (AvSession.getCurrentSession() != null) {
            if (AvSession.getCurrentSession().isSpeakerDefault()) {
                if (getAppInstance().getSoundManager().isEarpieceRoute()) {
                    speakerImage.setImageResource(R.drawable.speaker_select);
                    speakerLabel.setText(getString(R.string.calling_label_speaker));
                    // Switch the audio to the speaker a second after the screen opens
                    MainApplication.Companion.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The session is checked again because the call can end during the
                            // delay; the mic is muted as in a manual switch to the speaker.
                            if (AvSession.getCurrentSession() != null) {
                                AvSession.getCurrentSession().setMicMuted(true);
                                getAppInstance().getSoundManager().routeToSpeaker();
                            }
                        }
                    }, 1000);
                }
            }
        }

        return callView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because this runs on every resume, the contact details and status are refreshed each
        // time the fragment comes back to the foreground.
        startRecordVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void startRecordVideo() {
        CallSession session = AvSession.getCurrentSession();
        // With no session there is no call to show, so the busy text is set and the screen closes
        // before any field is read.
        if (session == null) {
            Logger.info(TAG, "AVSession NULL!!!!!");
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.user_busy));
            }
            closeScreen();
            return;
        }

        remoteNumber = session.getRemoteNumber();

        String selfNumber = PhoneUtils.getSelfNumber();

        // The contact is looked up in three steps until one succeeds: the contact manager by
        // remote number, then ContactsManager by the session username, then ContactsManager by the
        // remote number.
        ZangiContact contact = BaseCallScreenFragment.getContactManager().getContactByNumber(remoteNumber);

        if (contact == null) {
            contact = ContactsManager.INSTANCE.findContactByNumber(session.getUsername());
        }
        if (contact == null) {
            contact = ContactsManager.INSTANCE.findContactByNumber(remoteNumber);
        }

        TextUtils.isEmpty(session.getUsername());
        // The formatted number is the fallback name passed to loadContactAvatar, whose boolean
        // result decides whether the number line is hidden.
        String displayName = PhoneUtils.toNumberWithoutPlus(remoteNumber, selfNumber, true);
        contactFound = loadContactAvatar(contact, avatarImage, backgroundImage, null, nameText, displayName, 0, false, session.getUsername());
        // Posting delays fitTextSize until after layout; the isAdded check skips it if the
        // fragment was detached in the meantime.
        nameText.post(() -> {
            if (isAdded()) fitTextSize(nameText, nameText.getTextSize());
        });
        // The detailed status is enabled only when a session exists, the call is established and
        // the remote number is not a short number.
        boolean enable = false;
        AvSession cs = AvSession.getCurrentSession();
        if (cs != null) {
            boolean shortNumber = PhoneUtils.isShortNumber(remoteNumber);
            if (!shortNumber && cs.isCallEstablished()) {
                enable = true;
            }
        }
        final boolean signOutEnable = enable;
        // The current call name is applied once now, and the observer, tied to this fragment's
        // lifecycle, reapplies it whenever the value changes.
        setCallStatus(signOutEnable, CallNameHolder.getCallName().getValue());
        CallNameHolder.getCallName().observe(this, s -> {
            setCallStatus(signOutEnable, s);
        });
        // setCallStatus handles only the enabled cases, so the plain calling or ringing text for
        // the disabled case is set here.
        if (!ringing && !signOutEnable) {
            if (contactFound) {
                numberText.setVisibility(View.GONE);
            }
            callTimer.setCallText(getString(R.string.calling));
        } else if (ringing && !signOutEnable) {
            if (contactFound) {
                numberText.setVisibility(View.GONE);
            }
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.ringing_txt));
            }
        }

    }

    /**
     * Does nothing when enable is false. Otherwise it prefixes the calling or ringing text to the
     * name, or to the call_out string when the name is empty. Example: with ringing true, enable
     * true and an empty name, the text becomes ringing_txt + " " + call_out.
     */
    private void setCallStatus(boolean enable, String displayName) {
        if (!ringing && enable) {
            if (contactFound) {
                numberText.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(displayName)) {
                callTimer.setCallText(getText(R.string.calling).toString() + " " + displayName);
            } else {
                callTimer.setCallText(getText(R.string.calling).toString() + " " + getText(R.string.call_out).toString());
            }
        } else if (ringing && enable) {
            if (contactFound) {
                numberText.setVisibility(View.GONE);
            }
            if (callTimer != null) {
                if (!TextUtils.isEmpty(displayName)) {
                    callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + displayName);
                } else {
                    callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + getText(R.string.call_out).toString());
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this fragment from every NotificationCenter subscription and dismisses any
        // dialog still open.
        NotificationCenter.INSTANCE.removeObserverFromAll(this);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs properties) {
        // The session carried by the event is stored before the switch, so the NOCREDIT handling
        // below can use it.
        ZangiAVSessionUI eventAvSession = properties.getAvSession();
        if (eventAvSession != null) {
            setAvSession(eventAvSession);
        }
        switch (properties.getEventType()) {
            case INCOMING:
                CallUtils.setCallsEnabled(false);
                break;
            case RINGING:
                // An established call to a number that is not short gets the call_out suffix; any
                // other call gets plain ringing text.
                CallSession session = AvSession.getCurrentSession();
                if (session != null) {
                    if (callTimer != null) {
                        if (AvSession.getCurrentSession() != null && AvSession.getCurrentSession().isCallEstablished()) {
                            callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + ((!PhoneUtils.isShortNumber(remoteNumber)) ? getText(R.string.call_out).toString() : ""));
                        } else {
                            callTimer.setCallText(getString(R.string.ringing_txt));
                        }
                    }
                    // The ring state is written back to the session so that onCreate can restore
                    // it if the screen is recreated.
                    AvSession.getCurrentSession().setRingState(CallSession.RingState.RINGING);
                    ringing = true;
                }
                break;
            // TERMINATED and TERMWAIT share this branch: both controls are disabled, and the end
            // text is set only while a context is attached.
            case TERMINATED:
            case TERMWAIT:
                Logger.info(TAG, "!!!!!TERMINATED");
                Logger.info(TAG, "PING-PONG processUIEvent TERMINATED");

                disableButtons();
                if (getContext() != null) {
                    callTimer.setCallText(getContext().getResources().getString(R.string.call_end));

                }
                break;
            // A request timeout is handled the same way as an unavailable callee.
            case REQUEST_TIME_OUT:
            case UNAVAILABLE:
                Logger.info(TAG, "UNAVAILABLE");
                if (callTimer != null) {
                    callTimer.setCallText(getString(R.string.call_end));
                }
                disableButtons();
                break;
            case INFO:
                Logger.info(TAG, "INFO");
                break;
            case CLOSE_CALL_RESULT:
                Logger.info(TAG, "!!!!!TERMINATED");
                Logger.info(TAG, "PING-PONG processUIEvent TERMINATED");
                // getString needs an attached fragment, so the failure text is set only while
                // added; the buttons are disabled either way.
                if (isAdded()) {
                    callTimer.setCallText(getString(R.string.call_failed));
                }
                disableButtons();
                break;
            case NOCREDIT:
                // When call-out is off, calls are disabled and the screen closes. When it is on, a
                // short number gets a single-button dialog that closes the screen, and any other
                // number goes to handleNoCredit.
                if (AppConstants.callOutEnabled) {
                    if (PhoneUtils.isShortNumber(remoteNumber)) {
                        DialogUtils.showPositiveDialog(getActivity(), 0, R.string.not_zangi_user, R.string.ok, (dialog, which) -> {
                            closeScreen();
                        }, false);
                    } else {
                        handleNoCredit();
                    }
                } else {
                    CallUtils.setCallsEnabled(false);
                    closeScreen();
                }
                break;
        }
    }

    /**
     * Disables calls, then picks a dialog. With no session info it shows the timeout message. For
     * an internal call it reads the CALL_OUT_ACTION setting, and if that is true it clears it
     * before showing the invite text, so the invite text is shown once per set flag. Every other
     * call gets the add-credit dialog.
     */
    private void handleNoCredit() {
        CallUtils.setCallsEnabled(false);
        if (avSession == null) {
            showErrorDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout);
        } else if (avSession.parseCallInfo() != null && avSession.parseCallInfo().isInternal()) {
            boolean needInvite = BaseCallScreenFragment.getSettings().getBoolean("CALL_OUT_ACTION", false);
            if (needInvite) {
                BaseCallScreenFragment.getSettings().putBoolean("CALL_OUT_ACTION", false);
                showErrorDialog(R.string.call_out_text, R.string.call_out_add_credit);
            } else {
                showErrorDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout);
            }
        } else {
            showAddCreditDialog();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press a button: invite sends an invitation
     * to the remote name and closes, learn how closes and opens the credit purchase, and cancel
     * closes.
     */
    private void showAddCreditDialog() {
        dialog = DialogUtils.createBuilder(getActivity()).create();
        dialog.setTitle(R.string.call_out_add_credit);
        dialog.setMessage(getString(R.string.send_invitation));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.invite_btn).toUpperCase(), (dialogInterface, which) -> {
            String co = avSession.getRemoteName();
            sendInvitation(co);
            closeScreen();
        });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(), (dialogInterface, which) -> {
            closeScreen();
            openBuyCredit();
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(), (dialogInterface, which) -> {
            dialog.cancel();
            closeScreen();
        });

        dialog.show();
        // The width is set after show, on the dialog's window.
        Window window = dialog.getWindow();
        window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns when there is no activity, since the dialog builder needs one. Both buttons close
     * the screen, and learn how also opens the credit purchase.
     */
    protected void showErrorDialog(int textErrorId, int titleErrorId) {
        if (getActivity() == null) {
            return;
        }
        dialog = DialogUtils.createBuilder(getActivity()).create();
        dialog.setTitle(titleErrorId);
        dialog.setCancelable(false);
        dialog.setMessage(getString(textErrorId));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), (dialogInterface, which) -> {
            dialog.cancel();
            closeScreen();
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(), (dialogInterface, which) -> {
            closeScreen();
            openBuyCredit();
        });

        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Forwards the signal state to the timer view; before onCreateView has run, the call does
     * nothing.
     */
    public void updateConnectionStatus(boolean strongSignal, Boolean endToEnd) {
        if (callTimer != null) {
            callTimer.connectionStatusChanged(strongSignal, endToEnd);
        }
    }

    /**
     * Null checks are needed because call events can arrive before the views are inflated.
     */
    private void disableButtons() {
        if (hangUpButton != null) {
            hangUpButton.setEnabled(false);
        }
        if (speakerImage != null) {
            speakerImage.setEnabled(false);
        }
    }

    public void setAvSession(ZangiAVSessionUI avsession) {
        this.avSession = avsession;
    }

    /**
     * Only the flag changes here; the icon is updated by onBluetoothRoute.
     */
    @Override
    public void onAudioConnected() {
        bluetoothOn = true;
    }

    @Override
    public void onBluetoothRoute() {
        if (speakerImage != null) {
            speakerImage.setImageResource(R.drawable.bluetooth_select);
        }
        speakerLabel.setText(getString(R.string.calling_label_bluetooth));
    }

    @Override
    public void onDeviceConnected() {
    }

    @Override
    public void onDeviceDisconnected() {
    }

    /**
     * Clears both flags. The icon shows the selected speaker if Bluetooth is still routable,
     * otherwise the plain speaker.
     */
    @Override
    public void onAudioDisconnected() {
        bluetoothOn = false;
        headsetOn = false;
        if (getAppInstance().getSoundManager().canRouteToBluetooth()) {
            speakerImage.setImageResource(R.drawable.speaker_select);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        } else {
            speakerImage.setImageResource(R.drawable.speaker);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        }
    }

    /**
     * Registers with the sound notifiers and snapshots the current state before onCreateView, so
     * the first route icon matches the hardware.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        getAppInstance().getSoundManager().getBluetoothManager().addListener(this);
        getAppInstance().getSoundManager().getHeadsetManager().addListener(this);
        getAppInstance().getSoundManager().getRouteNotifier().addListener(this);
        bluetoothOn = getAppInstance().getSoundManager().getBluetoothManager().isAudioConnected();
        headsetOn = getAppInstance().getSoundManager().getHeadsetManager().isPlugged();
    }

    /**
     * Unregisters the same three listeners that onAttach added, so the notifiers stop calling into
     * a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getAppInstance().getSoundManager().getBluetoothManager().removeListener(this);
        getAppInstance().getSoundManager().getHeadsetManager().removeListener(this);
        getAppInstance().getSoundManager().getRouteNotifier().removeListener(this);
        Logger.info(TAG, "!!!!!onDetach!!!");
    }

    @Override
    public void onHeadsetRoute() {
        // The icon changes only while bluetoothOn is true: the headset icon if one is plugged in,
        // otherwise the plain speaker.
        if (bluetoothOn) {
            if (headsetOn) {
                speakerImage.setImageResource(R.drawable.headset_select);
                speakerLabel.setText(getString(R.string.calling_label_headset));
            } else {
                speakerImage.setImageResource(R.drawable.speaker);
                speakerLabel.setText(getString(R.string.calling_label_speaker));
            }
        }
    }

    @Override
    public void onSpeakerRoute() {
        // Always shows the selected speaker icon and label, whatever the previous state.
        speakerImage.setImageResource(R.drawable.speaker_select);
        speakerLabel.setText(getString(R.string.calling_label_speaker));
    }

    @Override
    public void onPlugged() {
        headsetOn = true;
        // The headset icon is shown only on the earpiece route; speaker and Bluetooth icons are
        // left as they are.
        if (getAppInstance().getSoundManager().isEarpieceRoute()) {
            speakerImage.setImageResource(R.drawable.headset_select);
            speakerLabel.setText(getString(R.string.calling_label_headset));
        }
    }

    @Override
    public void onUnplugged() {
        headsetOn = false;
        // This mirrors onPlugged: only the earpiece route falls back to the plain speaker icon.
        if (getAppInstance().getSoundManager().isEarpieceRoute()) {
            speakerImage.setImageResource(R.drawable.speaker);
            speakerLabel.setText(getString(R.string.calling_label_speaker));
        }
    }

}
