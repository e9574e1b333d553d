package com.zalrebex.zangi.screens.settings;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.screens.settings.SignedInHome.find;
import static com.zalrebex.zangi.screens.settings.SignedInHome.shownIn;
import static com.zalrebex.zangi.screens.settings.SignedInHome.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.socios.model.SociosMenuItem;
import com.zalrebex.zangi.socios.screens.SCChangePasswordViaNikeNameView;
import com.zalrebex.zangi.socios.screens.SCPrivacyAndSecureScreen;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Changing the password from privacy and security: a short or unmatched password stays on the device,
 * a valid one is set at the server, which then signs the account in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    @Test
    public void aNewPasswordSignsTheAccountIn() throws Exception {
        // signUp returns the account's username at the server.
        String username = SignedInHome.signUp("password.change@example.org");
        SignedInHome.openMoreTab().notifyValue(SociosMenuItem.PRIVACY_AND_SECURITY);
        find(shownIn(startNext()).getView(), SCPrivacyAndSecureScreen.class).changePasswordItem.performClick();
        Activity screen = startNext();
        SCChangePasswordViaNikeNameView fields = find(shownIn(screen).getView(), SCChangePasswordViaNikeNameView.class);

        // Five characters is refused as short, with a toast, checked on the device at once; seven
        // ("secret1") passes.
        fields.getPasswordEditText().setText("abc12");
        fields.getConfirmPasswordEditText().setText("abc12");
        // Confirm is an options-menu item.
        shadowOf(screen).clickMenuItem(R.id.confirm);
        assertEquals(screen.getString(R.string.sc_short_password), ShadowToast.getTextOfLatestToast());
        fields.getPasswordEditText().setText("secret1");
        fields.getConfirmPasswordEditText().setText("secret2");
        shadowOf(screen).clickMenuItem(R.id.confirm);
        // A mismatch is also caught on the device at once, this time with a dialog.
        assertEquals(screen.getString(R.string.password_do_not_match), dialogMessage());

        fields.getConfirmPasswordEditText().setText("secret1");
        shadowOf(screen).clickMenuItem(R.id.confirm);
        // Signing in with the new password at the server shows it reached the server.
        assertTrue(waitFor(() -> ServerStandIn.canSignIn(username, "secret1")));
        assertTrue(waitFor(() -> screen.getString(R.string.password_successfully_changed).equals(dialogMessage())));
        // The short password was never sent to the server.
        assertFalse(ServerStandIn.canSignIn(username, "abc12"));
    }

    /**
     * Unlike RegistrationScreens.dialogMessage, this does not require the dialog to be showing: it
     * returns the latest dialog's message even after dismissal.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
