package com.zalrebex.zangi;

import com.zalrebex.zangi.core.data.registration.RegistrationInfo;
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.stubs.ServerStandIn;

/**
 * A sign-up by e-mail at the server stand-in (the PIN it sends), stored through RegistrationManager
 * as the registration screens store it: the tests' signed-in session.
 */
public final class SignedInSession {

    private SignedInSession() {
    }

    public static EmailRegistrationResponse signUp(String email) {
        HttpRequestService http = HttpRequestService.getInstance();
        http.validateByEmail(email, "AM", false);
        EmailRegistrationResponse account = http.signInByEmail("AM", "robolectric", "15", "1.0", "android", "",
                ServerStandIn.sentPin(email), email, "1", "en", false).getBody();
        RegistrationInfo info = new RegistrationInfo();
        info.setUserId(account.getUsername());
        info.setEmail(email);
        RegistrationManager.saveRegistrationInfo(info, null, null, "374", "Armenia", "AM", true,
                account.getDeviceToken(), null);
        return account;
    }
}
