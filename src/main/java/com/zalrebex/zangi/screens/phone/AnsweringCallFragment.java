/*
 * Builds the call screen for one session given through setSession, which must be called before
 * onCreateView because the view reads the session's remote name and account id straight away. For
 * a one-to-one call it fills in the contact's name, number and avatar, and wires two buttons: the
 * hang button ends the call through finishCallIfNoSessions, and the unavailable image redials
 * through CallUtils.makeCall. For a group call it hides those controls and shows only a close
 * button that also runs finishCallIfNoSessions. processUIEvent later hides the retry layout and
 * relies on the views that onCreateView looked up.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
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
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.utils.AppUtils;
import com.zalrebex.zangi.utils.UIUtils;

public class AnsweringCallFragment extends BaseCallScreenFragment implements UiEventListener {
    private static final String TAG = AnsweringCallFragment.class.getCanonicalName();
    private ZangiAVSessionUI session;
    private LinearLayout retryKeypadLayout, closeConferenceLayout;
    private View rootView;
    private ImageView backgroundImage;
    private ImageView avatar, hangButton;
    private ImageView unavailableImage;
    private boolean isGroupCall;
    private TextView displayName, displayNumber;

    /**
     * Uses the class's canonical name as the pending number and marks the screen as SCREEN_BUSY,
     * the same screen id BusyCallFragment sets.
     */
    public AnsweringCallFragment() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(ScreenId.SCREEN_BUSY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_answering_fragment, container, false);
        displayName = rootView.findViewById(R.id.dial_display_name);
        displayNumber = rootView.findViewById(R.id.dial_display_number);
        avatar = rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        getResources().getDrawable(R.drawable.ic_default_contact_avatar);
        backgroundImage = rootView.findViewById(R.id.calling_screen_bg);
        // Throws NullPointerException if setSession was not called before the view is created.
        String number = session.getRemoteName();
        String accountId = session.getAccountId();
        // The zip code is passed to toNumberWithoutPlus below to normalize the remote number
        // before the avatar lookup.
        String zip = PhoneUtils.getArmenianZipCode();
        hangButton = rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryKeypadLayout = rootView.findViewById(R.id.retry_keypad_button);
        closeConferenceLayout = rootView.findViewById(R.id.close_keypad_button_inConference);
        unavailableImage = rootView.findViewById(R.id.unavailable_keypad_button_image);
        // conference calls carry "gid" in the remote name
        isGroupCall = session.getRemoteName().contains("gid");
        if (!isGroupCall) {
            ZangiContact contact = getContactManager().getContactByNumber(number);
            displayNumber.setText(AppUtils.normalizePhoneNumber(number));
            String normalized = PhoneUtils.toNumberWithoutPlus(number, zip, true);
            boolean loaded = loadContactAvatar(contact, avatar, backgroundImage,rootView.findViewById(R.id.bg_layer_view), displayName, normalized, 0, false, accountId);
            UIUtils.setRtlTextDirection(displayName);
            // Posting defers fitTextSize until after layout, so the text view has a measured size;
            // the isAdded check skips the resize if the fragment was detached before the runnable
            // ran.
            displayName.post(new Runnable() {
                @Override
                public void run() {
                    if (AnsweringCallFragment.this.isAdded()) {
                        AnsweringCallFragment.this.fitTextSize(AnsweringCallFragment.this.displayName, AnsweringCallFragment.this.displayName.getTextSize());
                    }
                }
            });
            // When loadContactAvatar returns true, the separate number line is hidden; when it
            // returns false, the number stays visible so the caller is still identified.
            if (loaded) {
                displayNumber.setVisibility(View.GONE);
            } else {
                displayNumber.setVisibility(View.VISIBLE);
            }
            hangButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling first stops repeated taps from ending the call more than once.
                    hangButton.setEnabled(false);
                    finishCallIfNoSessions();
                }
            });
            unavailableImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unavailableImage.setEnabled(false);
                    // Sets CALL_OUT_ACTION to false in the settings before placing the new call to
                    // the same remote name and account.
                    getSettings().putBoolean("CALL_OUT_ACTION", false);
                    boolean res = CallUtils.makeCall(getActivity(), session.getRemoteName(), session.getAccountId());
                    // The image is re-enabled only when makeCall reports failure, so the user can
                    // try again; after a successful call it stays disabled.
                    if (!res) {
                        unavailableImage.setEnabled(true);
                    }
                }
            });
        } else {
            // Group calls show no name, number, hang, retry or unavailable controls; the close
            // layout is the only way out.
            displayName.setVisibility(View.GONE);
            displayNumber.setVisibility(View.GONE);
            hangButton.setVisibility(View.GONE);
            retryKeypadLayout.setVisibility(View.GONE);
            unavailableImage.setVisibility(View.GONE);
            closeConferenceLayout.setVisibility(View.VISIBLE);
            closeConferenceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hangButton.setEnabled(false);
                    finishCallIfNoSessions();
                }
            });
        }
        // Runs in both branches, so the slide animation starts on hangButton even when it was
        // hidden for a group call.
        startTakePhoto();
        return rootView;
    }

    private void startTakePhoto() {
        Animation rtlAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        hangButton.startAnimation(rtlAnimation);
    }

    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    /**
     * CLOSE_ANSWERING_INCOMING is the only event handled; every other type is ignored.
     * retryKeypadLayout is used without a null check, so this must not run before onCreateView.
     */
    @Override
    public void processUIEvent(ZangiUIEventArgs zangiUIEventArgs) {
        switch (zangiUIEventArgs.getEventType()) {
            case CLOSE_ANSWERING_INCOMING:
                retryKeypadLayout.setVisibility(View.GONE);
                break;
        }
    }
}
