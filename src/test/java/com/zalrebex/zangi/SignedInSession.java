package com.zalrebex.zangi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrebex.zangi.core.data.registration.RegistrationInfo;
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.stubs.ServerStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A sign-up by e-mail at the server stand-in (the PIN it sends), stored through RegistrationManager
 * as the registration screens store it: the tests' signed-in session; and the wait for what the app
 * does on its main looper and its own threads.
 */
public final class SignedInSession {

    private SignedInSession() {
    }

    public static EmailRegistrationResponse signUp(String email) {
        // validateByEmail must run before the lookup of the sent PIN, because that call is what
        // sends it.
        HttpRequestService http = HttpRequestService.getInstance();
        http.validateByEmail(email, "AM", false);
        // The username and device token used below come only from this sign-in's body.
        EmailRegistrationResponse account = http.signInByEmail("AM", "robolectric", "15", "1.0", "android", "",
                ServerStandIn.sentPin(email), email, "1", "en", false).getBody();
        RegistrationInfo info = new RegistrationInfo();
        info.setUserId(account.getUsername());
        info.setEmail(email);
        // Calling code 374 and country AM match the country the address was validated with above.
        RegistrationManager.saveRegistrationInfo(info, null, null, "374", "Armenia", "AM", true,
                account.getDeviceToken(), null);
        return account;
    }

    /**
     * Runs the main looper, 20 ms of its clock at a time (frames come with the clock), until the
     * condition holds, for thirty seconds at most (a loaded two-core machine runs two test
     * processes at once).
     */
    public static boolean waitFor(BooleanSupplier condition) {
        // Thirty seconds of wall time, not of looper time: the looper's clock moves only 20 ms per
        // pass.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // idleFor advances the looper clock, so delayed tasks and frames come due; idle()
            // alone would run only what is due already.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // Real time for the app's background threads to make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
