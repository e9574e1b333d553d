package com.zalrebex.zangi.screens.register;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the registration screens as a user does: starts the app, finds the shown screen's views, taps, waits. */
final class RegistrationScreens {

    private static ActivityController<MainActivity> launcher;
    private static ActivityController<RegistrationActivity> registration;

    private RegistrationScreens() {
    }

    /** The launcher MainActivity, then the RegistrationActivity it opens on a new install. */
    static RegistrationActivity startNewInstall() {
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return registration.get();
    }

    /** Closes the activities started (the app's observers and current activity go with them). */
    static void close() {
        if (registration != null) {
            registration.destroy();
            registration = null;
        }
        if (launcher != null) {
            launcher.destroy();
            launcher = null;
        }
    }

    static Fragment shown(RegistrationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.registration_fragment_container);
    }

    /** The shown view of the given type (the topmost one). */
    static <T> T find(RegistrationActivity activity, Class<T> type) {
        return find(shown(activity).getView(), type);
    }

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
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The message of the dialog shown last, or null when none shows. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Runs the main looper until the condition holds (requests go to the server stand-in), ten seconds at most. */
    static boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
