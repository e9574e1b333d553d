package com.zalrebex.zangi.screens.phone;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.screens.contacts.AddressBookContactsTest.addContact;
import static com.zalrebex.zangi.screens.contacts.AddressBookContactsTest.findText;
import static com.zalrebex.zangi.screens.settings.SignedInHome.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.provider.ContactsContract;

import androidx.fragment.app.Fragment;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.stubs.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The call button of a contact's info screen calls its number: the outgoing call screen opens and
 * the engine puts the call through; in the call the camera turns on and off. Its video button
 * places a video call, which shows the video call screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class ContactInfoCallTest {

    @Test
    public void theInfoScreensCallButtonOpensTheOutgoingCall() {
        String callee = OutgoingCallTest.signUpCallerOf("info.callee@example.org", "info.caller@example.org");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        long id = addContact("Callee", "+" + callee);

        // as the contact lists hand a contact to its info screen
        ContactsManager.INSTANCE.setCurrentContact(Engine.getInstance().getContactManager().findContactById(id));
        AbstractZangiActivity.startContactInfoACtivity(app, false);
        Activity info = startNext();
        String call = info.getString(R.string.free_call);
        assertTrue(waitFor(() -> findText(info.getWindow().getDecorView(), call) != null));
        findText(info.getWindow().getDecorView(), call).performClick();

        // the call starts on the engine's thread, which then asks for the call screen
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Activity screen = startNext();
        assertTrue(screen instanceof CallingFragmentActivity);
        assertTrue(((CallingFragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.drawer_layout) instanceof OutgoingCallScreen);
        // the engine stand-in puts the call through to the callee, who answers
        AvSession session = AvSession.getCurrentSession();
        assertEquals("+" + callee, session.getRemoteNumber());
        assertTrue(waitFor(() -> session.getState() == CallSession.CallState.IN_CALL));

        // in the call, the camera button turns to video: the video call screen with the camera on;
        // its own camera button turns the camera off again, back to the in-call screen
        CallingFragmentActivity inCall = (CallingFragmentActivity) screen;
        assertTrue(waitFor(() -> shown(inCall) instanceof InCallFragment));
        inCall.findViewById(R.id.video_phone_camera).performClick();
        assertTrue(waitFor(() -> shown(inCall) instanceof VideoCallScreen && session.isVideoOn()));
        inCall.findViewById(R.id.choose_camera_button).performClick();
        assertTrue(waitFor(() -> shown(inCall) instanceof InCallFragment && !session.isVideoOn()));
        inCall.findViewById(R.id.view_call_trying_imageButton_hang).performClick();
        assertTrue(waitFor(() -> AvSession.getSessionCount() == 0));

        // the info screen's video button places a video call: answered, it shows the video call screen
        findText(info.getWindow().getDecorView(), info.getString(R.string.video_call)).performClick();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        CallingFragmentActivity video = (CallingFragmentActivity) startNext();
        assertTrue(waitFor(() -> shown(video) instanceof VideoCallScreen
                && AvSession.getCurrentSession() != null && AvSession.getCurrentSession().isVideoOn()));
    }

    private static Fragment shown(CallingFragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
    }
}
