package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A sign-up by e-mail through the app's request service: the PIN the server sends is the one it accepts. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestServiceTest {

    @Test
    public void theSentPinSignsTheNewAccountInAndAWrongOneDoesNot() {
        HttpRequestService http = HttpRequestService.getInstance();
        String email = "new.member@example.org";
        // Must come first: the validation is what makes the server send the PIN that sentPin
        // returns.
        assertTrue(http.validateByEmail(email, "AM", false).isOk());
        String pin = ServerStandIn.sentPin(email);
        assertNotNull(pin);

        // Always four digits and always different from the sent PIN, whichever PIN was sent.
        String wrongPin = pin.equals("0000") ? "1111" : "0000";
        // The wrong PIN is tried first: a rejection must not use up the sign-up, since the right
        // PIN still has to succeed afterwards.
        assertFalse(http.signInByEmail("AM", "robolectric", "15", "1.0", "android", "", wrongPin, email, "1", "en",
                false).isOk());
        ServiceResult<EmailRegistrationResponse> signedIn = http.signInByEmail("AM", "robolectric", "15", "1.0",
                "android", "", pin, email, "1", "en", false);
        assertTrue(signedIn.isOk());
        // A successful sign-in must carry the device token that a stored session needs.
        assertNotNull(signedIn.getBody().getDeviceToken());
    }
}
