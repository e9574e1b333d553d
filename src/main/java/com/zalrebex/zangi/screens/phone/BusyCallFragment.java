/*
 * Shows a call that did not go through, for one session given through setSession before
 * onCreateView. Creating the view makes the window draw edge to edge, lets the display sleep, and
 * fills in the contact's name, number and avatar. It also wires a hang button and a retry button.
 * Retry redials in one of two ways. For an incoming session it calls startVoipCall, which places
 * the call on a background thread. For an outgoing session it calls CallUtils.makeCall.
 * processUIEvent turns the BUSY, FAILED, INCOMPLETEADDRESS and CLOSE_ANSWERING_OUTGOING events
 * into info text and shows or hides the retry row. For BUSY, the retry row fades in only after the
 * hang row has slid in.
 */
package com.zalrebex.zangi.screens.phone;

import com.zalrebex.zangi.ZangiEngine;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.calls.CallUtils;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.AvSession2;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.utils.UIUtils;

public class BusyCallFragment extends BaseCallScreenFragment implements UiEventListener {
    private static final String TAG = BusyCallFragment.class.getCanonicalName();

    private ZangiAVSessionUI session;
    private TextView displayName;
    private ImageView retryButton, hangButton;
    private LinearLayout retryLayout;
    private TextView infoText;
    private LinearLayout hangLayout;

    /**
     * Sets the same pending-number and SCREEN_BUSY values as AnsweringCallFragment's constructor.
     */
    public BusyCallFragment() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(ScreenId.SCREEN_BUSY);
    }

    /**
     * Normalizes the number and asks CallUtils.makeCallIfAllowed for a session off the UI thread.
     * When a session comes back, its id is stored in the static AvSession.activeSessionId; a null
     * result leaves that id unchanged.
     */
    private void startVoipCall(final String phoneNumber, final String accountId) {
        // Re-enables hang so the new attempt can be ended from this screen.
        hangButton.setEnabled(true);
        Thread t = new Thread("VoipCallThread") {
            @Override
            public void run() {
                String res = PhoneUtils.toNumberWithoutPlus(phoneNumber, PhoneUtils.getArmenianZipCode(), true);
                AvSession2 session = CallUtils.makeCallIfAllowed(getActivity(), accountId, res, accountId, true);
                if (session != null) {
                    Logger.info(TAG, "makeVoipCall Put Serializable Session Id = " + session.getSessionId() + " getActivityArgs()= " + getActivityArgs2().toString());
                    AvSession.activeSessionId = session.getSessionId();
                }
            }
        };
        t.start();
    }

    /**
     * The caller makes the target view INVISIBLE first. It then stays hidden while hangLayout
     * slides in, and fades in and becomes VISIBLE only when the slide animation ends.
     */
    private void showBusyAnimation(final View framgent) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        hangLayout.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation unBusyAnim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_swipe);
                framgent.startAnimation(unBusyAnim);
                framgent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreateView");
        // On Lollipop and later the status and navigation bars turn transparent and content is
        // laid out behind them. On KitKat the translucent bar flags give a similar edge-to-edge
        // effect. Older versions keep the default window.
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
                getActivity().getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
        View view = inflater.inflate(R.layout.screen_busy, container, false);

        Activity activity = getActivity();
        if (activity != null) {
            // Clears keep-screen-on both as a window flag and on the content root view, since
            // either one alone would keep the display awake.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ViewGroup concealComponentRoot = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
            concealComponentRoot.setKeepScreenOn(false);
        }
        displayName = view.findViewById(R.id.dial_display_name);
        TextView displayNumber = view.findViewById(R.id.dial_display_number);
        ImageView avatar = view.findViewById(R.id.view_call_trying_imageView_avatar);
        infoText = view.findViewById(R.id.view_call_trying_textView_info);
        ImageView backgroundImage = view.findViewById(R.id.calling_screen_bg);
        retryLayout = view.findViewById(R.id.retry_keypad_button);
        hangLayout = view.findViewById(R.id.view_call_trying_imageButton_hang);
        // Throws NullPointerException if setSession was not called before the view is created.
        String number = session.getRemoteName();
        String accountId = session.getAccountId();
        String zip = PhoneUtils.getArmenianZipCode();
        // If the number matches no contact and the account id is non-empty, the contact is looked
        // up by username instead. The name and avatar can then still be found when only the
        // account is known.
        ZangiContact contact = getContactManager().getContactByNumber(number);
        if (!TextUtils.isEmpty(accountId) && contact == null) {
            contact = getContactManager().getContactByUsername(accountId);
        }
        String normalized = PhoneUtils.toNumberWithoutPlus(number, zip, true);
        boolean loaded = loadContactAvatar(contact, avatar, backgroundImage, view.findViewById(R.id.bg_layer_view), displayName, normalized, 0, false, accountId);

        UIUtils.setRtlTextDirection(displayName);
        // Deferred until after layout so fitTextSize sees a measured view; skipped if the fragment
        // is no longer added.
        displayName.post(() -> {
            if (isAdded()) {
                fitTextSize(displayName, displayName.getTextSize());
            }
        });

        // The number line is shown only when loadContactAvatar returns false.
        if (loaded)
            displayNumber.setVisibility(View.GONE);
        else
            displayNumber.setVisibility(View.VISIBLE);

        // hangButton is the clickable image; hangLayout, found above by a different id, is the row
        // that showBusyAnimation slides.
        hangButton = view.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryButton = view.findViewById(R.id.retry_keypad_button_image);

        // Hangs up this call first, then finishCallIfNoSessions runs with this session already
        // ended.
        hangButton.setOnClickListener(v -> {
            hangButton.setEnabled(false);
            hangUpCall();
            finishCallIfNoSessions();
        });

        // The button is disabled during the attempt. A missing session closes the screen. No
        // presence connection shows a toast and re-enables the button without dialing.
        retryButton.setOnClickListener(v -> {
            retryButton.setEnabled(false);
            if (session == null) {
                closeScreen();
                return;
            }

            if (!ZangiEngine.getInstance().getPresenceService().isConnected()) {
                showToastResAlt(R.string.not_connected);
                retryButton.setEnabled(true);
                return;
            }

            Logger.info(TAG, "!!!!!Make retry to" + session.getRemoteName());
            // An incoming session is called back through startVoipCall. The number from
            // parseCallInfo serves as the account when call info is present. When there is no call
            // info, the remote name is passed as both number and account. An outgoing session is
            // redialed with its stored account id.
            if (session.isIncoming()) {
                if (session.parseCallInfo() == null) {
                    startVoipCall(session.getRemoteName(), session.getRemoteName());
                } else
                    startVoipCall(session.getRemoteName(), session.parseCallInfo().getCallNumber());
            } else {
                CallUtils.makeCall(getActivity(), session.getRemoteName(), session.getAccountId());
            }
            // Re-enabled at once, because startVoipCall returns before its thread has placed the
            // call.
            retryButton.setEnabled(true);
        });
        return view;
    }

    /**
     * INCOMPLETEADDRESS and CLOSE_ANSWERING_OUTGOING use infoText and retryLayout without null
     * checks, so they need onCreateView to have run. BUSY and FAILED check for null and do nothing
     * to a missing view.
     */
    @Override
    public void processUIEvent(ZangiUIEventArgs evt) {
        switch (evt.getEventType()) {
            case INCOMPLETEADDRESS: {
                Logger.info(TAG, "PING-PONG processUIEvent INCOMPLETEADDRESS");
                infoText.setText(R.string.incomplete_address);
                retryLayout.setVisibility(View.GONE);
                break;
            }
            case BUSY: {
                Logger.info(TAG, "PING-PONG processUIEvent BUSY");
                if (infoText != null)
                    infoText.setText(R.string.user_busy);
                if (retryLayout != null) {
                    // INVISIBLE keeps the row's space in the layout while it waits.
                    // showBusyAnimation makes it VISIBLE after the hang row's slide ends.
                    retryLayout.setVisibility(View.INVISIBLE);
                    showBusyAnimation(retryLayout);
                }
                break;
            }
            case FAILED: {
                Logger.info(TAG, "PING-PONG processUIEvent FAILED");
                if (infoText != null) {
                    // A ready presence service means this side is online, so the failure is shown
                    // as the contact being offline; otherwise the generic call-failed text is
                    // used.
                    if (ZangiEngine.getInstance().getPresenceService().isReady()) {
                        infoText.setText(R.string.contact_offline);
                    } else {
                        infoText.setText(R.string.call_failed);
                    }
                }
                if (retryLayout != null) {
                    retryLayout.setVisibility(View.GONE);
                }
                break;
            }
            case CLOSE_ANSWERING_OUTGOING: {
                Logger.info(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_OUTGOING");
                infoText.setText(R.string.call_failed);
                retryLayout.setVisibility(View.GONE);
                break;
            }
        }
    }

}
