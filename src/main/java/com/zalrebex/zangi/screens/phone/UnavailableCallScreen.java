/*
 * Shows the screen for a call that did not go through: the remote contact's name and avatar, a
 * hang-up button, a chat shortcut, and retry or call-out options. The owner must call setSession,
 * and optionally setCallError, before the view is created; onCreateView fills the views from that
 * session and closes the activity if none was set. Later call events arrive through
 * processUIEvent, which switches between timeout, unavailable and other states by showing, hiding
 * and animating the retry and call-out layouts. Retry and call-out taps disable their button,
 * check presence connectivity and start a call; startVoipCall dials on a worker thread and
 * re-enables the buttons when no session results.
 */
package com.zalrebex.zangi.screens.phone;

import com.zalrebex.zangi.ZangiEngine;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.calls.CallUtils;
import com.zalrebex.zangi.core.events.CallErrorType;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.AvSession2;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.utils.UIUtils;

/**
 * Implements UiEventListener so call events can change which options the screen offers after it is
 * shown.
 */
public class UnavailableCallScreen extends BaseCallScreenFragment implements UiEventListener {
    private static final String TAG = UnavailableCallScreen.class.getCanonicalName();
    private View screenView;
    private ImageView backgroundImage;
    private ImageView hangUpButton;
    private ImageView avatarImage;
    private ZangiAVSessionUI session;
    private TextView displayName;
    private TextView displayNumber;
    private ImageView chatImage;
    private TextView infoText;
    private View keypadLayout;
    private LinearLayout retryLayout;
    private ImageView retryButtonImage;
    private ImageView unavailableButtonImage;
    private LinearLayout unavailableLayout;
    private TextView noAnswerText;
    /**
     * Read once when the instance is created; it decides whether the call-out button gets a
     * listener and which unavailable text an outgoing call shows.
     */
    private boolean allowCallOut = AppConstants.callOutEnabled;
    /**
     * Set through setCallError and read only in onCreateView for incoming sessions, so it must be
     * set before the view is built to have any effect.
     */
    private CallErrorType lastCallError;


    /**
     * Registers this fragment with the base class as the busy screen.
     */
    public UnavailableCallScreen() {
        this.setPendingNumber(TAG);
        this.setCurrentScreen(ScreenId.SCREEN_BUSY);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("WrongViewCast")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreateView");
        screenView = inflater.inflate(R.layout.screen_unavailable, container, false);
        displayName = (TextView) screenView.findViewById(R.id.dial_display_name);
        displayNumber = (TextView) screenView.findViewById(R.id.dial_display_number);
        avatarImage = (ImageView) screenView.findViewById(R.id.view_call_trying_imageView_avatar);
        getResources().getDrawable(R.drawable.ic_default_contact_avatar);
        infoText = (TextView) screenView.findViewById(R.id.view_call_trying_textView_info);
        backgroundImage = (ImageView) screenView.findViewById(R.id.calling_screen_bg);
        chatImage = (ImageView) screenView.findViewById(R.id.chat_image_view);
        keypadLayout = screenView.findViewById(R.id.chat_keypad_layout_id);
        noAnswerText = screenView.findViewById(R.id.no_answer_text);

        // setSession must run before the view is created; without a session the hosting activity
        // is closed and the bare layout is still returned, since onCreateView has to return a
        // view.
        if (session == null) {
            getActivity().finish();
            return screenView;
        }

        String name = session.getRemoteName().equals(session.getAccountId()) || TextUtils.isEmpty("") ? session.getRemoteName() : session.getAccountId();

        name = TextUtils.isEmpty(name) ? session.getRemoteName() : name;
        String countryId = PhoneUtils.getArmenianZipCode();

        // The loader fills avatar, background and name from the contact that matches the remote
        // name; when it reports true, the separate number line is hidden below.
        boolean isSet = loadContactAvatar(getContactManager().getContactByNumber(session.getRemoteName()), avatarImage, backgroundImage, screenView.findViewById(R.id.bg_layer_view), displayName, PhoneUtils.toNumberWithoutPlus(name, countryId, true), 0, false, null);
        // Posted so the text is fitted after layout has sized the view; isAdded stops it from
        // running once the fragment has been detached.
        displayName.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    fitTextSize(displayName, displayName.getTextSize());
                }
            }
        });
        if (isSet) {
            displayNumber.setVisibility(View.GONE);
        } else {
            displayNumber.setVisibility(View.VISIBLE);
        }
        hangUpButton = (ImageView) screenView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryLayout = (LinearLayout) screenView.findViewById(R.id.retry_keypad_button);
        retryButtonImage = (ImageView) screenView.findViewById(R.id.retry_keypad_button_image);
        unavailableButtonImage = (ImageView) screenView.findViewById(R.id.unavailable_keypad_button_image);
        unavailableLayout = (LinearLayout) screenView.findViewById(R.id.unavailable_keypad_button);
        UIUtils.setRtlTextDirection(displayName);
        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps cannot start a second hang-up while the call is
                // finishing.
                hangUpButton.setEnabled(false);
                finishCallIfNoSessions();
            }
        });

        retryButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButtonImage.setEnabled(false);
                // checkConnection only shows a toast and re-enables the button when presence is
                // offline; it does not stop the call attempt below.
                checkConnection(retryButtonImage);
                Logger.info(TAG, "!!!!!Make retry to" + session.getRemoteName());
                getSettings().putBoolean("CALL_OUT_ACTION", false);
                // Incoming sessions are called back through startRecordVideo, while outgoing ones
                // are redialed with the original account id; a false result from makeCall
                // re-enables the button so the user can try again.
                if (session.isIncoming()) {
                    startRecordVideo();
                } else {
                    if (!CallUtils.makeCall(getActivity(), session.getRemoteName(), session.getAccountId())) {
                        retryButtonImage.setEnabled(true);
                    }
                }
            }
        });
        // With call-out disabled, the button gets no listener and both its layout and image are
        // removed from the layout.
        if (allowCallOut) {
            unavailableButtonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unavailableButtonImage.setEnabled(false);
                    checkConnection(unavailableButtonImage);
                    startRecordVideo();
                }
            });
        } else {
            unavailableLayout.setVisibility(View.GONE);
            unavailableButtonImage.setVisibility(View.GONE);
        }

        // ImageView.setAlpha(int) uses a 0 to 255 scale, so 250 leaves the chat icon almost fully
        // opaque.
        chatImage.setAlpha(250);

        chatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChat(session.getRemoteName(), false);
                finishCallIfNoSessions();
            }
        });

        // Incoming sessions get no keypad, retry or call-out options, only hang-up and chat; a
        // NOT_FOUND error from setCallError selects the number-not-exist text, and any other or
        // null error selects the generic unavailable text.
        if (session.isIncoming()) {
            int strRes = lastCallError == CallErrorType.NOT_FOUND ? R.string.number_not_exist : R.string.user_unavailable_text_call_out;
            infoText.setText(strRes);
            keypadLayout.setVisibility(View.GONE);
            unavailableLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
        }


        return screenView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void startRecordVideo() {
        // Calls are switched off through CallUtils before the remote name is dialed.
        CallUtils.setCallsEnabled(false);
        Logger.info(TAG, "!!!!!Call out to" + session.getRemoteName());
        startVoipCall(session.getRemoteName(), "");
    }

    /**
     * Dialing runs off the UI thread; on failure both buttons are enabled again on the UI thread.
     * The activity is captured before the thread starts, since the fragment may detach meanwhile.
     */
    private void startVoipCall(final String destination, final String guid) {
        final Activity activity = getActivity();
        Thread t = new Thread("VoipCallThread") {

            @Override
            public void run() {
                // The destination is normalized with the same country code that onCreateView uses
                // for the displayed name.
                String destinationNumber = PhoneUtils.toNumberWithoutPlus(destination, PhoneUtils.getArmenianZipCode(), true);
                final AvSession2 zangiAvSession = CallUtils.makeCallIfAllowed(activity, guid, destinationNumber, guid, true);
                if (zangiAvSession != null) {
                    Logger.info(TAG, "makeVoipCall Put Serializable Session Id = " + zangiAvSession.getSessionId() + " getActivityArgs()= " + getActivityArgs2().toString());
                    // The new session id goes into the shared static AvSession.activeSessionId, so
                    // code outside this fragment can find the active session.
                    AvSession.activeSessionId = zangiAvSession.getSessionId();
                } else {
                    // A null session means no call was placed; button state has to change on the
                    // UI thread, so the update goes through runOnUiThread on the captured
                    // activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            retryButtonImage.setEnabled(true);
                            unavailableButtonImage.setEnabled(true);
                        }
                    });
                }
            }

        };
        t.start();
    }

    /**
     * Chains two animations: the hang-up button slides first, and only when that ends is swipeView
     * faded in and made visible; with no hang-up button or no loaded animation, swipeView keeps
     * its current visibility.
     */
    private void animateSwipeIn(final View swipeView) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        if (hangUpButton != null && anim != null) {
            hangUpButton.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation anim2 = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_swipe);
                    if (swipeView != null) {
                        swipeView.startAnimation(anim2);
                        swipeView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Call-out is always removed and retry enabled; incoming sessions then hide every option,
     * while outgoing ones show the no-answer text and slide the retry option in.
     */
    private void showTimeoutState(boolean isIncoming) {
        if (unavailableLayout != null)
            unavailableLayout.setVisibility(View.GONE);
        if (unavailableButtonImage != null)
            unavailableButtonImage.setEnabled(false);
        if (retryButtonImage != null)
            retryButtonImage.setEnabled(true);
        if (isIncoming) {
            infoText.setText(R.string.user_unavailable_text_call_out);
            keypadLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
            if (unavailableLayout != null)
                unavailableLayout.setVisibility(View.GONE);
        } else {
            if (retryLayout != null)
                retryLayout.setVisibility(View.VISIBLE);
            if (noAnswerText != null)
                noAnswerText.setVisibility(View.VISIBLE);
            if (infoText != null) {
                // INVISIBLE keeps the info text's space in the layout, unlike GONE.
                infoText.setVisibility(View.INVISIBLE);
            }
            if (unavailableLayout != null)
                retryLayout.setVisibility(View.INVISIBLE);

            // Retry appears through the animation once the hang-up button's slide has finished.
            animateSwipeIn(retryLayout);
        }
    }

    /**
     * Unlike showTimeoutState, this touches views without null checks, so it relies on
     * onCreateView having found them.
     */
    private void showUnavailableState(boolean isIncoming) {
        retryLayout.setVisibility(View.GONE);
        retryButtonImage.setEnabled(false);
        if (isIncoming) {
            infoText.setText(R.string.user_unavailable_text_call_out);
            keypadLayout.setVisibility(View.GONE);
            unavailableLayout.setVisibility(View.GONE);
        } else {
            // For outgoing calls the text depends on allowCallOut; with call-out, the option
            // starts INVISIBLE and animateSwipeIn fades it in, otherwise both options are hidden
            // and the call-out button is disabled.
            infoText.setText(allowCallOut ? R.string.user_unavvailable_text : R.string.user_unavvailable_text_no_call_out);

            if (allowCallOut) {
                unavailableLayout.setVisibility(View.INVISIBLE);
                unavailableButtonImage.setEnabled(true);
                animateSwipeIn(unavailableLayout);
            } else {
                unavailableLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.GONE);
                unavailableButtonImage.setEnabled(false);
            }
        }
    }

    /**
     * Must be called before onCreateView; the session supplies the name, call direction and redial
     * target for every later tap.
     */
    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    /**
     * A null session finishes the call, and offline presence shows a toast and re-enables the
     * given view; the method returns nothing, so callers continue their action in every case.
     */
    private void checkConnection(ImageView view) {
        if (session == null) {
            finishCallIfNoSessions();
        } else {
            if (!ZangiEngine.getInstance().getPresenceService().isConnected()) {
                showToastResAlt(R.string.not_connected);
                view.setEnabled(true);
            }
        }
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs event) {
        // Events that arrive while the fragment is not added are dropped; the event's own session,
        // not the field, decides the call direction.
        if (isAdded()) {
            ZangiAVSessionUI session = event.getSession();
            switch (event.getEventType()) {
                case REQUEST_TIME_OUT:
                    Logger.info(TAG, "!!!!!REQUEST_TIME_OUT");
                    Logger.info(TAG, "PING-PONG processUIEvent REQUEST_TIME_OUT");
                    showTimeoutState(session.isIncoming());
                    break;
                case UNAVAILABLE:
                    Logger.info(TAG, "!!!!!UNAVAILABLE");
                    Logger.info(TAG, "PING-PONG processUIEvent UNAVAILABLE");
                    showUnavailableState(session.isIncoming());
                    break;
                // For other event types, incoming sessions lose both options; an outgoing call
                // whose parsed call info is internal gets the animated retry option, and any other
                // outgoing call hides the keypad and shows the not_zangi_user text.
                default:
                    Logger.info(TAG, "!!!!!DEFOULT");
                    if (session.isIncoming()) {
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.GONE);
                        if (unavailableLayout != null)
                            unavailableLayout.setVisibility(View.GONE);
                    } else {
                        if (event.getSession() != null && event.getSession().parseCallInfo() != null && event.getSession().parseCallInfo().isInternal()) {
                            if (retryLayout != null)
                                retryLayout.setVisibility(View.INVISIBLE);
                            if (unavailableLayout != null)
                                unavailableLayout.setVisibility(View.GONE);

                            animateSwipeIn(retryLayout);
                        } else if (keypadLayout != null && infoText != null) {
                            keypadLayout.setVisibility(View.GONE);
                            infoText.setText(R.string.not_zangi_user);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Read only in onCreateView, so it must be called before the view is created to change the
     * incoming text.
     */
    public void setCallError(CallErrorType error) {
        lastCallError = error;
    }
}
