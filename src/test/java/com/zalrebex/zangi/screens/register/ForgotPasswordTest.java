/*
 * Accounts are created on the server through HttpRequestService before a fresh install opens the
 * registration screens. The test taps skip, then forgot password, then fills the username form. It
 * reads the PIN the server recorded and types it into the PIN field, which advances on its own
 * with no button. The first test also types a surely wrong PIN and dismisses the error dialog
 * before the right one. It then sets the new password and checks both passwords directly against
 * the server. The second lets fifty seconds pass before tapping resend.
 */
package com.zalrebex.zangi.screens.register;

import static com.zalrebex.zangi.screens.register.RegistrationScreens.dialogMessage;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.find;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.landsOnHome;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.shown;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.startNewInstall;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.tap;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.socios.fragments.ForgotPasswordFragment;
import com.zalrebex.zangi.socios.fragments.SCNewPasswordFragment;
import com.zalrebex.zangi.socios.fragments.ScEnterPinFragment;
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView;
import com.zalrebex.zangi.socios.screens.SCEnterNewPasswordScreen;
import com.zalrebex.zangi.socios.screens.SCEnterPinScreen;
import com.zalrebex.zangi.socios.screens.SCForgotPasswordEmailScreen;
import com.zalrebex.zangi.socios.screens.SCLoginScreen;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * A user who forgot the password asks for a PIN from the login screen, enters it (a wrong one shows the
 * app's error and stays) and sets a new password: the app signs the account in (a subscribed one lands on the
 * home screen, as a sign-in does) and the server takes the new password in place of the old one. Once the
 * countdown ends, the resend link asks for a new reset PIN, with which the reset goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @After
    public void tearDown() {
        // Runs RegistrationScreens.close after every test, whatever its outcome.
        RegistrationScreens.close();
    }

    @Test
    public void aForgottenPasswordIsResetWithThePinSent() {
        HttpRequestService http = HttpRequestService.getInstance();
        // Signs the account up by nickname and keeps the number the server assigns, which the
        // signed-in check below compares against.
        String number = http.scSignInByNickname("forgetful", "oldpass1", "oldpass1", "AM", "device", "robolectric", "15", "2.3.4",
                "1.0", "en", "2", "", false, false).getBody().getNumber();
        // With a subscription on the number, the finished reset is expected to land on the home
        // screen.
        ServerStandIn.addSubscription(number, 30);

        RegistrationActivity activity = startNewInstall();
        // Skip moves past the intro to the login screen.
        tap(find(activity, SCBaseRegistrationView.class).skipButton);
        tap(find(activity, SCLoginScreen.class).forgotPassword);
        assertTrue(shown(activity) instanceof ForgotPasswordFragment);
        SCForgotPasswordEmailScreen forgot = find(activity, SCForgotPasswordEmailScreen.class);
        forgot.userNameField.setText("forgetful");
        tap(forgot.continueButton);
        assertTrue(waitFor(() -> shown(activity) instanceof ScEnterPinFragment));
        // The PIN the server recorded for this username, read directly rather than received.
        String pin = ServerStandIn.sentPin("forgetful");

        SCEnterPinScreen pinScreen = find(activity, SCEnterPinScreen.class);
        // A value sure to differ from the real PIN: "0000", or "1111" when the real PIN is "0000".
        pinScreen.textField.setText(pin.equals("0000") ? "1111" : "0000");
        String error = activity.getString(R.string.verification_failed_message);
        // The wrong PIN shows the verification error in a dialog, and the screen must stay on the
        // PIN step.
        assertTrue(waitFor(() -> error.equals(dialogMessage())));
        assertTrue(shown(activity) instanceof ScEnterPinFragment);
        // Dismissed so the right PIN is typed with no dialog over the screen.
        ShadowDialog.getLatestDialog().dismiss();
        pinScreen.textField.setText(pin);
        assertTrue(waitFor(() -> shown(activity) instanceof SCNewPasswordFragment));

        SCEnterNewPasswordScreen newPassword = find(activity, SCEnterNewPasswordScreen.class);
        newPassword.newPassField.setText("newpass1");
        newPassword.comfirmNewPassField.setText("newpass1");
        tap(newPassword.continueButton);
        // Being signed in shows as the profile holding the account's number under this key.
        assertTrue(waitFor(() -> number.equals(Engine.getInstance().getProfileService()
                .getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null))));
        assertTrue(landsOnHome(activity));
        // Direct server checks: the new password now signs in and the old one no longer does.
        assertTrue(http.scSignInByNicknamePass("forgetful", "newpass1", "AM", "device", "robolectric", "15",
                "2.3.4", "1.0", "en", "2", "", false, false).isOk());
        assertFalse(http.scSignInByNicknamePass("forgetful", "oldpass1", "AM", "device", "robolectric", "15",
                "2.3.4", "1.0", "en", "2", "", false, false).isOk());
    }

    @Test
    public void theResendLinkSendsANewResetPin() {
        HttpRequestService.getInstance().scSignInByNickname("resending", "oldpass1", "oldpass1", "AM", "device",
                "robolectric", "15", "2.3.4", "1.0", "en", "2", "", false, false);
        RegistrationActivity activity = startNewInstall();
        tap(find(activity, SCBaseRegistrationView.class).skipButton);
        tap(find(activity, SCLoginScreen.class).forgotPassword);
        SCForgotPasswordEmailScreen forgot = find(activity, SCForgotPasswordEmailScreen.class);
        forgot.userNameField.setText("resending");
        tap(forgot.continueButton);
        assertTrue(waitFor(() -> shown(activity) instanceof ScEnterPinFragment));

        SCEnterPinScreen pinScreen = find(activity, SCEnterPinScreen.class);
        // Advancing the main looper fifty seconds runs out the countdown, so the resend link takes
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        tap(pinScreen.resendEmail);
        // The timer label showing again marks the restarted countdown after the new PIN was
        // requested.
        assertTrue(waitFor(() -> pinScreen.timerLabel.isShown()));
        // The PIN now recorded for the username is the resent one, and it must carry the reset on.
        pinScreen.textField.setText(ServerStandIn.sentPin("resending"));
        assertTrue(waitFor(() -> shown(activity) instanceof SCNewPasswordFragment));
    }
}
