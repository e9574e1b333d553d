package com.zalrebex.zangi.screens.register;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.socios.fragments.ReferenceFragment;
import com.zalrebex.zangi.socios.fragments.SCEmailFragment;
import com.zalrebex.zangi.socios.fragments.SCRegistrationFinishFragment;
import com.zalrebex.zangi.socios.fragments.ScEnterPinFragment;
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView;
import com.zalrebex.zangi.socios.screens.SCEmailScreen;
import com.zalrebex.zangi.socios.screens.SCEnterPinScreen;
import com.zalrebex.zangi.socios.screens.SCLoginScreen;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the registration screens as a user does: starts the app, finds the shown screen's views, taps, waits. */
public final class RegistrationScreens {

    /**
     * Static, so every test must call close() afterwards, or the next test finds the previous
     * activities still held here.
     */
    private static ActivityController<MainActivity> launcher;
    private static ActivityController<RegistrationActivity> registration;
    /**
     * landsOnHome hands this same intent back as the request when it delivers the registration's
     * result to the launcher.
     */
    private static Intent registrationStart;

    private RegistrationScreens() {
    }

    /** The launcher MainActivity, then the RegistrationActivity it opens on a new install. */
    public static RegistrationActivity startNewInstall() {
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // getNextStartedActivity takes the intent off the launcher's queue, so later reads see
        // only activities started after this one.
        registrationStart = shadowOf(launcher.get()).getNextStartedActivity();
        registration = Robolectric.buildActivity(RegistrationActivity.class, registrationStart).setup();
        // Runs work posted during setup, so the first fragment is in the container before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return registration.get();
    }

    /** Closes the activities started (the app's observers and current activity go with them). */
    public static void close() {
        // Destroys the activities in the reverse of their start order; the fields are nulled, so a
        // second call does nothing.
        if (registration != null) {
            registration.destroy();
            registration = null;
        }
        if (launcher != null) {
            launcher.destroy();
            launcher = null;
        }
    }

    /**
     * Null while no fragment is attached to the registration container.
     */
    public static Fragment shown(RegistrationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.registration_fragment_container);
    }

    /** The shown view of the given type (the topmost one). */
    public static <T> T find(RegistrationActivity activity, Class<T> type) {
        // Throws NullPointerException when no fragment is shown.
        return find(shown(activity).getView(), type);
    }

    /**
     * Depth-first, children from last to first, so the later-drawn match wins. A match that isn't
     * shown is skipped, but its children are still searched. Returns null when nothing matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view; the app's buttons act a moment after the tap. */
    public static void tap(View view) {
        view.performClick();
        // performClick runs only the listener; advancing the main looper's clock by a second also
        // runs what the app posted with a delay of up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The message of the dialog shown last, or null when none shows. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so after dismiss() this returns null even though
        // getLatestDialog still returns it.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // Also null for a dialog that has no view with the id android.R.id.message.
        return message == null ? null : message.getText().toString();
    }

    /** A new install signs up (benefits page, sign-up form, e-mail and its PIN) and gets to the finish page. */
    public static RegistrationActivity signUp(String nickname, String email) {
        RegistrationActivity activity = startNewInstall();
        tap(find(activity, SCBaseRegistrationView.class).continueButton);
        SCLoginScreen login = find(activity, SCLoginScreen.class);
        login.userNameField.setText(nickname);
        login.passwordField.setText("secret12");
        login.repeatPasswordField.setText("secret12");
        tap(login.continueButton);
        waitFor(() -> shown(activity) instanceof SCEmailFragment);
        SCEmailScreen emailScreen = find(activity, SCEmailScreen.class);
        emailScreen.emailTextField.setText(email);
        tap(emailScreen.continueButton);
        waitFor(() -> shown(activity) instanceof ScEnterPinFragment);
        // No tap: entering the PIN alone makes the app move on.
        find(activity, SCEnterPinScreen.class).textField.setText(ServerStandIn.sentPin(email));
        waitFor(() -> shown(activity) instanceof ReferenceFragment);
        toFinishPage(activity);
        return activity;
    }

    /**
     * On the reference page: a subscription is recorded for the new account (as bought at the store), and
     * Skip (confirmed) starts the engine, whose subscription check leads to the finish page.
     */
    static boolean toFinishPage(RegistrationActivity activity) {
        // Must come before Skip, because the engine started by the confirmed Skip checks for this
        // subscription. The user name is the one stored in the profile at sign-up.
        ServerStandIn.addSubscription(Engine.getInstance().getProfileService()
                .getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null), 30);
        tap(find(activity, SCBaseRegistrationView.class).skipButton);
        // The latest dialog must be Skip's confirmation; the cast fails if it is not an
        // AlertDialog.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        return waitFor(() -> shown(activity) instanceof SCRegistrationFinishFragment);
    }

    /** The registration ends with its result to the launcher (which started it for one), and the launcher opens the home. */
    public static boolean landsOnHome(RegistrationActivity activity) {
        // The result code and intent are read only once the registration is finishing.
        if (!waitFor(activity::isFinishing)) {
            return false;
        }
        // The launcher gets the result by hand, matched to its request by registrationStart.
        shadowOf(launcher.get()).receiveResult(registrationStart, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        // Empties the launcher's queue, passing over other started activities; an intent without a
        // component throws here.
        for (Intent next; (next = shadowOf(launcher.get()).getNextStartedActivity()) != null; ) {
            if (HomeActivity.class.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds (requests go to the server stand-in), ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Real time, not looper time: idle() runs only what is due now, so posts delayed past the
        // looper's clock do not run while waiting.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives request threads time to post their answers to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if the time had run out.
                return false;
            }
        }
        return true;
    }
}
