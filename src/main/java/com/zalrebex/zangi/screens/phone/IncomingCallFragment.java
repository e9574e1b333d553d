package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.actions.SignalType;
import com.zalrebex.zangi.callbacks.CountProvider;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.phone.callback.OpenChatListener;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.utils.UIUtils;

public class IncomingCallFragment extends BaseCallScreenFragment implements UiEventListener {
    IncomingCallController callController;
    private static final String TAG = IncomingCallFragment.class.getCanonicalName();
    private RelativeLayout optionsLayout;
    private ImageView avatar, background;
    private View bgLayer;
    private TextView displayName, displayNumber;
    private ZangiContact contact;
    private CallTimer callTimer;

    boolean acceptEnabled = true;
    boolean declineEnabled = true;
    boolean messageEnabled = true;

    /**
     * Receives gestures from IncomingCallController; each action flag is checked so one call
     * accepts, declines or messages at most once.
     */
    CountProvider countProvider = new CountProvider() {
        @Override
        public void setListener(SignalType eventType) {

            String a= "PointEnum = "+eventType.name();
            switch (eventType) {
                case ACCEPT: {
                    try {
                        // Marks user interaction before the enabled check, so even an ignored
                        // gesture counts; a cast failure is only logged.
                        if (!((CallingFragmentActivity) getActivity()).isUserInterated()) {
                            ((CallingFragmentActivity) getActivity()).setUserInterated();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (!acceptEnabled)
                        return;
                    Engine.getInstance().getAudioService().stopRingtone();
                    // Accepts as video only when the active session is a video call; with no
                    // active session, audio is used.
                    if (AvSession.getActiveSession() != null && AvSession.getActiveSession().isVideoCall()){
                        acceptCall(true);
                    }else
                        acceptCall(false);
                    break;
                }
                case DECLINE: {
                    try {
                        if (!((CallingFragmentActivity) getActivity()).isUserInterated()) {
                            ((CallingFragmentActivity) getActivity()).setUserInterated();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (!declineEnabled)
                        return;
                    endCall();
                    // Shows the timer text that endCall set to the call-end message.
                    if (callTimer != null) {
                        callTimer.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case MESSAGE: {
                    if (!messageEnabled)
                        return;
                    // callTimer is not null-checked here as it is in DECLINE, so this needs the
                    // view to exist.
                    callTimer.setVisibility(View.VISIBLE);
                    AvSession session = AvSession.getActiveSession();
                    if (getActivity() != null) {
                        ((OpenChatListener) getActivity()).setOpenChat(true);
                    }
                    // The chat opener flag is set even when there is no session to open a chat
                    // for.
                    if (session == null)
                        return;
                    if (HomeActivity.getInstance() != null) {
                        Engine.getInstance().getScreenService().openScreen(HomeActivity.class);
                    }
                    if (session.isGroupCall()) {
                        String name = "";
                        try {
                            // Conference numbers are taken after the first "/"; without one,
                            // indexOf gives -1 and the whole number is used.
                            name = session.getRemoteNumber().substring(session.getRemoteNumber().indexOf("/") + 1);
                        } catch (Exception e) {
                            Logger.info(TAG, e.getMessage());
                        }
                        startConversation(name, displayName.getText().toString());
                    } else
                        startConversation(session.getRemoteNumber(), displayName.getText().toString());

                    // With a home screen present, the call ends at once; otherwise it ends after
                    // 1000 ms, giving the chat screen time to open first.
                    if (HomeActivity.getInstance() != null) {
                        endCall();
                    } else {
                        MainApplication.Companion.getMainHandler().postDelayed(() -> IncomingCallFragment.this.endCall(), 1000);
                    }
                    break;
                }
            }
        }

        @Override
        public int getCount() {
              // The controller gets the screen width in pixels as its count.
              return MainApplication.Companion.getContext().getResources().getDisplayMetrics().widthPixels;
        }
    };

    public IncomingCallFragment() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(ScreenId.INCOMING_CALL);
    }

    /**
     * Returns true only when an active session exists and initiateCall succeeds; the result is
     * ignored by acceptCall.
     */
    private boolean startRecordVideo() {
        AvSession avSession = AvSession.getActiveSession();
        if (avSession != null) {
            boolean initiateResult = avSession.initiateCall();
            if (initiateResult) {
                return true;
            }
        }
        Logger.info(TAG, "!!!!!AVSession is=" + avSession);
        return false;
    }

    private void acceptCall(boolean isVideoCall) {
        // Cleared first so a repeated accept gesture returns early.
        acceptEnabled = false;
        // The video flag is stored in the activity arguments before the call starts so the in-call
        // screen can read it.
        getActivityArgs2().putBoolean(AppConstants.IS_VIDEO_CALL, isVideoCall);
        startRecordVideo();
    }

    private void setCallTypeText(boolean isVideoCall) {
        callController.setVideoCallIcons(isVideoCall);
        if (isVideoCall)
            callTimer.setCallText(MainApplication.Companion.getContext().getString(R.string.incomming_video_call));
        else
            callTimer.setCallText(MainApplication.Companion.getContext().getString(R.string.incomming_audio_call));
    }

    /**
     * Turns off all three actions before hanging up so no later gesture acts on an ended call.
     */
    private void endCall() {
        if (callTimer != null && getContext() != null) {
            callTimer.setCallText(MainApplication.Companion.getContext().getString(R.string.call_end));
        }
        AvSession avSession = AvSession.getActiveSession();
        if(avSession != null) {
            // startedFlag is set on the active session before hanging up.
            avSession.startedFlag=true;
        }
        messageEnabled = false;
        declineEnabled = false;
        acceptEnabled = false;
        hangUpCall();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_incoming_call, container, false);
        View container_view = view.findViewById(R.id.container_view);
        callController = new IncomingCallController(container_view, countProvider);

        optionsLayout = view.findViewById(R.id.layout_options);

        avatar = view.findViewById(R.id.view_call_trying_imageView_avatar);

        background = view.findViewById(R.id.calling_screen_bg);
        bgLayer = view.findViewById(R.id.bg_layer_view);

        displayName = view.findViewById(R.id.incoming_display_name);
        displayNumber = view.findViewById(R.id.incoming_display_number);
        callTimer = view.findViewById(R.id.view_incall_textView_info);

        if (LayoutDirectionManager.INSTANCE.isRtl()) {
            displayName.setGravity(Gravity.END);
            displayNumber.setGravity(Gravity.END);
        } else {
            displayName.setGravity(Gravity.START);
            displayNumber.setGravity(Gravity.START);
        }
        UIUtils.setRtlTextDirection(displayName);

        hideKeyboard(view);
        // Filled from the active session at creation; a later call with no active session leaves
        // the views as they are.
        showCallInfo(null);
        return view;
    }

    /**
     * Both onDestroyView and onDestroy release the controller; the null reset makes the second
     * call do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (callController != null) {
                callController.finalize();
                callController = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (callController != null) {
                callController.finalize();
                callController = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.error(TAG, "!!!!!onDetach!!!");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        hideKeyboard(optionsLayout);
        super.onResume();
        // The heartbeat restarts on every resume; callController is null after onDestroyView, so
        // this needs a live view.
        callController.startHeartBeat();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void showCallInfo(String info) {
        Logger.info(TAG,"PING-PONG OnRtmpEvent showCallInfo");
        AvSession avSession = AvSession.getActiveSession();
        if (avSession == null)
            return;
        String groupName = null;
        // The group name comes from the conference info, then from a room-name lookup, and falls
        // back to "Group Call..." when neither has a non-empty name.
        if (avSession.isGroupCall()) {
            ZangiGroup group = avSession.getRecentCall().getGroup();
            if (group != null)
                groupName = group.getFiledName();
            else {
                ZangiGroup groupByFromat = ZangiEngine
                        .getInstance().getTransportService().getGroup(AvSession.groupRoomName);
                if (groupByFromat != null) {
                    if (groupByFromat.getFiledName() != null
                            && !groupByFromat.getFiledName().isEmpty()) {
                        groupName = groupByFromat.getFiledName();
                    } else
                        groupName = "Group Call...";
                } else {
                    groupName = "Group Call...";
                }
            }
        }
        String number = avSession.getRemoteNumber();
        String accountId = avSession.getCallId();
        contact = getContactManager().getContactByNumber(number);
        if (!TextUtils.isEmpty(accountId) && contact == null) {
            contact = getContactManager().getContactByUsername(accountId);
        }
        // k is 1 when an unknown caller's alias is shown, which keeps the number line visible even
        // if the avatar loads.
        int k = 0;
        if (contact == null) {
            if (avSession.hasCallerInfo()) {
                number = avSession.getCallerAlias();
                if (number == null || number.length() == 0) {
                    number = avSession.getCallerNumber();
                } else {
                    k = 1;
                }

            } else {
                displayNumber.setVisibility(View.GONE);
            }
        }
        boolean loaded = false;
        // Group calls skip avatar loading, so loaded stays false and the number line is shown.
        if (groupName == null)
            loaded = loadContactAvatar(contact, avatar, background,bgLayer, displayName, number, 0, false, accountId);
        displayName.post(() -> {
            if (isAdded()) {
                fitTextSize(displayName, displayName.getTextSize());
            }
        });
        if (loaded && k == 0)
            displayNumber.setVisibility(View.GONE);
        else
            displayNumber.setVisibility(View.VISIBLE);

        setCallTypeText(avSession.isVideoCall());
        Logger.info(TAG,"PING-PONG OnRtmpEvent showCallInfo END");
    }

    void startConversation(String phone, String displayName) {
        // A null phone shows an invalid-number toast and opens no chat.
        if (phone == null) {
            showToastResAlt(R.string.invalid_number);
            return;
        }
        Logger.info(TAG, "!!!!!Start conversation with " + phone);
        Conversation conversation = new Conversation();
        conversation.setGroup(false);
        if (contact != null) {
            conversation.createSingleChatWithContact(contact, phone);
            conversation.addMember(contact);
        } else {
            conversation.createSingleChat(phone);
        }
        // An existing conversation with the same jid is reused instead of the new one.
        Conversation existingConversation = ZangiEngine.getInstance().getConversationStore().getConversationByJid(conversation.getConversationJid());
        if (existingConversation != null) {
            conversation = existingConversation;
        }
        ChatScreenManager.INSTANCE.setOpenedFromCall(true);
        HomeActivity mainActivity = HomeActivity.getInstance();
        // Without a home screen the chat opens with no host; otherwise open chats are closed first
        // so the call chat opens on the drawer.
        if (mainActivity == null) {
            ChatScreenManager.INSTANCE.openConversation(conversation, null, null, null, false, false);
        } else {
            ChatScreenManager.INSTANCE.closeConversationScreen();
            ChatScreenManager.INSTANCE.openConversation(conversation, mainActivity, R.id.drawer_layout, null, false, false);
        }
    }

    public void setConnectionStatus(boolean connected, Boolean isResolved) {
        callTimer.connectionStatusChanged(connected, isResolved);
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs evt) {
        Logger.info(TAG,"PING-PONG OnRtmpEvent processUIEvent");
        switch (evt.getEventType()) {
            case INCOMING:
                Logger.info(TAG,"PING-PONG OnRtmpEvent processUIEvent INCOMING Session ID= "+evt.getSessionId());
                break;
            case BUSY:
            // BUSY, TERMWAIT and TERMINATED only disable accept and decline; messaging stays
            // allowed and the screen is not finished.
            case TERMWAIT:
            case TERMINATED:
                Logger.info(TAG,"PING-PONG OnRtmpEvent processUIEvent BUSY Session ID= "+evt.getSessionId());
                declineEnabled = false;
                acceptEnabled = false;
                if (callTimer != null) {
                    callTimer.setCallText(MainApplication.Companion.getContext().getString(R.string.call_end));
                }
                break;
            case FAILED:
                Logger.info(TAG,"PING-PONG OnRtmpEvent processUIEvent FAILED Session ID= "+evt.getSessionId());
                declineEnabled = false;
                acceptEnabled = false;
                // FAILED also finishes the screen, and unlike the other cases it dereferences
                // callTimer without a null check.
                callTimer.setCallText(MainApplication.Companion.getContext().getString(R.string.call_failed));
                finishCallIfNoSessions();
                break;
        }
    }
}
