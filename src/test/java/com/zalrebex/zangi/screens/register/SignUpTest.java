package com.zalrebex.zangi.screens.register;

import static com.zalrebex.zangi.screens.register.RegistrationScreens.dialogMessage;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.find;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.landsOnHome;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.shown;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.startNewInstall;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.tap;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.toFinishPage;
import static com.zalrebex.zangi.screens.register.RegistrationScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.socios.fragments.RegistrationSubscriptionFragment;
import com.zalrebex.zangi.socios.fragments.ReferenceFragment;
import com.zalrebex.zangi.socios.fragments.SCEmailFragment;
import com.zalrebex.zangi.socios.fragments.SCLoginFragment;
import com.zalrebex.zangi.socios.fragments.ScEnterPinFragment;
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView;
import com.zalrebex.zangi.socios.screens.SCEmailScreen;
import com.zalrebex.zangi.socios.screens.SCEnterPinScreen;
import com.zalrebex.zangi.socios.screens.SCLoginScreen;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new install signs up through the registration screens against the server stand-in: the subscription
 * benefits screen leads to the login screen in its sign-up form, a nickname and password create the account,
 * the e-mail gets a PIN, a wrong PIN shows the app's error and stays, the sent PIN verifies the e-mail and
 * moves on to the reference page; with a subscription recorded for the account, its Skip leads to the finish
 * page, whose Skip ends the registration on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @After
    public void tearDown() {
        RegistrationScreens.close();
    }

    @Test
    public void aNewUserSignsUpByEmailPinAndPassword() {
        RegistrationActivity activity = startNewInstall();
        // A new install starts on the subscription benefits page.
        assertTrue(shown(activity) instanceof RegistrationSubscriptionFragment);

        tap(find(activity, SCBaseRegistrationView.class).continueButton);
        assertTrue(shown(activity) instanceof SCLoginFragment);
        SCLoginScreen login = find(activity, SCLoginScreen.class);
        // Without an account, the login screen shows its sign-up form.
        assertFalse(login.getHasAccount());
        // Wider than tall means the fields were laid out as text fields on a screen.
        assertTrue(login.userNameField.getWidth() > login.userNameField.getHeight());
        assertTrue(login.repeatPasswordField.getWidth() > login.repeatPasswordField.getHeight());
        login.userNameField.setText("newmember");
        login.passwordField.setText("secret12");
        login.repeatPasswordField.setText("secret12");
        tap(login.continueButton);
        assertTrue(waitFor(() -> shown(activity) instanceof SCEmailFragment));

        String email = "newmember@example.org";
        SCEmailScreen emailScreen = find(activity, SCEmailScreen.class);
        emailScreen.emailTextField.setText(email);
        tap(emailScreen.continueButton);
        assertTrue(waitFor(() -> shown(activity) instanceof ScEnterPinFragment));
        // Read only after the PIN screen shows, once the e-mail request has reached ServerStandIn.
        String pin = ServerStandIn.sentPin(email);

        SCEnterPinScreen pinScreen = find(activity, SCEnterPinScreen.class);
        // Takes whichever of two fixed PINs differs from the sent one, so this entry is always
        // wrong.
        pinScreen.textField.setText(pin.equals("0000") ? "1111" : "0000");
        String error = activity.getString(R.string.validation_faild);
        // No tap: entering the PIN alone submits it.
        assertTrue(waitFor(() -> error.equals(dialogMessage())));
        assertTrue(shown(activity) instanceof ScEnterPinFragment);
        // Dismissed so the error is gone before the right PIN goes in.
        ShadowDialog.getLatestDialog().dismiss();

        pinScreen.textField.setText(pin);
        assertTrue(waitFor(() -> shown(activity) instanceof ReferenceFragment));
        // The verified e-mail is stored by the time the reference page shows.
        assertEquals(email, Engine.getInstance().getProfileService()
                .getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", null));

        assertTrue(toFinishPage(activity));
        // This Skip is the finish page's, the one that ends the registration.
        tap(find(activity, SCBaseRegistrationView.class).skipButton);
        assertTrue(landsOnHome(activity));
    }
}
