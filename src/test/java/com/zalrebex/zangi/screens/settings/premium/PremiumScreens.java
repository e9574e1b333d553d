package com.zalrebex.zangi.screens.settings.premium;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

/** Test helper: a signed-in account whose subscription the server has checked, and the premium screen. */
final class PremiumScreens {

    private PremiumScreens() {
    }

    /**
     * Signs an account up, records a subscription of that many days at the server when above 0 (a
     * purchase only a test makes), and starts the engine until the sign-in's subscription check is done.
     */
    static void signUpAndConnect(String email, int subscriptionDays) {
        String user = SignedInSession.signUp(email).getUsername();
        if (subscriptionDays > 0) {
            ServerStandIn.addSubscription(user, subscriptionDays);
        }
        // A one-element array lets the lambda set the flag. The array is also the key the observer
        // is registered under.
        boolean[] checked = {false};
        // The observer is registered before the engine starts, so a check that finishes during
        // startup is not missed.
        NotificationCenter.INSTANCE.addObserver(checked, NotificationCenter.NotificationId.SUBSCRIPTION_CHECK_IN_REGISTRATION_PROCESS, premium -> {
            checked[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        NotificationHelper engine = Engine.getInstance();
        engine.startEngine();
        engine.startEngine2();
        // The test fails here if waitFor gives up before the check's notification arrives.
        assertTrue(waitFor(() -> checked[0]));
    }

    /** Opens the premium screen, which nothing in the app opens yet, by its intent. */
    static PremiumActivity open() {
        // Paused as in SignedInHome.openTab, so views are not laid out again on every frame while
        // the looper runs.
        ShadowChoreographer.setPaused(true);
        PremiumActivity screen = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        SignedInHome.idle();
        return screen;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
