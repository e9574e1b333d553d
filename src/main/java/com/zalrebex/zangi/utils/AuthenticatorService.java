/*
 * Bound service that hands the system account manager the binder of a stub account authenticator.
 * onBind returns that binder only for the standard authenticator intent action and null for any
 * other action. The authenticator is created lazily on the first matching bind and kept in a
 * static field, so later binds reuse it. Of its operations, addAccount returns an empty Bundle and
 * all the others return null, so no credentials, tokens or account properties are handled here.
 */
package com.zalrebex.zangi.utils;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    private static final String TAG = "AccountAuthenticatorService";

    private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
        public AccountAuthenticatorImpl(Context context) {
            super(context);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            // An empty Bundle rather than null gives the caller a result that holds no account
            // name, account type or intent.
            return new Bundle();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
            return null;
        }
    }

    /**
     * Static, so the context of the service instance that first bound is the one kept for every
     * later bind, even after that instance is gone.
     */
    private static AccountAuthenticatorImpl sAccountAuthenticator = null;

    /**
     * Lazy creation means the authenticator exists only once the system has bound with the
     * authenticator action.
     */
    private AccountAuthenticatorImpl getAuthenticator() {
        if (sAccountAuthenticator == null) {
            sAccountAuthenticator = new AccountAuthenticatorImpl(this);
        }
        return sAccountAuthenticator;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Expects the intent to carry an action; any action other than the authenticator one gets
        // a null binder, so that bind yields no interface.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            return getAuthenticator().getIBinder();
        } else {
            return null;
        }
    }

}
