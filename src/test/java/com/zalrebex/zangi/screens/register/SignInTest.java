package com.zalrebex.zangi.screens.register;

import static com.zalrebex.zangi.screens.register.RegistrationScreens.dialogMessage;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.find;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.shown;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.startNewInstall;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.tap;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.socios.fragments.SCEmailFragment;
import com.zalrebex.zangi.socios.fragments.SCLoginFragment;
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView;
import com.zalrebex.zangi.socios.screens.SCLoginScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A returning user signs in with the stored password on the login screen: a wrong password shows the app's
 * error and stays, the right one stores the account's session and, with no e-mail on the account yet,
 * continues to the e-mail step.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void tearDown() {
        RegistrationScreens.close();
    }

    @Test
    public void aReturningUserSignsInWithTheStoredPassword() {
        // Creates the account at the server before the app starts, so the sign-in below finds it.
        // The response carries the number and token the app must store.
        SignInResponse account = HttpRequestService.getInstance().scSignInByNickname("returning", "stored12",
                "stored12", "AM", "device", "robolectric", "15", "2.3.4", "1.0", "en", "2", "", false, false).getBody();

        RegistrationActivity activity = startNewInstall();
        // Skip on the benefits page gives the login screen in its sign-in form; SignUpTest uses
        // Continue to get the sign-up form.
        tap(find(activity, SCBaseRegistrationView.class).skipButton);
        assertTrue(shown(activity) instanceof SCLoginFragment);
        SCLoginScreen login = find(activity, SCLoginScreen.class);
        login.userNameField.setText("returning");
        login.passwordField.setText("wrong123");
        tap(login.continueButton);
        String error = activity.getString(R.string.sc_user_username_or_password);
        // The check answers asynchronously, so this waits. The text is compared with the app's own
        // string, whatever the locale.
        assertTrue(waitFor(() -> error.equals(dialogMessage())));
        assertTrue(shown(activity) instanceof SCLoginFragment);
        // Dismissed before the second attempt; the same login fields are used again.
        ShadowDialog.getLatestDialog().dismiss();

        login.passwordField.setText("stored12");
        tap(login.continueButton);
        assertTrue(waitFor(() -> shown(activity) instanceof SCEmailFragment));
        // The profile stores the account's number as the username and the access token as the
        // password, not the nickname and password typed.
        assertEquals(account.getNumber(), Engine.getInstance().getProfileService()
                .getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null));
        assertEquals(account.getAccessToken(), Engine.getInstance().getProfileService()
                .getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null));
    }
}
